package com.lorviDor;

/**
 * Receives the tags a tag task read, once, on the main thread: a PlaylistInfo, or null when
 * the file could not be read.
 */
public interface LoadCallback {
    /**
     * Implementations must handle a null info.
     */
    void onLoaded(PlaylistInfo info);
}
