/*
 * Tests the rating prompt, which is driven by a launch counter stored in AppSettings. Each fresh
 * launch of the main screen raises the count, and the fifteenth one shows the dialog. Its buttons
 * either open the store page or set a do-not-show flag with a timestamp. The 100-day test rewrites
 * that stored timestamp rather than the clock to move time forward.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.settings.AppSettings;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testutil.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theFifteenthStartAsksOnceAndNowOpensTheStore() {
        // Starting from 13: the launch makes 14 and the recreation leaves it there, so only real
        // launches are counted and the next one is the fifteenth.
        AppSettings.getInstance().setContadorInicios(context, 13);
        ActivityController<ActivityPrincipal> screen = AppLauncher.start();
        screen.recreate();
        assertNull(screen.get().ratingDialog);
        assertEquals(14, AppSettings.getInstance().getContadorInicios(context));
        // Destroying the screen ends this session, so the next AppLauncher.start counts as a new
        // launch.
        screen.pause().stop().destroy();

        MaterialDialog prompt = prompt(AppLauncher.start());
        assertEquals("miRadio bewerten", prompt.getTitleView().getText().toString());
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Uri.parse("market://details?id=brivorio.miradiode"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        // The positive answer sets the do-not-show flag in addition to opening the store.
        assertTrue(AppSettings.getInstance().getNoMostrarMas(context));
    }

    @Test
    public void laterAsksNextSessionAndNeverRestsTheCountFor100Days() {
        // At 14 the very next launch is the fifteenth, so the prompt is already showing.
        AppSettings.getInstance().setContadorInicios(context, 14);
        ActivityController<ActivityPrincipal> screen = AppLauncher.start();
        // The negative button leaves the prompt due, so the next launch shows it again; the
        // neutral one then sets the flag that is checked below.
        prompt(screen).getActionButton(DialogAction.NEGATIVE).performClick();
        screen.pause().stop().destroy();
        screen = AppLauncher.start();
        prompt(screen).getActionButton(DialogAction.NEUTRAL).performClick();
        screen.pause().stop().destroy();

        // Answered 99 days ago is still inside the 100-day rest: no dialog, and the flag stays
        // set.
        answeredDaysAgo(99);
        screen = AppLauncher.start();
        assertNull(screen.get().ratingDialog);
        assertTrue(AppSettings.getInstance().getNoMostrarMas(context));
        screen.pause().stop().destroy();

        // At 100 days the launch clears the flag and resets the counter to 0, so a new count
        // toward fifteen begins.
        answeredDaysAgo(100);
        AppLauncher.start();
        assertFalse(AppSettings.getInstance().getNoMostrarMas(context));
        assertEquals(0, AppSettings.getInstance().getContadorInicios(context));
    }

    /**
     * Fails unless the screen's dialog exists and is showing, then hands it back for a button
     * click.
     */
    private static MaterialDialog prompt(ActivityController<ActivityPrincipal> screen) {
        assertTrue(screen.get().ratingDialog.isShowing());
        return screen.get().ratingDialog;
    }

    /**
     * Moves the stored answer time back by whole days from the current wall-clock time.
     */
    private void answeredDaysAgo(long days) {
        AppSettings.getInstance().setFechaNoMostrarValorarApp(context, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }
}
