/*
 * Opens the privacy screen from the side menu and checks that each privacy text carries exactly
 * one https or mailto link that can be tapped. It then checks that the logo follows the background
 * setting once the activity is recreated.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;

import brivorio.miradiode.R;
import app.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testutil.SideMenu;

@RunWith(RobolectricTestRunner.class)
public class ActivityPrivacidadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void itsTextsCarryTappableLinksAndItsLogoSuitsTheBackground() {
        ActivityController<ActivityPrivacidad> screen = SideMenu.open(R.id.menulateral_boton_politica_privacidad, ActivityPrivacidad.class);
        int[] texts = {R.id.privacidad_Analytics, R.id.privacidad_Admob, R.id.privacidad_FirebaseAnalytics,
                R.id.privacidad_FirebaseCrashlytics, R.id.direccionCorreoPrivacidad};
        for (int id : texts) {
            TextView text = screen.get().findViewById(id);
            URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
            assertEquals(1, links.length);
            // The URL is the failure message, so a bad link is named in the report.
            assertTrue(links[0].getURL(), links[0].getURL().matches("(https|mailto):.+"));
            // Without LinkMovementMethod a TextView shows the span but does not react to taps on
            // it.
            assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        }
        assertEquals(R.drawable.ic_imagen_logo_mb_transparente_negro, logo(screen.get()));

        AppSettings.getInstance().setAparienciaIndexFondo(app, 2);
        // Background index 2 must switch the logo from the black to the white variant; the setting
        // is checked on the recreated screen.
        assertEquals(R.drawable.ic_imagen_logo_mb_transparente_blanco, logo(screen.recreate().get()));
    }

    private static int logo(ActivityPrivacidad screen) {
        // Reads the resource id the drawable was created from, which tells the two logo files
        // apart.
        return shadowOf(((ImageView) screen.findViewById(R.id.logo_moldesbros)).getDrawable()).getCreatedFromResId();
    }
}
