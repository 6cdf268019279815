/*
 * Tests StationManager's list rules under Robolectric: merging favourites, the local list's
 * one-open-group accordion, scrolling to a station, id lookup on StationList, and the two
 * background tasks. Before each test the StationManager and AppSettings singletons are cleared.
 * Helpers build stations from JSON holding the station-file fields, plus two groups: G1 with S2
 * and S3, and G2 with S4 and S5. A LinearLayoutManager subclass records scroll targets in seen
 * instead of scrolling, and titles() joins the row titles.
 */
package app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.StationScreen.names;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.settings.AppSettings;
import app.stationlist.LocalStationsAdapter;
import model.ListItem;
import model.Station;
import model.StationGroup;
import model.StationList;
import prefs.PrefsStore;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class StationManagerRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<>();
    private StationManager manager;

    @Before
    public void freshManager() {
        // Clearing both singletons gives every test an empty manager and fresh settings.
        StationManager.instance = null;
        AppSettings.inst = null;
        manager = StationManager.getInstance();
    }

    @Test
    public void mergeFavoritesTakesThePendingToggleAndTheListsInstancesAndDropsUnknownOnesOnlyOnceLoaded() throws Exception {
        // A toggle before the lists load is kept pending in the settings, with the station.
        Station station = list("1").get(0);
        // No list is loaded yet, so the toggle only flags the station and records it as pending.
        manager.toggleFavorite(station, context);
        assertTrue(station.isFavorite() && manager.getFavorites().isEmpty());
        assertTrue(AppSettings.getInstance().getPendienteFavorito(context));
        // The pending station is stored as JSON in the "EmisoraActual" preference, so its name
        // "S1" appears there.
        assertTrue(PrefsStore.getPreferences(context).getString("EmisoraActual", "").contains("\"S1\""));

        // Only favourites exist, with no featured list and no groups, so S3 and S9 cannot be
        // matched to any list yet.
        manager.replaceFavorites(list("3", "9"));
        manager.mergeFavorites(context);
        assertFalse(AppSettings.getInstance().getPendienteFavorito(context));
        // The merge reads that station through the package check, which resets it here: it is not added.
        // Favourites unknown to the lists stay while the lists are not loaded.
        assertEquals("S3,S9,", names(manager.getFavorites()));

        // A separate S1 object goes first, so the test can check below that the merge swaps it for
        // the featured list's own instance.
        manager.getFavorites().add(0, list("1").get(0));
        manager.replaceFeatured(list("1", "7"));
        manager.setGroups(groups());
        // Now S1 is in the featured list, S3 is in G1 and S9 is in no list, so S9 is dropped.
        manager.mergeFavorites(context);
        assertEquals("S1,S3,", names(manager.getFavorites()));
        // assertSame shows the merged favourites are the very objects in the lists, so a flag set
        // through one is seen through the other.
        assertSame(manager.getFeatured().get(0), manager.getFavorites().get(0));
        assertSame(manager.getGroups().get(0).getStations().get(1), manager.getFavorites().get(1));
        assertTrue(manager.getFeatured().get(0).isFavorite() && manager.getFavorites().get(1).isFavorite());
        String saved = Files.readString(new File(context.getFilesDir(), "Emisoras/favoritas.xml").toPath());
        // The favourites file is rewritten by the merge and holds S3 but no longer S9.
        assertTrue(saved.contains("S3") && !saved.contains("S9"));
    }

    @Test
    public void theAccordionKeepsOneGroupOpenAndTellsTheAdapter() {
        manager.setGroups(groups());
        ArrayList<ListItem> rows = manager.getGroupRows();
        // With the adapter attached, toggleGroup's change notifications reach the observer, which
        // records them in seen.
        manager.localAdapter = new LocalStationsAdapter();
        manager.localAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeChanged(int start, int count) { seen.add("changed " + start + "," + count); }
            @Override public void onItemRangeInserted(int start, int count) { seen.add("inserted " + start + "," + count); }
            @Override public void onItemRangeRemoved(int start, int count) { seen.add("removed " + start + "," + count); }
        });
        // Opening G1 at row 0 changes that row and inserts its two stations at rows 1 and 2.
        LocalStationsAdapter.toggleGroup(rows.get(0), rows, context, null);
        assertEquals("G1,S2,S3,G2,", titles(rows));
        // Opening G2, now at row 3, first closes G1 (changed 0, removed 1–2) and then opens G2 at
        // row 1 (changed 1, inserted 2–3).
        LocalStationsAdapter.toggleGroup(rows.get(3), rows, context, null);
        assertEquals("G1,G2,S4,S5,", titles(rows));
        // Row 1 is the open G2, so toggling it closes it: changed 1, removed 2 and 3.
        LocalStationsAdapter.toggleGroup(rows.get(1), rows, context, null);
        assertEquals("G1,G2,", titles(rows));
        assertEquals(List.of("changed 0,1", "inserted 1,2",
                "changed 0,1", "removed 1,2", "changed 1,1", "inserted 2,2",
                "changed 1,1", "removed 2,2"), seen);
    }

    @Test
    public void scrollToStationOpensTheGroupHoldingIt() {
        manager.setGroups(groups());
        manager.replaceFeatured(list("1", "7"));
        manager.replaceFavorites(list("6", "5"));
        manager.linearLocalManager = recorder("local");
        manager.linearFeaturedManager = recorder("featured");
        manager.linearFavoritesManager = recorder("favorites");
        ArrayList<ListItem> rows = manager.getGroupRows();
        LocalStationsAdapter.toggleGroup(rows.get(0), rows, context, null);
        // G1 is open before the call, and seen is cleared so only the scroll calls below are
        // recorded.
        seen.clear();

        manager.scrollToStation("5", false, context);
        // S5 belongs to G2, so looking it up opens G2 and closes G1.
        assertEquals("G1,G2,S4,S5,", titles(manager.getGroupRows()));
        manager.scrollToStation("5", true, context);
        manager.scrollToStation("7", true, context);
        // Across the three calls, the recorders got S5 at row 3 of the opened local list, S5 at
        // index 1 of the favourites, and S7 at index 1 of the featured list.
        assertEquals(List.of("local 3", "favorites 1", "featured 1"), seen);
    }

    @Test
    public void stationListFindsTheFirstStationWithAnId() {
        StationList stations = list("1", "2", "2");
        Station last = stations.get(2);
        // With two stations holding id "2", the one at index 1 is found first.
        assertSame(stations.get(1), stations.getById("2"));
        assertTrue(stations.indexOfId("7") == -1 && stations.getById("7") == null && !stations.containsId("7"));
        // Removing an absent id changes nothing. Removing "2" takes out only the first, so the
        // last one moves up to index 1.
        stations.removeById("7");
        stations.removeById("2");
        assertSame(last, stations.get(1));
    }

    @Test
    public void aReloadReadsTheFilesOnTheWorkerAndChangesTheListsOnTheMainThread() throws Exception {
        AppLauncher.putStationFiles();
        manager.refreshAsync(context);
        // The worker has finished, yet the lists are still empty, because it posts its results to
        // the main thread.
        manager.loadTask.get(10, TimeUnit.SECONDS);
        assertTrue(manager.getFeatured().isEmpty() && manager.getGroups().isEmpty());
        // Running the main looper applies the posted changes to the lists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio Eins,Antenne Zwei,", names(manager.getFeatured()));
        assertEquals("Antenne Zwei,", names(manager.getFavorites()));
    }

    @Test
    public void aPlaylistServerThatNeverAnswersLetsTheWorkerGoWithNoStream() throws Exception {
        // It takes the connection and says nothing.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            manager.resolveStreamAsync(context, "http://127.0.0.1:" + silent.getLocalPort() + "/radio.m3u");
            // The worker has up to 30 seconds to give up on the silent server by itself.
            manager.playlistTask.get(30, TimeUnit.SECONDS);
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent found = sent.get(sent.size() - 1);
        assertEquals("Servicio.Url.Obtenida.Desde.Lista.Multimedia", found.getAction());
        // The last broadcast reports the playlist result with an empty stream address.
        assertEquals("", found.getStringExtra("Extra"));
    }

    private LinearLayoutManager recorder(String name) {
        return new LinearLayoutManager(context) {
            @Override
            public void scrollToPositionWithOffset(int position, int offset) {
                // Records the list name and position instead of scrolling.
                seen.add(name + " " + position);
            }
        };
    }

    /** G1 holds S2 and S3, G2 holds S4 and S5. */
    private static ArrayList<StationGroup> groups() {
        ArrayList<StationGroup> groups = new ArrayList<>();
        for (int g = 1; g <= 2; g++) {
            StationGroup group = new StationGroup();
            group.setName("G" + g);
            // Ids 2g and 2g + 1: G1 gets "2" and "3", G2 gets "4" and "5".
            group.setStations(list("" + 2 * g, "" + (2 * g + 1)));
            groups.add(group);
        }
        return groups;
    }

    private static String titles(List<ListItem> rows) {
        return rows.stream().map(row -> row.title + ",").collect(Collectors.joining());
    }

    /** Stations "S" + id, each with the fields a station file holds. */
    private static StationList list(String... ids) {
        StationList list = new StationList();
        for (String id : ids) {
            // The station-file text fields are set, some as empty strings, so folding and saving
            // find no nulls there. Fields left out of the JSON stay null or false.
            list.add(new Gson().fromJson("{id:'" + id + "',name:'S" + id + "',comment:'',website:'',imageUrl:'',streamUrl:'',newStreamUrl:''}", Station.class));
        }
        return list;
    }
}
