/*
 * Drives the main screen's three station pages (featured, local groups and favourites) through the
 * StationScreen helper. StationManager is shared across them: it holds the adapters, layout
 * managers and lists that every page and every test uses. Station data lives as XML files in the
 * files directory's "Emisoras" folder. Some tests rewrite locales.xml and refresh the manager;
 * others read favoritas.xml back to check that favourite changes were written. The tap, star,
 * dragOneRowDown and favoritesFile helpers at the end are shared by the tests.
 */
package app.stationlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.StationScreen.names;
import static testutil.StationScreen.text;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.radio.StationManager;
import app.settings.AppSettings;
import brivorio.miradiode.R;
import model.Station;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testutil.AppLauncher;
import testutil.StationScreen;

@RunWith(RobolectricTestRunner.class)
public class StationListsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Several tests read or rewrite the station XML files in this folder.
     */
    private final File dir = new File(context.getFilesDir(), "Emisoras");

    @Test
    public void pagesListTheStationsAndATapReachesTheService() throws Exception {
        StationScreen screen = new StationScreen();
        RecyclerView featured = screen.page(0);
        View row = featured.getChildAt(0);
        // Name and comment are joined with "|", so one assertion checks both fields of the first
        // featured row.
        assertEquals("Radio Eins|Musik", text(row, R.id.txtnombre_filaemisora) + "|" + text(row, R.id.txtcomentario_filaemisora));
        assertTrue(row.findViewById(R.id.txtcomentario_filaemisora).isSelected());
        // Station images load asynchronously, so the test waits until the row's image view has a
        // drawable.
        screen.settle(() -> ((ImageView) row.findViewById(R.id.imgemisora_filaemisora)).getDrawable() != null);
        // Antenne Zwei is a stored favourite: the merge flags the featured station, and its row shows the star.
        assertEquals(R.drawable.ic_vector_card_favorito, star(featured.getChildAt(1)));
        // tap waits until the service is playing the station with id "1".
        tap(screen, row, "1");
        // Marking the second featured station as playing through the manager must show the
        // equalizer icon on its row once the list is rebound.
        StationManager.getInstance().setStationPlaying(StationManager.getInstance().getFeatured().get(1), true);
        screen.settle(() -> featured.getChildAt(1).findViewById(R.id.img_equalizer).getVisibility() == View.VISIBLE);

        // Page 2 is the favourites; its only row at this point is the stored favourite, Antenne
        // Zwei, with id "2".
        RecyclerView favorites = screen.page(2);
        assertEquals("Antenne Zwei", text(favorites.getChildAt(0), R.id.txtnombre_filaemisora));
        tap(screen, favorites.getChildAt(0), "2");
    }

    @Test
    public void gridIconSwitchesTheLayoutAndRebuildsThePages() throws Exception {
        StationScreen screen = new StationScreen();
        screen.page(0);
        // The layout icon switches to grid mode. The test waits until page 0's list has been
        // rebuilt with a GridLayoutManager and grid cards as its rows.
        screen.activity.findViewById(R.id.ic_modoVista).performClick();
        screen.settle(() -> screen.list(0) != null && screen.list(0).getLayoutManager() instanceof GridLayoutManager
                && screen.list(0).getChildCount() > 0 && screen.list(0).getChildAt(0).getId() == R.id.card_grid_emisora);
        assertTrue(AppSettings.getInstance().getInterfazModoGrid(context));
        assertEquals(3, ((GridLayoutManager) screen.list(0).getLayoutManager()).getSpanCount());
        // Changing to landscape qualifiers raises the manager's column count from the 3 used in
        // portrait to 6.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(6, StationManager.getInstance().columnCount(context));
    }

    @Test
    public void aClosedScreenLeavesItsListsToNeitherTheSharedAdaptersNorTheLayoutManagers() throws Exception {
        StationScreen screen = new StationScreen();
        // All three pages are opened first, so each shared adapter and layout manager is attached
        // to a list before the activity is destroyed.
        for (int page = 0; page < 3; page++) {
            screen.page(page);
        }
        screen.controller.pause().stop().destroy();
        StationManager manager = StationManager.getInstance();
        // StationManager outlives the activity. Once the activity is destroyed, none of its
        // adapters may keep observers, and its layout managers and the favourites touch helper may
        // not keep a RecyclerView, or the manager would hold views of a destroyed screen.
        assertFalse(manager.featuredAdapter.hasObservers() || manager.localAdapter.hasObservers() || manager.favoritesAdapter.hasObservers());
        for (RecyclerView.LayoutManager rows : new RecyclerView.LayoutManager[] {
                manager.linearFeaturedManager, manager.linearLocalManager, manager.linearFavoritesManager}) {
            // The attached RecyclerView is only reachable through its private field, so it is read
            // by reflection.
            assertNull(ReflectionHelpers.getField(rows, "mRecyclerView"));
        }
        assertNull(ReflectionHelpers.getField(manager.favoritesAdapter.touchHelper, "mRecyclerView"));
    }

    @Test
    public void updateFromTheDrawerEndsAtThePackageCheck() throws Exception {
        StationScreen screen = new StationScreen();
        // The current toast count is kept so the wait below ends only on a new toast.
        int toasts = ShadowToast.shownToastCount();
        screen.drawerEntry(R.id.menulateral_boton_actualizar_emisoras);
        screen.settle(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(context.getString(R.string.msjImposibleActualizar), ShadowToast.getTextOfLatestToast());
        // The update ends with the "impossible to update" message, and the station folder is left
        // empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void starsDragAndSortKeepTheFavourites() throws Exception {
        StationScreen screen = new StationScreen();
        StationManager manager = StationManager.getInstance();
        View sort = screen.activity.findViewById(R.id.menulateral_boton_ordenar_favoritos);
        // The sort entry is hidden while the one stored favourite is all there is; it is shown
        // once a second one is added below.
        assertEquals(View.GONE, sort.getVisibility());
        // The star on a featured row.
        screen.page(0).getChildAt(0).findViewById(R.id.imgfavorito_filaemisora).performClick();
        assertTrue(manager.getFeatured().get(0).isFavorite());
        screen.settle(() -> star(screen.list(0).getChildAt(0)) == R.drawable.ic_vector_card_favorito);
        // names joins names with trailing commas. The featured star appends Radio Eins after
        // Antenne Zwei, and the favourites file is rewritten with it.
        assertEquals("Antenne Zwei,Radio Eins,", names(manager.getFavorites()));
        assertTrue(favoritesFile().contains("Radio Eins"));
        screen.settle(() -> sort.getVisibility() == View.VISIBLE);
        // The toolbar star, for the station just tapped in the group that its row opens.
        RecyclerView local = screen.page(1);
        // The first local row is the Berlin group header. Tapping it opens the group, adding its
        // station row, so the list grows to 2.
        assertEquals("Berlin", text(local.getChildAt(0), R.id.txttitulo_filagrupo));
        local.getChildAt(0).performClick();
        screen.settle(() -> local.getChildCount() == 2);
        tap(screen, local.getChildAt(1), "3");
        // The toolbar star favours the station last tapped, Berlin Welle with id "3", and flags it
        // in its group as well.
        screen.activity.findViewById(R.id.iconofavorito).performClick();
        assertEquals("Antenne Zwei,Radio Eins,Berlin Welle,", names(manager.getFavorites()));
        assertTrue(manager.getGroups().get(0).getStations().get(0).isFavorite());

        // The drag handle: Antenne Zwei dragged one row down.
        RecyclerView favorites = screen.page(2);
        screen.settle(() -> favorites.getChildCount() == 3);
        // Dragging Antenne Zwei's handle moves it below Radio Eins, both in the manager's list and
        // in the order written to the file.
        dragOneRowDown(screen, favorites, favorites.getChildAt(0).findViewById(R.id.ic_drag_fila));
        screen.settle(() -> names(manager.getFavorites()).equals("Radio Eins,Antenne Zwei,Berlin Welle,"));
        assertTrue(favoritesFile().indexOf("Radio Eins") < favoritesFile().indexOf("Antenne Zwei"));

        // Sorting from another page first turns to the favourites.
        screen.page(0);
        // The sort entry orders the favourites by name and turns the pager to page 2, even though
        // page 0 was showing.
        screen.drawerEntry(R.id.menulateral_boton_ordenar_favoritos);
        screen.settle(() -> names(manager.getFavorites()).equals("Antenne Zwei,Berlin Welle,Radio Eins,"));
        assertEquals(2, ((ViewPager2) screen.activity.findViewById(R.id.paginador)).getCurrentItem());
        assertTrue(favoritesFile().indexOf("Berlin Welle") < favoritesFile().indexOf("Radio Eins"));

        // The star on a favourite's row takes it out of the favourites and unflags it in its list.
        screen.settle(() -> text(favorites.getChildAt(2), R.id.txtnombre_filaemisora).equals("Radio Eins"));
        favorites.getChildAt(2).findViewById(R.id.imgfavorito_filaemisora).performClick();
        assertEquals("Antenne Zwei,Berlin Welle,", names(manager.getFavorites()));
        // Unstarring clears the flag on the featured Radio Eins and removes it from the file.
        assertFalse(manager.getFeatured().get(0).isFavorite() || favoritesFile().contains("Radio Eins"));
    }

    @Test
    @Config(qualifiers = "h960dp") // room for five rows
    public void aStarTappedAfterItsRowShiftedRedrawsThatRow() throws Exception {
        StationScreen screen = new StationScreen();
        // Berlin, a group with no station yet, then München with Isar Welle.
        Path locales = new File(dir, "locales.xml").toPath();
        String stations = Files.readString(locales);
        // The text from the first "<Grupo>" up to "</Contenido>" is the Berlin group. The file is
        // rebuilt as Berlin, an empty "Neu" group, then a copy of Berlin. "Berlin Welle" is
        // replaced before "Berlin"; in the other order the station would become "München Welle"
        // instead of "Isar Welle". The id 3 becomes 4 so the copy is a distinct station.
        String berlin = stations.substring(stations.indexOf("<Grupo>"), stations.indexOf("</Contenido>"));
        Files.writeString(locales, "<Contenido>" + berlin + "<Grupo><NombreGrupo>Neu</NombreGrupo><UrlImagenGrupo>n</UrlImagenGrupo></Grupo>"
                + berlin.replace("<Id>3<", "<Id>4<").replace("Berlin Welle", "Isar Welle").replace("Berlin", "München") + "</Contenido>");
        // The manager reloads the rewritten file asynchronously, and the test waits until all
        // three groups are in.
        StationManager.getInstance().refreshAsync(context);
        screen.settle(() -> StationManager.getInstance().getGroups().size() == 3);
        RecyclerView local = screen.page(1);
        // Berlin opens, then München; opening Berlin again moves Isar Welle's row down by one.
        for (int[] tap : new int[][] {{0, 4}, {3, 4}, {0, 5}}) {
            local.getChildAt(tap[0]).performClick();
            screen.settle(() -> local.getChildCount() == tap[1]);
        }
        View isarWelle = local.getChildAt(4);
        assertEquals("Isar Welle", text(isarWelle, R.id.txtnombre_filaemisora));
        // Isar Welle's row moved after it was first bound, so the star tap must redraw the row now
        // at position 4, not the one it started at.
        isarWelle.findViewById(R.id.imgfavorito_filaemisora).performClick();
        screen.settle(() -> star(local.getChildAt(4)) == R.drawable.ic_vector_card_favorito);
    }

    /** Taps the row and waits until the main screen has handed its station to the bound service. */
    private static void tap(StationScreen screen, View row, String id) {
        row.performClick();
        screen.settle(() -> {
            // The service's station is null until something plays, hence the check before
            // comparing ids.
            Station played = AppLauncher.service.get().getEmisora();
            return played != null && played.getId().equals(id);
        });
    }

    private static int star(View row) {
        // Robolectric's shadow gives the resource id the star drawable was made from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.imgfavorito_filaemisora)).getDrawable()).getCreatedFromResId();
    }

    /** Presses the handle and moves the finger down by a row and a bit, as a person drags. */
    private static void dragOneRowDown(StationScreen screen, RecyclerView list, View handle) {
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Coordinates are made relative to the list and moved one pixel into the handle. The step
        // is a quarter of the row's height, taking the handle's grandparent as the row. Five moves
        // then carry the finger down 1.25 rows.
        float x = at[0] - origin[0] + 1, y = at[1] - origin[1] + 1, step = ((View) handle.getParent().getParent()).getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Event times rise by one millisecond per move, and the main looper runs after each
            // move so the drag can follow.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
            screen.settle(() -> true);
        }
        // The finger lifts at the last move's position, with a later time than every move.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, x, y + 5 * step, 0));
    }

    private String favoritesFile() throws Exception {
        // This reads the favourites as stored on disk, to check what was written rather than what
        // is held in memory.
        return Files.readString(new File(dir, "favoritas.xml").toPath());
    }
}
