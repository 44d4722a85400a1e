/*
 * Shows a track list in a RecyclerView and drives a bound AudioService with intents for play,
 * pause, stop, previous and next, then updates the seek bar, times, title and buttons from the
 * service's local broadcasts. The playlist is built at once from resource arrays, or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio602408_PlaylistManager, which hands it
 * over through its static current playlist and announces it to PlaylistManagerReceiver. onStart
 * binds the service and registers three receivers; onStop unbinds, unregisters and saves an
 * expandable playlist, so each start pairs with a stop. Long-pressing a row opens a context menu
 * whose group ids select ringtone, notification or alarm tones (behind write-settings and storage
 * permission steps), sharing, or a track info dialog filled by background tag or stream-status
 * tasks. Shuffle and repeat modes live in shared preferences and are pushed into both the local
 * and the service's playlist.
 */
package com.lorviDor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so all of these land in methods of this
 * class.
 */
public class Audio602408 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi cacheObserver;
    private CacheUpdateTask cacheTask;
    /**
     * playlistExpandable is true when the track arrays go through the playlist manager instead of
     * being built directly; it decides whether onRestart reloads and onStop saves. autoPlayPending
     * asks for track 0 to start once both a playlist and the service exist.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh-progress request made before the options menu
     * existed, and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh
     * item stays in the menu. Both survive recreation through the saved state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * The url whose status page was last found bad. mayHaveStatusPage compares against it to skip
     * a repeat fetch, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadStatusUrl;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is restored after the dialog's layout and saved
     * with the other track info fields when the activity is recreated.
     */
    int trackInfoScrollY;
    /**
     * Texts for the five sections of the track info dialog. onPrepareDialog shows a section only
     * when its text is non-empty.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, and cleared when the info is shown, the fetch fails or
     * the progress dialog is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarSwatch;

    /**
     * Menu group id (1 ringtone, 2 notification, 3 alarm) of a tone request. It is held across the
     * permission dialogs, the system settings screen and their callbacks; -1 means none is
     * pending.
     */
    private int storagePermissionRequest = -1;
    /**
     * Row index of the pending tone request, -1 when none. It is set and cleared together with
     * storagePermissionRequest.
     */
    private int tonePosition = -1;

    /**
     * The last text given to setTrackTitle. It is kept even while the title view is missing, so it
     * can be saved and compared with the no_track string.
     */
    private String statusText;
    /**
     * Cached title view. onStop and playTrack set it to null, so the next lookup fetches it again
     * and updatePlayerUi rereads the title from the service.
     */
    private TextView titleView;

    /**
     * The running tag or stream-status task. It is cancelled in onDestroy and when the progress
     * dialog is cancelled.
     */
    TrackInfoTask currentTask;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blink tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * True from bindService until onStop. Together with serviceBound it keeps onStart from binding
     * twice.
     */
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries. Each is checked both when the menu is built and when
     * an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item shows as a toolbar action with its own icon; otherwise it is
     * removed from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio602408_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first, since onStart registers the three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio602408_activity_title);

        // The control bar is inflated from a stub. If the layout has no stub, the buttons are
        // looked up in the main layout directly.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout under its own ids, so lookups such as
            // R.id.play find the buttons.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached. updatePlayButtons uses the same lazy lookup, so
        // either method can run first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        ImageButton imgButton;
        imgButton = (ImageButton) findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several other methods, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an accent color that is not resolved yet.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // displayingTrackInfo is true when the info dialog was open or a lookup was still pending
        // at save time. Either case lowers the playlist max age to 0 further down.
        boolean displayingTrackInfo;
        if (savedInstanceState != null) {
            displayingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = displayingTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                displayingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            displayingTrackInfo = false;
        }
        // AutoPlayTrack names a row to start once the playlist and service are ready; the default
        // -1 means none. refreshAdapter or onServiceConnected consumes it.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; only the
        // refresh flags and the progress indicator are restored.
        if (!Audio602408_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is filled asynchronously. loadPlaylist asks the manager for
            // the saved file, and the list appears when PLAYLIST_LOADED arrives, or
            // PLAYLIST_EXPANDED after an expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602408_track_types, R.array.Audio602408_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Normally a saved playlist up to one day old is accepted. With track info involved,
                // the max age is 0.
                if (!showingTrackInfo && !displayingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built at once from the four parallel resource arrays, with
                // modes from preferences and the class name as its id. The list then shows without
                // waiting for a service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio602408/playlist_3";
                builder = builder.withResources(this, R.array.Audio602408_track_files,
                        R.array.Audio602408_track_titles,
                        R.array.Audio602408_track_descriptions,
                        R.array.Audio602408_track_types);
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // With saved state these flags were already restored above, so they are derived only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602408_track_types, R.array.Audio602408_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress; if the menu does not exist yet,
            // startRefreshProgress defers it.
            if (Audio602408_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a body color.
        applyToolbarColors(-1);
    }

    /**
     * accentColor starts at -1 so that onCreate resolves it once. The two control colors start at
     * a fixed default until applyToolbarColors replaces them.
     */
    int accentColor = -1;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Sets primaryColor from the given color, or from the toolbar theme when color is -1, and
     * derives secondaryColor from that theme using primaryColor. Without a toolbar theme attribute
     * (resId 0), secondary equals primary, and for -1 primary keeps its previous value. Transport
     * buttons and the title and time texts get primaryColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resId), primaryColor);
        }

        // Shuffle and repeat get secondaryColor here, whatever the mode. updateShuffleIcon and
        // updateRepeatIcon give the active mode primaryColor the next time they run.
        ImageView img;
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, final int bodyColor) {
        // -1 means no swatch: the control bar background stays as it is, but the body color is
        // still applied to the controls.
        if (color != -1) {
            toolbarSwatch = color;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(bodyColor);
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The body is empty and does not call super, so any base class handling of this hint is
     * skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference change takes effect when
        // the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while a bind is in flight. Both flags are
        // cleared together in onStop, which unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed. audioServiceConnection receives it
            // and sets serviceBound.
            final Intent playIntent = new Intent("com.lorviDor.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null. onStop unregisters and nulls them, so each onStart
        // registers exactly one of each.
        if (audioServiceReceiver == null) {
            // The five service broadcasts handled by AudioServiceReceiver, which ignores them
            // unless this playlist is the service's.
            IntentFilter filter = new IntentFilter("com.lorviDor.broadcast.STATE_CHANGED");
            filter.addAction("com.lorviDor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorviDor.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorviDor.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorviDor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Result broadcasts of SetRingtoneService, which setRingtone starts.
            IntentFilter filter = new IntentFilter("com.lorviDor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorviDor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Manager results: LOADED and EXPANDED replace the playlist, NOT_LOADED starts an
            // expansion, and ERROR may stop the progress.
            IntentFilter filter = new IntentFilter("com.lorviDor.Audio602408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorviDor.Audio602408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorviDor.Audio602408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorviDor.Audio602408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorviDor.Audio602408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If audioService is still null here, the controls show the no-track state.
        // onServiceConnected calls updatePlayerUi again once bound.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is read again on restart. A finished expansion is expanded
        // again, and a saved one is reloaded if it is at most a day old. Other statuses leave the
        // list as it is.
        if (playlistExpandable) {
            AdHelper.reload();
            PlaylistStatus status = Audio602408_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved here; refreshAdapter restores it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding. An expansion from
        // expandPlaylist asks for its own save through SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio602408_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // After cancel, AsyncTask runs the empty onCancelled instead of onPostExecute, so the list
        // is not redrawn by this task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in flight is unbound too. Clearing both flags lets the next onStart bind
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so that the next updatePlayerUi and setTrackTitle look them up
        // again. A null seekBar also ends the progressUpdater loop.
        titleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears any deferred start.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled and the pending lookup dropped when the activity ends.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        // The blink timer would keep ticking on this activity's views.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Drops the reference to the bound service before the base class finishes destruction.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is under way; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs, so onCreate reads null for it
        // otherwise.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog. When the dialog is not showing the key
        // is absent, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the resource track list. The refresh progress shows until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorviDor.Audio602408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602408_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio602408/playlist_3";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // An empty playlist with this activity's folder, modes and id goes into the manager's
        // static slot before the service starts.
        Audio602408_PlaylistManager.setCurrentPlaylist(builder.build());
        // The intent passes the resource ids of the four parallel arrays, not their contents.
        // SAVE_AFTER_EXPANDING asks for the result to be saved to Audio602408_playlist.json, the
        // same file that loadPlaylist and savePlaylist name.
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602408_track_files);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602408_track_titles);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602408_track_descriptions);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602408_track_types);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio602408_playlist.json");
        intent.putExtra("com.lorviDor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist and restores the saved scroll position. Any pending auto-play
     * then starts once both a playlist and the service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as all three listeners. Later
        // calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602408));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // With no playlist or service yet, autoPlayTrack and autoPlayPending are kept so that
        // onServiceConnected can act on them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsSame = false;
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(currentPlaylist)) {
                    playlistIsSame = true;
                }
                // A requested track starts only when the service is stopped, or paused on a
                // different playlist. Example: autoPlayTrack 2 with the service paused on this
                // same playlist plays nothing, and the request is dropped, so the pause stays.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, track 0 plays only if autoPlayPending was set.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistIsSame = false;
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(currentPlaylist)) {
                    playlistIsSame = true;
                }
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemSelected(int index) {
        // A negative index, such as an adapter's no-position value, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor to atPosition, hands this playlist to the service and starts the
     * service with its play action and TRACK_INDEX. Nothing is sent when the adapter has no item
     * there or the service is not bound yet, though the cursor has already moved.
     */
    private void playTrack(int atPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(atPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(atPosition);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.lorviDor.extra.TRACK_INDEX", atPosition);
                startService(playIntent);
                // Clearing titleView makes updatePlayerUi treat the shown title as stale and read
                // it again from the service.
                titleView = null;
                // After an unbind, the same intent is used to bind again, and the connection
                // callback then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes (keys PLAYLIST_MODE and
     * REPEAT_MODE). The list position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorviDor.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, recolors the repeat icon and stores
     * the mode name with commit, which writes synchronously. A null or empty toast shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it when the mode is SHUFFLE, then on the
     * service's playlist. It then recolors the icon and stores the mode name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is shuffled only when it is not in the local order, or when there
        // is no local playlist. A service playlist that already matches the freshly shuffled local
        // order keeps that order.
        if (audioService != null) {
            boolean needShuffle = false;
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        if (!servicePlaylist.hasSameOrder(playlist)) {
                            needShuffle = true;
                        }
                    } else {
                        needShuffle = true;
                    }
                    if (needShuffle) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored preference wins. getSavedRepeatMode falls back to OFF whenever the preferences
     * exist, so the playlist, service and OFF fallbacks run only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored preference first, with SEQUENTIAL as the stored
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name,
            // so only mode.name() values may be written under this key.
            String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with the repeat key, only ShuffleMode names may be stored here, or valueOf
            // throws.
            String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved under listIndex, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example on an empty list or when no row is fully visible, is stored
            // as 0. The playback state name and current index are written alongside the position.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareAsAction puts share on the toolbar with its icon; when it is false the item is
        // removed.
        if (shareAsAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Holding its reference lets
        // startRefreshProgress and stopRefreshProgress expand and collapse it, and a progress
        // requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items of the two submenus are checked from the current modes each time the
        // menu is shown. Any shuffle mode other than SEQUENTIAL checks the on item.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = modeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Each repeat mode maps to one submenu item; OFF is also the default id.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = modeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean identified = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices count as handled only when a playlist exists; otherwise the item goes
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    identified = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    identified = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    identified = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, since the expansion replaces the list
                // and refreshAdapter later restores that position.
                identified = true;
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                identified = true;
                // A current index of -1 means no current track, which shows a toast instead of
                // scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                identified = true;
                if (audioService != null) {
                    final Intent playIntent = new Intent(audioService.getStopAction(), null, Audio602408.this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            case R.id.share:
                identified = true;
                // The share text comes from the service's current track when there is one: its
                // title wrapped in listening_to unless it equals the no_track string, then the
                // item url if showsUrl. Without a service track, buildListeningToText formats the
                // local current item. Example: title Song on a url-showing item gives the
                // listening_to text for Song, a space, then the url.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildListeningToText(playlist.getCurrentItem());
                    }
                }
                // Without any text, share the app name.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(share);
                break;
        }
        if (!identified) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when both exist and the local playlist isSameAs the service's. Most UI updates and
     * all service broadcasts are gated on this.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int selectedPosition) {
        // Group ids carry the action and item ids carry the row: 6 info, 1 ringtone (phones only),
        // 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. With no
        // playlist or an invalid row, no entries are added.
        if (playlist != null && playlist.isValidIndex(selectedPosition)) {
            AudioItem selectedItem = playlist.getItem(selectedPosition);
            // A null item still gets the tone and share entries under a generic header, but no
            // info entry.
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateContextMenu; -1 is left to the base class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean processed = true;
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Tone entries first need the system write-settings permission, then storage
            // permission. requestSettingsPermission returns through onActivityResult, which
            // continues with requestStoragePermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(groupId, index);
                    } else {
                        requestSettingsPermission(groupId, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(groupId, index);
                    } else {
                        requestSettingsPermission(groupId, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(groupId, index);
                    } else {
                        requestSettingsPermission(groupId, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Sharing a row uses buildListeningToText. A null item or a missing playlist
                    // shows an error toast, and nothing is shared.
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = buildListeningToText(audioItem);
                            // Without any text, share the app name.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for that
                        // progress dialog reads pendingTrack to start the fetch.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-then-play applies only to cacheable, non-live items. The play
                    // intent is wrapped in a PendingIntent so the cache service can fire it later.
                    // Fresh request codes from IdGenerator keep this PendingIntent and the load
                    // one from being matched to earlier ones with equal intents.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        final int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lorviDor.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorviDor.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.lorviDor.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.lorviDor.extra.PLAYLIST_MANAGER_PREFIX", Audio602408_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorviDor.extra.TITLE", title);
                        }

                        // A load intent for the saved playlist file travels inside the play
                        // intent, as a PendingIntent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio602408_PlaylistManager.createLoadIntent(this, "Audio602408_playlist.json");
                        playIntent.putExtra("com.lorviDor.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent startIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startIntent != null) {
                            // A bound cache service queues the download directly. Otherwise the
                            // DOWNLOAD action is sent with the same PendingIntent and AUTOPLAY
                            // true.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.url, false, true, startIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.lorviDor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorviDor.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.lorviDor.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorviDor.extra.AUTOPLAY_INTENT", startIntent);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Plain download, under the same cacheable, non-live rule, with AUTOPLAY false
                    // when sent by intent.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.lorviDor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorviDor.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.lorviDor.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14: // play
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the service is playing this playlist and the row is
                // playable. The intents carry no index, so they address the service's current
                // track.
                if (audioService != null && playlist != null) {
                    boolean playSame = playlist.isSameAs(audioService.getPlaylist());
                    if (playSame && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean playSame = playlist.isSameAs(audioService.getPlaylist());
                    if (playSame && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 18: // rewind to the start
                // Rewind seeks the playing track to 0 when this playlist is the service's, and
                // resets the stored progress for the row's uri. Otherwise only the stored progress
                // is reset. The list is redrawn only if something changed.
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean playSame = playlist.isSameAs(audioService.getPlaylist());
                    if (playSame && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or by a DELETE intent
                        // when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.lorviDor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorviDor.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups fall through to the base class.
                processed = false;
                break;
        }
        if (!processed) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * requestCode is a menu group id, 1 to 3. position is the row index. Both are kept in
     * fields until the permission flow ends.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.storagePermissionRequest = requestCode;
        this.tonePosition = position;
        // Without the grant, a rationale dialog may come first. Its OK button requests the
        // permission with the stored code; any other button or a cancel clears the pending
        // request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio602408.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        storagePermissionRequest = -1;
                                        tonePosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                storagePermissionRequest = -1;
                                tonePosition = -1;
                            }
                        });
            } else {
                // The code, 1 to 3, comes back in onRequestPermissionsResult, which sets the tone
                // for tonePosition.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the tone is set at once and the pending request cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            storagePermissionRequest = -1;
            tonePosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Cancelling
     * the dialog calls onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group id, so it picks the tone type; the row comes from
        // tonePosition stored earlier. An empty grantResults, as when the request is interrupted,
        // sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(tonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(tonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(tonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any result, including other codes passed to the base class.
        storagePermissionRequest = -1;
        tonePosition = -1;
    }

    /**
     * Stores the request and offers the system screen where the user can allow this package to
     * write settings. Request code 50 routes the return to onActivityResult.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        this.storagePermissionRequest = requestCode;
        this.tonePosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorviDor"));
                                Audio602408.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                storagePermissionRequest = -1;
                                tonePosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        storagePermissionRequest = -1;
                        tonePosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings access is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows the info dialog for audioItem, using the stream status in result. The work is posted
     * to the main-thread handler, so callers may run on any thread; the pending lookup is cleared
     * first.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed, not just dismissed, so the next
                            // showDialog(3) creates a fresh one.
                            removeDialog(3); // ProgressDialog

                            // A null or empty result shows just the item title, with no stream
                            // section. Otherwise the song title follows after a blank line: title
                            // Radio and song Tune give Radio, two line separators, then Tune.
                            if (result == null || result == DownloadResult.empty()) {
                                trackTitle = audioItem.title;
                                trackShoutcast = "";
                            } else {
                                String newline = System.getProperty("line.separator");
                                if (result.getSongTitle().length() > 0) {
                                    trackTitle = audioItem.title + newline + newline + result.getSongTitle();
                                } else {
                                    trackTitle = audioItem.title;
                                }
                                // This builds five lines: online or offline status, current
                                // and unique listeners, peak listeners, maximum listeners and
                                // bitrate. They are joined with the platform line separator.
                                trackShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                            }
                            // Stream info has no artist, album or year, so those sections are
                            // hidden.
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            // showDialog(2) creates the dialog on first use, and onPrepareDialog
                            // then fills it from these fields.
                            showDialog(2); // Custom Dialog
                            mayHaveStatusPage(audioItem.url);
                        }
                    }
            );
        }
    }

    /** Ends the pending track info lookup: its task and track are dropped. */
    void clearTrackInfo() {
        currentTask = null;
        pendingTrack = null;
    }

    /** The new track info opens at the top of its text. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the track info dialog, so that showing it builds it again from the fields. */
    void refreshTrackInfo() {
        removeDialog(2);
    }

    private boolean mayHaveStatusPage(final String url) {
        // True only for a non-null url other than the last one whose status page was bad. A
        // repeat request for that live stream skips the fetch.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Custom Dialog
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag means a recreated activity does not reopen the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // Indeterminate progress, shown while the info for pendingTrack is fetched.
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch; if no task is running, the
                                // dialog just closes.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingTrack = null;
                                    removeDialog(3); // ProgressDialog
                                }
                            }
                        }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This runs before every show of a managed dialog, so the info text is refilled and the
        // fetch restarted on each showDialog.
        switch (id) {
            case 2: // Custom Dialog
                // Sections are filled only while showingTrackInfo is set. Artist, album, year,
                // stream and description each show their heading, line and text only when the text
                // is non-empty; an empty trackArtist hides all three artist views.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing or empty title falls back to the track_has_no_title string.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            text.setText(trackTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading;
                    View hrline;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    hrline = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hrline != null) {
                            hrline.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hrline != null) {
                            hrline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    hrline = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hrline != null) {
                            hrline.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hrline != null) {
                            hrline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    hrline = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hrline != null) {
                            hrline.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hrline != null) {
                            hrline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hrline = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hrline != null) {
                            hrline.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hrline != null) {
                            hrline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    hrline = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hrline != null) {
                            hrline.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out.
                            // ScrollView clamps scrollTo to the content height, so an earlier call
                            // would be limited by the old height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hrline != null) {
                            hrline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Preparing the progress dialog is what starts the fetch, so each showDialog(3)
                // launches a lookup for pendingTrack.
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A live stream's status page is fetched unless its url is the last one
                        // found bad. Otherwise it shows without details.
                        if (mayHaveStatusPage(audioItem.url)) {
                            this.pendingTrack = audioItem;
                            final HtmlFetchTask.DownloadListener callback = new Audio602408_StreamStatusListener(this, audioItem);
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            currentTask = task;
                            task.execute(audioItem.url);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        // Non-live items have their tags read: assets through an AssetTagTask on
                        // the file descriptor, other urls through a RemoteTagTask. Both report to
                        // an Audio602408_TrackTagsCallback.
                        this.pendingTrack = audioItem;
                        final LoadCallback callback = new Audio602408_TrackTagsCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTagTask asyncTask = new AssetTagTask(callback);
                            currentTask = asyncTask;
                            try {
                                String url = audioItem.url;
                                // Asset paths are relative to the playlist folder: folder
                                // Audio602408/playlist_3 and url a.mp3 open
                                // Audio602408/playlist_3/a.mp3.
                                String path = (playlist != null) ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    url = path + "/" + url;
                                }
                                AssetFileDescriptor assetDesc = getAssets().openFd(url);
                                asyncTask.execute(assetDesc);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio602408_PlainTrackInfo(this, audioItem));
                                }
                            }
                        } else {
                            RemoteTagTask asyncTask = new RemoteTagTask(callback);
                            currentTask = asyncTask;
                            asyncTask.execute(audioItem.url);
                        }
                    }
                } else {
                    // With no pending item, a failure runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio602408_TrackInfoFailure(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen request. If access is now granted and a request is still
        // pending, the flow goes on to the storage permission; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (storagePermissionRequest != -1 && tonePosition != -1) {
                    requestStoragePermission(storagePermissionRequest, tonePosition);
                }
            } else {
                storagePermissionRequest = -1;
                tonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device with no TelephonyManager counts as a phone; otherwise the phone type must not be
     * NONE.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks storage, playlist, row and item in that order, and each failure shows its own toast.
     * Live streams are refused, and the ringtone type also needs a phone. An item that passes goes
     * to SetRingtoneService with the playlist folder and the type.
     */
    private void setRingtone(int atPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(atPosition)) {
                    item = playlist.getItem(atPosition);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone type additionally needs a phone. Notification and alarm
                        // types do not.
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.lorviDor.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.lorviDor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.lorviDor.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setRingtone.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only these three types are valid. Any other value throws, including from the error
                // messages above.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    // Checks if external storage is available for read and write
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This builds "title (artist, album, year)" and leaves out empty parts. For example, title
     * "Song" with artist "A" and album "B" gives "Song (A, B)". If showsUrl, the url is
     * appended after a space. An empty title uses the url alone.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String listeningToText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false, hasAlbum = false, hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Parts are joined with a comma and space in artist, album, year order. Example:
                // album B and year Y without an artist give Song (B, Y).
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                listeningToText = title;
                if (audioItem.showsUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.url;
                    listeningToText = title;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    listeningToText = audioItem.url;
                }
            }
        }
        // The text always passes through listening_to, even when it is empty.
        return getString(R.string.listening_to, listeningToText);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Play hands this playlist to the service and starts it at the
        // local current index, or at 0 without a playlist.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.lorviDor.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, with no playback.
                if (isCurrentPlaylistPlaying()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
                // below cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Without a menu there is nothing to collapse, but the deferred request is cleared either way.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * displayRotation is the rotation read in onCreate. autoPlayTrack is a row to play once ready,
     * -1 for none.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Brings the seek bar, times, title and buttons in line with the service. While the service
     * plays this playlist, the bar is enabled and scaled to the track duration. Otherwise
     * everything resets to 0:00 and no_track, and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read again from the service when the view was dropped, nothing
                    // was shown yet, or no_track is shown.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The progress loop starts one second from now while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while this playlist is the
                                // service's. The time text follows the drag in both cases.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the bar and current time, then schedules itself again after 1000 ms while the
     * service plays. It stops when playback stops, when the service reference is gone, or when
     * seekBar is null after onStop.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTime("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    serviceBound = true;
                    // The UI is refreshed at once, and a paused track starts the time blink.
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    Playlist servicePlaylist = null;
                    // The local playlist is reconciled with the service's. An empty service
                    // receives this one. A service already holding the same playlist has its
                    // instance adopted here and in the adapter, so both share one cursor and one
                    // order.
                    if (playlist != null && audioService != null) {
                        servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            // The service has no playlist yet, so hand it this one.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                        } else if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // Pending auto-play runs now, because refreshAdapter needs the service
                        // before it can start a track.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    // The icons are recolored for the current modes after the handoff.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only serviceBound is cleared; audioService keeps its reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // On connection the cache service is pointed at the shared audio_cache.dat,
                    // and the activity's own Audio602408_cache.dat is passed to
                    // mergeAndDeleteFile.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheBound = true;
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.mergeAndDeleteFile("Audio602408_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    cacheObserver = null;
                }
            };

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Sends the manager a LOAD request for the saved playlist file with a maximum age in
     * milliseconds. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lorviDor.Audio602408.PlaylistManager.action.LOAD", null, this, Audio602408_PlaylistManager.class);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio602408_playlist.json");
        intent.putExtra("com.lorviDor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lorviDor.Audio602408.PlaylistManager.action.SAVE", null, this, Audio602408_PlaylistManager.class);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio602408_playlist.json");
        // The playlist goes into the manager's static slot before the service starts, since the
        // SAVE intent carries only the file name.
        Audio602408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and playback state over to the given playlist and hands it to the service.
    private void syncServicePlaylist(Playlist updated) {
        if (audioService != null && updated != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist neither matches the local one nor is the same
                // playlist as updated, the service keeps its own and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(updated)) {
                        return;
                    }
                    // Otherwise the service's track is located in updated. The service's index is
                    // kept if the item there is still the service's current item; if not, the item
                    // is searched for by identity and then by url. Example: a track at index 3 in
                    // the old list and at 5 in updated gives 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = updated.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = updated.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in updated, such as -1, leaves its cursor
                    // unchanged.
                    if (updated.isValidIndex(currentIndex)) {
                        updated.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied, so the list shows the same state.
                updated.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist yet; updated is then handed over
            // unchanged.
            audioService.setPlaylist(updated);
            audioService.startIndex = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while this playlist is playing,
     * and the button lookup is lazy, as in onCreate.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPauseButton = false;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPauseButton = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL and any other mode
     * reset the shuffle drawable and tint it secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
     * primaryColor. OFF shows the plain drawable in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }break;
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }break;
                case OFF:
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the shown text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Both time views are looked up once and then cached; onStop does not clear them.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showTimeView() {
        // Stops the blink and leaves the time shown, in case it was hidden mid-blink.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the current time view between visible and invisible. The timer is started on
     * pause and stopped by showTimeView and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    }
    );

    /**
     * Off the main thread, reconciles the cache service's entries for the playlist rows with the
     * files on disk and with the service's playback. On completion it redraws the list if any
     * entry changed. It reads the owning activity through its activity field.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio602408 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean notify) {
            // Skipped when cancelled, and onStop cancels a running task.
            if (!isCancelled() && notify) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean needsRefresh = false;
            Playlist playlist = activity.playlist;
            // Nothing is checked without a playlist or a cache service, and the result is then
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();
                int size = activity.playlist.size();
                String url;
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    // The current item is taken from the service only when this playlist is the
                    // service's.
                    if (currentPlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    AudioItem audioItem;
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each row, so a cancelled task stops at
                        // the next row.
                        if (isCancelled()) {
                            break;
                        }
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.url;
                            boolean isCurrentAudioItem = false;
                            if (audioItem.isSameAs(currentAudioItem)) {
                                isCurrentAudioItem = true;
                            }
                            if (activity.audioCacheService.isItemPresent(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A saved entry keeps that flag only while its file is found.
                                // Without storage, fileExists stays false, so the entry is marked
                                // not downloaded.
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needsRefresh = true;
                                    }
                                } else {
                                    // An unsaved entry marked DOWNLOADED is confirmed as saved if
                                    // its file exists, or reset to NONE if not; either way the
                                    // list needs a redraw.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageAvailable) {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        needsRefresh = true;
                                    }
                                }
                                CacheItem.Status lastStatus = cacheItem.status;
                                // Queued downloads are started here only when the network is
                                // available, and only for downloadable, non-live items.
                                if (networkAvailable && lastStatus == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if (lastStatus == CacheItem.Status.PLAYING || lastStatus == CacheItem.Status.STREAMING) {
                                    if (!currentPlaylist || !isCurrentAudioItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other state the mark is
                            // left unchanged.
                            if (currentPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback marks stay as
                    // they are.
                    AudioItem audioItem;
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.url;
                            if (activity.audioCacheService.isItemPresent(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needsRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageAvailable) {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needsRefresh;
        }
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy, so it can still be non-null after onStop
     * unbinds.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set by cacheServiceConnection. While it is null, several context menu actions fall back to
     * intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Handles the audio service's local broadcasts, all ignored unless this playlist is the
     * service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.lorviDor.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.lorviDor.extra.STATE");
                intent.getIntExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the STATE extra is not a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button and resets the time for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        showTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time and clears the title, but leaves a no_track
                    // title in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        showTimeView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole player UI and stops any blink.
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        showTimeView();
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // The list is redrawn after any state change, so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorviDor.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar, which is null after onStop until
                // updatePlayerUi finds it again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorviDor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lorviDor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lorviDor.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    boolean isStopped = false;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        isStopped = true;
                    }
                    // While stopped, clear the title instead of showing the new text.
                    if (isStopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lorviDor.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorviDor.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String errMsg = intent.getStringExtra("com.lorviDor.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorviDor.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorviDor.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's load, expand and error results to this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorviDor.Audio602408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachPlayer is decided against the old local playlist. It is true when the
                // service exists and has no playlist or the same one, so a service holding another
                // playlist is not given the new one here.
                boolean attachPlayer = true;
                if (audioService == null) {
                    attachPlayer = false;
                } else if (audioService.getPlaylist() != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (!servicePlaylist.isSameAs(playlist)) {
                        attachPlayer = false;
                    }
                }
                // The stored modes are read before the swap and applied again, so the loaded list
                // keeps the user's shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updated = Audio602408_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After it is applied, the loaded list is saved again through the manager.
                    savePlaylist();
                    if (attachPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.lorviDor.Audio602408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            } else if ("com.lorviDor.Audio602408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachPlayer = true;
                if (audioService == null) {
                    attachPlayer = false;
                } else if (audioService.getPlaylist() != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (!servicePlaylist.isSameAs(playlist)) {
                        attachPlayer = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updated = Audio602408_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (attachPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends once an expansion result arrives, whether or not a
                // playlist was available.
                stopRefreshProgress();
            } else if ("com.lorviDor.Audio602408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorviDor.Audio602408.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field and holds a PlaylistStatus name; of the
                // errors, only ERROR_EXPANDING stops the progress.
                String statusText = intent.getStringExtra("com.lorviDor.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
