package com.oblaro.inc.lagu.natal.popular;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the seam to an ad network, which is not part of this build: it shows no ad. The
 * screens call it where they would load and refresh their content ad.
 */
public final class AdsHelper {

    private AdsHelper() {
    }

    /** Would load a content ad into container; shows nothing and leaves the container empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen comes back; does nothing. */
    public static void refreshAds() {
    }
}
