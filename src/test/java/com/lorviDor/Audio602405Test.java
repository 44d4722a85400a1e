/*
 * Robolectric tests for the Audio602405 screen, whose track list is a ListView under the recycler
 * id. It is filled by expanding a remote playlist into three tracks and saved as JSON in the app's
 * files directory. Small helpers read rows and titles from the adapter and tap the attached rows,
 * and the ScreenHarness supplies clicks, menu picks, looper pumping and the player service. The
 * tests cover playback and its controls, shuffle and repeat kept across launches, reloading the
 * saved playlist and refreshing it, and a refresh that ends while the screen is stopped. They also
 * cover stop, going to the current track, sharing, track info, setting sounds, up navigation and
 * rotation.
 */
package com.lorviDor;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;

import static com.lorviDor.ScreenHarness.shared;
import static com.lorviDor.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio602405Test {
    /**
     * Rebuilt before each test. A test that relaunches reassigns screen but keeps the first
     * controller.
     */
    private ScreenHarness harness;
    private ActivityController<Audio602405> controller;
    private Audio602405 screen;

    @Before
    public void launch() {
        harness = new ScreenHarness();
        controller = harness.launch(Audio602405.class);
        screen = controller.get();
    }

    /**
     * Here the view with the recycler id is a ListView, so it is cast as one.
     */
    private ListView list() {
        return (ListView) screen.findViewById(R.id.recycler);
    }

    /**
     * Asks the adapter for a new, detached row view. It reflects the adapter's data and playing
     * state at the moment of the call.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    /**
     * The title text of a freshly built row, so it changes after a reload or a refresh.
     */
    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Taps the attached child rather than a built row, because only an attached row carries the
     * list's click. Child index equals position only while the list is not scrolled.
     */
    private void play(int position) {
        harness.click(list().getChildAt(position));
    }

    @Test
    public void listsThePlaylistWithTheRemotePlaylistExpanded() {
        // Three rows are shown: the remote playlist has been expanded into its tracks.
        assertEquals(3, list().getCount());
        assertEquals("Intro", rowTitle(0));
        assertEquals("Dusk", rowTitle(1));
        assertEquals("Night", rowTitle(2));
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        // Tapping row 1 plays Dusk in the service and updates the title, the total time and the
        // row's state marker.
        play(1);
        assertTrue(harness.service.isPlaying());
        assertEquals("Dusk", harness.service.getCurrentItem().title);
        assertEquals("Dusk", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.state).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void musicControlsPlayPauseSkipAndSeek() {
        // Play with no current track starts the first row, Intro.
        harness.click(screen, R.id.play);
        assertEquals("Intro", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user drag to 2000 ms, with the pump letting the service seek and the label update.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        harness.pump();
        // A 500 ms tolerance allows for the position moving while the seek is handled.
        assertEquals(2000, harness.service.getPosition(), 500);
        assertEquals("0:02", text(screen, R.id.time_current));
        // Next and prev step along the list, Intro then Dusk and back.
        harness.click(screen, R.id.next);
        assertEquals("Dusk", text(screen, R.id.track_title));
        harness.click(screen, R.id.prev);
        assertEquals("Intro", text(screen, R.id.track_title));
        harness.click(screen, R.id.pause);
        assertTrue(harness.service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After a pause, play resumes the same track, not the first row again.
        harness.click(screen, R.id.play);
        assertTrue(harness.service.isPlaying());
        assertEquals("Intro", harness.service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheIndicatorsAndTheMenuAndKeptOnTheNextStart() {
        // Indicator clicks show the toasts, then the menu sets repeat on all tracks before a full
        // restart.
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        harness.pickMenu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());
        controller.pause().stop().destroy();
        screen = harness.launch(Audio602405.class).get();
        // After the relaunch the clicks continue from the restored modes. Repeat on all tracks
        // goes to off, and shuffle on goes to off, which shows the modes were kept.
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        harness.pickMenu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.service.getShuffleMode());
    }

    @Test
    public void theSavedPlaylistIsLoadedOnTheNextStartAndRefreshExpandsItAgain() throws Exception {
        // Destroying and then pumping lets the screen write its saved playlist file.
        controller.pause().stop().destroy();
        harness.pump();
        File saved = new File(screen.getFilesDir(), "Audio602405_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // The saved title is edited on disk so the next launch shows whether rows come from the
        // file rather than a new expansion.
        Files.write(saved.toPath(), json.replace("\"Dusk\"", "\"Dusk (saved)\"").getBytes("UTF-8"));
        screen = harness.launch(Audio602405.class).get();
        assertEquals("Dusk (saved)", rowTitle(1));
        // Refresh expands the remote playlist again, bringing back the original title and three
        // rows.
        harness.pickMenu(screen, R.id.refresh);
        assertEquals("Dusk", rowTitle(1));
        assertEquals(3, list().getCount());
    }

    @Test
    public void aRefreshThatEndsWhileTheScreenIsAwayHandsThePlayerTheExpandedPlaylist() {
        play(1);
        // The refresh is started on the window with no pump, so it is still running when the
        // screen pauses and stops. The pump afterward lets it end while the screen is away.
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        controller.pause().stop();
        harness.pump();
        // The service holds the very playlist the manager now has as current and keeps playing
        // Dusk.
        assertSame(Audio602405_PlaylistManager.getCurrentPlaylist(), harness.service.getPlaylist());
        assertEquals("Dusk", harness.service.getCurrentItem().title);
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        // Stop from the menu shows play again and resets the current time to 0:00.
        play(2);
        harness.pickMenu(screen, R.id.stop);
        assertTrue(harness.service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void goesToTheCurrentTrack() {
        // With no track the toast appears; once row 2 plays, going to it adds no toast, so the
        // count stays one.
        harness.pickMenu(screen, R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
        play(2);
        harness.pickMenu(screen, R.id.goto_current_track);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndATrackFromItsRow() {
        // The menu share of the playing track carries its URL in the send intent's text.
        play(1);
        harness.pickMenu(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Dusk http://localhost:8642/files/dusk.wav",
                shared.getStringExtra(Intent.EXTRA_TEXT));
        // Context item 4 on row 0 shares Intro by title only.
        harness.pickContext(screen, 0, 4);
        assertEquals("Listening to Intro", shared(screen));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Every file-descriptor data source is mapped to one key, so metadata registered under it
        // matches whatever descriptor the screen opens for the asset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lorvi Dor");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // Context item 6 on row 0 first shows a dialog, then the info once awaited.
        harness.pickContext(screen, 0, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Dialog info = harness.awaitTrackInfo();
        assertTrue(info.isShowing());
        assertEquals("Intro", text(info, R.id.title_text));
        assertEquals("Lorvi Dor", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        // No album was registered, so that field is hidden, while the description comes from the
        // playlist.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A bundled intro.", text(info, R.id.description_text));
        // Restores the default data source mapping so later tests are not affected.
        DataSource.reset();
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() {
        // The ringtone needs the permission steps. The notification and alarm sounds that follow
        // are set directly, each confirmed by a toast.
        harness.setRingtoneThroughThePermissionSteps(screen, 0);
        assertEquals("Intro is now the ringtone.", ShadowToast.getTextOfLatestToast());
        harness.pickContext(screen, 0, 2);
        assertEquals("Intro is now the notification sound.", ShadowToast.getTextOfLatestToast());
        harness.pickContext(screen, 0, 3);
        assertEquals("Intro is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        // Up starts the home activity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheList() {
        // After recreation and a pump, the list still has three rows, Dusk is still shown as
        // playing with pause visible, and the screen is not finishing.
        play(1);
        controller.recreate();
        harness.pump();
        screen = controller.get();
        assertEquals(3, list().getCount());
        assertEquals("Dusk", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.isFinishing());
    }
}
