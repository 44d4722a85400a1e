package com.lorviDor;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, for
 * AudioCacheService, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the work is queued. Id 1 keeps it apart from the Updater's
        // id 2.
        keepInForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
        // No registered map gives ERROR, and no file is written.
        AudioCacheMap map = AudioCacheService.lookupMap(filename);
        String event = "ERROR";
        try {
            if (map != null) {
                save(this, filename, map);
                event = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // Reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lorviDor.AudioCacheSaver.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.lorviDor.extra.FILENAME", filename));
    }

    /**
     * Writes the map as JSON to the file in the app's files, through a temporary file; one save
     * at a time, as the Updater may write the same file.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // Written aside, then renamed over the file, so a write that fails partway leaves the
        // previous file whole.
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            // toJson runs under the map's lock, so the bytes are one consistent snapshot.
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        // On a failed rename the old file stays and the temporary one is left behind.
        if (!temp.renameTo(file)) throw new IOException("Cannot write " + file);
    }

    /** Keeps a cache service in the foreground while it works, as startForegroundService asks. */
    static void keepInForeground(Service service, int id) {
        // startForeground must follow startForegroundService promptly; each cache service passes
        // its own id.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }
}
