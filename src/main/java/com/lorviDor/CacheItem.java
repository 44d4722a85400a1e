package com.lorviDor;

/**
 * The cache entry of one audio URI: its download or playback status, whether its file is
 * downloaded, the file's name in the cache directory and the stored playback position.
 */
public class CacheItem {

    /** Download states and the playback states the screens set for their current track. */
    public enum Status {
        /**
         * One field holds both kinds of state, so a download status and a playback status never
         * hold together.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public boolean saved;
    // Name of the cached file, relative to the cache directory
    public String fileName = "";
    // Stored playback position
    public int progress;

    /** Returns a new item for a URI that is not in the cache. */
    public static CacheItem empty() {
        // Status NONE, not saved, no file name and position 0.
        return new CacheItem();
    }
}
