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
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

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
        controller = harness.launch(Audio600731.class);
        screen = controller.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.pump();
    }

    private void clickMenu(int id) {
        shadowOf(screen).clickMenuItem(id);
        harness.pump();
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Long presses a row and picks the context menu item of the group. */
    private void clickContext(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                harness.pump();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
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
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Low Tone", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        row(1).performClick();
        harness.pump();
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play) && harness.service.isPlaying());
        // The current time blinks while playing; the pause comes in its off phase.
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        assertFalse(shown(R.id.time_current));

        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && harness.service.isPaused());
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(harness.service.isPlaying());
        click(R.id.next);
        assertEquals("High Tone", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Low Tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        harness.pump();
        assertEquals(3000, harness.service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptForTheNextStart() {
        row(0).performClick();
        harness.pump();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service.getRepeatMode());
        clickMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());
        clickMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.service.getShuffleMode());
        click(R.id.indicator_shuffle);

        controller.pause().stop().destroy();
        screen = harness.launch(Audio600731.class).get();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void stops() {
        row(2).performClick();
        harness.pump();
        clickMenu(R.id.stop);
        assertTrue(harness.service.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    @Config(qualifiers = "w360dp-h330dp")
    public void goesToTheCurrentTrack() {
        clickMenu(R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
        screen.onItemSelected(2);
        harness.pump();
        clickMenu(R.id.goto_current_track);
        assertEquals(2, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void sharesTheAppThePlayingTrackAndATrackFromItsMenu() {
        clickMenu(R.id.share);
        assertEquals("Listening to Audio Player", shared());
        row(1).performClick();
        harness.pump();
        clickMenu(R.id.share);
        assertEquals("Listening to Middle Tone", shared());
        clickContext(2, 4);
        assertEquals("Listening to High Tone", shared());
    }

    @Test
    public void showsTheTagsOfAnAssetAsTrackInfo() throws Exception {
        // Robolectric's retriever knows a descriptor by its identity; the offset stands in for it.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset at " + offset;
            }
        });
        AssetFileDescriptor fd = screen.getAssets().openFd("Audio600731/playlist_0/low_tone.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lorvi Dor");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        clickContext(0, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Lorvi Dor", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A low sine tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsARingtoneANotificationAndAnAlarmSoundThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        clickContext(0, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        harness.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        clickContext(1, 2);
        clickContext(2, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void goesUpToTheHomeScreen() {
        clickMenu(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void keepsThePlayingTrackAndTheTrackInfoAcrossRotation() throws Exception {
        row(1).performClick();
        harness.pump();
        clickContext(1, 6);
        harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });

        screen = controller.recreate().get();
        harness.pump();
        assertEquals("Middle Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Middle Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertFalse(shown(R.id.play));
    }
}
