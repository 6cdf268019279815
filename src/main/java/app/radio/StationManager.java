/*
 * Keeps the app's radio station lists in memory and keeps their RecyclerView adapters in step with
 * them. Loads run on one single-thread executor: a worker reads the station files (after
 * downloading them for a URL refresh) and posts a runnable to the main thread that swaps in
 * featured, groups and favorites, merges favorites into the loaded lists, rebuilds the combined
 * list and broadcasts that loading ended. Selection, playing and favorite flags are copied onto
 * every list holding a station with the same id, and each copy is followed by a notify call on the
 * matching adapter. toggleFavorite, mergeFavorites, saveFavorites and moveFavorite write favorites
 * back to a file, and playlist URLs are resolved on the same executor with the stream URL sent out
 * as a broadcast.
 */
package app.radio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import brivorio.miradiode.R;

import analytics.Analytics;

import org.apache.commons.text.WordUtils;

import app.settings.AppSettings;

import app.config.AppConstants;
import app.config.CountryConfig;

import app.stationlist.StationListAdapter;
import app.stationlist.FavoritesAdapter;
import app.stationlist.LocalStationsAdapter;

import model.Station;
import model.StationGroup;
import model.StationList;
import model.ListItem;

/**
 * Central data store for the station lists shown in the UI.
 *
 * Holds three categories of stations — featured, local (grouped), and
 * favorites — plus the combined list of featured and grouped stations,
 * together with the adapters and layout managers of the three lists.
 *
 * Implemented as a singleton.
 */
public class StationManager {

    /**
     * Created by getInstance on its first call and shared from then on; the runnables posted by
     * the refresh methods reach it through getInstance rather than through this.
     */
    public static StationManager instance;

    /**
     * mergeFavorites replaces each entry here with the entry that featured or a group returns for
     * the same id, so the flags in both places are set together.
     */
    public final StationList favorites = new StationList();
    public final StationList featured = new StationList();
    public final ArrayList<StationGroup> groups = new ArrayList<>();
    /**
     * Flattened rows for the local list, as scrollToStation treats them: one header row per group,
     * followed by its station rows (type 1) while it is expanded, while a collapsed header keeps
     * those rows in its children. Not final, because setGroups assigns a new list, so a reference
     * taken before that call goes stale.
     */
    public ArrayList<ListItem> groupRows = new ArrayList<>();
    /**
     * Combined list filled by rebuildVisibleList; buildExportList appends it after the favorites.
     */
    public final StationList allStations = new StationList();

    /**
     * Static flags: refreshing is set while refreshAllFromUrl runs, and reloading while
     * refreshAllFromStorage runs, until the lists it loaded are in place on the main thread.
     */
    public static volatile boolean refreshing = false;
    public static volatile boolean reloading = false;

    /**
     * Set by loadStations on every call, even when no download is queued because one is already
     * running; read back through isForced.
     */
    public boolean forceReload = false;

    /**
     * One worker thread, so playlist lookups, storage reloads and downloads run one at a time in
     * submission order, and a queued task waits behind a running one.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Last task submitted of each kind, kept so a new submission can cancel the previous one;
     * cancel(true) drops a task still queued and only interrupts one already running.
     */
    public Future playlistTask;
    public Future loadTask;
    public Future downloadTask;

    public StationListAdapter featuredAdapter;
    public FavoritesAdapter favoritesAdapter;
    public LocalStationsAdapter localAdapter;

    /**
     * For each list only one manager of the linear and grid pair is non-null after its setup
     * method runs, and firstVisiblePosition picks whichever one is set.
     */
    public LinearLayoutManager linearFeaturedManager;
    public LinearLayoutManager linearFavoritesManager;
    public LinearLayoutManager linearLocalManager;
    public GridLayoutManager gridFeaturedManager;
    public GridLayoutManager gridFavoritesManager;
    public GridLayoutManager gridLocalManager;
    /**
     * While true, toggleFavorite returns at once and changes nothing.
     */
    public boolean locked = false;

    public static StationManager getInstance() {
        if (instance == null) {
            instance = new StationManager();
        }
        return instance;
    }

