/*
 * Drives a playing station through the PlayingStation helper. The test registers a cover for a
 * catalogue title, sends a stream title, and reads back the notification art, the media session's
 * art bitmap and art URI, and the track info dialog's image. The images are compared by their
 * width-to-height ratio: the cover is 90×30 (3.0) and the logo is square (1.0), so each check
 * shows which of the two is on screen.
 */
package app.covers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.ImageView;

import brivorio.miradiode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.PlayingStation;

/** The cover of the playing song, found through the cover search stand-in; the station logo is square, a cover 3:1. */
@RunWith(RobolectricTestRunner.class)
public class CoverSearcherTest {

    @Test
    public void coverOfACatalogueTitleIsShownInNotificationSessionAndTrackInfo() throws Exception {
        try (PlayingStation radio = new PlayingStation(true)) {
            // A 90×30 cover gives a ratio of exactly 3.0. The colour only fills it.
            radio.covers.add("Abba - Waterloo", 90, 30, 0xcc3300);
            radio.screen.showTrackInfo();

            // The title is upper case while the catalogue entry is not, so the match must ignore
            // case.
            radio.streamTitle("ABBA - Waterloo");

            assertEquals(3.0, shape(radio.notificationArt()), 0.1);
            assertEquals(3.0, shape(radio.session().getBitmap(MediaMetadataCompat.METADATA_KEY_ART)), 0.1);
            // The art URI must be the served cover's address, formed from the search address with
            // "/search" replaced by "/covers/0.png".
            assertEquals(radio.covers.searchUrl().replace("/search", "/covers/0.png"),
                    radio.session().getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
            ImageView picture = radio.screen.trackInfoDialog.getCustomView().findViewById(R.id.trackInfoLogo);
            assertEquals(3.0, shape(((BitmapDrawable) picture.getDrawable()).getBitmap()), 0.1);
        }
    }

    @Test
    public void titleOutsideTheCatalogueClearsTheCover() throws Exception {
        try (PlayingStation radio = new PlayingStation(true)) {
            radio.covers.add("Abba - Waterloo", 90, 30, 0xcc3300);
            radio.streamTitle("ABBA - Waterloo");
            assertEquals(3.0, shape(radio.notificationArt()), 0.1);

            // A title with no catalogue entry must bring back the square station logo and the
            // station's own image URL.
            radio.streamTitle("Nobody - Nothing Known");

            assertEquals(1.0, shape(radio.notificationArt()), 0.1);
            assertEquals(radio.service.getEmisora().getImageUrl(),
                    radio.session().getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
        }
    }

    /**
     * Width divided by height, as a double, so 90/30 gives 3.0 and not an integer.
     */
    private static double shape(Bitmap picture) {
        return (double) picture.getWidth() / picture.getHeight();
    }
}
