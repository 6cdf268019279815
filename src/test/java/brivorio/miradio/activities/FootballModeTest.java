/*
 * Tests the delayed-start mode. A number wheel in a dialog picks the delay. Confirming it rebuilds
 * the service's player, held back from sounding, and the service then counts down on the main
 * looper's clock before letting it play. The test relies on AppLauncher for a fresh app and on
 * Drive to put a station on air and move the clock. A second test checks the countdown text for
 * values on both sides of one minute.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.shawnlin.numberpicker.NumberPicker;

import app.radio.player.RadioPlayerService;
import brivorio.miradio.servicio.Reproductor_DE;
import brivorio.miradiode.R;

import java.time.Duration;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.AppLauncher;
import testutil.Drive;

@RunWith(RobolectricTestRunner.class)
public class FootballModeTest {
    @Test
    public void theStationReconnectsAndSoundsOnlyAfterTheChosenDelay() throws Exception {
        ActivityPrincipal main = AppLauncher.start().get();
        RadioPlayerService service = AppLauncher.service.get();
        Drive.playStation(service);
        // Kept so that assertNotSame below can prove that confirming built a new player instead of
        // reusing this one.
        ExoPlayer before = service.player;

        Drive.menu(main, main.footballButton);
        NumberPicker wheel = main.footballDialog.getCustomView().findViewById(R.id.number_picker_modoFutbol);
        TextView label = main.footballDialog.getCustomView().findViewById(R.id.textoDialogoModoFutbol);
        // The wheel shows the strings "1" to "120", so its value is always one less than the
        // seconds it displays.
        assertArrayEquals(IntStream.rangeClosed(1, 120).mapToObj(String::valueOf).toArray(), wheel.getDisplayedValues());
        assertEquals("Wiedergabe um 1 Sekunde verzögern", label.getText().toString());
        // Value 29 displays "30", which is why the label switches to 30 seconds and the reopened
        // picker is expected back at 29.
        AutoOffTest.turn(wheel, 29);
        assertEquals("Wiedergabe um 30 Sekunden verzögern", label.getText().toString());
        main.footballDialog.getActionButton(DialogAction.POSITIVE).performClick();
        // A zero idle runs only the main-looper work already due, here what the confirm click
        // posted, without moving the clock.
        Drive.idleFor(Duration.ZERO);

        // The station reconnects, held back from sounding; once ready, the delay counts down.
        assertNotSame(before, service.player);
        assertFalse(service.player.getPlayWhenReady());
        // Nothing here decodes audio, so readiness is reported by hand; the 30 s countdown starts
        // from this point.
        service.onPlaybackStateChanged(Player.STATE_READY);
        Drive.idleFor(Duration.ofSeconds(10));
        // After 10 of the 30 seconds the service is still loading, and the message shows 30 - 10 =
        // 20 seconds left.
        assertEquals("Reproductor.Estado.Cargando", service.getEstado());
        assertEquals("Fußball-Modus: Wiedergabe in 20 Sekunden", main.subMessageText.getText().toString());
        // Another 20 s completes the delay, so the player is released to sound.
        Drive.idleFor(Duration.ofSeconds(20));
        assertEquals("Reproductor.Estado.Reproduciendo", service.getEstado());
        assertTrue(service.player.getPlayWhenReady());

        // The picker opens again at the delay chosen last.
        Drive.menu(main, main.footballButton);
        assertEquals(29, ((NumberPicker) main.footballDialog.getCustomView().findViewById(R.id.number_picker_modoFutbol)).getValue());
    }

    @Test
    public void theCountdownShowsSecondsUnderAMinuteAndMinutesWithSecondsAbove() {
        RadioPlayerService service = Robolectric.buildService(Reproductor_DE.class).get();
        // One second takes the singular form and the plain seconds format.
        assertEquals("1 Sekunde", service.formatearTiempo(1000));
        // 44600 ms reads as 45, so a fraction of a second lands on the next whole second.
        assertEquals("45 Sekunden", service.formatearTiempo(44600));
        // From 60 s on the text switches to mm:ss; exactly one minute takes the singular form.
        assertEquals("01:00 Minute", service.formatearTiempo(60000));
        // 90500 ms is 90.5 s, shown as 01:31, the same upward landing as 44600 ms.
        assertEquals("01:31 Minuten", service.formatearTiempo(90500));
        assertEquals("02:00 Minuten", service.formatearTiempo(120000));
    }
}