    /* ---------- Adapter-notify helpers ---------- */
    public final void notifyFavoriteChanged(int pos) {
        // Each notify helper does nothing until the matching setup method has created the adapter,
        // so list data can change before any view exists.
        if (favoritesAdapter != null) favoritesAdapter.notifyItemChanged(pos);
    }
    public final void notifyFavoritesInserted(int pos) {
        if (favoritesAdapter != null) favoritesAdapter.notifyItemInserted(pos);
    }
    public final void notifyFavoriteRemoved(int pos) {
        if (favoritesAdapter != null) favoritesAdapter.notifyItemRemoved(pos);
    }
    /**
     * A range change rather than an insert or remove, for use after a re-sort in which the item
     * count stays the same.
     */
    public final void notifyFavoritesReset(int count) {
        if (favoritesAdapter != null) favoritesAdapter.notifyItemRangeChanged(0, count);
    }
    public final void notifyFeaturedChanged(int pos) {
        if (featuredAdapter != null) featuredAdapter.notifyItemChanged(pos);
    }
    public final void notifyLocalItemChanged(int pos) {
        if (localAdapter != null) localAdapter.notifyItemChanged(pos);
    }
    /**
     * Tells the adapter that count rows starting at pos were removed. It also redraws row pos - 1,
     * which is the group header above them, so pos must be at least 1.
     */
    public void notifyLocalRangeRemoved(int pos, int count) {
        if (localAdapter != null) {
            localAdapter.notifyItemChanged(pos - 1);
            localAdapter.notifyItemRangeRemoved(pos, count);
        }
    }
    /**
     * The same header redraw as notifyLocalRangeRemoved: row pos - 1 is redrawn, so pos must be at
     * least 1.
     */
    public void notifyLocalRangeInserted(int pos, int count) {
        if (localAdapter != null) {
            localAdapter.notifyItemChanged(pos - 1);
            localAdapter.notifyItemRangeInserted(pos, count);
        }
    }
    /**
     * Removal is reported first, so pos2 counts rows in the list after the count1 rows have gone.
     */
    public void notifyLocalRangeUpdated(int pos1, int count1, int pos2, int count2) {
        notifyLocalRangeRemoved(pos1, count1);
        notifyLocalRangeInserted(pos2, count2);
    }

    /* ---------- Featured ---------- */
    public boolean hasFeatured()
{if(featured.size()>0) return true;else return false;}
    public StationList getFeatured() {
        return featured;
    }
    /**
     * False from the start of either load until its posted swap finishes, so callers do not read a
     * featured list that is about to be replaced.
     */
    public boolean isFeaturedReady() {
        return !reloading && !refreshing && featured.size() > 0;
    }
    // Downloads an .m3u or .pls playlist in the background and broadcasts
    // the stream URL found in it.
        public void resolveStreamAsync(final Context context, final String url) {
        // The previous playlist request is cancelled so that mainly the latest one broadcasts; one
        // already inside fetchStreamUrl is only interrupted and may still send its result.
        if (playlistTask != null) playlistTask.cancel(true);
        playlistTask = executor.submit(() ->
            resolveUrl(context, url));
    }
    /**
     * Clears and refills the existing list instead of assigning a new one, because the field is
     * final and adapters and callers of getFeatured may hold it.
     */
    public final void replaceFeatured(StationList newStations) {
        featured.clear();
        featured.addAll(newStations);
    }
    public void refreshAsync(final Context ctx) {
        // No new load is queued while one is still between its start and its swap; otherwise the
        // earlier queued or running load is cancelled first.
        if (reloading) return;
        if (loadTask != null) loadTask.cancel(true);
        loadTask = executor.submit(() -> runRefreshFromStorage(ctx));
    }

    /**
     * Returning a value makes the submitted lambda a Callable.
     */
    private Boolean runRefreshFromStorage(Context ctx) {
        refreshAllFromStorage(ctx);
        return Boolean.TRUE;
    }

    /* ---------- Local (grouped) ---------- */

    public ArrayList<StationGroup> getGroups() {
        return groups;
    }

    public ArrayList<ListItem> getGroupRows() {
        return groupRows;
    }

    /**
     * The name must match exactly, with case counted, and the first group with that name wins;
     * with no match a new empty list is returned.
     */
    public StationList getGroupStations(String name) {
        StationList empty = new StationList();
        for (StationGroup g : groups) {
            if (g.getName().equals(name)) {
                return g.getStations();
            }
        }
        return empty;
    }
    /**
     * groups is refilled in place, but groupRows becomes a new list built from newGroups, so
     * callers must fetch it again through getGroupRows.
     */
    public final void setGroups(ArrayList<StationGroup> newGroups) {
        this.groups.clear();
        this.groupRows.clear();
        this.groups.addAll(newGroups);
        this.groupRows = ListItem.fromGroups(newGroups);
    }
    public void scrollLocalTo(Context context, int position) {
        // GridLayoutManager extends LinearLayoutManager, so the cast below works in both modes.
        RecyclerView.LayoutManager mgr = AppSettings.getInstance().getInterfazModoGrid(context) ? gridLocalManager : linearLocalManager;
        if (mgr == null) return;
        ((LinearLayoutManager) mgr).scrollToPositionWithOffset(position, 0);
    }
    /**
     * Queues a download only when none is marked running; a call made during a refresh still
     * records force but queues nothing.
     */
    public void loadStations(Context ctx, boolean force){
        forceReload=force;
        if(!refreshing){
            // A download that is queued but not yet started is dropped here, since refreshing is
            // set only once that task runs.
            if(downloadTask != null) downloadTask.cancel(true);
            downloadTask = executor.submit(() ->
            runRefreshFromUrl(ctx)
            );
        }
    }
    private Boolean runRefreshFromUrl(Context ctx) {
            refreshAllFromUrl(ctx);
            return Boolean.TRUE;
            }
    public boolean isRefreshing(){
        return refreshing;
    }
        /* ---------- Favorites ---------- */

