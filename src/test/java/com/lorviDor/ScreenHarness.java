package com.lorviDor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a screen as the app joins it: binds it to a real AudioService, runs the services it starts
 * (the player, the playlist managers, the ringtone service) and idles the main looper.
 */
final class ScreenHarness {
    /** Length of every track, in milliseconds. */
    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    private final Map<Class<?>, Service> intentServices = new HashMap<>();
    /**
     * Shared by every start, so each onStartCommand gets a higher id than the last.
     */
    private int startId;

    ScreenHarness() {
        mediahost.MediaHost.start();
        // Gives every data source a 5 s track, prepared with no delay. Without a MediaInfo,
        // Robolectric's player rejects the data source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Binding to AudioService returns this instance's binder. Screens and started commands
        // therefore reach the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
    }

    /** Starts the screen, as the home screen does, and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> type) {
        // setup runs the activity through create, start, resume and visible. pump then runs the
        // services started on the way.
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(app, type)).setup();
        pump();
        return controller;
    }

    /** Runs what the app has started and posted until nothing is left. */
    void pump() {
        // One started service per round, at most 20 rounds. If services keep starting more, pump
        // returns after 20 without failing.
        for (int round = 0; round < 20; round++) {
            // Idle first, so posted work that starts services runs before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }

    /** Pumps until the condition holds, waiting for background tasks; fails after ten seconds. */
    void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms, pumping between polls so results posted by background threads reach
        // the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            pump();
        }
    }

    /**
     * Sets the track at the index as ringtone from its context menu, through both permission steps: the
     * system's write-settings screen, after the screen's dialog, and then the storage permission.
     */
    void setRingtoneThroughThePermissionSteps(Activity screen, int index) {
        // Setting a ringtone copies the track to external storage, so the state must read mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes the screen see no write-settings permission and show its dialog
        // first.
        allowWriteSettings(screen, AppOpsManager.MODE_ERRORED);
        pickContext(screen, index, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, so the screen's check on return passes and
        // it moves on to storage.
        allowWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        // Nothing may be set while the storage request is still pending.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        // The grant is recorded before the callback, so any permission check inside it sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
    }

    /** The row at the index of the screen's track list, as laid out. */
    static View row(Activity screen, int index) {
        // Counts laid-out children, not adapter positions, so only rows currently on screen can be
        // reached.
        return ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The text of the screen's TextView of the id. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the dialog's TextView of the id. */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Whether the screen's view of the id is visible. */
    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the view and lets the app settle. */
    void click(View view) {
        view.performClick();
        pump();
    }

    /** Clicks the screen's view of the id and lets the app settle. */
    void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    /** Picks an item of the options menu the screen's window built. */
    void pickMenu(Activity screen, int id) {
        // Goes through the window's panel, as a tap on the item would.
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        pump();
    }

    /**
     * Long presses a row and taps the item of the group in its context menu. On every screen the
     * group is the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     */
    void pickContext(Activity screen, int index, int group) {
        // The long press must be handled, or no context dialog appears.
        assertTrue(row(screen, index).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by group, not by id or position, and the first item of the group
            // is taken.
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                items.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** Waits for the dialog that follows the progress dialog of a track info lookup, and returns it. */
    Dialog awaitTrackInfo() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ends as soon as the latest dialog is not a ProgressDialog. If no progress dialog
                // has been shown yet, that is at once.
                return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the share intent the screen started last. */
    static String shared(Activity screen) {
        // Consumes the next started activity, so call it once per share.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The data source of the screen's asset, for tags given to Robolectric's retriever: it knows a
     * descriptor by its identity, so the asset's offset stands in for it.
     */
    static DataSource assetSource(Activity screen, String path) throws IOException {
        // The transform is static and stays set for later conversions in the same test.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset at " + offset;
            }
        });
        AssetFileDescriptor fd = screen.getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The source holds the transform's string, not the descriptor, so it can be closed at
        // once.
        fd.close();
        return source;
    }

    /** Sets the mode of the app-op that lets the app write the system settings. */
    static void allowWriteSettings(Activity screen, int mode) {
        // The mode is set only for this uid and package.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    private void run(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // AudioService is not rebuilt; its starts go to the bound instance.
            if (type == AudioService.class) {
                service.onStartCommand(intent, 0, ++startId);
                return;
            }
            // One instance per class, created on first start and reused, as a running service
            // would be.
            Service instance = intentServices.get(type);
            if (instance == null) {
                instance = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                intentServices.put(type, instance);
            }
            if (instance instanceof IntentService) {
                // onHandleIntent runs on this thread instead of the service's worker, so its work
                // is done when pump continues.
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(instance, intent);
            } else {
                instance.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or method fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }
}
