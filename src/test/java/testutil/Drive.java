/*
 * Simulates what a user and the system do to the main screen, on Robolectric's paused main looper.
 * Menu taps are followed by a manual slide, because the drawer only moves when computeScroll is
 * called. playStation reports a network, points a station at a loopback socket that never finishes
 * sending, and marks the player ready, so the service believes it is on air.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;

import com.google.android.exoplayer2.Player;

import app.radio.player.RadioPlayerService;
import brivorio.miradio.activities.ActivityPrincipal;
import model.Station;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Drives the main screen as a user and the system do: the side menu's slide, the clock, a station on air. */
public final class Drive {
    // Answers each connection with a stream that trickles a silent byte every 200 ms: the player stays loading,
    // with no read ever timing out, however slow the machine.
    private static ServerSocket silentServer;

    /** Opens the side menu, taps the entry and lets the menu slide shut frame by frame (Robolectric draws no frames). */
    public static void menu(ActivityPrincipal screen, View entry) {
        // Passing false opens the drawer without animation, so it is fully open at once.
        screen.drawerLayout.openDrawer(GravityCompat.START, false);
        entry.performClick();
        slideShut(screen);
    }

    public static void slideShut(ActivityPrincipal screen) {
        // Each pass advances 16 ms, about one frame at 60 fps, and steps the drawer's scroller;
        // 200 frames cap the slide at 3.2 s.
        for (int frame = 0; frame < 200 && screen.drawerLayout.isDrawerVisible(GravityCompat.START); frame++) {
            idleFor(Duration.ofMillis(16));
            screen.drawerLayout.computeScroll();
        }
        // A final zero idle runs what the close posts, such as the tapped entry's action.
        idleFor(Duration.ZERO);
    }

    public static void idleFor(Duration time) {
        // Advances the main looper's clock by the given time, running every task that comes due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The system reports its network, the service plays a station and the player reports it ready: it sounds. */
    public static Station playStation(RadioPlayerService service) throws IOException {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each registered callback learns that the active network is available, so the service
        // sees a connection.
        shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onAvailable(manager.getActiveNetwork()));
        if (silentServer == null) {
            // Port 0 picks a free port on loopback only; the server is made once and reused by
            // every later call.
            silentServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread trickle = new Thread(() -> {
                while (!silentServer.isClosed()) {
                    try (Socket client = silentServer.accept(); OutputStream out = client.getOutputStream()) {
                        // A minimal HTTP/1.0 reply with no length, so the client keeps reading
                        // until the socket closes.
                        out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        while (true) {
                            out.write(0);
                            out.flush();
                            Thread.sleep(200);
                        }
                    } catch (IOException | InterruptedException gone) {
                        // The player let go of the stream: wait for its next connection.
                    }
                }
            });
            // As a daemon, the thread does not keep the JVM alive after the tests.
            trickle.setDaemon(true);
            trickle.start();
        }
        Station station = new Station();
        station.setId("9");
        station.setName("Radio Neun");
        station.setStreamUrl("http://127.0.0.1:" + silentServer.getLocalPort() + "/live");
        service.playStation(station);
        // Readiness is reported by hand, because the silent stream never gets the player that far.
        service.onPlaybackStateChanged(Player.STATE_READY);
        idleFor(Duration.ZERO);
        return station;
    }
}
