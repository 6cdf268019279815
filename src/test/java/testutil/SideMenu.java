/*
 * Starts the main screen and taps the given drawer entry, with the drawer opened and closed
 * without animation. It then runs the queued main-looper tasks and hands back a controller for the
 * screen that the tap started.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import brivorio.miradio.activities.ActivityPrincipal;
import brivorio.miradiode.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens a screen as the user does from the app's start: the main screen's side menu, one of its entries. */
public final class SideMenu {
    public static <T extends Activity> ActivityController<T> open(int entryId, Class<T> screen) {
        ActivityPrincipal main = AppLauncher.start().get();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        drawer.openDrawer(Gravity.START, false);
        main.findViewById(entryId).performClick();
        // The entry closes the drawer; the host draws no frames, so the closing ends without its animation.
        drawer.closeDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The tap only records an intent, which getNextStartedActivity takes off Robolectric's
        // queue; the screen is built from it and set up (created, started and resumed).
        return Robolectric.buildActivity(screen, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }
}
