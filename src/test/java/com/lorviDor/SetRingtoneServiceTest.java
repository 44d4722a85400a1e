/*
 * Tests that SetRingtoneService copies a track into the shared sound folder, makes it the default
 * sound of the requested type, and answers with a local broadcast of either RINGTONE_SET or ERROR.
 * The set helper registers a receiver for both actions and calls onHandleIntent directly on a
 * built service, so the work runs on the test thread. It then idles the main looper so the queued
 * broadcasts and toasts arrive before the actions are returned. assertDefault follows the default
 * sound's URI to its MediaStore row and then to the file on disk.
 */
package com.lorviDor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import mediahost.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one request as the screens send it and returns the actions broadcast back. */
    private List<String> set(AudioItem item, String folder, int type) {
        // Collects only the last segment of each action, in arrival order, which is why tests
        // compare against strings like "[ERROR]".
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.lorviDor.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.lorviDor.SetRingtoneService.ERROR");
        // An IntentFilter matches when every category of the intent is in the filter, so adding
        // DEFAULT accepts broadcasts carrying it as well as those carrying none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For "com.lorviDor.SetRingtoneService.ERROR", lastIndexOf('.') finds the dot
                // before ERROR, and the +1 keeps just "ERROR".
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // Calling onHandleIntent directly skips the service's worker thread, so the copy and the
        // broadcast are done by the time this returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(
                new Intent(app, SetRingtoneService.class)
                        .putExtra("com.lorviDor.SetRingtoneService.AUDIO_ITEM", item)
                        .putExtra("com.lorviDor.SetRingtoneService.AUDIO_FOLDER", folder)
                        .putExtra("com.lorviDor.SetRingtoneService.RINGTONE_TYPE", type));
        // LocalBroadcastManager posts its deliveries to the main looper, so nothing reaches the
        // receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    /** Checks the default sound of the type is a MediaStore row flagged for it, of a copy of the content in the folder. */
    private void assertDefault(int type, String directory, String flag, byte[] content) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Reads the file path and the type's flag column; moveToFirst fails the test if the
        // default URI names no row.
        Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null);
        assertTrue(row.moveToFirst());
        File file = new File(row.getString(0));
        // The row must be flagged for this type, for example IS_ALARM = 1 for an alarm sound.
        assertEquals(1, row.getInt(1));
        row.close();
        // The shared folder; Robolectric's getExternalStoragePublicDirectory names another root
        assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
        // The copy must be byte-for-byte identical to the source.
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void setsAnAssetAsRingtone() throws Exception {
        // An ASSET item names a file inside the folder; the expected bytes come from the folder
        // plus that name under the app's assets.
        AudioItem item = new AudioItem("low_tone.wav", "Low tone", null, AudioItem.Source.ASSET);
        assertEquals("[RINGTONE_SET]", set(item, "Audio600731/playlist_0", RingtoneManager.TYPE_RINGTONE).toString());
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Files.readAllBytes(new File("src/main/assets/Audio600731/playlist_0/low_tone.wav").toPath()));
        // The toast is built from the item's title, not from its file name.
        assertEquals("Low tone is now the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsARemoteFileAsAlarmSound() throws Exception {
        MediaHost.start();
        AudioItem item = new AudioItem("http://localhost:8642/files/bells.wav", "Bells", null, AudioItem.Source.FILE);
        // An empty folder is still expected to succeed, since a FILE item's URL alone locates the
        // file.
        assertEquals("[RINGTONE_SET]", set(item, "", RingtoneManager.TYPE_ALARM).toString());
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM,
                Files.readAllBytes(new File("stubs/mediahost/www/files/bells.wav").toPath()));
    }

    @Test
    public void reportsAFailedCopyAsError() {
        MediaHost.start();
        AudioItem missingAsset = new AudioItem("none.wav", "None", null, AudioItem.Source.ASSET);
        // A missing asset must produce ERROR and a toast that names the sound type asked for.
        assertEquals("[ERROR]", set(missingAsset, "Audio600731/playlist_0", RingtoneManager.TYPE_NOTIFICATION).toString());
        assertEquals("Unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
        AudioItem missingFile = new AudioItem("http://localhost:8642/files/none.wav", "None", null, AudioItem.Source.FILE);
        // A null folder combined with an unreachable remote file must also produce ERROR, not an
        // exception.
        assertEquals("[ERROR]", set(missingFile, null, RingtoneManager.TYPE_ALARM).toString());
        // Failed copies must leave both defaults unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
