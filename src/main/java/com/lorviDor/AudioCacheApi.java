package com.lorviDor;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /** Told of every status change of a cache item. */
    interface StatusListener {
        /**
         * Called with the item's key, its URI, and the status the item now has.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
