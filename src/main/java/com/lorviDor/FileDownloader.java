package com.lorviDor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP for AudioCacheService, one request at a time, through a temporary
 * file. It broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR, each with
 * the request's extras. A CANCEL stops the requests for its URI made before it, the running one
 * included.
 */
public class FileDownloader extends IntentService {

    // Time of the last cancel of each URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name given is the name of the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, while onHandleIntent handles one queued intent at a time on the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here at once, so that it reaches the download that is running
        if ("com.lorviDor.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.lorviDor.extra.FROM_URI"),
                    intent.getLongExtra("com.lorviDor.extra.TIMESTAMP", 0L));
        // The cancel is queued too; onHandleIntent skips it by its action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests carry no action; a cancel has been noted already
        if (intent.getAction() != null) return;
        File to = new File(intent.getStringExtra("com.lorviDor.extra.TO_PATH"));
        // The partial file never bears the target's name: "a.mp3" is written as "a.mp3.tmp", then
        // renamed.
        File temp = new File(to.getPath() + ".tmp");
        try {
            // An existing file is kept unless the request overwrites it
            if (intent.getBooleanExtra("com.lorviDor.extra.OVERWRITE", false) || !to.exists()) {
                send(result(intent, "DOWNLOADING"));
                // A cancelled download leaves no temporary file behind.
                if (!download(intent, temp)) {
                    temp.delete();
                    send(result(intent, "CANCELLED"));
                    return;
                }
                // renameTo reports failure by returning false, which is turned into an ERROR
                // broadcast.
                if (!temp.renameTo(to)) throw new IOException("Cannot write " + to);
            }
            // Also sent when an existing file is kept without downloading.
            send(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            temp.delete();
            send(result(intent, "ERROR").putExtra("com.lorviDor.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    // Fetches FROM_URI into the file; false when cancelled
    private boolean download(Intent intent, File file) throws IOException {
        String from_uri = intent.getStringExtra("com.lorviDor.extra.FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(from_uri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra("com.lorviDor.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + from_uri);
            String type = connection.getContentType();
            ArrayList<String> rejected = intent.getStringArrayListExtra("com.lorviDor.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before comparing: "text/html; charset=UTF-8" is checked as
            // "text/html".
            if (type != null && rejected != null && rejected.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type + ": " + from_uri);
            // -1 when the server sends no length, so TOTAL_BYTES may be -1.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[65536];
                long done = 0, lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel takes effect within one buffer of up
                    // to 64 KiB.
                    if (isCancelled(intent)) return false;
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress at most twice a second
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send(result(intent, "PROGRESS")
                                .putExtra("com.lorviDor.extra.PROGRESS_BYTES", done)
                                .putExtra("com.lorviDor.extra.TOTAL_BYTES", total));
                    }
                }
                return true;
            } finally {
                out.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    // A request is cancelled by a cancel of its URI made at or after its time
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.lorviDor.extra.FROM_URI"));
        // Timestamps compare inclusively: a cancel at 1000 stops a request stamped 1000 but not
        // one stamped 1001; a missing stamp counts as 0.
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.lorviDor.extra.TIMESTAMP", 0L);
    }

    private Intent result(Intent request, String event) {
        // Every broadcast repeats the request's extras, so receivers can tell requests apart by
        // URI and path.
        return new Intent("com.lorviDor.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
