/*
 * Drives the alarm path end to end under Robolectric. Setup launches the app and its player
 * service, connects the playback host and stores an alarm due this minute. fire() stores the alarm
 * station, lets AlarmScheduler register the alarm, fires it through the shadow AlarmManager and
 * hands the resulting intent to that same service. Each test then waits on the service state and
 * checks the host's request counts and the music stream volume. The timeout test advances the main
 * looper's clock instead of waiting in real time.
 */
package app.radio.player;

import static app.radio.player.RadioPlayerService.Estado_Reproduciendo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import app.alarm.AlarmScheduler;
import app.settings.AppSettings;
import brivorio.miradio.servicio.Reproductor_DE;
import model.Station;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import testutil.AppLauncher;
import testutil.PlaybackHost;

/** The alarm the app scheduled fires into the player service, which wakes the user with a station. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFiringTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = context.getSystemService(AudioManager.class);
    private PlaybackHost host;
    private RadioPlayerService service;
    private Calendar due;

    @Before
    public void start() throws Exception {
        host = new PlaybackHost();
        AppLauncher.start();
        service = AppLauncher.service.get();
        host.connect(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Starting at 6 means the asserted 11 or 1 can only come from the alarm setting the
        // stream, not from a leftover level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // The alarm is set for this very minute, every day, at 70% of the maximum volume 15: 11.
        due = Calendar.getInstance();
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        // All seven entries are 1, so whatever weekday the test runs on, the next occurrence after
        // firing is the following day.
        AppSettings.getInstance().setDespertadorDiasEspecificos(context, "1,1,1,1,1,1,1");
        AppSettings.getInstance().setVolumenDespertador(context, 70);
        AppSettings.getInstance().setMilisCuandoSonara(context, due.getTimeInMillis());
    }

    @After
    public void stop() throws Exception {
        service.release();
        host.close();
    }

    @Test
    public void theAlarmSchedulesTheNextDayAndPlaysItsStationAtTheAlarmVolume() {
        // Rising volume is turned off here; the gradual test leaves this setting untouched and
        // gets the step-by-step rise.
        AppSettings.getInstance().setDespertadorIncrementar(context, false);
        fire(host.radio.url("/wecker"));
        due.add(Calendar.DAY_OF_MONTH, 1);
        // Both sides are divided by 1000 so the comparison is in whole seconds: due this minute
        // plus one day must equal the next trigger scheduled when the alarm fired.
        assertEquals(due.getTimeInMillis() / 1000, alarms().peekNextScheduledAlarm().triggerAtTime / 1000);

        PlaybackHost.until(() -> service.getEstado().equals(Estado_Reproduciendo));
        assertEquals(1, host.radio.requests("/wecker"));
        assertEquals(11, volume());
    }

    @Test
    public void aGradualAlarmRisesFromOneStepByStep() {
        AppSettings.getInstance().setVolumenDespertador(context, 20);
        long fired = System.nanoTime();
        fire(host.radio.url("/wecker"));
        assertEquals(1, volume());
        // Twice one step, 1.5 s apart, up to 20% of 15: 3.
        PlaybackHost.until(() -> volume() == 3 && service.temporizadorVolumen == null);
        // Reaching 3 from 1 takes two steps with a 1.5 s gap between them, so at least 1500 ms
        // must have passed since firing.
        assertTrue((System.nanoTime() - fired) / 1_000_000 >= 1500);
        assertEquals(Estado_Reproduciendo, service.getEstado());
    }

    @Test
    public void anUnreachableStationIsTriedFiveTimesThenTheBundledAlarmSoundPlays() {
        AppSettings.getInstance().setDespertadorIncrementar(context, false);
        // The address is the server's web page, not a stream.
        fire(host.radio.url("/"));
        PlaybackHost.until(() -> service.getEstado().equals(Estado_Reproduciendo));
        assertEquals(5, host.radio.requests("/"));
        assertEquals("asset:///alarma.mp3", service.player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(11, volume());
    }

    @Test
    public void aStationThatNeverAnswersTimesOutFiveTimesThenTheBundledAlarmSoundPlays() throws Exception {
        AppSettings.getInstance().setDespertadorIncrementar(context, false);
        // It takes the connection and says nothing: each try ends with the 32 s load timer.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            fire("http://127.0.0.1:" + silent.getLocalPort() + "/live");
            for (int tries = 0; tries < 5; tries++) {
                // Five 32 s advances of the main looper's clock expire the load timer once per
                // try, without waiting in real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
            }
            PlaybackHost.until(() -> service.getEstado().equals(Estado_Reproduciendo));
        }
        assertEquals("asset:///alarma.mp3", service.player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** The app schedules the alarm; at its time the system starts the player service with its intent. */
    private void fire(String streamUrl) {
        Station station = new Station();
        station.setId("77");
        station.setName("Alarm");
        station.setStreamUrl(streamUrl);
        AppSettings.getInstance().setEmisoraDespertador(context, station);
        AlarmScheduler.start(context);
        // Services started while launching the app are cleared, so getNextStartedService returns
        // only the one the alarm starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Reproductor_DE.class.getName(), started.getComponent().getClassName());
        AppLauncher.service.withIntent(started).startCommand(0, 1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
