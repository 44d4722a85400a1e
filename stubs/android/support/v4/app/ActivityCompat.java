// Stand-in for the Android Support Library's ActivityCompat: the called permission members, over the framework's Activity.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

/** Runtime permission requests, as the framework does them. */
public class ActivityCompat extends ContextCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The result comes to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23 here; ActivityCompat also serves older releases.
        activity.requestPermissions(permissions, requestCode);
    }
}
