/*
 * Tests AppSettings, a singleton that reads each setting once from the shared preferences and then
 * serves it from its own cache. The first test checks what every getter answers when nothing is
 * stored. The second shows that later outside writes are not seen, while the setters update both
 * the cache and the stored key. Each test starts by clearing the singleton so no cache carries
 * over.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import prefs.PrefsStore;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the store AppSettings reads, so values written here before the first read are what
     * its getters return.
     */
    private final SharedPreferences prefs = PrefsStore.getPreferences(context);

    @Before
    public void freshSettings() {
        // Dropping the singleton discards values cached by an earlier test; without this, a
        // default test could see another test's values.
        AppSettings.inst = null;
    }

    @Test
    public void nothingStoredReadsAsTheDefaults() {
        AppSettings s = AppSettings.getInstance();
        Context c = context;
        // The values are compared as whole lists so that one mismatch shows every value. The longs
        // must be written 0L, because an Integer 0 does not equal a Long 0 inside a list.
        assertEquals(Arrays.asList(1, 5, 50, 0L, 0L, 0L, 0L, 0L, "0,0,0,0,0,0,0", null), Arrays.asList(s.getAparienciaIndexFondo(c),
                s.getAparienciaIndexTema(c), s.getVolumenDespertador(c), s.getContadorInicios(c), s.getUltActualizacion(c), s.getFechaInstalacion(c),
                s.getMilisCuandoSonara(c), s.getFechaNoMostrarValorarApp(c), s.getDespertadorDiasEspecificos(c), s.getEmisoraDespertador(c)));
        assertEquals(Arrays.asList(true, true, true, true, true, true, true, true, false, false, false, false, false), Arrays.asList(
                s.getDespertadorIncrementar(c), s.getGuardarImagenes(c), s.getIniciarEnFavoritos(c), s.getID3Metadata(c), s.getServicioDetenidoOK(c),
                s.getAlarma_Auriculares(c), s.getAlarma_Bluetooth(c), s.getUsarAudioFocus(c), s.getAlarmaActiva(c), s.getInterfazModoGrid(c),
                s.getNoMostrarMas(c), s.getPendienteFavorito(c), s.getDatosMoviles(c)));
    }

    @Test
    public void aValueIsReadOnceThenServedFromTheCacheWhichItsSetterKeepsCurrent() {
        // commit writes synchronously, so these values are in place before getInstance and the
        // first reads. The flag behind getAlarma_Auriculares is stored under "Auriculares".
        prefs.edit().putInt("AparienciaIndexTema", 7).putBoolean("Auriculares", false).putString("despertador_diasEspecificos", "1,0,0,0,0,0,1").commit();
        AppSettings s = AppSettings.getInstance();
        assertEquals(7, s.getAparienciaIndexTema(context));
        assertFalse(s.getAlarma_Auriculares(context));
        assertEquals("1,0,0,0,0,0,1", s.getDespertadorDiasEspecificos(context));

        // A later write by another hand is not reread; the setter's is, and it is stored under the key.
        prefs.edit().putInt("AparienciaIndexTema", 9).putBoolean("Auriculares", true).commit();
        // Still 7, not the 9 just committed: the first read was cached, and outside writes are not
        // reread.
        assertEquals(7, s.getAparienciaIndexTema(context));
        assertFalse(s.getAlarma_Auriculares(context));
        // The setter replaces the cached value and writes it under "AparienciaIndexTema", so both
        // checks below see 12.
        s.setAparienciaIndexTema(context, 12);
        assertEquals(12, s.getAparienciaIndexTema(context));
        assertEquals(12, prefs.getInt("AparienciaIndexTema", 0));
    }
}
