/*
 * Tests the side menu of the main screen. An entry acts only once the drawer has finished closing,
 * so every tap is followed by Drive's frame-by-frame slide. Started activities are read one at a
 * time from the shadow application's queue, which lets each check also prove that nothing extra
 * was launched.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.view.GravityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import testutil.AppLauncher;
import testutil.Drive;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    /**
     * The shadow application records every started activity, and each check here takes entries
     * from that queue.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void eachEntryRunsOnceAfterTheMenuHasClosed() {
        ActivityPrincipal main = AppLauncher.start().get();
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        // Tapping while the drawer is still open starts nothing yet.
        main.shareButton.performClick();
        assertNull(app.getNextStartedActivity());
        // The share chooser appears only after the slide has completed.
        Drive.slideShut(main);
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Teilen mit", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the real send intent under EXTRA_INTENT, and the shared text lives on
        // that inner intent.
        assertEquals("Radio aus Deutschland hören mit miRadio:\nhttps://play.google.com/store/apps/details?id=brivorio.miradiode",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        // An open and close with no tap must start nothing, proving that the earlier action ran
        // once and was not kept for later closes.
        main.drawerLayout.closeDrawers();
        Drive.slideShut(main);
        assertNull(app.getNextStartedActivity());

        Drive.menu(main, main.rateAppButton);
        assertEquals(Uri.parse("market://details?id=brivorio.miradiode"), app.getNextStartedActivity().getData());
        Drive.menu(main, main.requestStationButton);
        Intent mail = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Senderwunsch miRadio DE", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertScreen(main, main.privacyButton, ActivityPrivacidad.class);
        assertScreen(main, main.settingsButton, ActivityConfiguracion.class);
        assertScreen(main, main.appearanceButton, ActivityApariencia.class);
        assertScreen(main, main.alarmButton, ActivityDespertador.class);
        Drive.menu(main, main.helpButton);
        assertTrue(main.helpDialog.isShowing());
        assertEquals("Hilfe", main.helpDialog.getTitleView().getText().toString());
        // The ad stand-in has no consent form, so its entry stays hidden.
        assertEquals(View.GONE, main.consentButton.getVisibility());
    }

    @Test
    public void aStationRequestWithoutAMailAppSaysSo() {
        ActivityPrincipal main = AppLauncher.start().get();
        // With checkActivities(true), starting an intent that no activity can resolve fails, which
        // the app reports as the toast below.
        app.checkActivities(true);
        Drive.menu(main, main.requestStationButton);
        assertEquals("Keine E-Mail-App gefunden", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps an entry and checks that exactly one activity of the given class was started; the
     * second read proves the queue is empty.
     */
    private void assertScreen(ActivityPrincipal main, View entry, Class<?> screen) {
        Drive.menu(main, entry);
        assertEquals(screen.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());
    }
}
