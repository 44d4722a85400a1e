/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with a
 * control bar for play, pause, previous, next, shuffle, repeat and a seek bar. The activity, its
 * PlaylistAdapter and the service share the playlist object. The playlist is either built at once
 * from resource arrays or loaded, expanded and saved by Audio602404_PlaylistManager, which hands
 * results back through a static slot and a local broadcast. Three receivers are registered in
 * onStart and removed in onStop, and the service binding follows the same pair, so UI updates from
 * the service arrive only while the activity is started. Shuffle and repeat choices persist in
 * SharedPreferences. The context menu leads to track info dialogs filled by background tag tasks,
 * to sharing, to cache actions, and to a two-step permission flow that ends in SetRingtoneService.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio602404 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Obtained once in onCreate. onStart uses it to register the three receivers and onStop to
     * unregister them, so broadcasts from the service and the playlist manager reach this activity
     * only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null exactly while registered. onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null, so a second onStart without an onStop does
     * not register a duplicate receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and comparing it with the no_track string decides whether broadcasts and
     * refreshPlayerUi may overwrite the visible title.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, and refreshPlayerUi
     * treats null as a reason to reload the title from the service, so clearing it forces a fresh
     * title.
     */
    private TextView titleView;
    /**
     * Reassigned by every refreshPlayerUi call and set to null in onStop. The progress updater and
     * position broadcasts skip all work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The playlist shown by the adapter. The playlist manager receiver can replace it, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist,
     * so the activity and the service then move one current index.
     */
    private Playlist playlist;
    /**
     * Reused for every mode-change message, so quick taps update the text of one toast rather than
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Colour filter for play, pause, previous and next, and the colour of the title and time
     * texts. applyToolbarColors replaces the initial value once the toolbar theme or swatch is
     * known.
     */
    private int primaryTint = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their inactive state. It is derived from
     * primaryTint through the toolbar theme, or equals it when no toolbar theme is set.
     */
    private int secondaryTint = -536870913;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is not cleared on unbind or
     * disconnect, so most methods null-check it but can still see a service from an earlier
     * binding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. With serviceBound it keeps onStart from issuing
     * a second bind while one is still pending, and it lets onStop unbind a connection that never
     * completed.
     */
    private boolean bindRequested = false;
    private static boolean enabled = true;
    private boolean retaining;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * rows, and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track resources need expansion by the playlist manager. It decides between async
     * load and direct build in onCreate, the reload check in onRestart and the save in onStop, and
     * it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to show refresh progress that arrived before the refresh menu item
     * existed. onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable on a fresh
     * start and is restored from instance state otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Kept only when needRefreshAction is set; null otherwise. showRefreshAction and
     * hideRefreshAction expand and collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * The running track info fetch. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and it is cleared when results arrive through showTrackInfo or clearTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * True while the track info dialog is open. Its OK button and cancel listener reset it, and it
     * is saved so a recreated activity reloads the playlist without the one-day reuse.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text. It is saved only while the dialog shows, restored in
     * onCreate with 0 as default, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the text rows of the track info dialog. They survive
     * recreation through instance state, and onPrepareDialog hides any row whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream URL whose status page is not fetched again; isNewSource returns false for it. Being
     * volatile, a write from one thread is seen by reads on others. It is saved and restored with
     * the instance state.
     */
    volatile String lastBadStatusUrl;
    /**
     * Track whose info is being requested. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the fetch, and it is parcelled into instance state
     * so a recreated activity resumes the request.
     */
    AudioItem pendingItem;
    /**
     * Bound cache service, set by cacheConnection. When it is null, the cache actions of the
     * context menu fall back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private int toolbarColor;
    private boolean pendingPlay;
    /**
     * -1 marks the accent colour as not yet computed; onCreate fills it from the theme. It is
     * passed to AppUtils.getAppName when a share message falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Context menu group that started the permission flow: 1 ringtone, 2 notification, 3 alarm, or
     * -1 for none. It and pendingTrackIndex survive the dialogs and system screens so the flow can
     * resume, and each end of the flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheApi pendingCache;
    /**
     * Cancelled and cleared in onStop, so a background pass never outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches for the context menu. Each one gates both adding its entry and handling a
     * selection of it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Applies playlist manager results. The playlist it receives replaces the activity's playlist,
     * keeps the user's current shuffle and repeat settings, and is handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            if ("com.lorviDor.Audio602404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or holds the same playlist as the old activity one, and then the
                // service is switched to the new list below. Without a service it stays false, so
                // the later setPlaylist call never runs on a null service.
                boolean playlistMatch = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null)
                        playlistMatch = true;
                    else if (servicePlaylist.isSameAs(playlist))
                        playlistMatch = true;
                }

                // Read before the swap so the loaded playlist carries the current settings rather
                // than the modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getPlaylistMode();
                // The manager passes its result through a static slot rather than the intent. A
                // null slot means nothing is applied and the UI keeps the old list.
                Playlist loadedPlaylist = Audio602404_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // Runs before the adapter refresh. It copies the service's current track
                    // position and playback state into the new playlist, so the list highlights
                    // the track the service is on.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded copy is written back at once, so the file holds the current
                    // shuffle and repeat modes.
                    savePlaylistAsync();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null) {
                        // A Paused broadcast only fires on a state change, so when a reload lands
                        // while the service is paused on this playlist the blinking time display
                        // is restarted here.
                        boolean playingPlaylist = isPlayingPlaylist();
                        if (playingPlaylist) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                if (blinker != null)
                                    blinker.start();
                        }
                    }
                }
            }
            else if ("com.lorviDor.Audio602404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable playlist, so the activity falls back to expanding from
                // the resource arrays, which also starts the refresh progress.
                expandPlaylist();
            }
            else if ("com.lorviDor.Audio602404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, but without a save here: expandPlaylist already
                // asks the manager to save after expanding. Refresh progress is hidden even when
                // no playlist came back.
                boolean playlistMatch = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null)
                        playlistMatch = true;
                    else if (servicePlaylist.isSameAs(playlist))
                        playlistMatch = true;
                }

                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Audio602404_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.lorviDor.Audio602404.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries an enum name. A missing extra returns early, while a
                // name that is not a PlaylistStatus constant makes valueOf throw.
                String errorStatus = intent.getStringExtra("com.lorviDor.PlaylistManager.extra.STATUS");
                if (errorStatus == null)
                    return;

                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                // Only an expansion error ends the refresh progress; save and load errors leave
                // the screen as it is.
                switch (playlistStatus) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorviDor.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorviDor.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts on the control bar: playback state, position, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so playback of another playlist cannot change this screen. A missing service or
            // playlist also counts as not playing.
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist)
                return;

            if ("com.lorviDor.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name. A missing extra makes valueOf throw, since it
                // does not accept null.
                String strState = intent.getStringExtra("com.lorviDor.extra.STATE");
                intent.getIntExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // Stopped resets the seek bar and current time, shows the play button and
                    // stops blinking. The title is blanked unless it already shows the no_track
                    // text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's title from the service and the pause button,
                    // and restarts progress at zero before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlayerUi reloads duration and position and restarts the
                        // one-second progress updater while the service plays.
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the current time blink until
                        // stopBlinking runs.
                        setPlayPauseVisible(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                }

                // The rows are redrawn after every state change so the list reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorviDor.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position is in the same units as the seek bar's max, which refreshPlayerUi
                    // sets from the service duration.
                    int seekPos = intent.getIntExtra("com.lorviDor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.lorviDor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorviDor.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, non-empty
                // text is blanked unless the title already reads no_track: with status "Song A"
                // and state Stopped the title becomes "", but with status no_track it becomes the
                // new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.lorviDor.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorviDor.extra.ERROR_MESSAGE");
                // Errors replace the track title and become the status text, so refreshPlayerUi
                // keeps them visible until the title view is dropped or no_track is shown.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio602404_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the main layout; the control bar is inflated from a ViewStub in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved state, then gets the playlist one of three ways: wait for
     * a manager that is already busy, ask it to load or expand, or build the list at once from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio602404_activity_title);
        boolean showingTrackInfoFromSavedState = false;
        // The control bar is inflated from a stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout, which onToolbarSwatchReady looks up as
        // music_controls.
        ViewStub bottomControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (bottomControlsStub != null) {
            bottomControlsStub.setLayoutResource(R.layout.music_controls);
            bottomControlsStub.setInflatedId(View.NO_ID);
            View musicControls = bottomControlsStub.inflate();
            if (musicControls == null)
                bottomControlsStub.setVisibility(View.GONE);
        }
        // Each control is optional: a missing view is skipped, and all present ones send their
        // clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view is required, unlike the buttons; later code calls it without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        if (savedInstanceState != null) {
            // A pending info request counts as showing track info, so the playlist is reloaded
            // below with a zero maximum age.
            showingTrackInfoFromSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoFromSavedState;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingTrackInfoFromSavedState = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the saved title, which also fills statusText for the no_track comparisons.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track index to start once both the playlist and the service are ready; -1 means
            // none. refreshPlaylistAdapter or onServiceConnected consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlay = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        boolean managePlaylist = Audio602404_PlaylistManager.isLoadingOrExpanding(this);
        if (!managePlaylist) {
            // Expandable playlists are loaded asynchronously and arrive through
            // PlaylistManagerReceiver; others are built right away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602404_track_types, R.array.Audio602404_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAgeMillis;
                // A max age of 0 forces a reload while track info is involved. Otherwise a saved
                // playlist up to one day old is reused.
                if (showingTrackInfo || showingTrackInfoFromSavedState) {
                    maxPlaylistAgeMillis = 0L;
                }
                else {
                    maxPlaylistAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistAsync(maxPlaylistAgeMillis);
            }
            else {
                // Built synchronously from the four resource arrays, with automatic advance and
                // the saved modes. Its folder and id match the template expandPlaylist hands the
                // manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio602404/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio602404_track_files, R.array.Audio602404_track_titles, R.array.Audio602404_track_descriptions, R.array.Audio602404_track_types);
                trackBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the flags are recomputed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602404_track_types, R.array.Audio602404_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh progress when the manager is still expanding.
            if (Audio602404_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 tells applyToolbarColors to take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryTint, either from the toolbar theme when given -1 or from the colour passed in,
     * derives secondaryTint from it, and applies both to the controls. Without a toolbar theme
     * attribute, secondaryTint equals primaryTint.
     */
    private void applyToolbarColors(int tintColor)
    {
        // -1 means: take the tint from the toolbar theme
        if (tintColor == -1) {
            int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
        }
        else {
            primaryTint = tintColor;
        }

        secondaryTint = primaryTint;
        int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryTint);

        // The control buttons are ImageButtons, reached here as ImageViews to apply the colour
        // filter.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryTint);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryTint);

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryTint);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to the audio service and registers the three receivers, mirroring what onStop undoes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already waiting on a bind; bindRequested stays true
        // until onStop.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.lorviDor.audio.action.START", null, this, AudioService.class);
                // The extras and action are what AudioService receives when the bind starts it.
                intent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // The filter also lists TRACK_CHANGED, which AudioServiceReceiver does not act on.
            IntentFilter filter = new IntentFilter("com.lorviDor.broadcast.STATE_CHANGED");
            filter.addAction("com.lorviDor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorviDor.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorviDor.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorviDor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorviDor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorviDor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorviDor.Audio602404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorviDor.Audio602404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorviDor.Audio602404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorviDor.Audio602404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorviDor.Audio602404.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until onServiceConnected supplies a service reference, this shows the idle state; the
        // connection callback refreshes again.
        refreshPlayerUi();
    }

    /**
     * After a stop, re-syncs an expandable playlist with the manager's saved status: EXPANDED
     * expands again, SAVED reloads the file if it is at most a day old, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reload();
            PlaylistStatus playlistStatus = Audio602404_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistAsync(DateUtils.DAY_IN_MILLIS);
                return;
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

        // Saves the list scroll position and the current track while the activity leaves the
        // front.
        saveListState();
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache pass, unbinds and unregisters, and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so a second
            // request does not overlap with it.
            boolean keepPlaylistStatus = Audio602404_PlaylistManager.isSavingOrExpanding(this);
            if (!keepPlaylistStatus)
                savePlaylistAsync();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind a completed or a pending connection. Both flags are reset, so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // These views are looked up again on next use, so a recreated layout is not written
        // through stale references.
        titleView = null;
        seekBar = null;

        // Collapses refresh progress; progressWhenReady is reset as well, so it is not replayed
        // later.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels the track info fetch so its result is not delivered to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // The blinker would keep ticking on this activity's views.
        if (blinker != null)
            blinker.stop();

        // Dropped here rather than on unbind, so calls between onStop and onDestroy still see the
        // service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);

        bundle.putString("LastBad7Html", lastBadStatusUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Places an empty template playlist with folder, modes and id in the manager's static slot,
     * then asks the manager to expand it from the four resource arrays and save the result.
     * Refresh progress stays up until an EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorviDor.Audio602404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602404_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio602404/playlist_1";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // The slot is filled before startService, so the template is already in place when the
        // request is handled.
        Audio602404_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602404_track_files);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602404_track_titles);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602404_track_descriptions);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602404_track_types);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio602404_playlist.json");
        intent.putExtra("com.lorviDor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and hands it the current playlist afterwards, restores the
     * saved scroll, then starts a waiting track.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio602404));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The auto-play track runs once. With index 2 and the service paused on another
            // playlist it starts track 2; with the service playing anything, nothing starts.
            // Either way the index is reset to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (pendingPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);

            }
            pendingPlay = false;
        }
    }

    @Override
    public final void onItemSelected(final int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the track current in the playlist, gives the service this playlist and sends a play
     * intent with the index. An index the adapter cannot resolve, or a missing service, does
     * nothing.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorviDor.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the title view makes the next refreshPlayerUi take the title from the
                // service.
                titleView = null;
                // When not bound, binding with the play intent lets onServiceConnected refresh the
                // UI once connected; when bound, the UI refreshes at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Mode settings use this named preferences file, kept apart from the per-activity
        // preferences that hold the list state.
        return getSharedPreferences("com.lorviDor.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon and stores it with
     * commit, which writes synchronously. The toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Stores the shuffle mode on both playlists. The activity list is shuffled, and the service
     * list is shuffled only when hasSameOrder reports a different order from the activity list, so
     * one shared instance is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    boolean playlistsMatch = servicePlaylist.hasSameOrder(playlist);
                    if (!playlistsMatch)
                        servicePlaylist.shuffle();
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Prefers the stored mode. A missing key reads as OFF, so the playlist and service fallbacks
     * run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Same order as getRepeatMode; a missing key reads as SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = readSavedPlaylistMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // valueOf throws when the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition()
    {
        // Scrolls back to the first fully visible row saved by saveListState, or to row 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example on an empty list,
            // and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Assumes the playlist's playbackState is never null, since name() is called
                        // on it directly.
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    // commit writes synchronously, so the state is stored before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar when enabled and removed from the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(flags);
                if (item != null) {
                    item.setShowAsAction(flags);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed. A progress request
        // made before the menu existed is replayed now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the current shuffle mode; any mode other than
        // SEQUENTIAL checks "on".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);

                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat submenu: ONE_TRACK and ALL_TRACKS map to their items, and anything else
                // checks "off".
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                }
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Scrolls to the current track, or shows a toast when the playlist has none (-1).
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing title, skipping the no_track
                // string, and adds the item URL when the item shows it. Title "Song A" with URL u
                // gives the listening_to text for "Song A" followed by " u".
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!nowPlaying.equals(noTrack))
                            body = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        boolean showURL = item1.showsUrl();
                        if (showURL) {
                            if (body.length() > 0)
                                body += " ";

                            body += item1.url;
                        }
                    }
                }
                else if (playlist != null) {
                    // Without a service track, the current playlist item is described instead;
                    // describeTrack already wraps it in listening_to.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        body = describeTrack(item1);
                    }
                }

                // The app name is the last fallback, so the share text is never empty.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", body);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the list is replaced by the expanded one.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle and repeat submenu handlers do not set handled for shuffle, so that
                // selection is also passed on to the base class.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent; without a service there is nothing to
                    // stop.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the activity playlist exist and the service's playlist
     * isSameAs the activity's.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            playingPlaylist = playlist.isSameAs(audioPlaylist);
        }
        return playingPlaylist;
    }

    /**
     * Each entry's group id selects the action and its item id carries the row index, and
     * onContextItemSelected reads both back. Invalid indexes get no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; otherwise only a
                    // generic header is set.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    // Ringtone is offered only on devices with a telephony phone type.
                    boolean phoneDevice = isPhoneDevice();
                    if (phoneDevice)
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

                if (alarmEnabled)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

                if (shareEnabled)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row index rides in the item id; -1 is left to the base class.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        Intent shareIntent;
        switch (group) {
            // Ringtone, notification and alarm use the same flow: with write-settings access it
            // goes to the storage permission step, otherwise it asks for write-settings first.
            // Both steps carry the group number and the row index.
            case 1:
                if (ringtoneEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestRingtonePermission(1, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestRingtonePermission(2, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestRingtonePermission(3, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Shares the selected row's description, falling back to the app name; a
                    // missing item or playlist shows an error toast and starts nothing.
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedIndex);
                        if (item1 != null) {
                            String body = describeTrack(item1);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", body);
                        }
                        else {
                            int errorStringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        int errorStringId = R.string.error_no_playlist;
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null) {
                        // Stores the item and opens the progress dialog; onPrepareDialog for that
                        // dialog starts the actual fetch.
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                break;
            // Download and then play: for a cacheable, non-live item it builds a PendingIntent
            // that asks AudioService to play this index, carrying a second PendingIntent that
            // reloads the playlist file. Both get fresh request codes from IdGenerator, so they do
            // not replace other pending intents with equal intents.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null) {
                        boolean available = item1.isCacheable();
                        if (available) {
                            boolean isLiveStream = item1.source.isLive();
                            if (!isLiveStream) {
                                int pendingReqId = IdGenerator.nextId();
                                String title = item1.title;
                                Intent cacheIntent = new Intent("com.lorviDor.audio.action.PLAY", null, this, AudioService.class);
                                cacheIntent.putExtra("com.lorviDor.extra.TRACK_INDEX", selectedIndex);
                                cacheIntent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    cacheIntent.putExtra("com.lorviDor.extra.PLAYLIST_ID", playlist.id);
                                cacheIntent.putExtra("com.lorviDor.extra.PLAYLIST_MANAGER_PREFIX", Audio602404_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    cacheIntent.putExtra("com.lorviDor.extra.TITLE", title);
                                String filename = "Audio602404_playlist.json";
                                Intent loadPlaylistIntent = Audio602404_PlaylistManager.createLoadIntent(this, filename);
                                PendingIntent loadPending = PendingIntent.getService(this,
                                    IdGenerator.nextId(),
                                    loadPlaylistIntent,
                                    0);
                                cacheIntent.putExtra("com.lorviDor.extra.PLAYLIST_LOAD_INTENT", loadPending);
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                    pendingReqId,
                                    cacheIntent,
                                    0);
                                if (pendingIntent != null) {
                                    // The download is queued on the bound cache service when
                                    // available, otherwise sent as an intent with the play
                                    // PendingIntent attached for autoplay.
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(item1.url, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.lorviDor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lorviDor.extra.FROM_URI", item1.url);
                                        intent.putExtra("com.lorviDor.extra.AUTOPLAY", true);
                                        intent.putExtra("com.lorviDor.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    int errorStringId = R.string.error_unable_to_start_audio_service;
                                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download only, without autoplay; live streams and non-cacheable items are
                // skipped.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null) {
                        boolean available = item1.isCacheable();
                        if (available) {
                            boolean isLiveStream = item1.source.isLive();
                            if (!isLiveStream) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item1.url);
                                }
                                else {
                                    Intent intent = new Intent("com.lorviDor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorviDor.extra.FROM_URI", item1.url);
                                    intent.putExtra("com.lorviDor.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null)
                        audioCacheService.cancelDownload(item1.url);
                }
                break;
            case 14:
                // Groups 14 and 15 both start the selected track.
                playTrack(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when the service plays this playlist and isPlayable holds for
                // the row.
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSameAs(audioPlaylist);
                    if (playingPlaylist) {
                        boolean isCurrent = playlist.isPlayable(selectedIndex);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSameAs(audioPlaylist);
                    if (playingPlaylist) {
                        boolean isCurrent = playlist.isPlayable(selectedIndex);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                // Rewind: for the playing track the service seeks to 0 and the cached progress is
                // reset. For any other track only the cached progress is reset, which needs the
                // cache service. The list redraws when either happened.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(audioPlaylist) && playlist.isPlayable(selectedIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        refreshList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                        if (adapter1 != null)
                            adapter1.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when not bound.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item1.url);
                        }
                        else {
                            Intent intent = new Intent("com.lorviDor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorviDor.extra.FROM_URI", item1.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // All handled groups report the selection as consumed.
        return true;
    }

    /**
     * Records the request, then makes sure storage write permission is granted. With permission it
     * sets the sound at once and clears the request. Without it, it shows a rationale dialog first
     * when the system asks for one, then requests the permission; the result arrives in
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int permissionRequestCode, int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okLst = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio602404.this.permissionRequestCode = -1;
                                Audio602404.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group number doubles as the request code, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio602404.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio602404.this.permissionRequestCode);
                                break;
                            default:
                                Audio602404.this.permissionRequestCode = -1;
                                Audio602404.this.pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener2 = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        Audio602404.this.permissionRequestCode = -1;
                        Audio602404.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, okLst, cancelListener2);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }
        }
        else {
            // Groups 1, 2 and 3 map to ringtone, notification and alarm types; any other code sets
            // nothing but is still cleared.
            switch(permissionRequestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okLst,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okLst)
            .setNegativeButton(android.R.string.cancel, okLst)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Codes 1 to 3 set the matching sound only when the first result is granted; an empty result
     * counts as denied. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to grant write-settings access on the system screen. The screen is opened with
     * request code 50, and onActivityResult resumes the flow from there.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okLst = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio602404.this.permissionRequestCode = -1;
                        Audio602404.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is pointed at this app's own package.
                        intent.setData(Uri.parse("package:com.lorviDor"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio602404.this.permissionRequestCode = -1;
                        Audio602404.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio602404.this.permissionRequestCode = -1;
                Audio602404.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, okLst, cancelListener);
    }

    /**
     * Before Android M no runtime check is needed, so access is reported as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * Delivers fetched info. It clears the pending request, then on the handler's thread removes
     * the progress dialog, fills the info fields from the result and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A null result, or the same object empty() returned, shows only the item
                    // title and description with no listener lines.
                    if (result != null && result != DownloadResult.empty()) {
                        String delim = System.getProperty("line.separator");
                        // With a song title, the title row gets the item title, a blank line and
                        // the song title, joined with the system line separator.
                        boolean hasTitle = result.getSongTitle().length() > 0;

                        if (hasTitle)
                            trackInfoTitle = item.title + delim + delim + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero stream status shows the online string; zero shows offline.
                        int r = result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(r);
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, each from its own format string.
                        trackInfoShoutcast = status + delim + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + delim + getString(R.string.metadata_peak_listeners, result.peakListeners) + delim + getString(R.string.metadata_max_listeners, result.maxListeners) + delim + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These rows are cleared on every result, so onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows the info dialog, which onPrepareDialog fills from the fields just set.
                    showDialog(2);
                    isNewSource(item.url);
                }
            });
        }
    }

    /** Ends the pending track info request: its task and item are dropped. */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /** The new track info opens at the top of its text. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the track info dialog, so that showing it builds it again from the fields. */
    void refreshTrackInfo() {
        removeDialog(2);
    }

    private boolean isNewSource(String source) {
        // False for null and for the URL stored as last bad; any other URL counts as new.
        boolean isNew = source != null && !source.equals(lastBadStatusUrl);

        return isNew;
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog while fetching. Both
     * are cached once created, so refreshTrackInfo and showTrackInfo call removeDialog to have
     * them built again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Either closing path resets showingTrackInfo, so saved state no longer
                        // asks to reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item; if no task is running nothing is reset.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Dialog 2: fills each row from the fields and hides rows whose text is empty. Dialog 3:
     * starts the right fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        View titleHeading;
        View titleHeading3;
        TextView titleText;
        TextView titleText2;
        String displayTitle;
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo holds and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        displayTitle = trackInfoTitle;
                    else
                        displayTitle = getString(R.string.track_has_no_title);

                    titleText.setText(displayTitle);
                }

                titleHeading3 = trackInfoView.findViewById(R.id.artist_heading);
                titleHeading = trackInfoView.findViewById(R.id.artist_line);
                titleText2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description rows follow one pattern: heading,
                // divider and text are shown together for non-empty text and hidden together
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleHeading3 != null)
                        titleHeading3.setVisibility(View.VISIBLE);
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.VISIBLE);
                    if (titleText2 != null) {
                        titleText2.setText(trackInfoArtist);
                        titleText2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleHeading3 != null)
                        titleHeading3.setVisibility(View.GONE);
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.GONE);
                    if (titleText2 != null)
                        titleText2.setVisibility(View.GONE);
                }

                titleHeading3 = trackInfoView.findViewById(R.id.album_heading);
                titleHeading = trackInfoView.findViewById(R.id.album_line);
                titleText2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (titleHeading3 != null)
                        titleHeading3.setVisibility(View.VISIBLE);
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.VISIBLE);
                    if (titleText2 != null) {
                        titleText2.setText(trackInfoAlbum);
                        titleText2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleHeading3 != null)
                        titleHeading3.setVisibility(View.GONE);
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.GONE);
                    if (titleText2 != null)
                        titleText2.setVisibility(View.GONE);
                }

                titleHeading3 = trackInfoView.findViewById(R.id.year_heading);
                titleHeading = trackInfoView.findViewById(R.id.year_line);
                titleText2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (titleHeading3 != null)
                        titleHeading3.setVisibility(View.VISIBLE);
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.VISIBLE);
                    if (titleText2 != null) {
                        titleText2.setText(trackInfoYear);
                        titleText2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleHeading3 != null)
                        titleHeading3.setVisibility(View.GONE);
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.GONE);
                    if (titleText2 != null)
                        titleText2.setVisibility(View.GONE);
                }

                titleHeading3 = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleHeading = trackInfoView.findViewById(R.id.shoutcast_line);
                titleText2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (titleHeading3 != null)
                        titleHeading3.setVisibility(View.VISIBLE);
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.VISIBLE);
                    if (titleText2 != null) {
                        titleText2.setText(trackInfoShoutcast);
                        titleText2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleHeading3 != null)
                        titleHeading3.setVisibility(View.GONE);
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.GONE);
                    if (titleText2 != null)
                        titleText2.setVisibility(View.GONE);
                }

                titleHeading3 = trackInfoView.findViewById(R.id.description_heading);
                titleHeading = trackInfoView.findViewById(R.id.description_line);
                titleText2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleHeading3 != null)
                        titleHeading3.setVisibility(View.VISIBLE);
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.VISIBLE);
                    if (titleText2 != null) {
                        titleText2.setText(trackInfoDescription);
                        titleText2.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored after the dialog lays out, since scrolling
                            // before layout has no content height to move into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (titleHeading3 != null)
                        titleHeading3.setVisibility(View.GONE);
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.GONE);
                    if (titleText2 != null)
                        titleText2.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isLiveStream = item.source.isLive();
                // Live streams fetch their status page unless the URL is recorded as bad; a
                // known-bad URL shows plain info at once with an empty result.
                if (isLiveStream) {
                    String sourceUrl = item.url;
                    // skip the stream status page if it failed to parse last time
                    if (isNewSource(sourceUrl)) {
                        pendingItem = item;
                        HtmlFetchTask.DownloadListener listener = new Audio602404_StreamStatusListener(this, item);
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{sourceUrl});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingItem = item;
                // Non-live tracks read tags: assets through AssetTagTask with a file descriptor,
                // anything else through RemoteTagTask with the URL.
                LoadCallback listener = new Audio602404_TrackTagsCallback(this, item);
                if (item.isAsset()) {
                    String sourceUrl = item.url;
                    AssetTagTask assetTagTask = new AssetTagTask(listener);
                    metadataTask = assetTagTask;
                    try {
                        AssetManager assetManager = getAssets();
                        String filename = sourceUrl;
                        // The asset path is prefixed with the playlist folder: folder
                        // "Audio602404/playlist_1" and URL "a.mp3" give
                        // "Audio602404/playlist_1/a.mp3". An empty or missing folder leaves the
                        // URL as is.
                        String sourceDir = (playlist != null) ? playlist.folder : null;
                        if (sourceDir != null && !"".equals(sourceDir)) {
                            filename = sourceDir + "/" + sourceUrl;
                        }
                        AssetFileDescriptor afd = assetManager.openFd(filename);
                        assetTagTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the request is dropped and plain info is
                        // posted instead.
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio602404_PlainTrackInfo(this, item));
                        }
                        return;
                    }
                }
                RemoteTagTask streamInfoTask = new RemoteTagTask(listener);
                metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item, a failure runnable is posted on the handler.
            if (handler != null) {
                handler.post(new Audio602404_TrackInfoFailure(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if access is now granted and a request is still
        // pending, the flow continues with the storage step; otherwise the request is dropped.
        if (requestCode == 50) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        // Counts as a phone when there is no TelephonyManager, or when its phone type is anything
        // but NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not live, and
     * for the ringtone type a phone device. If all pass it sends item, folder and type to
     * SetRingtoneService; each failure shows its own toast.
     */
    private void setRingtone(int index, int type) {
        boolean storageMounted = isStorageMounted();
        if (storageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                boolean validIndex = playlist.isValidIndex(index);
                if (validIndex)
                    item = playlist.getItem(index);

                if (item != null) {
                    boolean isLiveStream = item.source.isLive();
                    if (isLiveStream) {
                        String typeStr = getRingtoneLabel(type);
                        String unableToSet = getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean phoneDevice = isPhoneDevice();

                        // The ringtone needs telephony. Notification and alarm
                        // sounds can be set on any device.
                        if (phoneDevice || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorviDor.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorviDor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorviDor.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            int errStrId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, errStrId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    int errStrId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errStrId, Toast.LENGTH_LONG).show();
                }
            }
            else {
                int errStrId = R.string.error_no_playlist;
                Toast.makeText(this, errStrId, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeStr = getRingtoneLabel(type);
            String unableToSet = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name of a RingtoneManager type for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int type)
    {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                String msg = "Invalid type: " + type;
                throw new IllegalArgumentException(msg);
        }
        return label;
    }

    private static boolean isStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        // The literal is the value of Environment.MEDIA_MOUNTED, so only a mounted, writable state
        // passes.
        boolean isStorageMounted = "mounted".equals(extStorageState);
        return isStorageMounted;
    }

    /**
     * Builds share text as title with optional details in parentheses and an optional URL, wrapped
     * in listening_to. Title "Song A", artist "B", year "2" and no album give "Song A (B, 2)".
     * Without a title the URL alone is used, and a null item gives listening_to of an empty
     * string.
     */
    private String describeTrack(AudioItem item) {
        String body;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String listeningTo;
                String title2 = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String detail = title2 + " (";
                    if (hasAlbum) {
                        detail += album;
                        if (hasArtist)
                            detail += ", " + artist;

                        if (hasYear)
                            detail += ", " + year;
                    }
                    else if (hasArtist) {
                        detail += artist;
                        if (hasYear)
                            detail += ", " + year;
                    }
                    else if (hasYear) {
                        detail += year;
                    }
                    detail += ")";
                    title2 = detail;
                }

                boolean hasURL = item.showsUrl();
                if (hasURL) {
                    if (title2.length() > 0)
                        title2 += " ";

                    String location = item.url;
                    listeningTo = title2 + location;
                }
                else {
                    listeningTo = title2;
                }

                body = listeningTo;
            }
            else {
                String location = item.url;
                if (location != null && location.length() > 0)
                    body = item.url;
                else
                    body = "";
            }
        }
        else {
            body = "";
        }
        body = getString(R.string.listening_to, body);
        return body;
    }

    /**
     * Dispatches control bar clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts at the playlist's current
                    // index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null)
                        intent.putExtra("com.lorviDor.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    else
                        intent.putExtra("com.lorviDor.extra.TRACK_INDEX", 0);
                    intent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous goes to the service; otherwise
                // only the activity playlist's current index moves and the list redraws.
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null)
                        adapter1.notifyDataSetChanged();
                }
                else {
                    String noPlaylist = getString(R.string.error_no_playlist);
                    Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same split as previous, advancing the local playlist with the
                // MANUAL reason when the service is not on it.
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null)
                        adapter1.notifyDataSetChanged();
                }
                else {
                    String noPlaylist = getString(R.string.error_no_playlist);
                    Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; anything but SEQUENTIAL counts as on and
                // switches off.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                }
                else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress, or records the request in
     * progressWhenReady when the menu is not built yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();

        // Clearing the flag in both cases keeps onCreateOptionsMenu from replaying a finished
        // request.
        progressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service. While it plays this playlist the seek bar
     * is enabled with duration, position, title and play or pause; in any other case everything
     * resets to the idle no_track state. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlayingPlaylist = isPlayingPlaylist();
                if (isPlayingPlaylist) {
                    seekBar.setEnabled(true);
                    boolean trackLoaded = audioService.hasTrack();
                    if (trackLoaded) {
                        int duration = audioService.getDuration();
                        seekBar.setMax(duration);
                        // The title is reloaded from the service only when the title view was
                        // dropped, the status is null, or it reads no_track, so an error title
                        // stays visible.
                        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            String status = audioService.getTrackTitle();
                            setTrackTitle(status);
                        }

                        int pos = audioService.getPosition();
                        // A position of -1 shows 0:00; the same rule is applied to the duration
                        // for the total time.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            String time = TimeFormatter.format(pos);
                            setCurrentTime(time);
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }

                        duration = audioService.getDuration();
                        if (duration != -1) {
                            String durationStr = TimeFormatter.format(duration);
                            setTotalTime(durationStr);
                        }
                        else {
                            setTotalTime("0:00");
                        }

                        // While playing, the updater refreshes position once a second and keeps
                        // rescheduling itself.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // A drag by the user seeks only when the service plays this playlist,
                            // but the time label follows the thumb either way; changes made by
                            // code are ignored.
                            if (fromUser && audioService != null) {
                                boolean isPlayingPlaylist = isPlayingPlaylist();
                                if (isPlayingPlaylist)
                                    audioService.seekTo(progress);

                                String progressStr = TimeFormatter.format(progress);
                                setCurrentTime(progressStr);
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {}
                    };
                    seekBar.setOnSeekBarChangeListener(listener);
                    boolean playing = audioService.isPlaying();
                    setPlayPauseVisible(playing);
                    return;
                }
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
            if (adapter1 != null)
                adapter1.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if younger than the
     * given age; 0 forces expansion from resources. The result arrives as a LOADED or NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistAsync(long maxPlaylistAgeMillis) {
        Intent intent = new Intent("com.lorviDor.Audio602404.PlaylistManager.action.LOAD", null, this, Audio602404_PlaylistManager.class);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio602404_playlist.json");
        intent.putExtra("com.lorviDor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    private void savePlaylistAsync() {
        Intent intent = new Intent("com.lorviDor.Audio602404.PlaylistManager.action.SAVE", null, this, Audio602404_PlaylistManager.class);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio602404_playlist.json");
        // The current playlist goes into the manager's static slot first, so the save writes this
        // instance.
        Audio602404_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist; in
     * every other case play shows.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = false;
        if (playing) {
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (isPlayingPlaylist)
               showPause = true;
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses primaryTint; any other mode sets the plain
     * shuffle drawable with secondaryTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Resources res;
            Drawable drawable;
            switch (mode) {
                case SEQUENTIAL:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable with secondaryTint, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the plain drawable, both with primaryTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Resources res;
            Drawable drawable;
            switch (repeatMode) {
                case OFF:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; the first call creates the shared toast.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTimeStr) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTimeStr);
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeStr);
    }

    private void setTrackTitle(String status) {
        // statusText is updated even when the view cannot be found, so the no_track checks still
        // see the latest text.
        statusText = status;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(status);
    }

    private void stopBlinking() {
        // Runs only when the time view is known. Visibility is restored because the blinker may
        // have stopped with the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list does not match the old activity playlist but isSameAs
                // the new one, the service's position is carried over. The service's index is used
                // if it still points at the service's current item. Otherwise the current item is
                // looked up in the new list, first as an item, then by URL; -1 or an invalid index
                // leaves the new list's own index.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.url);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state whenever the service already
                // had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service ends up holding the new playlist whenever both the service and the new
            // list exist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback. It returns true when any record changed, and onPostExecute then redraws the list.
     * It reads the activity's playlist and services from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio602404 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramVarArgs) {
            boolean refreshNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageMounted = NetworkUtils.isStorageAvailable();
                boolean isOnline = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    // Only the service's current item counts as current, and only when the service
                    // plays this playlist; otherwise an empty item matches nothing.
                    boolean isPlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curTrack;
                    if (isPlayingList)
                        curTrack = activity.audioService.getCurrentItem();
                    else
                        curTrack = AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, and the changes made so far
                        // are returned at once.
                        if (isCancelled())
                            return refreshNeeded;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            File cacheFile;
                            String sourceUri = item.url;
                            boolean isCurTrack = item.isSameAs(curTrack);
                            boolean cacheExists = activity.audioCacheService.isItemPresent(sourceUri);
                            if (cacheExists) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                                // A saved record whose file is missing, or whose storage is
                                // unavailable, is marked not downloaded.
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (storageMounted && activity.audioCacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null) {
                                            int len = filename.length();
                                            if (len > 0) {
                                                String fullName = activity.audioCacheService.getFilePath(filename);
                                                cacheFile = new File(fullName);
                                                if (cacheFile.exists())
                                                    fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(sourceUri, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else {
                                    CacheItem.Status status = cacheItem.status;
                                    // An unsaved record in DOWNLOADED state is confirmed as
                                    // downloaded when the file exists and reset to NONE otherwise;
                                    // the list is redrawn in both cases.
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageMounted && activity.audioCacheService != null) {
                                            String filename = cacheItem.fileName;
                                            if (filename != null) {
                                                int len = filename.length();
                                                if (len > 0) {
                                                    String fullName = activity.audioCacheService.getFilePath(filename);
                                                    cacheFile = new File(fullName);
                                                    if (cacheFile.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(sourceUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.NONE);
                                        }
                                        refreshNeeded = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading when online and the item is
                                // cacheable and not live.
                                if (isOnline && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.audioCacheService.downloadFile(item.url);
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    boolean needReset = false;
                                    if (!isPlayingList)
                                        needReset = true;
                                    else if (!isCurTrack)
                                        needReset = true;
                                    if (needReset) {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isPlayingList && isCurTrack) {
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        CacheItem.Status status = CacheItem.Status.STREAMING;
                                        activity.audioCacheService.setStatus(sourceUri, status);
                                    }
                                    else {
                                        CacheItem.Status status = CacheItem.Status.PLAYING;
                                        activity.audioCacheService.setStatus(sourceUri, status);
                                    }
                                    refreshNeeded = true;
                                }
                                else {
                                    boolean isPaused = activity.audioService.isPaused();
                                    if (isPaused) {
                                        CacheItem.Status status = CacheItem.Status.PAUSED;
                                        activity.audioCacheService.setStatus(sourceUri, status);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; no playback states are changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            return refreshNeeded;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            File cacheFile;
                            String sourceUri = item.url;
                            boolean cacheExists = activity.audioCacheService.isItemPresent(sourceUri);
                            if (cacheExists) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (storageMounted && activity.audioCacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null) {
                                            int len = filename.length();
                                            if (len > 0) {
                                                String fullName = activity.audioCacheService.getFilePath(filename);
                                                cacheFile = new File(fullName);
                                                if (cacheFile.exists())
                                                    fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(sourceUri, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else {
                                    CacheItem.Status status = cacheItem.status;
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageMounted && activity.audioCacheService != null) {
                                            String filename = cacheItem.fileName;
                                            if (filename != null) {
                                                int len = filename.length();
                                                if (len > 0) {
                                                    String fullName = activity.audioCacheService.getFilePath(filename);
                                                    cacheFile = new File(fullName);
                                                    if (cacheFile.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(sourceUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.NONE);
                                        }
                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return refreshNeeded;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshNeeded = (Boolean) result;
            // A cancelled task never redraws, even if it found changes.
            if (!isCancelled() && refreshNeeded) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private int lastRotation = -1;
    /**
     * -1 means no track waits for auto-play.
     */
    private int autoPlayTrack = -1;
    private BlinkTimer blinker;
    /**
     * Flips on every blink tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    {
        // Runs during construction, so blinker exists before onCreate. Each tick toggles the
        // current time view and does nothing while that view is unknown.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);

                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track info results, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and current time from the service position. It reposts itself every
     * 1000 ms while the service plays and stops once playback stops or the service or seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        String curPosStr = TimeFormatter.format(curPos);
                        setCurrentTime(curPosStr);
                    }
                    else {
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Completes the bind started in onStart or playTrack, then adopts or hands over the playlist
     * and runs any waiting auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; get() may return null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null) {
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        // When the service already plays the same playlist, the activity and
                        // adapter switch to the service's instance, so both follow one current
                        // index.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A waiting auto-play track wins over pendingPlay; both are cleared so neither
                // runs twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                }
                else if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
            // Icons are refreshed last, since getRepeatMode and getPlaylistMode may fall back on
            // the service.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared cache file and merges this activity's own
            // cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio602404_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A disconnect also drops any cache request still waiting for the service.
            pendingCache = null;
        }
    };
}
