package com.lorviDor;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told whether the file was deleted. */
    public interface DeleteCallback {
        void onComplete(boolean isDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is absent or cannot be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        // Runs on the main thread, so the callback may touch views.
        callback.onComplete(isDeleted);
    }
}
