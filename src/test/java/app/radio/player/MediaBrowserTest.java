/*
 * Connects a MediaBrowserCompat client to the player service's binder and walks the browse tree
 * from its root, collecting each level's children as text. It then marks the network available,
 * asks the service to play a station through the session's own callback and checks that loading
 * begins. Finally it reloads the stations from storage and checks that a later subscription still
 * gets a single answer.
 */
package app.radio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import app.radio.StationManager;
import brivorio.miradio.servicio.Reproductor_DE;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import testutil.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void browsesStationsAndPlaysOneAsAMediaBrowserClient() throws Exception {
        AppLauncher.start();
        AppLauncher.putStationFiles();
        ComponentName name = new ComponentName(app, Reproductor_DE.class);
        Intent browse = new Intent("android.media.browse.MediaBrowserService").setComponent(name);
        // Robolectric starts no real service on bind, so the binder the service returns for the
        // browse intent is registered for that intent; the browser's bindService then reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, name, AppLauncher.service.get().onBind(browse));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        AppLauncher.idleUntil(browser::isConnected);
        assertEquals("Raiz", browser.getRoot());

        assertEquals("[Topsender, Lokal, Favoriten]", children(browser, "Raiz").toString());
        // Asked before the stations are loaded (the start's package check removed the files): the service
        // loads them from storage and answers once the stations' update broadcast arrives.
        assertEquals("[1 Radio Eins, 2 Antenne Zwei]", children(browser, "Destacadas").toString());
        assertEquals("[Berlin]", children(browser, "Locales").toString());
        assertEquals("[3 Berlin Welle]", children(browser, "Berlin").toString());
        assertEquals("[2 Antenne Zwei]", children(browser, "Favoritas").toString());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told that a network is available, so the play
        // request below finds a connection.
        shadowOf(manager).getNetworkCallbacks().forEach(c -> c.onAvailable(ShadowNetwork.newInstance(1)));
        // Robolectric's media controller reaches no session: the session's own callback takes the request.
        RadioPlayerService service = AppLauncher.service.get();
        MediaSessionCompat.Callback callback = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service.mediaSession, "mImpl"), "getCallback");
        callback.onPlayFromMediaId("3", null);
        assertEquals("3", service.getEmisora().getId());
        // Estado_Cargando shows that the request reached the service and that it began loading
        // station 3.
        assertEquals(RadioPlayerService.Estado_Cargando, service.getEstado());

        // A later reload of the stations must not answer the request already answered again.
        AppLauncher.putStationFiles();
        StationManager.getInstance().refreshAllFromStorage(app);
        shadowOf(Looper.getMainLooper()).idle();
        // children() collects every onChildrenLoaded call, so a second answer to an old request
        // would add entries and the list would no longer hold the single station.
        assertEquals("[2 Antenne Zwei]", children(browser, "Favoritas").toString());
    }

    private static List<String> children(MediaBrowserCompat browser, String parent) {
        List<String> got = new ArrayList<>();
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) {
                    // A browsable item shows its title, a playable station its media id and name.
                    got.add(item.isBrowsable() ? String.valueOf(item.getDescription().getTitle())
                            : item.isPlayable() ? item.getMediaId() + " " + item.getDescription().getTitle() : "?");
                }
            }
        });
        // Idles until the first answer arrives, because an answer can be held back until the
        // stations are loaded.
        AppLauncher.idleUntil(() -> !got.isEmpty());
        // Unsubscribing keeps later loads from calling this callback and adding to a list that has
        // already been returned.
        browser.unsubscribe(parent);
        return got;
    }
}
