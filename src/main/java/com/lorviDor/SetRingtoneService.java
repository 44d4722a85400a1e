/*
 * Handles each request on the IntentService worker thread. The intent supplies the track, its
 * asset folder and the RingtoneManager type. The type picks the shared directory, the MediaStore
 * flag column and the label for messages; any other type value keeps the ringtone choices. The
 * audio is streamed from the app's assets or over HTTP into a new MediaStore audio entry. On
 * Android 10 and later MediaStore places the file itself; before that the file is first written to
 * the public directory. The entry's uri then becomes the default for the type. An IOException at
 * any step ends in an error toast and an ERROR broadcast.
 */
package com.lorviDor;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, one request at a time: copies
 * the asset or the remote file into the shared folder for that kind of sound, adds it to
 * MediaStore, makes it the default for its type, tells the user and broadcasts RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.lorviDor.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.lorviDor.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra means a ringtone.
        int type = intent.getIntExtra("com.lorviDor.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        int typeName = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeName = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeName = R.string.alarm_sound;
        }
        // The url's last path segment names the file and, through its extension, gives the MIME
        // type; for a url ending in "tones/low.wav" the name is "low.wav".
        String name = Uri.parse(item.url).getLastPathSegment();
        try {
            InputStream in = open(item, folder);
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // The column chosen above flags the entry as a ringtone, notification or alarm, so
                // the system sound pickers list it.
                values.put(column, true);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore places the file in the shared folder and takes no path
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // IS_PENDING 1 hides the new entry from other apps while its bytes are copied
                    // in; it is set back to 0 only after the copy finishes.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IOException("MediaStore refused " + name);
                    copy(in, getContentResolver().openOutputStream(uri));
                    // Cleared so that the update changes only IS_PENDING instead of rewriting
                    // every column.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(uri, values, null, null);
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    file.getParentFile().mkdirs();
                    copy(in, new FileOutputStream(file));
                    // Before Q, MediaStore is told through the DATA column where the file already
                    // lies.
                    values.put(MediaStore.MediaColumns.DATA, file.getPath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IOException("MediaStore refused " + file);
                }
                // Reached only once the entry exists; the system allows this only to apps that may
                // write settings.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                // The source is closed on both paths; copy closes the destination itself.
                in.close();
            }
            // The success toast and broadcast come only when no IOException was thrown above.
            toast(getString(R.string.sound_set, item.title, getString(typeName)));
            send("RINGTONE_SET");
        } catch (IOException e) {
            toast(getString(R.string.unable_to_set_sound, getString(typeName)));
            send("ERROR");
        }
    }

    // Opens the asset from the playlist folder, or the remote file
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is the url relative to the folder, or to the asset root when the
            // folder is null or empty; folder "playlist_0" with url "low.wav" gives
            // "playlist_0/low.wav".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Any status other than 200, redirects included, throws with the code, the message and the
        // url in its text.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + item.url);
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 64 KiB chunks; read returns -1 at the end of the stream, and only count
            // bytes of each read are written.
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closes the output even on failure; on Q this also ends the write into the MediaStore
            // entry.
            out.close();
        }
    }

    private void toast(final String text) {
        // Toasts must be shown on the main looper, so the text is posted there and the worker
        // thread moves on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void send(String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lorviDor.SetRingtoneService." + event).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
