/*
 * Puts the app in the state of a station already playing, with cover lookups answered by a local
 * CoverServer, so tests can feed the player service stream titles and read back its notification
 * and session metadata. streamTitle runs one round of metadata through the service and blocks
 * until one more cover report has been broadcast.
 */
package testutil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;

import java.time.Duration;

import app.radio.StationManager;
import app.radio.player.RadioPlayerService;
import app.settings.AppSettings;
import brivorio.miradio.activities.ActivityPrincipal;
import covers.CoverServer;
import prefs.PrefsStore;

import org.robolectric.RuntimeEnvironment;

/**
 * The app started, its stations loaded behind the package check and the first featured one playing in the player
 * service, selected and started through the service's own methods (there is no stream here); the cover search is
 * pointed at a CoverServer on 127.0.0.1.
 */
public final class PlayingStation implements AutoCloseable {
    public final Application context = RuntimeEnvironment.getApplication();
    public final ActivityPrincipal screen;
    public final RadioPlayerService service;
    public final LocalHttpsServer tls;
    public final CoverServer covers;

    public PlayingStation(boolean trackInfo) throws Exception {
        screen = AppLauncher.start().get();
        AppLauncher.putStationFiles();
        // The refresh runs asynchronously; without the wait below, getFeatured() may be read
        // before the refresh has finished.
        StationManager.getInstance().refreshAsync(context);
        AppLauncher.idleUntil(() -> StationManager.getInstance().isFeaturedReady());
        tls = new LocalHttpsServer();
        // The cover server is given the HTTPS server's SSL context, so both present the same key
        // and certificate.
        covers = new CoverServer(tls.server.getHttpsConfigurator().getSSLContext());
        PrefsStore.getPreferences(context).edit().putString("urlBuscadorCaratulas", covers.searchUrl()).commit();
        AppSettings.getInstance().setID3Metadata(context, trackInfo);
        service = AppLauncher.service.get();
        service.establecerEmisora(StationManager.getInstance().getFeatured().get(0), true);
        service.reproductorEmpiezaAReproducir();
    }

    /** Hands the service a stream title as ExoPlayer delivers it, then waits for the cover search (300 ms later) to report. */
    public void streamTitle(String title) {
        // Counted before the title is sent, so an earlier report cannot end the wait below.
        int reports = coverReports();
        service.onMetadata(new Metadata(new IcyInfo(("StreamTitle='" + title + "';").getBytes(UTF_8), title, null)));
        // idleFor advances the paused main looper's clock by 300 ms and runs the tasks that fall
        // due, which a plain idle() would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppLauncher.idleUntil(() -> coverReports() > reports);
    }

    private int coverReports() {
        return (int) shadowOf(context).getBroadcastIntents().stream()
                .filter(i -> "Activity.Info.Usar.Logo.Caratula".equals(i.getAction())).count();
    }

    public Notification notification() {
        // Null when nothing is posted under the service's notification id.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(service.idNotificacion);
    }

    public Bitmap notificationArt() {
        // Throws NullPointerException if there is no notification or no large icon, and
        // ClassCastException if the icon loads as anything but a BitmapDrawable.
        return ((BitmapDrawable) notification().getLargeIcon().loadDrawable(context)).getBitmap();
    }

    /** The metadata last handed to the media session (Robolectric's session controller does not pass it on). */
    public MediaMetadataCompat session() {
        return service.constructorMetadatos.build();
    }

    @Override
    public void close() {
        covers.close();
        tls.close();
    }
}
