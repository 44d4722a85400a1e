/*
 * Reads a remote track's artist, album and year on a background thread and hands the result, or
 * null on failure, to the callback on the main thread.
 */
package com.lorviDor;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a remote audio file from its URL.
 */
public class RemoteTagTask extends TrackInfoTask<String, PlaylistInfo> {

    private final LoadCallback callback;

    public RemoteTagTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed; a RuntimeException from an unreachable or unreadable
            // URL turns into a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new PlaylistInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in finally so the retriever is freed on success and on failure alike.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistInfo info) {
        callback.onLoaded(info);
    }
}
