/*
 * Follows the sleep timer on the main screen. The menu opens a picker in five-minute steps;
 * confirming starts a countdown that survives a recreation of the activity; the status dialog
 * stops it; and a countdown left to run ends playback and shows a message. formatTime is checked
 * on its own for the time-left text. Dialog buttons and the wheel are driven through small
 * helpers, and the looper is idled after each press, since the screen reacts on the main thread.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.shawnlin.numberpicker.NumberPicker;

import app.radio.player.RadioPlayerService;
import brivorio.miradiode.R;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import testutil.AppLauncher;
import testutil.Drive;

@RunWith(RobolectricTestRunner.class)
public class AutoOffTest {
    @Test
    public void theSleepTimerCountsDownAcrossARecreatedScreenStopsFromItsDialogAndEndsPlayback() throws Exception {
        ActivityController<ActivityPrincipal> screen = AppLauncher.start();
        ActivityPrincipal main = screen.get();
        RadioPlayerService service = AppLauncher.service.get();
        Drive.playStation(service);

        Drive.menu(main, main.autoOffButton);
        NumberPicker wheel = main.autoOffPickerDialog.getCustomView().findViewById(R.id.number_picker);
        TextView label = main.autoOffPickerDialog.getCustomView().findViewById(R.id.textoDialogoApagado);
        // The wheel offers 36 values, from 5 to 180 minutes in steps of five, so index i stands
        // for (i+1)*5 minutes.
        assertArrayEquals(IntStream.rangeClosed(1, 36).mapToObj(i -> String.valueOf(i * 5)).toArray(), wheel.getDisplayedValues());
        assertEquals("Ausschalten in 5 Minuten", label.getText().toString());
        // Index 2 gives (2+1)*5 = 15 minutes in the label.
        turn(wheel, 2);
        assertEquals("Ausschalten in 15 Minuten", label.getText().toString());
        press(main.autoOffPickerDialog, DialogAction.POSITIVE);

        // The screen is recreated (a turn of the device): the session keeps the countdown.
        screen.recreate();
        main = screen.get();
        Drive.idleFor(Duration.ZERO);
        // The recreated activity must show the countdown still running.
        assertCounting(main, true);
        main.autoOffIcon.performClick();
        Drive.idleFor(Duration.ZERO);
        TextView left = main.autoOffStatusDialog.getCustomView().findViewById(R.id.txtTiempoRestante);
        // The end is kept in wall-clock time, which runs on while the test does.
        assertTrue(left.getText().toString(), left.getText().toString().matches("15:00|14:[0-5]\\d"));
        // The status dialog's negative button stops the countdown.
        press(main.autoOffStatusDialog, DialogAction.NEGATIVE);
        assertFalse(main.autoOffStatusDialog.isShowing());
        assertCounting(main, false);
        Drive.menu(main, main.autoOffButton);
        press(main.autoOffPickerDialog, DialogAction.POSITIVE);
        Drive.menu(main, main.autoOffButton);
        // After the stop, this confirm and the next menu open leave no countdown running, and
        // twenty minutes later playback still goes on.
        assertCounting(main, false);
        Drive.idleFor(Duration.ofMinutes(20));
        assertEquals("Reproductor.Estado.Reproduciendo", service.getEstado());

        Drive.menu(main, main.autoOffButton);
        // This confirm starts a countdown at the picker's first value of 5 minutes.
        press(main.autoOffPickerDialog, DialogAction.POSITIVE);
        assertCounting(main, true);
        Drive.idleFor(Duration.ofMinutes(5));
        // When the five minutes run out, the service moves to the auto-off state, drops its player
        // and the status line names the 5-minute timer.
        assertEquals("Reproductor.Estado.ApagadoAutomatico", service.getEstado());
        assertNull(service.player);
        assertEquals("Ausschalt-Timer 5 min.", main.subMessageText.getText().toString());
        assertCounting(main, false);
    }

    @Test
    public void theTimeLeftShowsHoursOnlyWhenThereAreAny() {
        ActivityPrincipal main = Robolectric.buildActivity(ActivityPrincipal.class).get();
        // 180 minutes includes hours, so three fields are shown: 03:00:00.
        assertEquals("03:00:00", main.formatTime(TimeUnit.MINUTES.toMillis(180)));
        // 3725000 ms is 1 h 2 min 5 s.
        assertEquals("01:02:05", main.formatTime(3725000));
        // 125999 ms is 2 min 5.999 s; the fraction is dropped, giving 02:05 rather than 02:06.
        assertEquals("02:05", main.formatTime(125999));
        // Zero has no hours, so only minutes and seconds are shown.
        assertEquals("00:00", main.formatTime(0));
    }

    /**
     * Checks three signs of a countdown together: the menu text, the icon's visibility and whether
     * its animation runs.
     */
    private static void assertCounting(ActivityPrincipal main, boolean counting) {
        assertEquals(counting ? "Timer beenden" : "Ausschalt-Timer", main.autoOffText.getText().toString());
        assertEquals(counting ? View.VISIBLE : View.GONE, main.autoOffIcon.getVisibility());
        assertEquals(counting, ((AnimationDrawable) main.autoOffIcon.getDrawable()).isRunning());
    }

    private static void press(MaterialDialog dialog, DialogAction button) {
        dialog.getActionButton(button).performClick();
        Drive.idleFor(Duration.ZERO);
    }

    /** Turns the wheel to the index as a swipe does: the value, then the wheel's change report. */
    static void turn(NumberPicker wheel, int index) {
        int before = wheel.getValue();
        wheel.setValue(index);
        // setValue alone does not report the change, so notifyChange is called by reflection with
        // the old and new index, letting the screen see a change like one from a swipe.
        ReflectionHelpers.callInstanceMethod(wheel, "notifyChange", ClassParameter.from(int.class, before), ClassParameter.from(int.class, index));
    }
}
