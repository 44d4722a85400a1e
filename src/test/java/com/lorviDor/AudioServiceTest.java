/*
 * Robolectric tests that drive AudioService through its start intents and a few direct calls, then
 * compare the local broadcasts it sent. ShadowMediaPlayer gives every source 1000 ms with no
 * preparation delay, so a track starts within one looper idle and ends when the main looper clock
 * moves one second. The receiver turns each broadcast into a string made of the action's last
 * segment and the extras' values, and broadcasts() returns and clears that log, so each assertion
 * sees only what followed the previous one.
 */
package com.lorviDor;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The playlist id, which the notification's content intent also carries as its activity class
     * name.
     */
    private static final String TONES = "com.lorviDor.Audio600731";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist tones;

    @Before
    public void setUp() {
        // Every source plays for one second
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.lorviDor.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast as the last word of its action and its extras' values
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A state change whose one extra is "Paused" becomes "STATE_CHANGED Paused", and
                // TRACK_CHANGED with no extras stays the bare word; several extras follow the
                // bundle's key order.
                StringBuilder text = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
                Bundle extras = intent.getExtras();
                for (String key : (extras != null) ? extras.keySet() : Collections.<String>emptySet()) {
                    text.append(' ').append(extras.get(key));
                }
                received.add(text.toString());
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = "Audio600731/playlist_0";
        builder.id = TONES;
        // Built from the Audio600731 arrays, giving Low Tone, Middle Tone and High Tone at indexes
        // 0 to 2, as the tests expect.
        tones = builder.withResources(app, R.array.Audio600731_track_files, R.array.Audio600731_track_titles,
                R.array.Audio600731_track_descriptions, R.array.Audio600731_track_types).build();
    }

    private void send(Intent intent) {
        // Sends through the controller with start id 1, then idles the looper so the command's
        // posted work and broadcasts are done before the caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        send(new Intent("com.lorviDor.audio.action." + action).putExtra("com.lorviDor.extra.TRACK_INDEX", index));
    }

    /** The broadcasts received since the last call. */
    private List<String> broadcasts() {
        List<String> broadcasts = new ArrayList<>(received);
        received.clear();
        return broadcasts;
    }

    private List<String> started(String title) {
        // One track start: Preparing, the new title, TRACK_CHANGED, then Playing within the same
        // idle, since preparation takes no time.
        return Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED " + title, "TRACK_CHANGED",
                "STATE_CHANGED Playing");
    }

    /** Lets the track in the player play to its end. */
    private void playToEnd() {
        // Advances the looper clock by the one second every source is given, so the player reaches
        // the end of the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsPausesSeeksSkipsAndStopsThroughItsIntents() {
        send("PLAY", -1);
        assertEquals(Collections.emptyList(), broadcasts());
        service.setPlaylist(tones);
        send("PLAY", 1);
        assertEquals(started("Middle Tone"), broadcasts());
        assertEquals(1000, service.getDuration());
        // The foreground notification's tap intent opens the TONES class and marks itself as
        // coming from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(TONES, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send("PAUSE", -1);
        // seekTo is a direct call, so the looper is idled here to deliver its POSITION_CHANGED.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 500"), broadcasts());
        assertEquals(AudioService.PlaybackState.Paused, tones.playbackState);
        // Resuming sends only Playing, with no Preparing, and keeps the 500 ms position.
        send("PLAY", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), broadcasts());
        assertEquals(500, service.getPosition());

        send("NEXT", -1);
        assertEquals(started("High Tone"), broadcasts());
        send("PREVIOUS", -1);
        assertEquals(started("Middle Tone"), broadcasts());
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), broadcasts());
        assertEquals("No track", service.getTrackTitle());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Moving the folder makes the asset at index 0 unplayable; the start sequence then ends in
        // Stopped and an error naming the track.
        tones.folder = "nowhere";
        send("PLAY", 0);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Low Tone", "TRACK_CHANGED",
                "STATE_CHANGED Stopped", "ERROR Unable to play Low Tone."), broadcasts());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        service.setPlaylist(tones);
        // Each mode set here governs the next track end: ONE_TRACK replays High Tone at index 2,
        // ALL_TRACKS wraps from index 2 to Low Tone at 0, and OFF stops after the last track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        broadcasts();
        playToEnd();
        assertEquals(started("High Tone"), broadcasts());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToEnd();
        assertEquals(started("Low Tone"), broadcasts());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        broadcasts();
        playToEnd();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), broadcasts());
    }

    @Test
    public void aDeferredPlayAwaitsItsPlaylistAndAReloadedOneIsTaken() throws Exception {
        new Playlist.PlaylistLoader(tones).save(app, "Audio600731_playlist.json");
        Intent load = Audio600731_PlaylistManager.createLoadIntent(app, "Audio600731_playlist.json");
        // PLAY names a playlist the service does not hold yet and gives a PendingIntent to load
        // it; the service holds no playlist until that load is done.
        send(new Intent("com.lorviDor.audio.action.PLAY").putExtra("com.lorviDor.extra.TRACK_INDEX", 2)
                .putExtra("com.lorviDor.extra.PLAYLIST_ID", TONES)
                .putExtra("com.lorviDor.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, IdGenerator.nextId(), load, PendingIntent.FLAG_IMMUTABLE)));
        assertNull(service.getPlaylist());
        Audio600731_PlaylistManager manager = Robolectric.buildService(Audio600731_PlaylistManager.class).create()
                .get();
        // The load sent through the PendingIntent was recorded as a started service; running it on
        // the manager on the test thread loads the saved file, and the deferred play then starts
        // track 2.
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(started("High Tone"), broadcasts());
        assertEquals(TONES, service.getPlaylist().id);

        // Loaded again, the playlist is taken with the track in the player current
        Playlist played = service.getPlaylist();
        // Loading the same file again replaces the playlist object but keeps index 2, the track in
        // the player.
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(played, service.getPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }
}
