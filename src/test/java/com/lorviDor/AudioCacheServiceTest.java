/*
 * Robolectric tests for AudioCacheService that send it start intents or call its methods directly,
 * then wait for the local broadcasts it sends. A receiver registered in setUp records every
 * PROGRESS and AudioCache broadcast into received, which is never cleared during a test, so await
 * can return a broadcast recorded before it was called. Robolectric only queues the services the
 * cache service starts, so await creates and runs them itself, one instance per class, and idles
 * the main looper so their posted work and broadcasts come through. The tests check files on disk,
 * item status and whether the foreground notification ended.
 */
package com.lorviDor;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import mediahost.MediaHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Its downloaded bytes are compared with the stub bells.wav under stubs/mediahost/www/files,
     * and its size is expected to be 3324 bytes.
     */
    private static final String BELLS = "http://localhost:8642/files/bells.wav";
    private static final String FROM_URI = "com.lorviDor.extra.FROM_URI";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * await iterates this list while the receiver may append to it; a copy-on-write list gives
     * that loop a fixed snapshot instead of a ConcurrentModificationException.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    // The services the cache service started, run here as the system would
    private final Map<String, Service> started = new HashMap<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        MediaHost.start();
        newService();
        // The filter takes the downloader's PROGRESS action plus the eight AudioCache events;
        // adding CATEGORY_DEFAULT lets broadcasts carrying that category match, while broadcasts
        // with no category match anyway.
        IntentFilter filter = new IntentFilter("com.lorviDor.FileDownloader.broadcast.PROGRESS");
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction("com.lorviDor.AudioCache.broadcast." + event);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
    }

    private void newService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void start(String action, String uri) {
        // Every command goes straight to onStartCommand with flags 0 and start id 1, carrying only
        // the action and the URI under FROM_URI.
        service.onStartCommand(new Intent("com.lorviDor.AudioCache.action." + action).putExtra(FROM_URI, uri), 0, 1);
    }

    /**
     * Runs the services started meanwhile until a broadcast arrives whose action ends in the event,
     * or, for a status change, "STATUS_CHANGE=" and the status.
     */
    private Intent await(String event) throws Exception {
        // Polls for up to 10 seconds, sleeping 10 ms after each round that finds no match.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Robolectric records startService calls instead of running them; this loop drains
            // that queue and hands each intent to the named service.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                // A service is created on first use and then kept, so later commands to the same
                // class reach the same instance and its state.
                if (!started.containsKey(name))
                    started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                started.get(name).onStartCommand(next, 0, 1);
            }
            // Runs posted main-looper work, which is where LocalBroadcastManager delivers to
            // recorder.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                String action = intent.getAction();
                String status = intent.getStringExtra("com.lorviDor.extra.STATUS");
                // The key is the action's last segment plus "=" and the STATUS extra when it is
                // set: a STATUS_CHANGE with status CANCELLED becomes "STATUS_CHANGE=CANCELLED",
                // the downloader's action becomes "PROGRESS", and a DOWNLOADED intent carrying a
                // status would not match "DOWNLOADED".
                if ((action.substring(action.lastIndexOf('.') + 1) + (status != null ? "=" + status : "")).equals(event))
                    return intent;
            }
        }
        throw new AssertionError("No " + event + " in " + received);
    }

    @Test
    public void downloadsAFileAndPlaysIt() throws Exception {
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent(app, HomeActivity.class), 0);
        service.onStartCommand(new Intent("com.lorviDor.AudioCache.action.DOWNLOAD").putExtra(FROM_URI, BELLS)
                .putExtra("com.lorviDor.extra.AUTOPLAY", true)
                .putExtra("com.lorviDor.extra.AUTOPLAY_INTENT", play), 0, 1);
        // Waits for the end first; DOWNLOADING and PROGRESS came earlier and are already in
        // received, so the next two awaits find them there.
        File file = new File(await("DOWNLOADED").getStringExtra("com.lorviDor.extra.TO_PATH"));
        await("DOWNLOADING");
        assertEquals(3324L, await("PROGRESS").getLongExtra("com.lorviDor.extra.TOTAL_BYTES", 0L));
        assertArrayEquals(Files.readAllBytes(new File("stubs/mediahost/www/files/bells.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertEquals(service.getPath(BELLS), file.getPath());
        assertTrue(service.isCached(BELLS));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(BELLS).status);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedFileIsNotFetchedAgain() throws Exception {
        start("DOWNLOAD", BELLS);
        await("DOWNLOADED");
        start("DOWNLOAD", BELLS);
        // Checked before await, which would drain the queue: no service was started for the second
        // request, so nothing was fetched again.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(service.getPath(BELLS), await("ALREADY_IN_CACHE").getStringExtra("com.lorviDor.extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(BELLS).status);
        // No download notification is left behind
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String stream = "http://localhost:8642/stream";
        start("DOWNLOAD", stream);
        // A PROGRESS broadcast shows bytes are flowing before the cancel.
        await("PROGRESS");
        service.cancelDownload(stream);
        await("STATUS_CHANGE=CANCELLED");
        assertFalse(new File(service.getPath(stream)).exists());
        assertFalse(new File(service.getTempPath(stream)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsSavedInIt() throws Exception {
        service.setCurrentFile("first.dat");
        await("ERROR"); // no such file yet
        start("DOWNLOAD", BELLS);
        // The current file changes after the download starts and before DOWNLOADED arrives.
        service.setCurrentFile("second.dat");
        await("DOWNLOADED");
        // The finished download turns up in first.dat's map as read back by AudioCacheLoader, and
        // not in the current second.dat map.
        assertTrue(AudioCacheLoader.load(app, "first.dat").isCached(BELLS));
        assertFalse(service.isItemPresent(BELLS));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadForAFileNoLongerCurrentIsNoLongerPendingAndEndsItsNotification() throws Exception {
        String missing = "http://localhost:8642/files/missing.wav";
        service.setCurrentFile("old.dat");
        await("ERROR"); // no such file yet
        start("DOWNLOAD", missing);
        service.setCurrentFile("new.dat");
        await("SAVED");
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the looper each time, until the
        // failed item stops being pending.
        for (int i = 0; i < 500 && service.isPending(missing); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(service.isPending(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        start("DOWNLOAD", BELLS);
        await("DOWNLOADED");
        String path = service.getPath(BELLS);
        start("DELETE", BELLS);
        assertEquals(path, await("DELETED").getStringExtra("com.lorviDor.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(BELLS));
    }

    @Test
    public void anHtmlAnswerIsRejected() throws Exception {
        // An HTML page instead of audio: the item must end in ERROR, the broadcast must carry the
        // URL and a message, and no file may be written.
        String page = "http://localhost:8642/7.html";
        start("DOWNLOAD", page);
        Intent error = await("ERROR");
        assertEquals(page, error.getStringExtra("com.lorviDor.extra.FILE"));
        assertNotNull(error.getStringExtra("com.lorviDor.extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getPath(page)).exists());
    }

    @Test
    public void savedItemsAreLoadedAgain() throws Exception {
        service.setCurrentFile("keep.dat");
        await("ERROR"); // no such file yet
        service.setDownloaded(BELLS, true);
        service.setProgressStatus(BELLS, 42, CacheItem.Status.PAUSED);
        service.onStartCommand(new Intent("com.lorviDor.AudioCache.action.SAVE_CACHE"), 0, 1);
        await("SAVED");
        controller.destroy();
        // Null is registered for keep.dat before a fresh service is built and pointed at the same
        // file; no LOADED was recorded earlier, because the first setCurrentFile found no file, so
        // the LOADED awaited next comes from the new service.
        AudioCacheService.registerMap("keep.dat", null);
        newService();
        service.setCurrentFile("keep.dat");
        await("LOADED");
        CacheItem item = service.getItem(BELLS);
        assertTrue(item.saved);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.Status.PAUSED, item.status);
    }

    @Test
    public void mergesTheUnnamedAndALegacyMapIntoTheCurrentOne() throws Exception {
        String pulses = "http://localhost:8642/files/pulses.wav";
        service.setDownloaded(BELLS, true);
        // The unnamed map's items go into the first file's map
        service.setCurrentFile("legacy.dat");
        await("ERROR"); // no such file yet
        service.setCurrentFile("shared.dat");
        await("SAVED");
        service.setStatus(pulses, CacheItem.Status.QUEUED);
        service.mergeAndDeleteFile("legacy.dat");
        await("LOADED");
        assertTrue(service.isCached(BELLS));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(pulses).status);
        File legacy = app.getFileStreamPath("legacy.dat");
        // Deletion may finish after LOADED, so the file is polled for up to about 5 seconds.
        for (int i = 0; i < 500 && legacy.exists(); i++) Thread.sleep(10);
        assertFalse(legacy.exists());
    }
}
