/*
 * Starts the main screen with a station list served by PlaybackHost, taps the first featured row
 * and waits until the player service reports playing. The tests then check what the screen shows
 * and does during playback: the track info dialog, the advert timer and container, and the back
 * key. After each test the service is released and the host closed, so no player or server carries
 * over into the next.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.config.CountryConfig;
import brivorio.miradiode.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.AppLauncher;
import testutil.PlaybackHost;

/** The main screen while a station plays: the track info dialog and the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPrincipalPlaybackTest {
    private PlaybackHost host;
    private ActivityPrincipal screen;

    @Before
    public void playAStation() throws Exception {
        host = new PlaybackHost();
        screen = AppLauncher.start().get();
        // The station list points at a stream on the host's local radio server and is written
        // before connecting, so the featured row plays that stream.
        host.putStations(host.radio.url("/live"));
        host.connect(true);
        host.featuredRow(0).performClick();
        // Playback starts asynchronously, so the setup waits for the service's state string rather
        // than for a fixed time.
        PlaybackHost.until(() -> "Reproductor.Estado.Reproduciendo".equals(AppLauncher.service.get().getEstado()));
    }

    @After
    public void stop() throws Exception {
        AppLauncher.service.get().release();
        host.close();
    }

    @Test
    public void tappingTheStatusLineShowsTheStationAndTheStreamsTrackInfo() {
        // The status line opens the dialog, whose lines come from the station and from what the
        // stream reports, such as bit rate and sample rate.
        screen.subMessageText.performClick();
        View info = screen.trackInfoDialog.getCustomView();
        assertTrue(screen.trackInfoDialog.isShowing());
        assertEquals("Radio 1", text(info, R.id.txtTrackInfoLineaEmisora));
        assertEquals("Musik", text(info, R.id.txtTrackInfoLineaComentario));
        assertEquals("Läuft", text(info, R.id.txtTrackInfoLineaEstado));
        assertEquals("32Kbps", text(info, R.id.txtTrackInfoLineaBitRate));
        assertEquals("22.05Khz", text(info, R.id.txtTrackInfoLineaSampleRate));
        // The web line must carry a link span, not only text.
        assertEquals("https://radio1.example", ((TextView) info.findViewById(R.id.txtTrackInfoLineaWeb)).getUrls()[0].getURL());
    }

    @Test
    public void theAdStandInsTimerAndBannerRunAndShowNothing() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(screen.interstitialTimer);
        // Starting playback must already have broadcast the action announcing the playing station.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> sent.getAction().equals("Publicidad.Reproduciendo.Emisora")));
        // What the check timer sends every two seconds.
        app.sendBroadcast(new Intent("Publicidad.Check.Carga.Interstitial").setPackage(app.getPackageName())
                .putExtra("App_Flavor", CountryConfig.getFlavor()));
        // The broadcast is handled on the main looper, so it runs before the checks that the
        // container stays hidden with its single child and that no activity starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.adContainer.getVisibility());
        assertEquals(1, screen.adContainer.getChildCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backSendsTheAppToTheBackgroundAndThePlayerPlaysOn() {
        // Back must neither finish the screen nor stop the service, and the player keeps playing.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertEquals("Reproductor.Estado.Reproduciendo", AppLauncher.service.get().getEstado());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
