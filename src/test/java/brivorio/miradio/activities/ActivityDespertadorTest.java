/*
 * Works through the alarm screen. One test chooses the time, days, station, volume and gradual
 * increase and checks that each lands in AppSettings and on screen. The other turns the alarm on
 * only after exact-alarm scheduling is allowed and a station is chosen, then checks the scheduled
 * alarm and the main screen's toolbar icon. The open helper catches the intent the side menu
 * started and builds the activity from it, so the screen gets the same extras a real start gives.
 * Dialogs and fragments are reached through Robolectric's shadows, and the main looper is idled
 * before assertions that depend on posted work.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.StationScreen.text;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import app.alarm.AlarmScheduler;
import app.settings.AppSettings;
import brivorio.miradiode.R;
import model.Station;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testutil.AppLauncher;
import testutil.Drive;
import testutil.StationScreen;

/** The alarm screen, opened from the main screen's side menu. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDespertadorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set when the screen is opened, so it holds the settings instance current after the app has
     * started.
     */
    private AppSettings settings;

    private ActivityDespertador open(ActivityPrincipal main) {
        Drive.menu(main, main.findViewById(R.id.menulateral_boton_despertador));
        // The menu only fires an intent; the test checks that it targets ActivityDespertador and
        // then builds that activity from it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityDespertador.class.getName(), started.getComponent().getClassName());
        settings = AppSettings.getInstance();
        return Robolectric.buildActivity(ActivityDespertador.class, started).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeDaysStationVolumeAndGradualAreChosenAndStored() throws Exception {
        StationScreen main = new StationScreen();
        ActivityDespertador screen = open(main.activity);
        assertFalse(screen.switchAlarm.isChecked());
        assertEquals(app.getString(R.string.txtningun_dia_seleccionado), screen.tvDays.getText().toString());

        screen.findViewById(R.id.btnHora).performClick();
        idle();
        // The picker is found by the tag the screen gives its fragment; the preceding idle lets
        // the fragment transaction run first.
        TimePickerDialog picker = (TimePickerDialog) screen.getSupportFragmentManager().findFragmentByTag("miRadio_DE_TimePicker");
        assertTrue(picker.is24HourMode());
        ((RadialPickerLayout) picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(18, 5));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
        // 18:05 shows both the 24-hour format and the zero-padded minute.
        assertEquals("18:05", screen.timeText.getText().toString());

        // The days come Monday first; the alarm moves to the next chosen day at the chosen time.
        screen.findViewById(R.id.btnSeleccionarDias).performClick();
        MaterialDialog days = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Montag", days.getItems().get(0).toString());
        // Indices 1 and 6 are Tuesday and Sunday, because the list starts on Monday.
        days.setSelectedIndices(new Integer[]{1, 6});
        days.getActionButton(DialogAction.POSITIVE).performClick();
        // Stored as seven comma-separated flags in the same Monday-first order, so indices 1 and 6
        // give 0,1,0,0,0,0,1.
        assertEquals("0,1,0,0,0,0,1", settings.getDespertadorDiasEspecificos(app));
        assertEquals("Dienstag, Sonntag", screen.tvDays.getText().toString());
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(settings.getMilisCuandoSonara(app));
        // The exact date depends on today, so only the two chosen weekdays and the time are
        // checked, the time as 18*60+5 = 1085 minutes.
        assertTrue(alarm.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY || alarm.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        assertEquals(18 * 60 + 5, alarm.get(Calendar.HOUR_OF_DAY) * 60 + alarm.get(Calendar.MINUTE));

        // The station picker lists the favourites first, then every station.
        screen.findViewById(R.id.btnEmisora).performClick();
        Intent picking = shadowOf(app).getNextStartedActivity();
        // Built from the intent the alarm screen started, in the same way as the alarm screen
        // itself.
        ActivityBuscadorDespertador stations = Robolectric.buildActivity(ActivityBuscadorDespertador.class, picking).setup().get();
        RecyclerView list = stations.recyclerView;
        // Rows are filled in asynchronously; settle waits until more than one row is laid out.
        main.settle(() -> list.getChildCount() > 1);
        // Four items for the stations StationScreen provides, with Antenne Zwei from the
        // favourites section at the top.
        assertEquals(4, stations.adapter.getItemCount());
        assertEquals("Antenne Zwei|Favoriten", text(list.getChildAt(0), R.id.txt_nombre) + "|" + text(list.getChildAt(0), R.id.txt_donde));
        // Tapping the second row picks Radio Eins, finishes the picker and hands the choice back,
        // after which the alarm screen shows the name and hides tvStationName.
        list.getChildAt(1).performClick();
        idle();
        assertTrue(stations.isFinishing());
        assertEquals("Radio Eins", settings.getEmisoraDespertador(app).getName());
        assertEquals("Radio Eins", screen.tvSelectedStationName.getText().toString());
        assertEquals(View.GONE, screen.tvStationName.getVisibility());

        SeekBar volume = screen.findViewById(R.id.seekBarVolumen);
        volume.setProgress(60);
        // setProgress alone stores nothing; the stop-tracking call, as at the end of a drag, is
        // what the screen reacts to.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("60%", ((TextView) screen.findViewById(R.id.txtPorcentajeVolumen)).getText().toString());
        // The stream volume is the percentage of the music stream's maximum, rounded up: a maximum
        // of 15 gives 9, and 16 would give ceil(9.6) = 10.
        assertEquals((int) Math.ceil(0.6 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(60, settings.getVolumenDespertador(app));
        CheckBox gradual = screen.findViewById(R.id.checkIncrementarPaulatinamente);
        // The start value is not assumed; the click must invert whatever was stored.
        boolean was = settings.getDespertadorIncrementar(app);
        gradual.performClick();
        assertEquals(!was, settings.getDespertadorIncrementar(app));
    }

    @Test
    public void theSwitchNeedsThePermissionAndAStationThenSetsTheAlarmThatTheToolbarShows() {
        // With exact alarms not allowed, turning the switch on must be refused and the permission
        // dialog shown.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<ActivityPrincipal> main = AppLauncher.start();
        ActivityDespertador screen = open(main.get());
        screen.switchAlarm.performClick();
        idle();
        assertFalse(screen.switchAlarm.isChecked());
        assertTrue(screen.permissionDialog.isShowing());
        screen.permissionDialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // The dialog's negative button is the one that opens the system screen for the exact-alarm
        // permission.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        screen.switchAlarm.performClick();
        idle();
        assertFalse(screen.switchAlarm.isChecked());
        // With scheduling allowed, the remaining precondition is a chosen station; without one the
        // switch stays off and a toast asks for a station.
        assertEquals(app.getString(R.string.toast_seleccioneEmisora), ShadowToast.getTextOfLatestToast());

        Station station = new Station();
        station.setId("3");
        station.setName("Berlin Welle");
        // The station is written straight to the settings, where the switch looks for it.
        settings.setEmisoraDespertador(app, station);
        screen.switchAlarm.performClick();
        idle();
        assertTrue(screen.switchAlarm.isChecked() && settings.getAlarmaActiva(app));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(settings.getMilisCuandoSonara(app), alarm.getTriggerAtMs());
        // The alarm fires at the stored time and carries the service action that starts the alarm.
        assertEquals("Servicio.Action.Iniciar.Despertador", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The confirming toast is the same time-left text that AlarmScheduler builds.
        assertEquals(AlarmScheduler.getTimeUntilText(app), ShadowToast.getTextOfLatestToast());

        // Back on the main screen the toolbar shows the alarm; a tap tells the time left.
        main.pause().resume();
        // Pausing and resuming lets the main screen pick up the alarm that was set while it was in
        // the background.
        assertEquals(View.VISIBLE, main.get().alarmIcon.getVisibility());
        main.get().alarmIcon.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("miRadio startet in "));
    }
}