    public StationList getFavorites() {
        return favorites;
    }

    /**
     * Tab 0 is featured and tab 1 is local, except under the Ireland config; any other tab, and
     * tab 1 under that config, is favorites. Returns RecyclerView.NO_POSITION before the list is
     * set up, and the cast also covers grid managers, which extend LinearLayoutManager.
     */
    public int firstVisiblePosition(int tab) {
        RecyclerView.LayoutManager mgr = null;
        if(tab == 0) mgr = linearFeaturedManager != null ? linearFeaturedManager : gridFeaturedManager;
        else if(tab == 1 && !CountryConfig.isIreland()) mgr = linearLocalManager != null ? linearLocalManager : gridLocalManager;
        else mgr = linearFavoritesManager != null ? linearFavoritesManager : gridFavoritesManager;
        if (mgr == null) return RecyclerView.NO_POSITION;
        return ((LinearLayoutManager) mgr).findFirstVisibleItemPosition();
    }
    /**
     * Sorts by name with case ignored; the notify covers every row because any position may have
     * moved while the count stayed the same.
     */
    public void saveFavorites(Context ctx) {
        Collections.sort(favorites, (a, b) -> compareByName(a, b));
        notifyFavoritesReset(favorites.size());
        StationFiles.saveStations(ctx, favorites, "favoritas.xml");
    }

    /* ---------- Combined view ---------- */

    public StationList getAllStations() {
        return allStations;
    }

    /**
     * Build the export list: a copy of each favorite listed under the capitalized
     * favorites label, followed by every station of the combined list.
     */
    public StationList buildExportList(Context ctx) {
        // The label is read and capitalized once for each favorite. A favorite that is also in the
        // combined list is exported twice, once under the favorites label and once as it is.
        StationList exportList = new StationList();
        for (Station fav : favorites) {
            // Every favorite in the export gets the same source list: the localized favorites label,
            // capitalized after each of these characters.
            exportList.add(fav.withSourceList(
                    WordUtils.capitalizeFully(ctx.getResources().getString(R.string.msjFavoritas), '.', ',', ' ', '/', '¿', '¡', '-', '(' )));
        }
        exportList.addAll(allStations);
        return exportList;
    }

    /**
     * Order is featured, then the stations of every group not named INTERNET in any case, then
     * those of INTERNET groups. Example: groups Internet, North, South give featured + North +
     * South + Internet. Locale.US keeps the upper-casing independent of the device language.
     */
    public final void rebuildVisibleList() {
        allStations.clear();
        StationList localAll = new StationList();
        StationList internetAll = new StationList();
        StationList ordered = new StationList();

        for (StationGroup g : groups) {
            String name = g.getName().toUpperCase(Locale.US);
            boolean internet = name.equals("INTERNET");
            StationList src = g.getStations();
            if (internet) internetAll.addAll(src);
            else localAll.addAll(src);
        }
        ordered.addAll(featured);
        ordered.addAll(localAll);
        ordered.addAll(internetAll);
        allStations.addAll(ordered);
    }

    /**
     * Case-insensitive name order, used by saveFavorites.
     */
    public static int compareByName(Station a, Station b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }

    /* ---------- Selection / play state ---------- */

