package com.lorviDor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and theme overlays taken from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Returns the resource id that a theme attribute points at, or 0 if it is not set. */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value. An attribute the theme lacks gives 0
        // instead of whatever the TypedValue held.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** Returns a context themed with the given theme overlay. */
    public static Context obtainTheme(Context context, int themeResId) {
        // The overlay is applied on top of the given context's theme, so attributes it does not
        // set still come from that theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** Returns the theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** Returns the theme's secondary text colour, or the fallback if the theme has none. */
    public static int getSecondaryColor(Context context, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = array.getColor(0, fallback);
        // The TypedArray must not be read after recycle, so the colour is copied out first.
        array.recycle();
        return color;
    }

    /** Returns the colour of a theme attribute. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // With a default of 0, an attribute the theme lacks yields a fully transparent colour, not
        // an error.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
