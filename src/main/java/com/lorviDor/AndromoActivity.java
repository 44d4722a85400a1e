package com.lorviDor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the toolbar, goes Up to the parent screen, and
 * hands the subclasses the toolbar's colours and the deferred ad load.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen's parent can be reached. */
    public static class ParentChecker {
        /** Returns true if one of the activity's parent classes is an activity of this app. */
        public boolean isReachable(AndromoActivity activity, String style) {
            // An empty array gives false; the first class name that resolves is enough.
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                // The intent names a class in this app's package, so null means no such activity
                // is declared in the app.
                if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Sets the activity content. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Returns true if Up leads to a parent screen. */
    protected abstract boolean isParentReachable();

    /** Returns the class names of the parent screens, the first being the one Up goes to. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the screen is created, with the toolbar's background and text colours.
     * @param bgColor The background color.
     * @param textColor Text color to use, or WHITE for the toolbar theme's own.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /** Called after the screen is shown, to load the ads. */
    public void onDelayedAdLoad() {
    }

    /** Returns the object to retain across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform hook is routed to the subclass hook; the default null retains nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when isParentReachable is true, the same condition
                // onOptionsItemSelected checks before handling home.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), android.graphics.Color.WHITE);
        // Posted to the decor view so the ads load after creation has finished. The isFinishing
        // check skips the load when the screen was closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu that the subclass has inflated.
     * @return true, to show the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // This relies on the array having an entry whenever isParentReachable is true.
            // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance in the task and drops
            // the screens above it, rather than stacking a new copy.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // Finished so this screen is not left under the parent.
            finish();
            return true;
        }
        // Every other item, and home without a reachable parent, gets the platform's handling.
        return super.onOptionsItemSelected(item);
    }
}
