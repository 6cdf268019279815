// A stand-in for the app's ad service: it shows no ads and no consent form, and its banner view is empty.
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class AdManager {
    private static AdManager instance;
    private boolean interstitialShown = false;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void init(Activity activity) {}

    /** An empty view in place of the banner: a Space, which takes no room (a plain View would fill its container). */
    public View getBannerView(Context context) {
        return new android.widget.Space(context);
    }

    public void pauseBanner() {}

    public void resumeBanner() {}

    public void destroyBanner() {}

    /** The consent menu entry stays hidden: there is no consent form. */
    public int getConsentMenuVisibility() {
        return View.GONE;
    }

    public void showConsentForm(Activity activity, boolean fromMenu) {}

    public boolean canProcessInterstitial(String origin) {
        return false;
    }

    public void loadInterstitial(Activity activity) {}

    public void showInterstitial(Activity activity) {}

    public boolean isShowingAd() {
        return false;
    }

    public boolean isInterstitialShown() {
        return interstitialShown;
    }

    public void setInterstitialShown(boolean shown) {
        interstitialShown = shown;
    }

    public int getInterstitialCount() {
        return 0;
    }

    public void onStationPlaying() {}

    public void resetSession() {}

    public void releaseInterstitial() {}

    public void releaseAds() {}
}
