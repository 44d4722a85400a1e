package com.lorviDor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio602404Test {
    private ScreenHarness harness;
    private ActivityController<Audio602404> controller;
    private Audio602404 screen;

    @Before
    public void launch() {
        harness = new ScreenHarness();
        controller = harness.launch(Audio602404.class);
        screen = controller.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.pump();
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Picks an item of the options menu the window built. */
    private void pickMenu(int id) {
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        harness.pump();
    }

    /**
     * Long presses a row and taps an entry of its context menu: 0 track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share.
     */
    private void pickContext(int index, int entry) {
        assertTrue(row(index).performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        entries.performItemClick(entries.getChildAt(entry), entry, entry);
        harness.pump();
    }

    private Dialog awaitTrackInfo() throws Exception {
        harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && screen.showingTrackInfo;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private String shared() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void listsItsTracksAndPlaysThemFromTheRowsAndTheControls() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getCount());
        assertEquals("Test Radio", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        row(0).performClick();
        harness.pump();
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play) && harness.service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && harness.service.isPaused());
        click(R.id.play);
        assertTrue(harness.service.isPlaying());
        click(R.id.next);
        assertEquals("Bells", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        harness.pump();
        assertEquals(3000, harness.service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptForTheNextStart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        harness.pump();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service.getRepeatMode());
        pickMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());
        pickMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.service.getShuffleMode());
        pickMenu(R.id.shuffle_mode_on);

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
        pickMenu(R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
        row(2).performClick();
        harness.pump();
        assertEquals("Test Radio", text(R.id.track_title));
        pickMenu(R.id.stop);
        assertTrue(harness.service.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));
        pickMenu(R.id.goto_current_track);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void sharesTheAppThePlayingTrackWithItsUrlAndATrackFromItsMenu() {
        pickMenu(R.id.share);
        assertEquals("Listening to Audio Player", shared());
        row(1).performClick();
        harness.pump();
        pickMenu(R.id.share);
        assertEquals("Listening to Bells http://localhost:8642/files/bells.wav", shared());
        pickContext(0, 4);
        assertEquals("Listening to Chime", shared());
    }

    @Test
    public void showsTheStatusOfTheLiveStreamAsTrackInfo() throws Exception {
        pickContext(2, 0);
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        Dialog info = awaitTrackInfo();
        assertTrue(info.isShowing());
        String delim = System.getProperty("line.separator");
        // The title goes on with the song the stream is playing.
        assertTrue(text(info, R.id.title_text).matches("Test Radio" + delim + delim + ".+"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online" + delim));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The live stream of the media host.", text(info, R.id.description_text));
    }

    @Test
    public void showsTheTagsOfAnAssetAsTrackInfoAndKeepsThemAndThePlayingTrackAcrossRotation() throws Exception {
        // Robolectric's retriever knows a descriptor by its identity; the offset stands in for it.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset at " + offset;
            }
        });
        AssetFileDescriptor fd = screen.getAssets().openFd("Audio602404/playlist_1/chime.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        row(1).performClick();
        harness.pump();
        pickContext(0, 0);
        Dialog info = awaitTrackInfo();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Sample Tones", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        screen = controller.recreate().get();
        harness.pump();
        assertEquals("Bells", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Sample Tones", text(info, R.id.album_text));
    }

    @Test
    public void setsARingtoneANotificationAndAnAlarmSoundThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pickContext(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        harness.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        pickContext(0, 2);
        pickContext(1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        pickContext(2, 1);
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void goesUpToTheHomeScreen() {
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
