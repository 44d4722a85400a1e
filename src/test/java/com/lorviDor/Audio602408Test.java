/*
 * Robolectric tests for the Audio602408 screen, driven through a ScreenHarness. A local text
 * helper turns any hidden view into "-", so player() and trackInfo() can build compact strings
 * that are compared in one assertion. player() joins the service state, title, current and total
 * time and the visible button, and trackInfo() waits for the info dialog and joins its six fields
 * with '|'. The stream info test opens its own HTTP connection to the stream so the status page
 * reports a listener. Tests that restart or recreate the screen check that modes, the playing
 * track, the current row's highlight and the info dialog come back.
 */
package com.lorviDor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.lorviDor.ScreenHarness.assetSource;
import static com.lorviDor.ScreenHarness.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the "Walks and Radio" screen: a remote file, a live stream and a bundled tone. */
@RunWith(RobolectricTestRunner.class)
public class Audio602408Test {
    /**
     * Reset for each test by launch. The restart test builds a new harness and calls launch again.
     */
    private ScreenHarness harness;
    private ActivityController<Audio602408> controller;
    private Audio602408 screen;

    @Before
    public void launch() {
        harness = new ScreenHarness();
        controller = harness.launch(Audio602408.class);
        screen = controller.get();
    }

    /**
     * Hidden or invisible views read as "-", so a missing field and the off phase of a blink are
     * told apart from empty text.
     */
    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : "-";
    }

    /** The current time, shown or in its blink's off phase. */
    private String currentTime() {
        return ScreenHarness.text(screen, R.id.time_current);
    }

    /** The player's state, the title, the times and the play or pause button, as shown. */
    private String player() {
        // Reads from the decor view. A typical result is "Playing Warble 0:00/0:05 pause", and
        // after a stop the empty title leaves two spaces.
        View shown = screen.getWindow().getDecorView();
        return harness.service.getState() + " " + text(shown, R.id.track_title) + " " + currentTime() + "/"
                + text(shown, R.id.time_total) + " " + (shown.findViewById(R.id.pause).isShown() ? "pause" : "play");
    }

    /** Waits for the track info dialog; returns its title, artist, album, year, stream and description. */
    private String trackInfo() throws Exception {
        // Fields are joined in a fixed order with a trailing '|', so a hidden field appears as "-"
        // between separators, as in "Warble|...|-|...|".
        Dialog dialog = harness.awaitTrackInfo();
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            shown.append(text(dialog.getWindow().getDecorView(), id)).append('|');
        }
        return shown.toString();
    }

    private void shareText(String expected) {
        // Checks the next started activity, so each share must be followed by exactly one call.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(expected, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listsItsTracksAndPlaysThemFromATapAndTheControls() {
        // Row titles in order: a remote file, the live stream, and a bundled tone.
        assertEquals("Pulses Test Radio Warble", text(row(screen, 0), R.id.title) + " "
                + text(row(screen, 1), R.id.title) + " " + text(row(screen, 2), R.id.title));
        harness.click(row(screen, 2));
        assertEquals("Playing Warble 0:00/0:05 pause", player());
        // The current time is shown while playing, and blinks while paused
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        assertEquals("Playing Warble 0:02/0:05 pause", player());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
        // Pausing keeps the position at 0:02 and shows play.
        harness.click(screen, R.id.pause);
        assertEquals("Paused Warble 0:02/0:05 play", player());
        // After another 2600 ms paused, the current time is in its hidden phase and reads "-".
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        assertEquals("-", text(screen.getWindow().getDecorView(), R.id.time_current));
        harness.click(screen, R.id.play);
        assertEquals("Playing Warble 0:02/0:05 pause", player());
        // Prev from Warble on row 2 goes to the stream on row 1 and starts it at 0:00; next goes
        // back to Warble, also from 0:00.
        harness.click(screen, R.id.prev);
        assertEquals("Playing Test Radio 0:00/0:05 pause", player());
        harness.click(screen, R.id.next);
        assertEquals("Playing Warble 0:00/0:05 pause", player());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user drag to 3000 ms, with the pump applying the seek, so the player line shows 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        harness.pump();
        assertEquals(3000, harness.service.getPosition());
        assertEquals("Playing Warble 0:03/0:05 pause", player());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRememberedAcrossRestarts() {
        // Each indicator click changes the service at once, not only at the next playback.
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.service.getShuffleMode());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service.getRepeatMode());
        harness.pickMenu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.service.getShuffleMode());
        harness.pickMenu(screen, R.id.shuffle_mode_on);
        harness.pickMenu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());

        // Teardown, a new harness and a new launch stand in for a full restart. The service must
        // come back with shuffle on and repeat on all tracks.
        controller.pause().stop().destroy();
        harness = new ScreenHarness();
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());
    }

    @Test
    public void sharesFromTheMenuAndFromATrackStopsAndGoesToTheCurrentTrack() {
        harness.pickMenu(screen, R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
        // Pulses on row 0 plays, so the menu share includes its file URL.
        harness.click(row(screen, 0));
        harness.pickMenu(screen, R.id.share);
        shareText("Listening to Pulses http://localhost:8642/files/pulses.wav");
        // Context item 4 on the stream row shares it with the stream URL.
        harness.pickContext(screen, 1, 4);
        shareText("Listening to Test Radio http://localhost:8642/stream");
        // After a stop the title is empty and the current time is 0:00, with the total still 0:05.
        harness.pickMenu(screen, R.id.stop);
        assertEquals("Stopped  0:00/0:05 play", player());
        harness.pickMenu(screen, R.id.goto_current_track);
        // The toast count is still one, so going to the track after a stop shows nothing new.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatusPage() throws Exception {
        // Reading the stream keeps one listener connected while the status page is fetched. The
        // finally block closes it even when an assertion fails.
        HttpURLConnection listening = (HttpURLConnection) new URL("http://localhost:8642/stream").openConnection();
        listening.getInputStream();
        try {
            harness.pickContext(screen, 1, 6);
            String[] shown = trackInfo().split("\\|");
            // The second dialog shown is the progress dialog shown before the info.
            assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
            String newline = System.getProperty("line.separator");
            // The title is followed by a blank line and a single word.
            assertTrue(shown[0], shown[0].matches("Test Radio" + newline + newline + "\\w+"));
            // Artist, album and year are hidden for the stream.
            assertEquals(Arrays.asList("-", "-", "-"), Arrays.asList(shown[1], shown[2], shown[3]));
            // The (?s) flag lets "." span lines. Listener and peak counts may vary, while one
            // unique listener, the maximum of 32 and the bitrate of 64 kbps are fixed.
            assertTrue(shown[4], shown[4].matches("(?s)Stream is online" + newline + "Listeners: \\d+ \\(1 unique\\)"
                    + newline + "Peak listeners: \\d+" + newline + "Max listeners: 32" + newline + "Bitrate: 64 kbps"));
            assertEquals("The live stream of the media host.", shown[5]);
        } finally {
            listening.disconnect();
        }
    }

    @Test
    public void trackInfoOfTheBundledToneShowsItsTags() throws Exception {
        // The tags are registered on the asset's data source before the info is asked for. The
        // stream status field then reads "-".
        DataSource source = assetSource(screen, "Audio602408/playlist_3/warble.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lorvi Dor");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Walks");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        harness.pickContext(screen, 2, 6);
        assertEquals("Warble|Lorvi Dor|Walks|2026|-|A bundled warbling tone.|", trackInfo());
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
    }

    @Test
    public void setsRingtoneThroughBothPermissionStepsThenAlarmAndNotificationSounds() {
        // Row 2 needs the permission steps for the ringtone. Later sounds are set directly with
        // toasts naming the track and the kind of sound.
        harness.setRingtoneThroughThePermissionSteps(screen, 2);
        assertEquals("Warble is now the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        harness.pickContext(screen, 0, 3);
        assertEquals("Pulses is now the alarm sound.", ShadowToast.getTextOfLatestToast());
        harness.pickContext(screen, 2, 2);
        assertEquals("Warble is now the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        // The stream row is refused for the alarm sound with its own toast.
        harness.pickContext(screen, 1, 3);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        // Up starts the home activity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rotationKeepsThePlayerTheCurrentRowAndTheTrackInfo() throws Exception {
        // The stream on row 1 plays while the info is shown for Warble on row 2, and that info
        // string is kept for comparison.
        harness.click(row(screen, 1));
        harness.pickContext(screen, 2, 6);
        String info = trackInfo();
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        screen = controller.get();
        harness.pump();
        assertEquals("Playing Test Radio 0:00/0:05 pause", player());
        // Only the current row has a background after recreation: row 1 has one and row 0 has
        // none.
        assertNotNull(row(screen, 1).getBackground());
        assertNull(row(screen, 0).getBackground());
        // The framework shows a managed dialog again after recreation; Robolectric's activity does not
        screen.showDialog(2);
        // A new dialog instance is shown, and its fields match the info read before rotation.
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertEquals(info, trackInfo());
    }
}
