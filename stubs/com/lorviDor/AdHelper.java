package com.lorviDor;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ads are loaded, so the ad layout is hidden.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Loads the banner into the layout; with no ad service, the layout is hidden. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(android.view.View.GONE);
        }
    }

    /** Reloads the ads; with no ad service there are none. */
    public static void reload() {
    }
}
