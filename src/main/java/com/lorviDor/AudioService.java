package com.lorviDor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that plays the shared playlist. For now it holds only its playback states.
 */
public class AudioService extends Service {

    /** The player's state; the names are stored in preferences, so they must stay as they are. */
    public static enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
