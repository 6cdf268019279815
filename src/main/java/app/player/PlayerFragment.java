/*
 * Builds each main-screen page as a bare RecyclerView whose adapter and layout manager come from
 * the StationManager singleton, chosen by the page number kept in the fragment arguments. withPage
 * must run before the fragment is shown, since onCreateView reads the page through
 * requireArguments, which throws when no arguments were set. onDestroyView undoes the wiring so
 * the manager's long-lived objects can be attached to the next view.
 */
package app.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.config.CountryConfig;
import app.radio.StationManager;
import app.theme.ThemeColors;

/**
 * One page of the main screen: a station list. Page 1 is the featured list, page 2 the local
 * list (favorites for Ireland, which has no locals) and page 3 the favorites.
 */
public class PlayerFragment extends Fragment {

    /**
     * The page goes into the arguments, so a fragment recreated by the system keeps it.
     */
    public PlayerFragment withPage(int page) {
        Bundle args = new Bundle();
        args.putInt("Pagina", page);
        setArguments(args);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setBackgroundColor(ThemeColors.getListBackgroundColor(inflater.getContext().getApplicationContext()));

        // Any number other than 1, or 2 outside Ireland, falls through to favorites, so an unknown
        // page shows favorites.
        int page = requireArguments().getInt("Pagina");
        if (page == 1) {
            StationManager.getInstance().setupFeaturedList(list);
        } else if (page == 2 && !CountryConfig.isIreland()) {
            StationManager.getInstance().setupLocalList(list);
        } else {
            StationManager.getInstance().setupFavoritesList(list);
        }
        return list;
    }

    /**
     * The adapters and layout managers live on in StationManager: this list lets go of them, so
     * that they keep no hold on it and its activity.
     */
    @Override
    public void onDestroyView() {
        RecyclerView list = (RecyclerView) getView();
        StationManager manager = StationManager.getInstance();
        // The favourites' drag helper is let go only by the list it is attached to, the newest one.
        RecyclerView.LayoutManager rows = list.getLayoutManager();
        // Identity comparison with the manager's two favorites layout managers is what marks this
        // list as the favorites page.
        if (rows != null && (rows == manager.linearFavoritesManager || rows == manager.gridFavoritesManager)) {
            manager.favoritesAdapter.attachDragHelper(null);
        }
        // setAdapter(null) unregisters this list's observer from the shared adapter.
        list.setAdapter(null);
        list.setLayoutManager(null);
        super.onDestroyView();
    }
}
