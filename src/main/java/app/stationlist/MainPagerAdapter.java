/*
 * Supplies a ViewPager2 with player pages, building one PlayerFragment per position and sizing the
 * pager from the country configuration.
 */
package app.stationlist;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.config.CountryConfig;
import app.player.PlayerFragment;

public class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @Override
    public Fragment createFragment(int position) {
        // Return a NEW fragment instance in createFragment(int)
        return new PlayerFragment().withPage(position + 1);
    }

    @Override
    public int getItemCount() {
        // Ireland gets two pages, so only pages 1 and 2 are ever created; elsewhere there are
        // three pages.
        if (CountryConfig.isIreland()) {
            return 2;
        } else {
            return 3;
        }
    }
}
