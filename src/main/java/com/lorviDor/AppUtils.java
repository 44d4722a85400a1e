package com.lorviDor;

import android.content.Context;

/**
 * Facts about the app shown to the user.
 */
public final class AppUtils {
    /**
     * No instances; this class holds only static helpers.
     */
    private AppUtils() {
    }

    /** Returns the theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, android.R.attr.colorAccent);
    }

    /** Returns the app's name. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
