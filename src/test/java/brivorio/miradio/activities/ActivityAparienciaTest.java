/*
 * Tests the appearance screen, opened from the side menu. Picking a theme or a background stores
 * its index and recreates the activity, after which the button images show the new choice. The
 * second test stores a dark choice first, then checks that the settings screen, the main screen's
 * side menu, its help dialog and its station rows all take the dark colours.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import brivorio.miradiode.R;
import app.radio.StationManager;
import prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppLauncher;
import testutil.SideMenu;

@RunWith(RobolectricTestRunner.class)
public class ActivityAparienciaTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static int image(ImageView view) {
        // This returns the resource id the image's drawable was made from, so it can be compared
        // with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int color(View view) {
        // The cast assumes the view's background is a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void highlightsTheCurrentOnesAndAChoiceIsStoredAndRecreatesTheScreen() {
        // The controller belongs to the activity that the side menu entry started, so
        // controller.get() follows it through recreation.
        ActivityController<ActivityApariencia> controller = SideMenu.open(R.id.menulateral_boton_apariencia, ActivityApariencia.class);
        ActivityApariencia screen = controller.get();
        // The defaults: theme 05 on the white background.
        assertEquals(R.drawable.apariencia_boton_tema_05_seleccionado, image(screen.imgTema05));
        assertEquals(R.drawable.apariencia_boton_fondo_blanco_seleccionado, image(screen.imgFondoBlanco));

        screen.imgTema18.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap stores index 18. Idling the main looper lets the recreation run, after which the
        // controller holds a new activity instance.
        assertEquals(18, PrefsStore.getPreferences(app).getInt("AparienciaIndexTema", 0));
        assertNotSame(screen, controller.get());
        // The old reference points at the discarded activity, so the new one is fetched before any
        // further checks.
        screen = controller.get();
        // The recreated window uses the recreate animation style.
        assertEquals(R.style.ESTILO_ANIMACION_RECREATE_ACTIVITY, screen.getWindow().getAttributes().windowAnimations);
        assertEquals(R.drawable.apariencia_boton_tema_05, image(screen.imgTema05));
        assertEquals(R.drawable.apariencia_boton_tema_18_seleccionado, image(screen.imgTema18));

        screen.imgFondoNegro.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The black background is index 2, the dark one.
        assertEquals(2, PrefsStore.getPreferences(app).getInt("AparienciaIndexFondo", 0));
        screen = controller.get();
        assertEquals(R.drawable.apariencia_boton_fondo_negro_seleccionado, image(screen.imgFondoNegro));
        // On the dark background the theme buttons switch to their "_fondo_oscuro" images, the
        // selected theme 18 included.
        assertEquals(R.drawable.apariencia_boton_tema_18_seleccionado_fondo_oscuro, image(screen.imgTema18));
        assertEquals(R.drawable.apariencia_boton_tema_17_fondo_oscuro, image(screen.imgTema17));
        assertEquals(ContextCompat.getColor(app, R.color.COLOR_FONDO_LISTA_OSCURO), color(screen.findViewById(R.id.coordinator_layout)));
    }

    @Test
    public void theStoredThemeAndBackgroundColourTheScreensListRowsMenuAndDialogs() throws Exception {
        // Both indices are committed before any screen opens, so every screen reads theme 18 on
        // the dark background.
        PrefsStore.getPreferences(app).edit().putInt("AparienciaIndexTema", 18).putInt("AparienciaIndexFondo", 2).commit();
        ActivityController<ActivityConfiguracion> settings = SideMenu.open(R.id.menulateral_boton_configuracion, ActivityConfiguracion.class);
        int dark = ContextCompat.getColor(app, R.color.COLOR_FONDO_LISTA_OSCURO);
        int darkCard = ContextCompat.getColor(app, R.color.COLOR_FONDO_CARD_OSCURO);
        assertEquals(dark, color(settings.get().findViewById(R.id.coordinator_layout)));
        // The switch's background is read as the colour its state list gives for an empty state
        // set.
        assertEquals(darkCard, settings.get().headphonesSwitch.getBackColor().getColorForState(new int[0], 0));

        ActivityPrincipal main = AppLauncher.start().get();
        assertEquals(darkCard, color(main.findViewById(R.id.menu_lateral)));
        main.showHelpDialog();
        // The help dialog's window background is a GradientDrawable, and its default colour is the
        // dark card colour.
        assertEquals(darkCard, ((GradientDrawable) main.helpDialog.getWindow().getDecorView().getBackground()).getColor().getDefaultColor());

        AppLauncher.putStationFiles();
        StationManager.getInstance().refreshAsync(app);
        // Station rows appear only after the files are placed and the asynchronous refresh
        // finishes, so the test waits for a name field to exist.
        AppLauncher.idleUntil(() -> main.findViewById(R.id.txtnombre_filaemisora) != null);
        assertEquals(ContextCompat.getColor(app, R.color.PRIMARY_TEXT_OSCURO),
                ((android.widget.TextView) main.findViewById(R.id.txtnombre_filaemisora)).getCurrentTextColor());
    }
}
