/*
 * Checks how a title read from the stream's metadata is cleaned and where it appears: on the main
 * screen's sub message, in the playback notification's text and in the media session's title. Two
 * tests feed titles through the PlayingStation helper. A third plays a real stream from
 * PlaybackHost through the station list. The last checks the cleaning rules directly against the
 * service's limpiarTituloCancion.
 */
package app.radio.player;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.TextView;

import app.settings.AppSettings;
import brivorio.miradiode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brivorio.miradio.activities.ActivityPrincipal;

import testutil.AppLauncher;
import testutil.PlaybackHost;
import testutil.PlayingStation;

/** The song title from the stream's metadata, as the playing station "Radio Eins" shows it. */
@RunWith(RobolectricTestRunner.class)
public class SongTitleTest {

    @Test
    public void streamTitleIsShownOnlyWithTrackInfoOn() throws Exception {
        // Try-with-resources closes the playing station after each test, even when an assertion
        // fails.
        try (PlayingStation radio = new PlayingStation(true)) {
            radio.streamTitle("ABBA - Waterloo");
            // The cleaning recases the words, so "ABBA" is expected back as "Abba" in all three
            // places.
            assertShown(radio, "Abba - Waterloo");

            // With the track-info setting off, the next title is not shown; the generic playing
            // status text takes its place everywhere assertShown looks.
            AppSettings.getInstance().setID3Metadata(radio.context, false);
            radio.streamTitle("Queen - Bohemian Rhapsody");
            assertShown(radio, radio.context.getString(R.string.txtStatusREPRODUCIENDO));
        }
    }

    @Test
    public void aTitleInTheStreamReachesTheStatusLine() throws Exception {
        // This path goes through the real UI rather than the helper: the host's radio serves a
        // stream whose metadata carries the title set here, before the screen starts.
        try (PlaybackHost host = new PlaybackHost()) {
            host.radio.setTitle("ABBA - Waterloo");
            ActivityPrincipal screen = AppLauncher.start().get();
            // The station list is pointed at the host's "/live" stream, and the first featured row
            // is tapped once the host has connected.
            host.putStations(host.radio.url("/live"));
            host.connect(true);
            host.featuredRow(0).performClick();

            // Metadata arrives asynchronously, so the test polls until the status line holds the
            // cleaned title rather than asserting once.
            PlaybackHost.until(() -> screen.subMessageText.getText().toString().equals("Abba - Waterloo"));
            // The bound service is released inside the try block, before the host is closed.
            AppLauncher.service.get().release();
        }
    }

    /**
     * All three outputs must carry the same text, so a title that reaches only one of them fails
     * here.
     */
    private static void assertShown(PlayingStation radio, String text) {
        assertEquals(text, ((TextView) radio.screen.findViewById(R.id.txtSubMensaje)).getText().toString());
        assertEquals(text, radio.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(text, radio.session().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void titleCleaningRules() throws Exception {
        try (PlayingStation radio = new PlayingStation(true)) {
            String playing = radio.context.getString(R.string.txtStatusREPRODUCIENDO);
            // Each row is an input and its expected result. Bracketed and parenthesised suffixes
            // are dropped, and "~", "--" or a missing space become " - ". Outer dashes are trimmed
            // and a repeated artist collapses to one. An unknown artist, the station's own name
            // with or without its space, or a title without a separator gives the playing status
            // instead.
            String[][] cases = {
                {"ABBA - Waterloo (Live) [1974]", "Abba - Waterloo"},
                {"abba -waterloo", "Abba - Waterloo"},
                {"abba ~ waterloo", "Abba - Waterloo"},
                {"abba--waterloo", "Abba - Waterloo"},
                {"- abba - waterloo -", "Abba - Waterloo"},
                {"abba - abba - waterloo", "Abba - Waterloo"},
                {"Unknown - Waterloo", playing},
                {"Desconocido - Waterloo", playing},
                {"Radio Eins - Die Morningshow", playing},
                {"RadioEins - Nachrichten", playing},
                {"Waterloo", playing},
            };
            for (String[] c : cases) {
                // The input is passed as the assertion message, so a failure names the case that
                // broke.
                assertEquals(c[0], c[1], radio.service.limpiarTituloCancion(c[0]));
            }
        }
    }
}
