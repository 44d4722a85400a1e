// Stand-in for the Android Support Library's ContextCompat: the called members, over the framework's Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/** Permission check and foreground-service start, as the framework does them. */
public class ContextCompat {

    /** @return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Needs API 26; ContextCompat calls startService below it.
        context.startForegroundService(intent);
    }
}
