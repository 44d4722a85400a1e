/*
 * Robolectric tests that drive the Audio602404 screen through a ScreenHarness. The harness
 * launches the activity, clicks rows, views, menu and context items, and pumps the main looper.
 * Each test checks what the screen shows and also the state of harness.service, the player the
 * screen controls. Some tests destroy and relaunch the screen, or recreate it, to check that the
 * shuffle and repeat modes, the playing track and an open track info dialog are kept. Track info
 * first shows a progress dialog, so awaitTrackInfo must return before the info dialog's fields are
 * read.
 */
package com.lorviDor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static com.lorviDor.ScreenHarness.assetSource;
import static com.lorviDor.ScreenHarness.row;
import static com.lorviDor.ScreenHarness.shared;
import static com.lorviDor.ScreenHarness.shown;
import static com.lorviDor.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio602404Test {
    /**
     * A new harness is made for each test. The controller stays bound to the first launch, while
     * screen is reassigned whenever a test relaunches or recreates the activity.
     */
    private ScreenHarness harness;
    private ActivityController<Audio602404> controller;
    private Audio602404 screen;

    @Before
    public void launch() {
        harness = new ScreenHarness();
        controller = harness.launch(Audio602404.class);
        screen = controller.get();
    }

    @Test
    public void listsItsTracksAndPlaysThemFromTheRowsAndTheControls() {
        // The list holds three tracks, and row 2 is the live stream. With nothing played yet, the
        // title area shows the placeholder text.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getCount());
        assertEquals("Test Radio", ((TextView) row(screen, 2).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));

        // Tapping row 0 starts Chime. Its five-second length is shown as 0:05, minutes and
        // two-digit seconds.
        harness.click(row(screen, 0));
        assertEquals("Chime", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play) && harness.service.isPlaying());
        // Letting the main looper run 2100 ms of scheduled updates moves the shown position to
        // 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen, R.id.time_current));

        // Pause and play swap which of the two buttons is visible, and each also changes the
        // service state.
        harness.click(screen, R.id.pause);
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause) && harness.service.isPaused());
        harness.click(screen, R.id.play);
        assertTrue(harness.service.isPlaying());
        // Next goes from Chime on row 0 to Bells on row 1, and prev comes back, so the order
        // follows the rows.
        harness.click(screen, R.id.next);
        assertEquals("Bells", text(screen, R.id.track_title));
        harness.click(screen, R.id.prev);
        assertEquals("Chime", text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true acts as a drag to 3000 ms. The pump
        // lets the seek reach the service and the time label refresh, so it reads 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        harness.pump();
        assertEquals(3000, harness.service.getPosition());
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptForTheNextStart() {
        // Each indicator click moves its mode one step and reports the new mode in a toast.
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The modes were picked before anything played, yet they hold in the service once row 1
        // starts.
        harness.click(row(screen, 1));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service.getRepeatMode());
        // Menu picks override the indicator choices. The last picks leave shuffle on and repeat on
        // all tracks, and those are what must survive the restart.
        harness.pickMenu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());
        harness.pickMenu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.service.getShuffleMode());
        harness.pickMenu(screen, R.id.shuffle_mode_on);

        // Full teardown, then a new launch; controller still refers to the destroyed instance. The
        // options menu is built by hand and run through create and prepare, so the checked items
        // reflect what the new screen restored.
        controller.pause().stop().destroy();
        screen = harness.launch(Audio602404.class).get();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void stopsAndGoesToTheCurrentTrack() {
        // With no track, going to the current track only shows a toast.
        harness.pickMenu(screen, R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
        harness.click(row(screen, 2));
        assertEquals("Test Radio", text(screen, R.id.track_title));
        // Stop clears the title to an empty string and shows play again.
        harness.pickMenu(screen, R.id.stop);
        assertTrue(harness.service.isStopped());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        assertEquals("", text(screen, R.id.track_title));
        // The toast count stays at one, so going to the track after a stop shows no second toast.
        harness.pickMenu(screen, R.id.goto_current_track);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void sharesTheAppThePlayingTrackWithItsUrlAndATrackFromItsMenu() {
        // With nothing playing, the shared text names only the app.
        harness.pickMenu(screen, R.id.share);
        assertEquals("Listening to Audio Player", shared(screen));
        harness.click(row(screen, 1));
        harness.pickMenu(screen, R.id.share);
        // The playing track is shared with its URL, while sharing row 0 from its context menu,
        // item 4, gives the title alone.
        assertEquals("Listening to Bells http://localhost:8642/files/bells.wav", shared(screen));
        harness.pickContext(screen, 0, 4);
        assertEquals("Listening to Chime", shared(screen));
    }

    @Test
    public void showsTheStatusOfTheLiveStreamAsTrackInfo() throws Exception {
        // Context item 6 on the stream row asks for track info. The second dialog shown is a
        // progress dialog, shown while the info is gathered.
        harness.pickContext(screen, 2, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        Dialog info = harness.awaitTrackInfo();
        assertTrue(info.isShowing());
        // The platform line separator is used because the info text is matched as built on this
        // runtime.
        String delim = System.getProperty("line.separator");
        // The title goes on with the song the stream is playing.
        assertTrue(text(info, R.id.title_text).matches("Test Radio" + delim + delim + ".+"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online" + delim));
        // The stream has no artist, so that field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The live stream of the media host.", text(info, R.id.description_text));
    }

    @Test
    public void showsTheTagsOfAnAssetAsTrackInfoAndKeepsThemAndThePlayingTrackAcrossRotation() throws Exception {
        // Metadata is registered on the asset's data source before the info is asked for, so the
        // shadow retriever returns this album and year for Chime.
        DataSource source = assetSource(screen, "Audio602404/playlist_1/chime.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        // Bells on row 1 plays while the info is asked for Chime on row 0, so the playing track
        // and the info track differ.
        harness.click(row(screen, 1));
        harness.pickContext(screen, 0, 6);
        Dialog info = harness.awaitTrackInfo();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Sample Tones", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        // The stream status field is hidden for a bundled asset.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // After recreation and a pump, the playing track, the pause button and the open info
        // dialog with its album all remain.
        screen = controller.recreate().get();
        harness.pump();
        assertEquals("Bells", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Sample Tones", text(info, R.id.album_text));
    }

    @Test
    public void setsARingtoneANotificationAndAnAlarmSoundThroughThePermissionSteps() {
        // The harness steps through the permission requests to set row 1 as the ringtone.
        harness.setRingtoneThroughThePermissionSteps(screen, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Once the permission steps are done, item 2 sets the notification sound and item 3 the
        // alarm sound with no further steps.
        harness.pickContext(screen, 0, 2);
        harness.pickContext(screen, 1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Item 1 on the stream row is refused with a toast, and no service is started for it.
        harness.pickContext(screen, 2, 1);
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void goesUpToTheHomeScreen() {
        // Up starts the home activity and finishes this screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
