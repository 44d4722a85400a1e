/*
 * For each of four screens, the test builds that screen's PlaylistManager IntentService by class
 * name and calls its onHandleIntent by reflection, so every command is handled on the test thread
 * in the order sent. The commands are a load with no file, a load of a file with an old timestamp,
 * a load of a fresh save, an expand with saving, and a save to a copy. The recorded broadcast
 * names, each with any status, must match that order exactly, and both saved files are then read
 * back and checked.
 */
package com.lorviDor;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediahost.MediaHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager shares this prefix for its extra keys, while actions and broadcasts use the
     * per-screen prefix.
     */
    private static final String EXTRA = "com.lorviDor.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist load(String filename) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, filename);
        return loader.createPlaylist(app);
    }

    @Test
    public void eachManagerLoadsExpandsAndSaves() throws Exception {
        MediaHost.start();
        for (String screen : new String[] {"Audio600731", "Audio602404", "Audio602405", "Audio602408"}) {
            String prefix = "com.lorviDor." + screen + ".PlaylistManager.";
            String filename = screen + "_playlist.json";
            // Each screen gets a new list and receiver; earlier receivers stay registered, but the
            // prefix in their filters keeps other screens' broadcasts out.
            final List<String> received = new ArrayList<>();
            IntentFilter filter = new IntentFilter();
            for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + broadcast);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                            + ((status != null) ? " " + status : ""));
                }
            }, filter);
            IntentService manager = (IntentService) Robolectric.buildService(
                    Class.forName("com.lorviDor." + screen + "_PlaylistManager").asSubclass(IntentService.class))
                    .create().get();
            // getDeclaredMethod looks only at the concrete class, so each manager must declare
            // onHandleIntent itself.
            Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);

            // No file of this name has been written yet, so this load yields NOT_FOUND.
            handle.invoke(manager, load);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.id = "com.lorviDor." + screen;
            builder.folder = "Audio602405/playlist_2";
            // A template with no tracks, whose id, folder and creator must survive into both
            // files.
            Playlist template = builder.build();
            template.creator = "Tester";
            new Playlist.PlaylistLoader(template).save(app, filename);
            File file = new File(app.getFilesDir(), filename);
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Rewriting the saved timestamp to 1 makes the next load STALE; the pattern expects
            // the key written without spaces, as in "timestamp":123.
            Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1")
                    .getBytes(StandardCharsets.UTF_8));
            handle.invoke(manager, load);
            // A fresh save restores a current timestamp, so this load succeeds.
            new Playlist.PlaylistLoader(template).save(app, filename);
            handle.invoke(manager, load);
            // Expanding with SAVE_AFTER_EXPANDING sends EXPANDED and then SAVED; the Audio602405
            // arrays are used for every screen.
            handle.invoke(manager, new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio602405_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio602405_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio602405_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio602405_track_types));
            handle.invoke(manager, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
            // Broadcasts are delivered only here, after all five commands.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
                    "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED"), received);
            for (Playlist expanded : new Playlist[] {load(filename), load("copy.json")}) {
                assertEquals(builder.id, expanded.id);
                assertEquals("Tester", expanded.creator);
                assertEquals(builder.folder, expanded.folder);
                // The three tracks come from expansion, since the template had none.
                assertEquals(3, expanded.size());
                assertEquals("http://localhost:8642/files/night.wav", expanded.getItem(2).url);
            }
        }
    }
}
