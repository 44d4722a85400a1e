// Stand-in for the Android Support Library's MenuItemCompat (obfuscated as g): expand and collapse a menu item's action view, over the framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

/** Action view helpers. */
public final class g {

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
