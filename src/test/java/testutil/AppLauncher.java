/*
 * Launches the app in Robolectric the way a fresh start would. It clears the app's singletons,
 * creates the German player service and registers its binder for bindService, then sets up the
 * main activity. Before returning it waits until the station refresh has finished. It also
 * provides idleUntil for waiting on background work, and putStationFiles for writing a small,
 * known station set in the app's XML format.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import analytics.Analytics;
import app.radio.StationManager;
import app.settings.AppSettings;
import brivorio.miradio.activities.ActivityPrincipal;
import brivorio.miradio.servicio.Reproductor_DE;
import images.ImageLoader;
import network.monitor.NetworkMonitor;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app as its launcher would: the main screen, bound to the German flavour's player service. */
public final class AppLauncher {
    /**
     * The service built by the latest start(), already created; tests use its instance to drive
     * playback.
     */
    public static ServiceController<Reproductor_DE> service;

    public static ActivityController<ActivityPrincipal> start() {
        // The app's singletons outlive a test in Robolectric's sandbox: each start begins afresh.
        StationManager.instance = null;
        AppSettings.inst = null;
        NetworkMonitor.instance = null;
        ImageLoader.instance = null;
        Analytics.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // The service is created before the activity so that its binder exists when the activity
        // binds.
        service = Robolectric.buildService(Reproductor_DE.class).create();
        // Robolectric does not start bound services by itself, so this hands the service's own
        // binder to any bindService call for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Reproductor_DE.class),
                service.get().onBind(new Intent()));
        // setup() drives the activity through create, start and resume until it is visible.
        ActivityController<ActivityPrincipal> screen = Robolectric.buildActivity(ActivityPrincipal.class).setup();
        // Returns only after the station refresh has finished, so every test starts from a settled
        // list.
        idleUntil(() -> !StationManager.getInstance().isRefreshing());
        return screen;
    }

    /** Runs the main looper (and lets the app's background tasks run) until the condition holds, 10 s at most. */
    public static void idleUntil(BooleanSupplier condition) {
        // The 10 s limit is measured on the wall clock, not on Robolectric's looper clock.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Runs all main-looper tasks due now without advancing the looper's clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives background threads time to finish and post their results to
                // the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not reached in 10 s");
    }

    /** Puts station files of StationFiles' format in place, updated just now, as a finished update leaves them. */
    public static void putStationFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "Emisoras");
        dir.mkdirs();
        // Station 2 appears in both the featured and the favourites files under the same id and
        // name.
        Files.writeString(new File(dir, "destacadas.xml").toPath(), "<Contenido>" + station("1", "Radio Eins") + station("2", "Antenne Zwei") + "</Contenido>");
        Files.writeString(new File(dir, "locales.xml").toPath(), "<Contenido><Grupo><NombreGrupo>Berlin</NombreGrupo>"
                + "<UrlImagenGrupo>https://stations.invalid/berlin.png</UrlImagenGrupo>" + station("3", "Berlin Welle") + "</Grupo></Contenido>");
        Files.writeString(new File(dir, "favoritas.xml").toPath(), "<Contenido>" + station("2", "Antenne Zwei") + "</Contenido>");
        AppSettings.getInstance().setUltActualizacion(context, System.currentTimeMillis());
    }

    private static String station(String id, String name) {
        return "<Emisora><Id>" + id + "</Id><Nombre>" + name + "</Nombre><Comentario>Musik</Comentario>"
                + "<PaginaWeb>https://stations.invalid/" + id + "</PaginaWeb><UrlImagen>https://stations.invalid/" + id + ".png</UrlImagen>"
                + "<UrlStream>http://127.0.0.1:1/" + id + "</UrlStream><NewUrlStream>-</NewUrlStream><Favorito>0</Favorito></Emisora>";
    }
}
