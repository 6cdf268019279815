/*
 * Tests AlarmScheduler on the real clock under Robolectric. Before each test the AppSettings
 * singleton is cleared and exact alarms are allowed. The tests then check three things: the
 * computed ring time, the cancel when no day is selected, and the German time-left texts. Expected
 * values are built from now: minute() truncates to the minute, select() turns day offsets into the
 * Monday-first flag string, and timeUntil() stores a ring time that many milliseconds ahead and
 * reads back the text.
 */
package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import app.settings.AppSettings;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarm's rules on the real wall clock: expected times are taken from now, so any hour works. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AppSettings settings;

    @Before
    public void freshSettings() {
        // Dropping the singleton makes getInstance build a fresh one, so no setting from an
        // earlier test leaks in.
        AppSettings.inst = null;
        settings = AppSettings.getInstance();
        // Lets the shadow AlarmManager accept exact alarms, so scheduling goes ahead.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void theAlarmGoesToItsNextOccurrenceOnTheNearestSelectedDay() {
        // In two minutes (maybe after midnight), on a selected day: then. This very minute counts as past: its day is
        // skipped for the next selected one, three days on.
        for (int[] minutesAndDays : new int[][] {{2, 0}, {0, 3}}) {
            Calendar at = minute(minutesAndDays[0]);
            select(at, 0, 3);
            AlarmScheduler.setAlarmTime(context, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
            // Moves the expected time on by the case's day offset: 0 for the minute two ahead, 3
            // for this very minute.
            at.add(Calendar.DAY_OF_MONTH, minutesAndDays[1]);
            // Compared in whole seconds, so milliseconds do not count.
            assertEquals(at.getTimeInMillis() / 1000, settings.getMilisCuandoSonara(context) / 1000);
        }
    }

    @Test
    public void withNoDaySelectedTheToggleDisablesTheAlarmCancelsItAndTurnsTheSwitchOff() {
        settings.setDespertadorDiasEspecificos(context, "1,1,1,1,1,1,1");
        settings.setMilisCuandoSonara(context, System.currentTimeMillis());
        // Every day is selected and the ring time is now, so start leaves exactly one alarm
        // scheduled.
        AlarmScheduler.start(context);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());

        settings.setDespertadorDiasEspecificos(context, "0,0,0,0,0,0,0");
        // With all flags 0, reschedule must turn the alarm off, cancel the alarm and broadcast the
        // switch-off action.
        AlarmScheduler.reschedule(context);
        assertFalse(settings.getAlarmaActiva(context));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(context).getBroadcastIntents().stream().map(Intent::getAction)
                .anyMatch("Activity.Despertador.Desactivar.Switch"::equals));
    }

    @Test
    public void theTimeLeftIsCountedInWholeMinutesRoundedUpAndFromADayOnNamesTheDay() {
        // 30 s rounds up to one minute. 9,030,000 ms is 150.5 minutes, which rounds up to 151,
        // that is 2 hours and 31 minutes.
        assertEquals("miRadio startet in 1 Minute", timeUntil(30_000));
        // 59 min 30 s rounds up to a full hour.
        assertEquals("miRadio startet in 1 Stunde", timeUntil(3_570_000));
        assertEquals("miRadio startet in 2 Stunden und 31 Minuten", timeUntil(9_030_000));

        // Two or more days ahead, the text names the weekday and the time. For Sunday the text
        // also contains "Wochenende".
        assertEquals("miRadio startet am Mittwoch um 07:05", dayText(Calendar.WEDNESDAY));
        assertEquals("miRadio startet am Wochenende: Sonntag um 07:05", dayText(Calendar.SUNDAY));
    }

    /** Now, to the minute, moved by the given minutes. */
    private static Calendar minute(int minutes) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, minutes);
        return c;
    }

    /** Selects the weekdays these days after the given day (Monday-first flags). */
    private void select(Calendar day, int... after) {
        char[] flags = "0,0,0,0,0,0,0".toCharArray();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and adding 5 mod 7 maps Monday (2) to
        // 0 and Sunday (1) to 6.
        int monday0 = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int days : after) {
            // Flags sit at the even indices 0, 2, …, 12 between the commas. Example: Friday is 4,
            // and 3 days on gives (4 + 3) % 7 = 0, so index 0 (Monday) is set.
            flags[2 * ((monday0 + days) % 7)] = '1';
        }
        settings.setDespertadorDiasEspecificos(context, new String(flags));
    }

    private String timeUntil(long millis) {
        settings.setMilisCuandoSonara(context, System.currentTimeMillis() + millis);
        return AlarmScheduler.getTimeUntilText(context);
    }

    /** The text for an alarm at 07:05 on the first such weekday two or more days ahead. */
    private String dayText(int weekday) {
        Calendar c = minute(0);
        c.set(Calendar.HOUR_OF_DAY, 7);
        c.set(Calendar.MINUTE, 5);
        // Starting two days on, the loop walks to the requested weekday; on a Wednesday, asking
        // for Wednesday lands a full week ahead.
        c.add(Calendar.DAY_OF_MONTH, 2);
        while (c.get(Calendar.DAY_OF_WEEK) != weekday) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Turned back into an offset from now, because timeUntil adds it to the current time.
        return timeUntil(c.getTimeInMillis() - System.currentTimeMillis());
    }
}
