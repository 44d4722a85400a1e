package com.lorviDor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache map saved in FILENAME, one request at a time, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
        String event = "LOADED";
        // The map is registered only when the load succeeds; on any failure nothing is registered.
        try {
            AudioCacheService.registerMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            event = "ERROR";
        }
        // The request's extras are copied into the broadcast so receivers can match it to their
        // request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lorviDor.AudioCacheLoader.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /** Reads a map that AudioCacheSaver wrote to the app's files. */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        // The whole file is read at once. readFully throws EOFException, an IOException, if fewer
        // bytes are there than the length given.
        byte[] data = new byte[(int) file.length()];
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // With no delete listener, entries above the default capacity drop silently. A file with
        // more entries keeps only the last ones, and each dropped entry's cached file is deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.putJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        return map;
    }
}
