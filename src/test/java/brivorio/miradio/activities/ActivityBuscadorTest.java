/*
 * Tests the search screen. Tapping the main screen's search icon starts it; Robolectric records
 * the intent, and the test builds the activity from that same intent. type sets a query and waits
 * until both the shown rows and the adapter's list reach the expected count, then returns the
 * shown names. The tests cover accent- and case-folded matching, a tap that plays the station and
 * opens it on the main screen, the asynchronous hand-off of filter results, and the mail request
 * shown when nothing matches.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.StationScreen.text;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.radio.StationManager;
import brivorio.miradiode.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testutil.AppLauncher;
import testutil.StationScreen;

/** The search screen, opened from the main screen's toolbar over AppLauncher's stations. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBuscadorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are set by open or openSearch, which each test must call before type.
     */
    private StationScreen main;
    private ActivityBuscador search;

    private void open() throws Exception {
        main = new StationScreen();
        openSearch();
    }

    private void openSearch() {
        main.activity.searchIcon.performClick();
        // Robolectric does not launch the activity but keeps the intent, so it is read here and
        // checked for its target.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityBuscador.class.getName(), started.getComponent().getClassName());
        search = Robolectric.buildActivity(ActivityBuscador.class, started).setup().get();
    }

    /** Types the query and returns the names of the rows shown once the filter has run. */
    private String type(String query, int rows) {
        // The query is not submitted (false); filtering follows the text change alone.
        search.searchView.setQuery(query, false);
        RecyclerView list = search.recyclerView;
        // Both counts are awaited, because the list's children and the adapter's list update at
        // different moments.
        main.settle(() -> list.getChildCount() == rows && search.adapter.getCurrentList().size() == rows);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            // Each name is followed by a comma, so three rows read as "A,B,C,".
            names.append(text(list.getChildAt(i), R.id.txt_nombre)).append(',');
        }
        return names.toString();
    }

    @Test
    @Config(qualifiers = "h960dp") // room for four rows
    public void typingFiltersAndATapPlaysTheStationAndShowsItInTheMainList() throws Exception {
        main = new StationScreen();
        // A second local group, München, with the station Isar Klänge.
        Path locales = new File(app.getFilesDir(), "Emisoras/locales.xml").toPath();
        String stations = Files.readString(locales);
        // This copies the group from the first "<Grupo>" up to "</Contenido>" and inserts the copy
        // before the closing tag. "Berlin Welle" is renamed before "Berlin", so the station
        // becomes "Isar Klänge" and not "München Welle". The id 3 becomes 4 so the copy is a
        // distinct station.
        String group = stations.substring(stations.indexOf("<Grupo>"), stations.indexOf("</Contenido>"));
        Files.writeString(locales, stations.replace("</Contenido>", group.replace("<Id>3<", "<Id>4<")
                .replace("Berlin Welle", "Isar Klänge").replace("Berlin", "München") + "</Contenido>"));
        StationManager.getInstance().refreshAsync(app);
        // The refresh is asynchronous; the test waits for the second group.
        main.settle(() -> StationManager.getInstance().getGroups().size() == 2);
        openSearch();
        assertEquals("Radio Eins,Antenne Zwei,Berlin Welle,Isar Klänge,", type("", 4));
        // The third row, Berlin Welle, shows its group's name as its place.
        assertEquals("Berlin", text(search.recyclerView.getChildAt(2), R.id.txt_donde));
        // Accents and case are folded, in the query and in the station; the name, the comment and the place all count.
        // Each query's row count differs from the one before, so that type waits for the new filter.
        assertEquals("Isar Klänge,", type("KLÄNGE", 1));
        assertEquals("Radio Eins,Antenne Zwei,Berlin Welle,Isar Klänge,", type("musik", 4));
        // "munchen" finds "München" because the ü is folded to u on the station's side.
        assertEquals("Isar Klänge,", type("munchen", 1));
        assertEquals("Radio Eins,Antenne Zwei,", type("topsender", 2));
        assertEquals("Berlin Welle,", type("welle", 1));

        // After "welle" the only row is Berlin Welle; tapping it closes the search.
        search.recyclerView.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        // The main screen turns to the local groups and opens Berlin's group at the station, above München.
        RecyclerView local = main.list(1);
        // Page 1 then shows the Berlin header, Berlin Welle and the München header: three rows.
        main.settle(() -> local != null && local.getChildCount() == 3);
        assertEquals(1, ((ViewPager2) main.activity.findViewById(R.id.paginador)).getCurrentItem());
        assertEquals("Berlin Welle", text(local.getChildAt(1), R.id.txtnombre_filaemisora));
        // The service plays Berlin Welle, whose id is "3".
        assertEquals("3", AppLauncher.service.get().getEmisora().getId());
        assertTrue(StationManager.getInstance().getGroups().get(0).getStations().get(0).isSelected());
    }

    @Test
    public void aNewResultCountsOnlyOnceTheListIsToldAndARowOnItsWayOutOpensNothing() throws Exception {
        open();
        // Without the extra group, an empty query shows three stations.
        type("", 3);
        // The first row is kept so it can be tapped after the filter has removed it.
        View leaving = search.recyclerView.getChildAt(0);
        // The filter runs on its own thread, the difference to the rows shown on another, each handing its
        // result to the main thread: until then the list still counts the three rows it was told of.
        search.adapter.getFilter().filter("welle");
        // This waits until the filter thread has posted its result to the main thread.
        untilTheMainThreadHasWork();
        assertEquals(3, search.adapter.getItemCount());
        // runOneTask runs only the filter's hand-off. The count stays 3 because the difference has
        // not yet been delivered.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(3, search.adapter.getItemCount());
        untilTheMainThreadHasWork();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the second hand-off has run, the adapter counts the single Berlin Welle row.
        assertEquals(1, search.adapter.getItemCount());

        leaving.performClick();
        // The removed row's click opens nothing, so the screen stays open.
        assertFalse(search.isFinishing());
    }

    private static void untilTheMainThreadHasWork() throws InterruptedException {
        // The loop is capped at 1000 sleeps of 5 ms, about five seconds. If no work arrives it
        // returns anyway, and the next assertion fails.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
    }

    @Test
    public void withNoResultTheRequestButtonWritesAMailOrSaysThereIsNoMailApp() throws Exception {
        open();
        // "xyz" matches nothing, so type waits for zero rows and returns an empty string.
        assertEquals("", type("xyz", 0));
        assertEquals(View.VISIBLE, search.noResultsContainer.getVisibility());
        search.requestStationButton.performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The request is a SENDTO intent on "mailto:", with the address and the body text as
        // extras.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"feedback@station-app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.txtCuerpoEmail), mail.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, Robolectric fails a start that nothing can handle, so the
        // screen shows the "no mail clients" toast instead.
        shadowOf(app).checkActivities(true);
        search.requestStationButton.performClick();
        assertEquals(app.getString(R.string.noHayClientesCorreo), ShadowToast.getTextOfLatestToast());
        // Any text shows the list again.
        type("", 3);
        assertEquals(View.GONE, search.noResultsContainer.getVisibility());
    }
}
