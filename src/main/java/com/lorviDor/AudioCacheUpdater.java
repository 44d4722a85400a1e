package com.lorviDor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY downloaded, at PATH, in the cache file AUDIO_CACHE_FILENAME that is not the
 * service's current one, saves that file and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 2 keeps its notification apart from the Saver's id 1.
        AudioCacheSaver.keepInForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorviDor.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorviDor.extra.KEY");
        String event = "SAVED";
        try {
            // The file's map in memory, else the one saved
            AudioCacheMap map = AudioCacheService.lookupMap(filename);
            // A missing file surfaces as FileNotFoundException, an IOException, and is broadcast
            // as ERROR.
            if (map == null) map = AudioCacheLoader.load(this, filename);
            // Only the file's name is stored; getPath resolves it against getCacheDir, so PATH is
            // expected to lie there.
            map.setHash(key, new File(intent.getStringExtra("com.lorviDor.extra.PATH")).getName());
            // Each setter notifies the status listener separately; DOWNLOADED is set last.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            event = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lorviDor.AudioCacheUpdater.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
