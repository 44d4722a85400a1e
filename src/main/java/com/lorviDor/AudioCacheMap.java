package com.lorviDor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Thread-safe map from an audio URI to its CacheItem. It holds at most its capacity of items: the
 * least recently used one above it is dropped and its cached file deleted.
 */
public class AudioCacheMap {

    /** Told of each cached file the map deletes. */
    public interface DeleteListener {
        void onDeleted(String source, String dest, boolean success);
    }

    /** A shared map that keeps nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder true puts the least recently accessed entry first. get counts as an access,
        // so getItem, isCached and getStatus reorder. Example: capacity 2, put a, put b, get a,
        // put c drops b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // size() already includes the entry just put.
                if (size() <= capacity) return false;
                // Runs inside put, on the calling thread and under any lock it holds, including
                // during merge's putAll.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    // Deletes the file of an item dropped above capacity and reports it
    private void evict(String key, CacheItem item) {
        // An item with no file name has nothing on disk to delete.
        if (item.fileName.length() == 0) return;
        File file = new File(getCacheDir(), item.fileName);
        if (file.exists()) {
            boolean deleted = file.delete();
            // The listener hears only of files that existed. The entry is dropped even when the
            // delete fails.
            if (deleteListener != null) deleteListener.onDeleted(key, file.getPath(), deleted);
        }
    }

    /** The directory of the cached audio files, in the app's cache. */
    public String getCacheDir() {
        // Needs NetworkUtils.context set before any path is built or any item evicted.
        return new File(NetworkUtils.context.getCacheDir(), "audio").getPath();
    }

    /** A stable file name for a URI. */
    public String generateHash(String key) {
        // A name-based UUID, so the same key always maps to the same file name, across runs too.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The item of a key, or an empty item when the key is absent. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key is not added, and the lookup changes no order.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Absolute path of the key's cached file, or "" while it has no file name. */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        // "" when the key has no file name; callers check for it.
        return fileName.length() > 0 ? getCacheDir() + "/" + fileName : "";
    }

    /** Path of the key's file while it downloads. */
    public String getTempPath(String key) {
        String path = getPath(key);
        // Empty stays empty, so no bare ".tmp" path is built.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        item.saved = downloaded;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        item.status = status;
        changed(key, item);
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        changed(key, item);
    }

    /** Stores the name of the key's file in the cache directory. */
    public synchronized void setHash(String key, String hash) {
        CacheItem item = item(key);
        item.fileName = hash;
        changed(key, item);
    }

    // The item of a key, added when absent
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) items.put(key, item = new CacheItem());
        return item;
    }

    private void changed(String key, CacheItem item) {
        // Called with the map's lock held.
        if (statusListener != null) statusListener.onStatusChanged(key, item.status);
    }

    /** Copies the items of another map into this one; on the same key the other map's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, then released before this lock is taken, so
        // the two locks are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The CacheItem objects are shared, not copied, so later setter changes on one map
            // show in the other. putAll may evict; the copy keeps the other map's access order, so
            // its most recent items go in last and survive.
            items.putAll(copy);
        }
    }

    /** The items as JSON, in the form AudioCacheSaver writes. */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Iterating the entries does not change the access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                    .put("downloaded", item.saved).put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        return json;
    }

    /** Adds the items of JSON written by toJson, as AudioCacheLoader reads them. */
    synchronized void putJson(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // An unknown status name throws IllegalArgumentException; a missing field throws
            // JSONException.
            item.status = CacheItem.Status.valueOf(value.getString("status"));
            item.saved = value.getBoolean("downloaded");
            item.fileName = value.getString("fileName");
            item.progress = value.getInt("progress");
            // Each put may evict earlier entries once above capacity.
            items.put(key, item);
        }
    }
}
