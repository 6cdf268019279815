/*
 * Builds a main screen whose station lists are filled and shown, plus helpers that let a test move
 * through it as a user would. The constructor draws an 8x8 PNG into the app's files, points
 * station 1's logo in the featured file at it, refreshes the stations and waits for three tabs.
 * settle is the common wait: each poll advances the main looper's clock and draws the window, and
 * page and drawerEntry rely on it for pager and drawer movement.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.radio.StationManager;
import brivorio.miradio.activities.ActivityPrincipal;
import brivorio.miradiode.R;
import model.Station;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen (AppLauncher), with AppLauncher's station files then loaded from storage, behind the package check. */
public final class StationScreen {
    public final ActivityController<ActivityPrincipal> controller;
    public final ActivityPrincipal activity;

    public StationScreen() throws Exception {
        controller = AppLauncher.start();
        activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        AppLauncher.putStationFiles();
        // Station 1's logo is a local file, which ImageLoader can load here.
        Context context = RuntimeEnvironment.getApplication();
        File logo = new File(context.getFilesDir(), "logo1.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Path featured = new File(context.getFilesDir(), "Emisoras/destacadas.xml").toPath();
        // Nothing is replaced unless the file holds exactly this address, and then station 1 keeps
        // its remote logo.
        Files.writeString(featured, Files.readString(featured).replace("https://stations.invalid/1.png", "file://" + logo));
        StationManager.getInstance().refreshAsync(context);
        AppLauncher.idleUntil(() -> tabs.getTabCount() == 3);
    }

    /** Runs the main looper with its clock moving and the window drawn (drawers slide in computeScroll) until the condition holds. */
    public void settle(BooleanSupplier condition) {
        AppLauncher.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            return condition.getAsBoolean();
        });
    }

    /** Shows page i (0 featured, 1 local groups, 2 favourites) and returns its list once it has rows. */
    public RecyclerView page(int i) {
        ((ViewPager2) activity.findViewById(R.id.paginador)).setCurrentItem(i, false);
        // list(i) is null until the page's fragment has a view, and a list with no children has no
        // bound rows yet.
        settle(() -> list(i) != null && list(i).getChildCount() > 0);
        return list(i);
    }

    public RecyclerView list(int i) {
        // FragmentStateAdapter tags each page's fragment "f" plus its item id, which equals the
        // position while the adapter keeps the default ids.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("f" + i);
        // A page whose root view is not a RecyclerView makes the cast throw ClassCastException.
        return f == null ? null : (RecyclerView) f.getView();
    }

    /** Opens the drawer, taps the entry and waits until the drawer has closed, when the entry's action runs. */
    public void drawerEntry(int id) {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // Opened with its animation, unlike SideMenu, so each state is waited for through settle.
        drawer.openDrawer(GravityCompat.START);
        settle(drawer::isOpen);
        activity.findViewById(id).performClick();
        settle(() -> !drawer.isOpen());
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    public static String names(List<Station> stations) {
        // Each name is followed by a comma, the last included: stations A and B give "A,B,", and
        // no stations give no text.
        return stations.stream().map(station -> station.getName() + ",").collect(Collectors.joining());
    }
}
