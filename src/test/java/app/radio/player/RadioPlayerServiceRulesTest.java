/*
 * Exercises the player service's decision rules directly, with no host or server. Each test builds
 * a fresh Reproductor_DE through Robolectric and gives it a station. It then sets fields and calls
 * methods and timer callbacks by hand, and reads the outcome from state fields, getStatusText or
 * the action lists. Timer callbacks are invoked directly instead of letting time pass.
 */
package app.radio.player;

import static app.radio.player.RadioPlayerService.Estado_ApagadoAutomatico;
import static app.radio.player.RadioPlayerService.Estado_Cargando;
import static app.radio.player.RadioPlayerService.Estado_Detenido;
import static app.radio.player.RadioPlayerService.Estado_Error;
import static app.radio.player.RadioPlayerService.Estado_Inicial;
import static app.radio.player.RadioPlayerService.Estado_Reproduciendo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.CountDownTimer;

import com.google.android.exoplayer2.ExoPlayer;

import app.radio.StationManager;
import app.settings.AppSettings;
import brivorio.miradio.global.SesionApp;
import brivorio.miradio.servicio.Reproductor_DE;
import model.Station;
import network.monitor.NetworkMonitor;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player service's rules: playlists, the retry budget, the status text, the notification actions, the load percent. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerServiceRulesTest {
    private static final String PLAY = "com.google.android.exoplayer.play", PAUSE = "com.google.android.exoplayer.pause",
            CLOSE = "Notificacion.Accion.Cerrar", LIKE = "Notificacion.Accion.Marca.Favorito", UNLIKE = "Notificacion.Accion.Desmarca.Favorito";
    private RadioPlayerService service;
    private final Station station = new Station();

    @Before
    public void createTheService() {
        // The three singletons are dropped before the service is built, so settings, stations and
        // network state from an earlier test do not carry over.
        StationManager.instance = null;
        AppSettings.inst = null;
        NetworkMonitor.instance = null;
        service = Robolectric.buildService(Reproductor_DE.class).create().get();
        station.setId("1");
        station.setName("Radio 1");
        service.Emisora = station;
    }

    @Test
    public void playlistsAreTheAddressesEndingInM3uOrPlsBeforeTheirQuery() {
        assertTrue(service.EsPlaylist("http://radio.example/live.PLS?id=3"));
        assertTrue(service.EsPlaylist("http://radio.example/live.m3u"));
        // .m3u8 ends in neither form, and in the next address .pls sits only in the query, which
        // is ignored. The first case shows that letter case does not matter.
        assertFalse(service.EsPlaylist("http://radio.example/live.m3u8"));
        assertFalse(service.EsPlaylist("http://radio.example/live.mp3?list=.pls"));
    }

    @Test
    public void theWifiRestrictionIsNotRetriedAndATimeoutAtTheEndOfTheBudgetMeansUnavailable() {
        service.Controlar_Colas_y_PosiblesErrores_("Nur WLAN: mobile Daten sind aus");
        // The wifi restriction message becomes the status text and does not count as a connection
        // try, so the counter stays 0.
        assertEquals(0, service.intentosConexion);
        assertEquals("Nur WLAN: mobile Daten sind aus", service.getStatusText(true, false));

        // 4 is the last try of a budget of five (tries 0 to 4), so the load timer finishing now
        // gives Estado_Error and resets the counter to 0.
        service.intentosConexion = 4;
        service.iniciaTemporizadorCarga();
        service.temporizadorConexion.onFinish();
        assertEquals(Estado_Error, service.getEstado());
        assertEquals(0, service.intentosConexion);
        assertEquals("Sender vorübergehend nicht erreichbar", service.getStatusText(true, false));
    }

    @Test
    public void theStatusTextFollowsTheState() {
        for (String stopped : List.of(Estado_Inicial, Estado_Detenido)) {
            service.setEstado(stopped);
            assertEquals("Gestoppt", service.getStatusText(true, false));
        }
        service.setEstado(Estado_Reproduciendo);
        assertEquals("Läuft", service.getStatusText(true, false));
        service.TituloCancion = "Abba - Waterloo";
        assertEquals("Abba - Waterloo", service.getStatusText(true, false));
        AppSettings.getInstance().setID3Metadata(service, false);
        assertEquals("Läuft", service.getStatusText(true, false));

        ((SesionApp) service.getApplication()).setDuracionApagado(1800000);
        service.setEstado(Estado_ApagadoAutomatico);
        assertEquals("Ausschalt-Timer 30 min.", service.getStatusText(true, false));

        service.setEstado(Estado_Cargando);
        service.intentosConexion = 2;
        // The attempt number is the counter plus one, so 2 shows as Versuch 3. The first flag adds
        // this prefix, and setting wasReplaying drops it.
        assertEquals("[ Versuch 3 ] - Verbinde …", service.getStatusText(true, false));
        assertEquals("Verbinde …", service.getStatusText(false, false));
        service.wasReplaying = true;
        assertEquals("Verbinde …", service.getStatusText(true, false));
        service.Porcentaje = 40;
        // With a load percent the text becomes Lädt 40%, unless the second flag is true, which
        // falls back to the connecting text.
        assertEquals("Lädt 40%", service.getStatusText(true, false));
        assertEquals("Verbinde …", service.getStatusText(true, true));

        // A timer that is never started only makes temporizadorFutbol non-null, which switches the
        // text to the football countdown; 45000 ms shows as 45 seconds.
        service.temporizadorFutbol = new CountDownTimer(1, 1) {
            public void onTick(long left) {}
            public void onFinish() {}
        };
        service.tmpFutbolRestante = 45000;
        assertEquals("Fußball-Modus: Wiedergabe in 45 Sekunden", service.getStatusText(true, false));
        assertEquals("Verbinde …", service.getStatusText(true, true));
    }

    @Test
    public void theNotificationOffersPauseCloseAndFavouriteWhilePlayingAndShowsPlayAndCloseCompact() {
        service.setEstado(Estado_Reproduciendo);
        assertEquals(List.of(PAUSE, CLOSE, LIKE), service.getActionKeys());
        station.setFavorite(true);
        assertEquals(List.of(PAUSE, CLOSE, UNLIKE), service.getActionKeys());
        // Indices are positions in the given list: in [PAUSE, CLOSE, UNLIKE], pause is at 0 and
        // close at 1. In [CLOSE, PAUSE, PLAY], play at 2 is taken ahead of pause, then close at 0.
        assertArrayEquals(new int[] {0, 1}, service.getCompactActionIndices(service.getActionKeys()));
        service.setEstado(Estado_Detenido);
        assertEquals(List.of(PLAY, CLOSE), service.getActionKeys());
        assertArrayEquals(new int[] {2, 0}, service.getCompactActionIndices(List.of(CLOSE, PAUSE, PLAY)));
    }

    @Test
    public void theLoadPercentIsTheBufferOverThreeSecondsRoundedToTensAndCapped() {
        long[] bufferedAndPlayed = new long[2];
        // The proxy player answers only the buffered and current positions, taken from the array,
        // so each case sets exactly the two values the percent is computed from.
        service.player = (ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(), new Class<?>[] {ExoPlayer.class},
                (player, method, args) -> method.getName().equals("getBufferedPosition") ? bufferedAndPlayed[0]
                        : method.getName().equals("getCurrentPosition") ? bufferedAndPlayed[1] : null);
        service.iniciaTemporizadorCarga();
        // Each row is buffered, played, expected. 1320/3000 is 44%, rounded to 40; 1350 is 45%,
        // rounded up to 50; 3900 is capped and 2950 rounds to 100; 3000 minus 1800 played is 1200,
        // which is 40%.
        long[][] cases = {{1320, 0, 40}, {1350, 0, 50}, {3900, 0, 100}, {2950, 0, 100}, {3000, 1800, 40}};
        for (long[] sample : cases) {
            bufferedAndPlayed[0] = sample[0];
            bufferedAndPlayed[1] = sample[1];
            service.wasReplaying = sample[1] != 0;
            service.temporizadorConexion.onTick(30000);
            assertEquals("buffered " + sample[0] + ", played " + sample[1], sample[2], service.Porcentaje);
        }
        // The load timer is cancelled and the proxy dropped so nothing calls into it after the
        // test.
        service.cancelarTemporizadorCarga();
        service.player = null;
    }
}
