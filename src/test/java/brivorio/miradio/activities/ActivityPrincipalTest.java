/*
 * Starts the main screen with no station files and checks that the update fails with the
 * could-not-update toast. It then writes the files, refreshes the station manager and waits for
 * the tab layout to show its three German tab titles in order.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.material.tabs.TabLayout;

import app.radio.StationManager;
import brivorio.miradiode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testutil.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class ActivityPrincipalTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startsAndShowsItsThreeTabsOnceStationsLoad() throws Exception {
        TabLayout tabs = AppLauncher.start().get().findViewById(R.id.tab_layout);
        // The first start has no station files: the update ends at the package check.
        assertEquals(context.getString(R.string.msjImposibleActualizar), ShadowToast.getTextOfLatestToast());

        AppLauncher.putStationFiles();
        StationManager.getInstance().refreshAsync(context);
        // The refresh is asynchronous, so the test polls until the tab count reaches 3.
        AppLauncher.idleUntil(() -> tabs.getTabCount() == 3);

        assertEquals("Topsender", tabs.getTabAt(0).getText());
        assertEquals("Lokal", tabs.getTabAt(1).getText());
        assertEquals("Favoriten", tabs.getTabAt(2).getText());
    }
}