    public void setStationSelected(Station s, Boolean isSelected) {
        // A null station is ignored. The flag is set on each list holding the id, but only on the
        // first group holding it; that row is group index plus station index plus one, which is
        // its position only while every group above is collapsed to its header. Example: the third
        // station of group 2 gives 2 + 2 + 1 = 5.
        if (s != null) {
            if (featured.containsId(s.getId())) {
                featured.getById(s.getId()).setSelected(isSelected);
                notifyFeaturedChanged(featured.indexOfId(s.getId()));}
            if (favorites.containsId(s.getId())) {
                favorites.getById(s.getId()).setSelected(isSelected);
                notifyFavoriteChanged(favorites.indexOfId(s.getId()));}
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getStations().containsId(s.getId())) {
                    // station belongs to a group
                    groups.get(i).getStations().getById(s.getId()).setSelected(isSelected);
                    notifyLocalItemChanged(i + (groups.get(i).getStations().indexOfId(s.getId()) + 1));
                    break;}}}
    }

    /**
     * The flag flips and the service hears of it at once. If featured is loaded, favorites and the
     * mirrored flags change and are saved now; otherwise the station and a pending mark go to
     * settings for mergeFavorites to apply after the next load. The notification update is
     * broadcast in both cases.
     */
    public void toggleFavorite(Station s, Context ctx) {
        if(locked)return;
        Bundle bundle=new Bundle();
        boolean nowFavorite;
        // The new value comes from the station passed in; the copies in featured or a group are
        // set to this value below instead of being flipped on their own.
        nowFavorite=!s.isFavorite();
        s.setFavorite(nowFavorite);
        ctx.sendBroadcast(new Intent("Servicio.Marcar.Emisora.Favorita").setPackage(ctx.getPackageName())
                .putExtra("Extra", s.getId()).
                putExtra("Boolean_Extra",nowFavorite).putExtra("App_Flavor",CountryConfig.getFlavor()));
        // The analytics event is logged only when the station becomes a favorite, not when it is
        // removed.
        if(s.isFavorite()) {
            bundle.putString("EmisoraFavorita", s.getName());
            Analytics.getInstance(ctx).logEvent("MarcaFavorita", bundle);}
        if (hasFeatured()) {
            // Presence in favorites, not nowFavorite, decides between add and remove; the position
            // is read before removal because the entry is gone afterwards.
            if (favorites.containsId(s.getId())) {
                int pos = favorites.indexOfId(s.getId());
                favorites.removeById(s.getId());
                notifyFavoriteRemoved(pos);
            } else {
                favorites.add(s);
                notifyFavoritesInserted(favorites.indexOfId(s.getId()));
            }
            // Only the first group holding the id is updated, with the same row arithmetic as
            // setStationSelected.
            if (!featured.containsId(s.getId())) {
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).getStations().containsId(s.getId())) {
                        groups.get(i).getStations().getById(s.getId()).setFavorite(nowFavorite);
                        notifyLocalItemChanged(i + (groups.get(i).getStations().indexOfId(s.getId()) + 1));
                        break;}}}
            else {featured.getById(s.getId()).setFavorite(nowFavorite);
                notifyFeaturedChanged(featured.indexOfId(s.getId()));}
            StationFiles.saveStations(ctx, favorites, "favoritas.xml");
            ctx.sendBroadcast(new Intent("Activity.Marca.Favorito").setPackage(ctx.getPackageName())
                    .putExtra("App_Flavor",CountryConfig.getFlavor()));
        }
        else{
            // Without featured loaded the favorites list is left as it is; mergeFavorites reads
            // these two settings on the next load.
            AppSettings.getInstance().setPendienteFavorito(ctx, true);
            AppSettings.getInstance().setEmisoraActual(ctx, s);
        }
        ctx.sendBroadcast(new Intent("Servicio.Actualizar.Notificacion").setPackage(ctx.getPackageName())
                .putExtra("Extra", "Notificacion.Origen.Marcar.Favorito").putExtra("App_Flavor",CountryConfig.getFlavor()));
    }

    public final void mergeFavorites(Context ctx) {
        // Applies a toggle saved before the lists were loaded. The stored station's own flag
        // decides: it is removed if unflagged and present, added if flagged and absent, and
        // otherwise left alone; the pending mark is then cleared.
        if (AppSettings.getInstance().getPendienteFavorito(ctx)) {
            Station cur = AppSettings.getInstance().getEmisoraActual(ctx);
            if(cur != null) {
                if (favorites.containsId(cur.getId())) {
                    if (!cur.isFavorite())
                        favorites.removeById(cur.getId());
                } else if (cur.isFavorite())
                    favorites.add(cur);
            }
            AppSettings.getInstance().setPendienteFavorito(ctx, false);
        }
        // Iterates over a snapshot because the loop removes and re-adds entries in favorites. Each
        // favorite that is found is removed and appended as the entry from featured or a group,
        // flagged favorite, so when all are found the order stays the same: A, B, C becomes B, C,
        // A', then C, A', B', then A', B', C'.
        StationList favsToFix = new StationList();
        favsToFix.addAll(favorites);
        for (Station fav : favsToFix) {
            boolean found = false;
            if(!featured.containsId(fav.getId())) {
            for (StationGroup g : groups){
                if(g.getStations().containsId(fav.getId())){
                    found = true;
                    g.getStations().getById(fav.getId()).setFavorite(true);
                    favorites.removeById(fav.getId());
                    favorites.add(g.getStations().getById(fav.getId()));
                    break;}
            }}
            else{
                found = true;
                featured.getById(fav.getId()).setFavorite(true);
                favorites.removeById(fav.getId());
                favorites.add(featured.getById(fav.getId()));
            }
            // A favorite found nowhere is dropped only when featured is loaded. With featured
            // empty it is kept, and because found entries move to the end, kept ones come first:
            // A, B, C with B missing gives B, A', C'.
            if(hasFeatured() && !found){
                favorites.removeById(fav.getId());
            }
        }
        // Saves whenever favorites held anything before the loop, whether or not an entry changed.
        if (favsToFix.size() > 0) StationFiles.saveStations(ctx, favorites, "favoritas.xml");
    }

    /**
     * The same mirroring as setStationSelected, for the playing flag; s must not be null here.
     */
    public void setStationPlaying(Station s, Boolean isPlaying) {
        if (featured.containsId(s.getId())) {
            featured.getById(s.getId()).setPlaying(isPlaying);
            notifyFeaturedChanged(featured.indexOfId(s.getId()));}
        if (favorites.containsId(s.getId())) {
            favorites.getById(s.getId()).setPlaying(isPlaying);
            notifyFavoriteChanged(favorites.indexOfId(s.getId()));}
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getStations().containsId(s.getId())) {
                groups.get(i).getStations().getById(s.getId()).setPlaying(isPlaying);
                notifyLocalItemChanged(i + (groups.get(i).getStations().indexOfId(s.getId()) + 1));
                break;}}
    }

    /* ---------- Scrolling ---------- */

    public void scrollToStation(String id, boolean inFavorites, Context ctx) {
        // Any exception during the scroll is caught and logged to Analytics and Log, and the call
        // then does nothing more.
        try{
        int pos;
        LinearLayoutManager mgr = null;

        // Favorites are searched only when inFavorites is set; otherwise groups are tried before
        // featured, and groups are skipped under the Ireland config.
        if (inFavorites && null != favorites && favorites.containsId(id)) {
            pos = favorites.indexOfId(id);
            if (AppSettings.getInstance().getInterfazModoGrid(ctx)) mgr = gridFavoritesManager;
            // without a grid manager the linear one is used
            if (mgr == null) mgr = linearFavoritesManager;
        } else if(null != groupRows && null != groups && containsStation(groups,id) && !CountryConfig.isIreland()){
            // collapse the first group found without stored children
            for(ListItem item : groupRows){
                // Collapsing moves each following type 1 row into the header's children until
                // another kind of row or the end is reached; num counts them for the removal
                // notify.
                if(item.children.size() == 0){
                    item.children = new ArrayList<>();
                    int num = 0;
                    while(groupRows.size() > (groupRows.indexOf(item)+1) && groupRows.get(groupRows.indexOf(item)+1).type == 1){
                        item.children.add(groupRows.remove(groupRows.indexOf(item)+1));
                        num++;
                    }
                notifyLocalRangeRemoved(groupRows.indexOf(item)+1,num);
                // The break is required: groupRows was changed inside this for-each, and going on
                // would make its iterator throw ConcurrentModificationException.
                break;
                }
            }
            // expand the group holding the station and scroll to it
            int index = 0;
               // groupRows.get(index) is taken as the header of group index, which holds when
               // every group is collapsed to a single row.
               for(StationGroup item : groups){
                if(item.getStations().containsId(id)){
                    ListItem parent = groupRows.get(index);
                    int row = index + 1;
                    for (ListItem child : parent.children) {
                        groupRows.add(row, child);
                        row++;
                    }
                    parent.children.clear();
                    notifyLocalRangeInserted(index + 1, item.getStations().size());
                    // Example: with group 0 collapsed and the station at index 1 of group 1, the
                    // header is row 1, its stations become rows 2 onward, and pos = 1 + 1 + 1 = 3.
                    pos = index + (item.getStations().indexOfId(id) + 1);
                    if (AppSettings.getInstance().getInterfazModoGrid(ctx)) mgr = gridLocalManager;
                    if (mgr == null) mgr = linearLocalManager;
                    if (mgr == null) return;
                    mgr.scrollToPositionWithOffset(pos, 0);
                    return;
                }
                index++;
               }
            return;

        } else if (null != featured && featured.containsId(id)) {
            pos = featured.indexOfId(id);
            if (AppSettings.getInstance().getInterfazModoGrid(ctx)) mgr = gridFeaturedManager;
            if (mgr == null) mgr = linearFeaturedManager;
        }
        else
            return;
        // Nothing scrolls until the matching setup method has created a manager.
        if (mgr == null) return;
        mgr.scrollToPositionWithOffset(pos, 0);}catch(Exception e){
            Analytics.getInstance(ctx).logException(e);
            Log.e("LogmiRadio",e.toString());}
    }

    /**
     * A null or empty list gives false; otherwise true as soon as any group holds the id.
     */
    public final boolean containsStation(ArrayList<StationGroup> g,String id){
        if(null == g || g.size() <= 0) return false;
            for (StationGroup item : g){
                if(item.getStations().containsId(id))
                    return true;
            }
        return false;
    }

    /* ---------- Adapters / layout ---------- */

    public void setupFeaturedList(RecyclerView list) {
        // The application context is used for the managers, so these fields of a long-lived object
        // do not reference an activity.
        Context c = list.getContext().getApplicationContext();
        RecyclerView.LayoutManager mgr;
        if (AppSettings.getInstance().getInterfazModoGrid(c)) {
            mgr = new GridLayoutManager(
                    c, columnCount(c));
            // The other manager of the pair is nulled, so firstVisiblePosition and the scroll
            // methods can tell which mode is live.
            gridFeaturedManager = (GridLayoutManager) mgr;
            linearFeaturedManager = null;
        } else {
            mgr = new LinearLayoutManager(c);
            linearFeaturedManager = (LinearLayoutManager) mgr;
            gridFeaturedManager = null;
        }
        list.setLayoutManager(mgr);
        // The adapter is created once and reused, so a recreated view gets the same adapter and
        // the notify helpers keep reaching it.
        if (featuredAdapter == null) featuredAdapter = new StationListAdapter();
        list.setAdapter(featuredAdapter);
    }

    public void setupFavoritesList(RecyclerView list) {
        Context c = list.getContext().getApplicationContext();
        RecyclerView.LayoutManager mgr;
        if (AppSettings.getInstance().getInterfazModoGrid(c)) {
            mgr = new GridLayoutManager(
                    c, columnCount(c));
            gridFavoritesManager = (GridLayoutManager) mgr;
            linearFavoritesManager = null;
        } else {
            mgr = new LinearLayoutManager(c);
            linearFavoritesManager = (LinearLayoutManager) mgr;
            gridFavoritesManager = null;
        }
        list.setLayoutManager(mgr);
        if (favoritesAdapter == null) favoritesAdapter = new FavoritesAdapter();
        // The drag helper is attached to whichever RecyclerView is passed in on each setup.
        favoritesAdapter.attachDragHelper(list);
        list.setAdapter(favoritesAdapter);
    }

    public void setupLocalList(RecyclerView list) {
        Context c = list.getContext().getApplicationContext();
        RecyclerView.LayoutManager mgr;
        if (AppSettings.getInstance().getInterfazModoGrid(c)) {
            mgr = new GridLayoutManager(
                    c, columnCount(c));
            gridLocalManager = (GridLayoutManager) mgr;
            linearLocalManager = null;
        } else {
            mgr = new LinearLayoutManager(c);
            linearLocalManager = (LinearLayoutManager) mgr;
            gridLocalManager = null;
        }
        list.setLayoutManager(mgr);
        if (localAdapter == null) localAdapter = new LocalStationsAdapter();
        list.setAdapter(localAdapter);
    }

    /**
     * Three columns in portrait and six in any other orientation.
     */
    public final int columnCount(Context c) {
        int orientation = c.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 6;
    }

    /**
     * Removes first, then inserts at to: with from 1 and to 3, A, B, C, D becomes A, C, D, B. The
     * list is saved right away.
     */
    public void moveFavorite(Context ctx, int from, int to) {
        favorites.add(to, favorites.remove(from));
        notifyFavoriteChanged(from);
        StationFiles.saveStations(ctx, favorites, "favoritas.xml");
    }

    /**
     * Rearranges the characters with swapCharPairs, then maps each one with mapCharacters.
     */
    public String unscrambleUrl(String encodedUrl){
        return mapCharacters(swapCharPairs(encodedUrl));
    }
        /**
         * Takes the second character of each pair in order, then the first character of each pair
         * in reverse order; an odd last character joins the first half. Example: abcde gives b, d,
         * e, then c, a, so bdeca; an empty string gives an empty string.
         */
        public final String swapCharPairs(String url) {
            StringBuilder str = new StringBuilder();
            StringBuilder revstr = new StringBuilder();
            for (int i = 0; i <= url.length() - 1; i += 2) {
                if(i == (url.length() - 1) ) str.append(url.substring(url.length() - 1));
                else{
                    str.append(url, i + 1, i + 2);
                    revstr.insert(0,url.charAt(i));}}
            return str + revstr.toString();
        }
        /**
         * Maps one character at a time: a, b and c swap with slash, colon and period; d to z run
         * in reverse, so d and z swap and o stays; digits swap 0 with 9, 1 with 8 and so on;
         * anything else, uppercase included, is copied. Applying it twice gives back the input.
         */
        public final String mapCharacters(String url) {
            StringBuilder finalstr = new StringBuilder();
            int n = url.length() - 1;
            String aux;
            for (int i = 0; i <= n; i++) {
                aux = url.substring(i, (i + 1));
                switch (aux) {
                    case ".":
                        finalstr.append("c");
                        break;
                    case "/":
                        finalstr.append("a");
                        break;
                    case ":":
                        finalstr.append("b");
                        break;
                    case "a":
                        finalstr.append("/");
                        break;
                    case "b":
                        finalstr.append(":");
                        break;
                    case "c":
                        finalstr.append(".");
                        break;
                    case "d":
                        finalstr.append("z");
                        break;
                    case "e":
                        finalstr.append("y");
                        break;
                    case "f":
                        finalstr.append("x");
                        break;
                    case "g":
                        finalstr.append("w");
                        break;
                    case "h":
                        finalstr.append("v");
                        break;
                    case "i":
                        finalstr.append("u");
                        break;
                    case "j":
                        finalstr.append("t");
                        break;
                    case "k":
                        finalstr.append("s");
                        break;
                    case "l":
                        finalstr.append("r");
                        break;
                    case "m":
                        finalstr.append("q");
                        break;
                    case "n":
                        finalstr.append("p");
                        break;
                    case "o":
                        finalstr.append("o");
                        break;
                    case "p":
                        finalstr.append("n");
                        break;
                    case "q":
                        finalstr.append("m");
                        break;
                    case "r":
                        finalstr.append("l");
                        break;
                    case "s":
                        finalstr.append("k");
                        break;
                    case "t":
                        finalstr.append("j");
                        break;
                    case "u":
                        finalstr.append("i");
                        break;
                    case "v":
                        finalstr.append("h");
                        break;
                    case "w":
                        finalstr.append("g");
                        break;
                    case "x":
                        finalstr.append("f");
                        break;
                    case "y":
                        finalstr.append("e");
                        break;
                    case "z":
                        finalstr.append("d");
                        break;
                    case "0":
                        finalstr.append("9");
                        break;
                    case "1":
                        finalstr.append("8");
                        break;
                    case "2":
                        finalstr.append("7");
                        break;
                    case "3":
                        finalstr.append("6");
                        break;
                    case "4":
                        finalstr.append("5");
                        break;
                    case "5":
                        finalstr.append("4");
                        break;
                    case "6":
                        finalstr.append("3");
                        break;
                    case "7":
                        finalstr.append("2");
                        break;
                    case "8":
                        finalstr.append("1");
                        break;
                    case "9":
                        finalstr.append("0");
                        break;
                    default:
                        finalstr.append(url, i, (i + 1));
                }
            }
            return finalstr.toString();
        }
    /**
     * The value last set by loadStations.
     */
    public boolean isForced(){
        return forceReload;
    }
    /**
     * Under the Ireland config only the featured file is needed; otherwise the featured and local
     * files must both exist under Emisoras in the app's files folder.
     */
    public boolean hasCachedFiles(Context ctx){
        if(CountryConfig.isIreland()){
        if(new File(ctx.getFilesDir() + "/Emisoras/destacadas.xml").exists())
            return true;
        }
        else{
        if(new File(ctx.getFilesDir() + "/Emisoras/destacadas.xml").exists() &&
                new File(ctx.getFilesDir() + "/Emisoras/locales.xml").exists())
            return true;
        }
        return false;
    }

    public final void refreshAllFromStorage(Context ctx) {
        // Featured and groups must be loaded before mergeFavorites, which looks favorites up in
        // them. The combined list is rebuilt last, from the merged data.
        // The files are read here, on the worker thread; the shared lists change on the main thread,
        // where the adapters read them.
        reloading = true;
        // Favorites are read from their file as well, so the in-memory list is replaced by the
        // saved one before merging.
        StationList featuredLoaded = StationFiles.loadFeaturedStations(ctx);
        ArrayList groupsLoaded = StationFiles.loadLocalStations(ctx);
        StationList favoritesLoaded = StationFiles.loadFavoriteStations(ctx);
        new Handler(Looper.getMainLooper()).post(() -> {
            StationManager.getInstance().replaceFeatured(featuredLoaded);
            StationManager.getInstance().setGroups(groupsLoaded);
            StationManager.getInstance().replaceFavorites(favoritesLoaded);
            StationManager.getInstance().mergeFavorites(ctx);
            StationManager.getInstance().rebuildVisibleList();
            ctx.sendBroadcast(new Intent("Activity.FinProceso.Actualizar.Emisoras").setPackage(ctx.getPackageName())
                    .putExtra("Extra", ctx.getString(R.string.msjEmisorasCargadas))
                    .putExtra("App_Flavor",CountryConfig.getFlavor()));
            // Cleared only after the swap, so isFeaturedReady and refreshAsync treat the load as
            // running until then.
            reloading=false;
        });
    }

    /**
     * Same sequence as refreshAllFromStorage, preceded by StationFiles.updateStations, whose
     * returned message takes the place of the loaded text in the final broadcast.
     */
    public final void refreshAllFromUrl(Context ctx) {
        refreshing=true;
        String message = StationFiles.updateStations(ctx);
        StationList featuredLoaded = StationFiles.loadFeaturedStations(ctx);
        ArrayList groupsLoaded = StationFiles.loadLocalStations(ctx);
        StationList favoritesLoaded = StationFiles.loadFavoriteStations(ctx);
        new Handler(Looper.getMainLooper()).post(() -> {
            StationManager.getInstance().replaceFeatured(featuredLoaded);
            StationManager.getInstance().setGroups(groupsLoaded);
            StationManager.getInstance().replaceFavorites(favoritesLoaded);
            StationManager.getInstance().mergeFavorites(ctx);
            StationManager.getInstance().rebuildVisibleList();
            ctx.sendBroadcast(new Intent("Activity.FinProceso.Actualizar.Emisoras").setPackage(ctx.getPackageName())
                    .putExtra("Extra", message)
                    .putExtra("App_Flavor",CountryConfig.getFlavor()));
            // Cleared inside the posted runnable, so loadStations queues no second download until
            // the lists are swapped.
            refreshing=false;
        });
    }
    /**
     * Cleared and refilled in place; mergeFavorites has to run afterwards for entries to be
     * matched with featured and groups.
     */
    public final void replaceFavorites(StationList newStations) {
        favorites.clear();
        favorites.addAll(newStations);
    }

    //TASKS
    private Boolean resolveUrl(Context ctx, String url) {
        // Runs on the executor thread; the Boolean return makes it a Callable.
        fetchStreamUrl(ctx, url);
        return Boolean.TRUE;
    }
    /**
     * The type comes from the path's ending, with the query removed and case ignored: a URL ending
     * .PLS?x=1 counts as pls. Any other ending leaves the type empty, so every line is read, none
     * matches and an empty URL is broadcast. The broadcast is sent on every path, with an empty
     * string after an error or a failed reply.
     */
    public final void fetchStreamUrl(Context ctx, String url) {
        HttpsURLConnection con = null;
        String fileType = "";
        String finalUrl = "";
        String path = url.toLowerCase(Locale.US);
        if(path.contains("?"))
            path = path.substring(0, path.indexOf("?"));
        if(path.endsWith("m3u"))
            fileType = "m3u";
        if(path.endsWith("pls"))
            fileType = "pls";

        try {
            // http becomes https because the connection is cast to HttpsURLConnection, which a
            // plain http URL would not yield.
            url = url.replace("http://", "https://");
            URL playlistUrl = new URL(url);
            con = (HttpsURLConnection) playlistUrl.openConnection();
            con.setRequestProperty("User-Agent", AppConstants.userAgent);
            // A stalled server must not hold the one worker thread that every load waits behind.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            // Only a 200 reply is read; any other status leaves finalUrl empty.
            if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;

                while ((inputLine = br.readLine()) != null) {
                    if (fileType.equals("pls") && inputLine.trim().toUpperCase(Locale.US).startsWith("FILE1=")) {
                        // substring(6) drops the six characters of FILE1=; the match ignores case,
                        // so File1= also counts.
                        finalUrl = inputLine.trim().substring(6);
                        break;
                    } else if (fileType.equals("m3u") && !inputLine.trim().startsWith("#") && !inputLine.trim().isEmpty()) {
                        // Blank lines and comments are skipped: the first other line is the stream.
                        finalUrl = inputLine.trim();
                        break;}}
                br.close();}
            } catch (Exception e) { e.printStackTrace();
            } finally {
                // Released on every path, an exception included.
                if (con != null) con.disconnect();
            }
        Intent intent = new Intent("Servicio.Url.Obtenida.Desde.Lista.Multimedia");
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("Extra", finalUrl);
        intent.putExtra("App_Flavor",CountryConfig.getFlavor());
        ctx.sendBroadcast(intent);
    }
    /**
     * Acts only when the package name does not begin with the given prefix: each of the three
     * station files that exists is deleted and true is returned, without checking delete results.
     * Otherwise it returns false and touches nothing.
     */
    public boolean removeLegacyFiles(Context ctx) {
        if (!ctx.getPackageName().toLowerCase(Locale.US).startsWith("com.example.streams")) {
            try {
                File file = new File(ctx.getFilesDir() + "/Emisoras/destacadas.xml");
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        Analytics.getInstance(ctx).logException(e);
                    }
                }
                file = new File(ctx.getFilesDir() + "/Emisoras/favoritas.xml");
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        Analytics.getInstance(ctx).logException(e);
                    }
                }
                file = new File(ctx.getFilesDir() + "/Emisoras/locales.xml");
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        Analytics.getInstance(ctx).logException(e);
                    }
                }
            } catch (Exception ex) {
                Analytics.getInstance(ctx).logException(ex);
            }
            return true;
        }
        else
            return false;
    }
    /**
     * Only toggleFavorite reads this flag.
     */
    public void setLocked(boolean lock){
        locked = lock;
    }
    public boolean isLocked() {
        return locked;
    }
}
