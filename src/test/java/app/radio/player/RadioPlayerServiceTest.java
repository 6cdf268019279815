/*
 * Plays stations through the app's main screen and its bound player service while the playback
 * host serves streams and counts requests. Setup launches the screen and the service. Each test
 * stores station rows with putStations, optionally connects the network, taps a row and waits on
 * the service state. It then checks the status line, the toolbar button, the row's equalizer, the
 * foreground notification and the media session. Notification actions are run by passing their
 * saved intents to onStartCommand, and media buttons by calling the session's callback.
 */
package app.radio.player;

import static app.radio.player.RadioPlayerService.Estado_Detenido;
import static app.radio.player.RadioPlayerService.Estado_Error;
import static app.radio.player.RadioPlayerService.Estado_Reproduciendo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;

import app.radio.StationManager;
import app.settings.AppSettings;
import brivorio.miradio.activities.ActivityPrincipal;
import brivorio.miradiode.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testutil.AppLauncher;
import testutil.LocalHttpsServer;
import testutil.PlaybackHost;

/** Playback from the main screen through the bound Reproductor_DE, against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlaybackHost host;
    private ActivityPrincipal screen;
    private RadioPlayerService service;

    @Before
    public void start() throws Exception {
        host = new PlaybackHost();
        screen = AppLauncher.start().get();
        service = AppLauncher.service.get();
    }

    @After
    public void stop() throws Exception {
        // The service is released before the host closes, so no player is still reading from the
        // server while it shuts down.
        service.release();
        host.close();
    }

    @Test
    public void aTappedStationConnectsShowsItsLoadThenPlaysAndTheToolbarButtonStopsIt() throws Exception {
        host.putStations(host.radio.url("/live"));
        host.connect(true);
        // Holding the server back keeps the load unfinished, so the connecting text and the 50%
        // buffer level can be seen before playback starts.
        host.radio.hold(true);
        tap(0);
        assertEquals("Verbinde …", status());
        assertEquals(View.VISIBLE, screen.loadingSpinner.getVisibility());
        PlaybackHost.until(() -> service.Porcentaje == 50);
        assertEquals("Lädt 50%", status());
        assertEquals("Lädt 50%", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // Releasing the hold lets the buffer fill and playback start.
        host.radio.hold(false);
        PlaybackHost.until(() -> service.getEstado().equals(Estado_Reproduciendo));
        assertEquals("Radio 1", screen.messageText.getText().toString());
        assertEquals("Läuft", status());
        assertEquals(R.drawable.toolbar_boton_estados_boton_stop, shadowOf(screen.playPauseButton.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, host.featuredRow(0).findViewById(R.id.img_equalizer).getVisibility());

        // While playing, the toolbar button stops playback and releases the player, which is why
        // service.player is null afterwards.
        screen.playPauseButton.performClick();
        idle();
        assertEquals("Gestoppt", status());
        assertNull(service.player);
        assertEquals(R.drawable.toolbar_boton_estados_boton_play, shadowOf(screen.playPauseButton.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, host.featuredRow(0).findViewById(R.id.img_equalizer).getVisibility());
    }

    @Test
    public void aStationThatFailsIsTriedFiveTimesThenReportedUnavailable() throws Exception {
        // The station's address leads to its server's web page, not to a stream.
        host.putStations(host.radio.url("/"));
        host.connect(true);
        tap(0);
        PlaybackHost.until(() -> service.getEstado().equals(Estado_Error));
        assertEquals("Sender vorübergehend nicht erreichbar", status());
        // The five requests to the page address are the five tries made before the error.
        assertEquals(5, host.radio.requests("/"));
    }

    @Test
    public void withoutNetworkOrWithMobileDataOnWifiOnlyItSaysSoWithoutConnecting() throws Exception {
        host.putStations(host.radio.url("/live"));
        // connect was not called, so the tap reports that there is no connection.
        tap(0);
        assertEquals(context.getString(R.string.msjSinConexion), status());

        AppSettings.getInstance().setDatosMoviles(context, true);
        // connect(false) with setDatosMoviles turned on gives the wifi restriction message
        // instead.
        host.connect(false);
        screen.playPauseButton.performClick();
        idle();
        assertEquals(context.getString(R.string.msjRestriccionWifiActiva), status());
        // Neither case reached the server.
        assertEquals(0, host.radio.requests("/live"));
    }

    @Test
    public void playlistsAreResolvedFirstAndHlsPlays() throws Exception {
        try (LocalHttpsServer web = new LocalHttpsServer()) {
            serve(web, "/radio.pls", "[playlist]\nNumberOfEntries=1\nfile1=" + host.radio.url("/live") + "\nTitle1=Radio\n");
            // A blank line before the stream's entry, as many playlists have.
            serve(web, "/radio.m3u", "#EXTM3U\n\n#EXTINF:-1,Radio\n" + host.radio.url("/live") + "\n");
            // Row 0 is a .pls over HTTPS, row 1 an .m3u given as an http address, and row 2 an HLS
            // .m3u8 from the radio server.
            host.putStations(web.url("/radio.pls"), web.url("/radio.m3u").replace("https:", "http:"), host.radio.url("/live.m3u8"));
            host.connect(true);
            for (int row = 0; row < 3; row++) {
                tap(row);
                PlaybackHost.until(() -> service.getEstado().equals(Estado_Reproduciendo));
            }
            // Both playlists resolve to /live, so the two playlist rows make two requests there,
            // while the .m3u8 row plays HLS from its own address.
            assertEquals(2, host.radio.requests("/live"));
            assertTrue(host.radio.requests("/live.m3u8") > 0);
        }
    }

    @Test
    public void theNotificationAndTheMediaSessionFollowAndControlPlayback() throws Exception {
        play();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Radio 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Läuft", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("pause", "Close", "Like it"), actions(notification));
        MediaControllerCompat session = service.mediaSession.getController();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());
        // Robolectric's session keeps no metadata for its controllers: the service's last published values stand for it.
        assertEquals("Radio 1", service.ultimosMetadatos.artist);
        assertEquals("Läuft", service.ultimosMetadatos.title);

        // Action 2 is Like it: the station becomes a favourite and the next notification offers
        // Unlike it.
        command(notification, 2);
        assertTrue(StationManager.getInstance().getFavorites().containsId("1"));
        assertEquals(List.of("pause", "Close", "Unlike it"), actions(posted()));
        // Action 0 pauses; afterwards the first action offered is play.
        command(posted(), 0);
        assertEquals(Estado_Detenido, service.getEstado());
        assertEquals(List.of("play", "Close"), actions(posted()));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());

        // Robolectric's platform session does not call back: the session's callback is called as the platform would.
        MediaSessionCompat.Callback buttons = (MediaSessionCompat.Callback) ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(service.mediaSession, "mImpl"), "getCallback");
        buttons.onPlay();
        PlaybackHost.until(() -> service.getEstado().equals(Estado_Reproduciendo));
        // The session's first custom action toggles the favourite back off, so the favourites list
        // is empty again.
        buttons.onCustomAction(session.getPlaybackState().getCustomActions().get(0).getAction(), null);
        idle();
        assertTrue(StationManager.getInstance().getFavorites().isEmpty());
        // Releasing the play/pause key while playing stops playback.
        buttons.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        idle();
        assertEquals(Estado_Detenido, service.getEstado());
        // Close, action 1, removes the notification, so nothing is posted under the service's id.
        command(posted(), 1);
        assertNull(posted());
    }

    @Test
    public void unpluggedHeadphonesAndADisconnectedHeadsetStopPlaybackWhenSetTo() throws Exception {
        AppSettings.getInstance().setAlarma_Auriculares(context, false);
        play();
        // The headphones are plugged in first, then unplugged; with the headphones setting off,
        // unplugging does not stop playback.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(Estado_Reproduciendo, service.getEstado());

        AppSettings.getInstance().setAlarma_Auriculares(context, true);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(Estado_Detenido, service.getEstado());

        AppSettings.getInstance().setAlarma_Bluetooth(context, true);
        // The toolbar button restarts playback so the Bluetooth disconnect has something to stop.
        screen.playPauseButton.performClick();
        PlaybackHost.until(() -> service.getEstado().equals(Estado_Reproduciendo));
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        idle();
        assertEquals(Estado_Detenido, service.getEstado());
    }

    /**
     * Shared start for tests that need a playing station: one /live row, the network connected,
     * row 0 tapped, then a wait for Estado_Reproduciendo.
     */
    private void play() throws Exception {
        host.putStations(host.radio.url("/live"));
        host.connect(true);
        tap(0);
        PlaybackHost.until(() -> service.getEstado().equals(Estado_Reproduciendo));
    }

    private void tap(int row) {
        host.featuredRow(row).performClick();
        idle();
    }

    private String status() {
        return screen.subMessageText.getText().toString();
    }

    private Notification posted() {
        // Returns the notification currently posted under the service's id, or null once it has
        // been removed.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(service.idNotificacion);
    }

    /** The notification action, as the system delivers it: its intent to the service's onStartCommand. */
    private void command(Notification notification, int action) {
        // getSavedIntent returns the intent inside the action's PendingIntent, which is passed in
        // as a start command; idling then runs the work the service posted.
        service.onStartCommand(shadowOf(notification.actions[action].actionIntent).getSavedIntent(), 0, 1);
        idle();
    }

    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private static void serve(LocalHttpsServer web, String path, String body) {
        web.handle(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent with the headers, then the body is written, and closing the
            // exchange ends the response.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static void idle() {
        // Runs the tasks due on the main looper so the posted UI and service work completes before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
