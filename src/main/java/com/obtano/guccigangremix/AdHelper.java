package com.obtano.guccigangremix;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper: there is no ad network in this app, so nothing is loaded and the
 * ad layout stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * @param activity the screen showing the ad
     * @param layout   where the ad would go; may be null
     */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would fetch new ads when a screen comes back.
     */
    public static void refresh() {
    }
}
