/*
 * Reads a bundled asset's tags in doInBackground, building a PlaylistInfo from a
 * MediaMetadataRetriever, then hands the result, or null when the asset cannot be read, to the
 * callback in onPostExecute.
 */
package com.lorviDor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled asset through its file descriptor, which it closes.
 */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor, PlaylistInfo> {

    private final LoadCallback callback;

    public AssetTagTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The info is built before the finally block releases the retriever.
            return new PlaylistInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable source by a RuntimeException; the callback then
            // gets null.
            return null;
        } finally {
            // This runs on success and on failure, so the descriptor is closed either way.
            try {
                retriever.release();
                fd.close();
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
