package app.covers;

import android.graphics.Bitmap;

/**
 * Receives the result of each CoverSearcher search, on the main thread.
 */
public interface CoverSearchListener {

    /**
     * title is the searched title without its accents (see CoverSearcher.search). Without a cover
     * found, bitmap and url are null.
     */
    void onCoverFound(String title, Bitmap bitmap, String url);
}
