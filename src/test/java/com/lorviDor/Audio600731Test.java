/*
 * Exercises the Audio600731 screen through ScreenHarness. The harness launches the screen, exposes
 * the playback service, and performs clicks, menu and context-menu picks and pumping between
 * steps. Every test starts from a fresh launch in launch(). The tests cover the three-track list,
 * the transport controls and seek bar, and shuffle and repeat settings that survive a relaunch.
 * They also cover stopping, scrolling to the current track, sharing, track info read from tags,
 * setting the three kinds of sound, going up to home, and keeping state across recreation.
 */
package com.lorviDor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static com.lorviDor.ScreenHarness.assetSource;
import static com.lorviDor.ScreenHarness.row;
import static com.lorviDor.ScreenHarness.shared;
import static com.lorviDor.ScreenHarness.shown;
import static com.lorviDor.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio600731Test {
    private ScreenHarness harness;
    private ActivityController<Audio600731> controller;
    private Audio600731 screen;

    @Before
    public void launch() {
        harness = new ScreenHarness();
        // The controller is kept so that tests can drive the lifecycle, to tear the screen down or
        // to recreate it.
        controller = harness.launch(Audio600731.class);
        screen = controller.get();
    }

    @Test
    public void listsItsTracksAndPlaysThemFromTheRowsAndTheControls() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Low Tone", ((TextView) row(screen, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));

        harness.click(row(screen, 1));
        assertEquals("Middle Tone", text(screen, R.id.track_title));
        // TimeFormatter prints m:ss below an hour, so any duration from 5000 to 5999 ms reads
        // 0:05.
        assertEquals("0:05", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play) && harness.service.isPlaying());
        // The current time is shown while playing, and blinks while paused.
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        assertTrue(shown(screen, R.id.time_current));

        harness.click(screen, R.id.pause);
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause) && harness.service.isPaused());
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        assertFalse(shown(screen, R.id.time_current));
        harness.click(screen, R.id.play);
        assertTrue(harness.service.isPlaying());
        harness.click(screen, R.id.next);
        assertEquals("High Tone", text(screen, R.id.track_title));
        // From High Tone, two prev clicks pass Middle Tone and land on Low Tone.
        harness.click(screen, R.id.prev);
        harness.click(screen, R.id.prev);
        assertEquals("Low Tone", text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly, as if the user had dragged to 3000 ms; the pump lets
        // the seek reach the service before the position and the 0:03 label are read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        harness.pump();
        assertEquals(3000, harness.service.getPosition());
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptForTheNextStart() {
        harness.click(row(screen, 0));
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.service.getShuffleMode());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service.getRepeatMode());
        harness.pickMenu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());
        harness.pickMenu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.service.getShuffleMode());
        // After the menu turned shuffle off, this click turns it back on, which the relaunch below
        // expects to find checked alongside repeat-all.
        harness.click(screen, R.id.indicator_shuffle);

        // A full teardown followed by a new launch shows that both modes come back after the old
        // activity is destroyed.
        controller.pause().stop().destroy();
        screen = harness.launch(Audio600731.class).get();
        // MenuBuilder builds a menu without an action bar, so the check states set by
        // onPrepareOptionsMenu can be read.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void stops() {
        harness.click(row(screen, 2));
        harness.pickMenu(screen, R.id.stop);
        assertTrue(harness.service.isStopped());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // A stopped screen shows an empty title, unlike the "No track" shown at launch.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    @Config(qualifiers = "w360dp-h330dp")
    public void goesToTheCurrentTrack() {
        harness.pickMenu(screen, R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
        // The track is selected directly instead of by a click, and the pump lets playback settle.
        screen.onItemSelected(2);
        harness.pump();
        harness.pickMenu(screen, R.id.goto_current_track);
        assertEquals(2, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void sharesTheAppThePlayingTrackAndATrackFromItsMenu() {
        harness.pickMenu(screen, R.id.share);
        // With nothing playing, the app itself is shared.
        assertEquals("Listening to Audio Player", shared(screen));
        harness.click(row(screen, 1));
        harness.pickMenu(screen, R.id.share);
        assertEquals("Listening to Middle Tone", shared(screen));
        // pickContext takes a row and a context item index; item 4 shares that row's track even
        // though Middle Tone is the one playing.
        harness.pickContext(screen, 2, 4);
        assertEquals("Listening to High Tone", shared(screen));
    }

    @Test
    public void showsTheTagsOfAnAssetAsTrackInfo() throws Exception {
        // Tags are registered for the data source of the first row's asset; no album is added, so
        // the album view must end up gone.
        DataSource source = assetSource(screen, "Audio600731/playlist_0/low_tone.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lorvi Dor");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        harness.pickContext(screen, 0, 6);
        // The second dialog shown is the progress dialog that stays up while the tags load.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        Dialog info = harness.awaitTrackInfo();
        assertTrue(info.isShowing());
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertEquals("Lorvi Dor", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A low sine tone.", text(info, R.id.description_text));
    }

    @Test
    public void setsARingtoneANotificationAndAnAlarmSoundThroughThePermissionSteps() {
        // Only the first request walks through the permission steps; the next two picks, items 2
        // and 3, set the notification and alarm sounds.
        harness.setRingtoneThroughThePermissionSteps(screen, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        harness.pickContext(screen, 1, 2);
        harness.pickContext(screen, 2, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void goesUpToTheHomeScreen() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // The up button starts HomeActivity and finishes this screen.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void keepsThePlayingTrackAndTheTrackInfoAcrossRotation() throws Exception {
        harness.click(row(screen, 1));
        harness.pickContext(screen, 1, 6);
        harness.awaitTrackInfo();

        // Recreating on the same controller acts like a rotation; the pump lets the new activity
        // reconnect before its views are checked.
        screen = controller.recreate().get();
        harness.pump();
        assertEquals("Middle Tone", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        // The latest dialog after recreation must be the track info dialog shown again for the
        // same track.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Middle Tone", text(info, R.id.title_text));
        assertFalse(shown(screen, R.id.play));
    }
}
