package com.lorviDor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the network and the cache's storage can be used now.
 */
public final class NetworkUtils {

    // The application context, handed on by AudioCacheService.onCreate
    static Context context;

    /**
     * Needs context to be set first, by AudioCacheService.onCreate.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Counts only a network that is connected, not one that is still connecting.
        return info != null && info.isConnected();
    }

    /** True while the app's cache directory, which holds the cached audio files, can be written. */
    public static boolean isStorageAvailable() {
        // A cache directory that cannot be written makes the cache unusable, even while the
        // network is up.
        return context.getCacheDir().canWrite();
    }
}
