/*
 * Tests Playlist and its builder, loader and expander, plus AudioItem, on their own, with no
 * service involved. build() makes playlists from resource arrays. The tests check how track types
 * become asset, file, stream or playlist items, how advance and previous move the current index
 * under each repeat and shuffle mode, and that a saved JSON file loads back with the same tracks,
 * modes and timestamp. They also cover remote expansion that succeeds, is cancelled or fails.
 */
package com.lorviDor;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The id and folder are fixed to Audio602404 whatever arrays are passed, so tones() gets them
     * too.
     */
    private Playlist build(int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = "Audio602404/playlist_1";
        builder.id = "com.lorviDor.Audio602404";
        return builder.withResources(context, files, titles, descriptions, types).build();
    }

    private Playlist tones() {
        return build(R.array.Audio600731_track_files, R.array.Audio600731_track_titles,
                R.array.Audio600731_track_descriptions, R.array.Audio600731_track_types);
    }

    private Playlist chimes() {
        return build(R.array.Audio602404_track_files, R.array.Audio602404_track_titles,
                R.array.Audio602404_track_descriptions, R.array.Audio602404_track_types);
    }

    /**
     * Each URL serves as file, title and description with type "playlist", so every entry is a
     * remote playlist to expand; the returned builder gives null from build() when expansion fails
     * or is cancelled.
     */
    private Playlist.PlaylistBuilder expand(Playlist.PlaylistExpander expander, String... urls) {
        String[] types = new String[urls.length];
        Arrays.fill(types, "playlist");
        return expander.expand(urls, urls, urls, types);
    }

    @Test
    public void buildsEachTrackTypeFromTheArrays() {
        // The Audio602405 arrays hold a playlist entry, item 1 below, so only they count as
        // expandable.
        assertFalse(Playlist.isExpandable(context, R.array.Audio602404_track_types, R.array.Audio602404_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio602405_track_types, R.array.Audio602405_track_files));
        Playlist playlist = chimes();
        assertEquals(3, playlist.size());
        // A fresh playlist has no current track, -1, and is stopped.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        AudioItem asset = playlist.getItem(0);
        AudioItem file = playlist.getItem(1);
        AudioItem stream = playlist.getItem(2);
        assertEquals("chime.wav", asset.url);
        assertEquals("Chime", asset.title);
        assertEquals("A bundled chime.", asset.description);
        // The type decides the flags: the bundled asset is neither cached nor shown by URL, the
        // remote file is cacheable and shown, and the stream is shown and live but not cacheable.
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.showsUrl() && !asset.source.isLive());
        assertEquals("http://localhost:8642/files/bells.wav", file.url);
        assertTrue(!file.isAsset() && file.isCacheable() && file.showsUrl() && !file.source.isLive());
        assertTrue(!stream.isAsset() && !stream.isCacheable() && stream.showsUrl() && stream.source.isLive());
        Playlist expandable = new Playlist.PlaylistBuilder(context).withResources(context,
                R.array.Audio602405_track_files, R.array.Audio602405_track_titles,
                R.array.Audio602405_track_descriptions, R.array.Audio602405_track_types).build();
        // Built without expansion, the playlist entry stays a single item whose source is
        // PLAYLIST.
        assertEquals(AudioItem.Source.PLAYLIST, expandable.getItem(1).source);
        assertEquals(0, new Playlist.PlaylistBuilder(context).build().size());
    }

    @Test
    public void advanceAndPreviousAtBothEndsFollowTheRepeatMode() {
        Playlist playlist = tones();
        // Under the builder's default repeat mode, advancing past the last track fails for a track
        // end and a manual skip alike, leaving index 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // At index 0, previous fails, while a track end moves to 1.
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: 2 advances to 0, and 0 goes back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK repeats only on a track end; a manual advance moves on, returns false at the
        // last track, and previous at 0 does not wrap.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInItsNewOrder() {
        Playlist playlist = tones();
        Playlist unshuffled = tones();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With three tracks a shuffle can give back the same order, so it is repeated until the
        // order differs.
        do {
            playlist.shuffle();
        } while (playlist.hasSameOrder(unshuffled));
        List<Integer> played = new ArrayList<Integer>();
        // Each successful advance adds the index it reached, until the last advance returns false.
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(playlist.getCurrentIndex());
        }
        // Not ascending, yet a permutation of 0 to 2: every track plays once, in the shuffled
        // order.
        assertNotEquals(Arrays.asList(0, 1, 2), played);
        Collections.sort(played);
        assertEquals(Arrays.asList(0, 1, 2), played);

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aSavedPlaylistLoadsWithItsTracksModesAndTime() throws IOException {
        Playlist playlist = chimes();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.creator = "Lorvi Dor";
        playlist.setCurrentIndex(2);
        AudioItem bells = playlist.getItem(1);
        bells.artist = "Bell Band";
        bells.album = "Bells";
        bells.year = "1999";
        // Taken before saving, so the saved timestamp must be at least this value.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "Audio602404_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio602404_playlist.json");
        Playlist loaded = loader.createPlaylist(context);

        assertTrue(loader.timestamp >= before);
        // The loader reads back the same timestamp the saver wrote.
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            // isSameAs is checked per item, with the description compared separately.
            assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));
            assertEquals(playlist.getItem(i).description, loaded.getItem(i).description);
        }
        AudioItem loadedBells = loaded.getItem(1);
        assertEquals(Arrays.asList("Bell Band", "Bells", "1999"),
                Arrays.asList(loadedBells.artist, loadedBells.album, loadedBells.year));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Arrays.asList("com.lorviDor.Audio602404", "Audio602404/playlist_1", "Lorvi Dor"),
                Arrays.asList(loaded.id, loaded.folder, loaded.creator));
        // The current index 2 is restored along with the modes.
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws IOException {
        // Nothing was saved under this name in this test, so load throws.
        new Playlist.PlaylistLoader().load(context, "Audio602405_playlist.json");
    }

    @Test
    public void expandsTheRemotePlaylistInPlace() {
        mediahost.MediaHost.start();
        Resources resources = context.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.lorviDor.Audio602405", "Evening");
        expander.creator = "Lorvi Dor";
        expander.folder = "Audio602405/playlist_2";
        // The asset at index 0 is kept, while the remote playlist entry is replaced by its two
        // tracks, dusk and night, for three items in all.
        Playlist playlist = expander.expand(resources.getStringArray(R.array.Audio602405_track_files),
                resources.getStringArray(R.array.Audio602405_track_titles),
                resources.getStringArray(R.array.Audio602405_track_descriptions),
                resources.getStringArray(R.array.Audio602405_track_types)).build();

        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("intro.wav", playlist.getItem(0).url);
        AudioItem dusk = playlist.getItem(1);
        assertEquals(Arrays.asList("http://localhost:8642/files/dusk.wav", "Dusk", "A low tone at dusk.",
                "Lorvi Dor", "Sample Tones"), Arrays.asList(dusk.url, dusk.title, dusk.description, dusk.artist,
                dusk.album));
        assertTrue(dusk.isCacheable());
        assertEquals("http://localhost:8642/files/night.wav", playlist.getItem(2).url);
        assertEquals(Arrays.asList("com.lorviDor.Audio602405", "Evening", "Lorvi Dor", "Audio602405/playlist_2"),
                Arrays.asList(playlist.id, playlist.title, playlist.creator, playlist.folder));
        assertFalse(expander.isRunning() || expander.isCancelled());
    }

    @Test
    public void cancelStopsARunningExpansion() {
        mediahost.MediaHost.start();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // Cancels from another thread after 500 ms, while expand is still reading the stream.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                expander.cancel();
            }
        }).start();
        // The endless live stream, as a playlist, is downloaded until the cancel breaks it off.
        long start = System.currentTimeMillis();
        Playlist.PlaylistBuilder builder = expand(expander, "http://localhost:8642/stream");
        // The cancel ended expand in under 5 seconds, and the builder then builds nothing.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(expander.isCancelled());
        assertNull(builder.build());
    }

    @Test
    public void anUnreadablePlaylistBuildsNone() {
        mediahost.MediaHost.start();
        for (String url : new String[] {"http://localhost:8642/playlists/missing.xspf",
                "http://localhost:8642/7.html"}) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
            assertNull(expand(expander, url).build());
            assertFalse(expander.isCancelled());
        }
    }

    @Test
    public void anItemKeepsItsFieldsThroughAParcel() {
        AudioItem item = new AudioItem("http://localhost:8642/stream", "Test Radio", "Live", AudioItem.Source.STREAM);
        item.artist = "Host";
        item.album = "Air";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The position is reset to 0 so the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        // The copy keeps its source, so it is still live, along with its description, artist,
        // album and year.
        assertTrue(copy.isSameAs(item) && copy.source.isLive());
        assertEquals(Arrays.asList("Live", "Host", "Air", "2024"),
                Arrays.asList(copy.description, copy.artist, copy.album, copy.year));
    }
}
