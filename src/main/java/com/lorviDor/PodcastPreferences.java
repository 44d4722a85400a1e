package com.lorviDor;

import android.content.Context;

/**
 * The podcast settings: how remote tracks are played.
 */
public class PodcastPreferences {

    /** Returns the stored player type, or STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // A stored name that is no PlayerType makes valueOf throw IllegalArgumentException. No
        // stored value gives STREAM.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
