/*
 * Runs a screen that lists an audio playlist in a RecyclerView under a bar of transport controls,
 * and drives playback through a bound AudioService. The playlist is either built at once from
 * resource arrays or, when those arrays make it expandable, loaded, expanded and saved by
 * Audio600731_PlaylistManager, which is started with intents and hands results back through its
 * static current playlist plus a local broadcast. onCreate sets up the views and the playlist,
 * onStart binds the player and registers three local receivers, and onStop saves the playlist,
 * unbinds and unregisters them. The playlist and audioService fields are the shared state: the
 * service connection, receivers, menus and buttons read them and then call updatePlayerUi or
 * repaint the adapter. Context menu actions set tones through a permission chain ending in
 * SetRingtoneService, and fetch track info through two managed dialogs whose background tasks end
 * in showTrackInfo.
 */
package com.lorviDor;

import android.Manifest;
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
import android.graphics.Color;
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
 * Activity for the "Audio" command.
 */
public class Audio600731 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** Context menu groups. */
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * In onContextItemSelected the group id picks the action while the item id carries the list
     * index. The ringtone, notification and alarm values also serve as permission request codes,
     * so requestWritePermission and onRequestPermissionsResult can map a returning code back to
     * the sound type to set.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_QUEUE = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /** Dialog ids. */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog;
     * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while a fetch runs, DIALOG_TRACK_INFO
     * the result.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Maximum age of a saved playlist before it is reloaded. */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /** Background color chosen for the controls bar. */
    private int toolbarColor;
    /** Used to show currently playing title and state. */
    private String statusText;
    /** The bound player service. */
    private AudioService audioService;
    /** Receives update broadcasts from AudioService. */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /** The bound cache service. */
    private AudioCacheService cacheService;
    /** Receives update broadcasts from SetRingtoneService. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receives update broadcasts from PlaylistManager. */
    private PlaylistManagerReceiver playlistReceiver;
    /** Local broadcast manager. */
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels and drops the task, so a stopped screen gets no late adapter repaint from it.
     */
    private PlaylistCacheTask cacheTask;
    /** The view shown in the track info dialog. */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view, onPrepareDialog scrolls back to it, and new track info resets it to zero so
     * fresh text shows from the top.
     */
    int trackInfoScrollY;
    /**
     * These texts feed onPrepareDialog; a null or empty one hides its heading, divider and text.
     * All are saved in the instance bundle so a recreated activity can redisplay the same info
     * without fetching again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /** The item whose track info is being fetched. */
    AudioItem pendingItem;
    /** The task fetching track info, if running. */
    TrackInfoTask pendingTask;
    /**
     * The url compared in mayHaveStatusPage; an equal url skips the status page fetch. It is saved
     * and restored under the bundle key LastBad7Html. volatile makes a write from any thread
     * visible to later reads on the UI thread.
     */
    volatile String lastBadStatusUrl;
    /** True if the playlist can be updated from a download. */
    private boolean playlistExpandable;
    /** Indicates if the activity should start playback as soon as possible. */
    private boolean shouldAutoPlay;
    /** Keeps track of whether this is a retained activity that persists through orientation changes. */
    private boolean retainingInstance;
    /**
     * Set in onCreate and never cleared; playTrack, updatePlayerUi and the receivers call
     * recyclerView.getAdapter without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps the refresh item; startRefreshAnimation and
     * stopRefreshAnimation treat null as no item to animate.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu starts it once the item is found. It survives recreation through the
     * instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true only for
     * an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed by OK or cancel; onPrepareDialog
     * fills the dialog's views only while it is true.
     */
    boolean showingTrackInfo;
    /** Holds the current playlist. */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheHolder;
    /**
     * seekBar and titleView are nulled in onStop; updatePlayerUi looks seekBar up again, and a
     * null titleView makes updatePlayerUi rewrite the track title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it once and the share paths pass it to
     * AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * permissionRequestCode and pendingTrackIndex remember which sound action and which track wait
     * for a permission or the write settings screen. -1 in both means nothing is pending, and
     * every end of that flow, granted, refused or cancelled, resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /** The player type to use. */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused.
     */
    private Toast toast = null;
    /** Colors used for active and inactive controls. */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only once the
     * connection arrives. onStop unbinds when either is true, so a bind still in flight is
     * released too, and it clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the context menu entries and their actions; all start true and no code in this class
     * changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick to alternate the current time text between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when posted from a task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display; -1 means no display was available.
     */
    private int displayRotation = -1;
    /** Indicates the track number to start playback at, when first launched. */
    private int autoPlayTrack = -1;

    /** Connection point with AudioService. */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /** Converts the player's binder interface into a reference. */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the later null checks on
            // audioService cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is handed over, so the seek bar and buttons
            // show the service's current state right after binding.
            updatePlayerUi();

            // A service already paused on this playlist blinks the time. The pause broadcast may
            // have come while no receiver was registered.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Nothing is handed to the service until both sides exist; a playlist that arrives
            // later is attached by the playlist receiver instead.
            if ((playlist != null) && (audioService != null)) {

                // If the player already has a playlist, get it.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's list without
                // auto start, so it is ready but silent.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {

                    // Ask service to prepare its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {

                    // Service and activity have same playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Update the recycler view, if it has an adapter.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // If an autoplay track is pending, do it now.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }

            // Update the shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /** Called when service is disconnected. */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Connection point with AudioCacheService. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /** Converts the cache service's binder interface into a reference. */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The same binder pattern as the player connection yields the cache service object.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache at its shared file and folds in the entries of this activity's own
            // cache file, which the call's name says is then deleted.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio600731_cache.dat");
        }

        /** Called when service is disconnected. */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping cacheHolder with the connection keeps no object tied to a service that has
            // gone away.
            cacheHolder = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and a fixed key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Returns the activity title used for analytics. */
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio600731_activity_title); }

    /** Sets the activity content. */
    @Override
    protected void setContentView() {
        // Every control found by id in this class lives in the audio_main layout or the music
        // controls inflated into it.
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps below run in order: broadcast manager, title, controls, recycler, restored
        // state, intent, then the playlist, since the playlist step calls refreshPlaylistAdapter,
        // which needs the recycler and its layout manager.
        super.onCreate(savedInstanceState);

        // Get broadcast manager ready.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity display name
        setToolbarTitle(R.string.Audio600731_activity_title);

        // Inflate the music control button layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only until inflated. setInflatedId(View.NO_ID) keeps whatever id the
        // music_controls layout root declares instead of replacing it.
        if (viewStub != null) {

            // Inflate it, and if that fails, hide it.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Configure player buttons.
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

        // Configure more player buttons.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indShuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indShuffleBtn != null) {
            indShuffleBtn.setOnClickListener(this);
        }
        ImageButton indRepeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indRepeatBtn != null) {
            indRepeatBtn.setOnClickListener(this);
        }

        // Configure the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cache the accent color used when looking up the app name.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Saved instance state.
        boolean gettingContentInfo = false;
        // Only present on recreation; the values restored here were written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            // Note if showing track info and restore the pending request.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info fetch was running when the activity was torn
            // down; it forces the playlist load below to pass an age of zero.
            if (pendingItem != null) {
                gettingContentInfo = true;
            }

            // Restore what the user was viewing.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back in the freshly inflated title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Get intent and do something with it.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track is to be started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // With shouldAutoPlay false, onServiceConnected and refreshPlaylistAdapter start playback
        // only for an AutoPlayTrack extra.
        shouldAutoPlay = false;

        // When the manager is idle this activity decides how to get its list: an expandable
        // playlist is loaded from the saved JSON by the manager, which answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; any other is built here from resource arrays at
        // once.
        if (!Audio600731_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600731_track_types,
                    R.array.Audio600731_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load playlist, ignoring its age if track info is being shown.
                loadPlaylist((showingTrackInfo || gettingContentInfo) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {

                // Build the playlist and adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder and id are used by expandPlaylist, and setAsSound and the asset
                // tag lookup prefix files with the folder.
                builder.folder = "Audio600731/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio600731_track_files,
                        R.array.Audio600731_track_titles,
                        R.array.Audio600731_track_descriptions,
                        R.array.Audio600731_track_types);
                resourceBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                // A resource playlist is ready at once, so the adapter can be attached now rather
                // than on a broadcast.
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();

            }
        } else {

            // When the manager is busy no new request is sent; its broadcast arrives once onStart
            // has registered the receiver. Expandability is recomputed only on first creation,
            // because a recreated activity restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio600731_track_types,
                                R.array.Audio600731_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows refresh activity while an expansion started earlier is still running.
            if (Audio600731_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad views, if any.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can yield null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set initial text color for controls.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Sets the color of the controls, based on a theme attribute.
     * @param swatchTextColor Text color to use, or WHITE for theme default.
     */
    private void applyToolbarTheme(int swatchTextColor) {

        // Color.WHITE is a sentinel for use the theme. Example: a swatch text color of black sets
        // activeColor to black directly; white leaves activeColor to the toolbar theme overlay's
        // primary color, or unchanged when the theme has no overlay.
        if (swatchTextColor == Color.WHITE) {
            final int toolbarThemeOverlay = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeOverlay != 0) {
                final Context themedContext = ThemeUtils.obtainTheme(this, toolbarThemeOverlay);
                activeColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            activeColor = swatchTextColor;
        }
        // inactiveColor is always derived after activeColor, since getSecondaryColor takes
        // activeColor as input.
        inactiveColor = activeColor;
        final int toolbarThemeOverlay = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeOverlay != 0) {
            final Context themedContext = ThemeUtils.obtainTheme(this, toolbarThemeOverlay);
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
        }

        // First nail down the control buttons.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Then nail down the informational text fields.
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        // Tint the remaining buttons.
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are drawn inactive here; updateShuffleIndicator and
        // updateRepeatIndicator then tint them by mode.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Finish up with the total time.
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Set theme based on the color processor's output.
     * @param swatchBgColor The background color chosen by the color swatcher.
     * @param swatchTextColor Text color to use, or WHITE for theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {

        // White here means no swatch background was picked, so the controls bar keeps its layout
        // color.
        if (swatchBgColor != Color.WHITE) {

            toolbarColor = swatchBgColor;

            // Apply the swatch background color to the controls bar.
            final LinearLayout musicControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }

        // Apply other theme colors, too.
        applyToolbarTheme(swatchTextColor);
    }

    /** Identifier used on analytics calls. */
    private static String getEventName() {
        // Yields the fixed string audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called just before becoming visible.
     */
    @Override
    public void onStart() {
        // onStart binds the player and registers the receivers; onStop undoes each step, and the
        // null or flag checks keep a repeat call from binding or registering twice.
        super.onStart();

        // Determine what kind of player to use.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service.
        if (!serviceBound && !serviceBinding) {
            // The flag is set before binding so a second onStart before the connection arrives
            // does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.lorviDor.audio.action.START", null, this, AudioService.class);
            // The player type extra is sent as 0.
            intent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a broadcast receiver for the player service.
        if (audioServiceReceiver == null) {
            // All receivers are local broadcasts, so only senders in this app process reach them.
            IntentFilter playerIntentFilter = new IntentFilter("com.lorviDor.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.lorviDor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.lorviDor.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.lorviDor.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.lorviDor.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
            }
        }

        // Set up a broadcast receiver for incoming messages from the Set Ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.lorviDor.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.lorviDor.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Set up a broadcast receiver for incoming messages from the Playlist Manager.
        if (playlistReceiver == null) {
            IntentFilter managerIntentFilter = new IntentFilter(
                    "com.lorviDor.Audio600731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction("com.lorviDor.Audio600731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction("com.lorviDor.Audio600731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction("com.lorviDor.Audio600731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction("com.lorviDor.Audio600731.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerIntentFilter);
            }
        }

        // Show current state of the player.
        updatePlayerUi();
    }

    /** Called when the activity is restarted after being stopped. */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed here; resource playlists do not change while the
        // app runs.
        super.onRestart();

        // If the playlist can be updated, reload it.
        if (playlistExpandable) {

            // Reload ad, if any.
            AdHelper.reload();

            // An EXPANDED status starts a fresh expansion, and a SAVED status reloads the JSON
            // file, subject to the maximum age.
            PlaylistStatus status = Audio600731_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the user hits the BACK button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the current activity is being paused.
     */
    @Override
    public void onPause() {
        // Saving the scroll position here covers every way of leaving the screen, since onPause
        // runs before stop or destroy.
        super.onPause();

        // Save playlist position.
        saveListPosition();

        // Prepare for us to know later if retaining instance.
        retainingInstance = false;
    }

    /**
     * Called on the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    public void onStop() {
        // Order: persist the playlist, cancel the cache task, release the service, then the
        // receivers, so no broadcast reaches views that are being torn down.
        super.onStop();

        // Save the playlist, if necessary.
        if (playlistExpandable && !Audio600731_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service, also while the bind is still pending.
        if (serviceBound || serviceBinding) {
            // Unbinding does not stop playback that was started with startService; playback can
            // continue while this screen is hidden.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clear the player service broadcast listener.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Clear the ringtone service broadcast listener.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Clear the playlist manager broadcast listener.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset the runtime view references.
        titleView = null;
        seekBar = null;

        // Stop the refresh button animation, if on.
        stopRefreshAnimation();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancelling the task and dropping the pending item keeps a late track info callback from
        // showing a dialog for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Stop the blinker, which would keep ticking on this activity's views.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        // Drop the service reference.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Notes that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is going through a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Only primitives, strings and the parcelable pendingItem are saved; the playlist itself
        // is restored from the manager or rebuilt in onCreate.
        super.onSaveInstanceState(outBundle);

        // Indicate whether the activity is waiting for a request.
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadStatusUrl);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // bundle gets no scroll value and onCreate falls back to zero.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save pieces of individual stream info for display when re-created.
        outBundle.putString("TrackInfoTitle", trackTitle);
        outBundle.putString("TrackInfoAlbum", trackAlbum);
        outBundle.putString("TrackInfoArtist", trackArtist);
        outBundle.putString("TrackInfoYear", trackYear);
        outBundle.putString("TrackInfoShoutcast", trackShoutcast);
        outBundle.putString("TrackInfoDescription", trackDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the play status text.
        outBundle.putString("StatusText", statusText);

    }

    /**
     * Restores saved state; nothing beyond the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
     }

    /**
     * Asks the manager to download and expand the playlist.
     */
    private void expandPlaylist() {
        // Expansion rebuilds the playlist from the track arrays through the manager, which answers
        // with PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING.
        Intent intent = new Intent("com.lorviDor.Audio600731.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio600731_PlaylistManager.class);

        // Create a new empty playlist and hand it to the manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The empty playlist gets the same folder, modes and id as the resource-built one, so the
        // expanded result is treated as the same playlist.
        builder.folder = "Audio600731/playlist_0";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager reads this static current playlist, so it must be set before startService
        // sends the intent.
        Audio600731_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600731_track_files);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600731_track_titles);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio600731_track_descriptions);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600731_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so load, expand and save
        // all work on one JSON file.
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio600731_playlist.json");
        // Asks the manager to write the expanded list right away, so the next start can load it
        // instead of expanding again.
        intent.putExtra("com.lorviDor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Animate the refresh button to show activity.
        startRefreshAnimation();
    }

    /** Refresh the playlist adapter. */
    private void refreshPlaylistAdapter() {

        // If there's no list view, there's nothing to do.
        if (recyclerView == null) {
            // Without a recycler there is no adapter to fill, and the autoplay below is also left
            // for a later call.
            return;
        }

        // Update the adapter
        if (recyclerView.getAdapter() == null) {

            // No adapter, attach a new one.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio600731);
            recyclerView.setAdapter(playlistAdapter);

        } else {

            // Update the old adapter with the rebuilt playlist.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        restoreListPosition();

        // If there's a track to start automatically, do it now.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {

                boolean needsLoading = true;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    needsLoading = false;
                }

                // Example: a stopped service plays the track; a service paused on another playlist
                // plays it too; a service paused on this playlist keeps its paused track.
                if (audioService.isStopped() || (audioService.isPaused() && needsLoading)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the launch request is not retried on
                // the next refresh.
                autoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay) {
                    // Returning here skips the reset below, but shouldAutoPlay is already false on
                    // this path.
                    return;
                }

                boolean needsLoading = true;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    needsLoading = false;
                }
                if (audioService.isStopped() || (audioService.isPaused() && needsLoading)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Called when user clicks on a list item.
     */
    @Override
    public final void onItemSelected(final int listIndex) {
        // A negative index cannot address a row.
        if (listIndex < 0) {
            return;
        }
        playTrack(listIndex);

        // The calls' results are not used.
        getEventName();
        getActivityTitleForAnalytics();

    }

    /** Plays the specified track number. */
    private void playTrack(final int listIndex) {
        // The current index is moved even when the lookup below finds no item.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        // Look up the item to play.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Items come from the adapter, which holds the same playlist the activity has just
        // attached.
        AudioItem item = playlistAdapter != null  ? playlistAdapter.getItem(listIndex) : null;
        if (item == null) {
            return;
        }

        // Attach the player service to current playlist.
        if (audioService != null) {
            // The service gets the whole playlist, not the single item, so next, previous and
            // repeat work within this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Play requested track using a "play" intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The play intent tells the service which row to start, by the same index the list
            // uses.
            intent.putExtra("com.lorviDor.extra.TRACK_INDEX", listIndex);
            startService(intent);

            // Forget title view reference, which will be stale.
            titleView = null;

            // If not bound, bind the service.
            if (!serviceBound) {
                // Binding with the play intent lets the connection callback refresh the UI once
                // the service is up.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /** Gets the shared preferences used to hold persistent values for properties. */
    private SharedPreferences getPrefs() {
        // A preferences file shared under one fixed name holds REPEAT_MODE and PLAYLIST_MODE,
        // apart from the per-activity file used for the list position.
        return getSharedPreferences("com.lorviDor.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode in the audio service, if it's connected, and updates the user interface.
     *
     * @param repeatMode The mode to set.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Set the service to new repeat mode.
        if (audioService != null) {
            // The service, the activity's playlist, the indicator and the saved preference are all
            // updated so they agree; getRepeatMode reads the preference first, so skipping the
            // save would undo the change on the next read.
            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator.
        updateRepeatIndicator(repeatMode);

        // Save the new repeat mode to shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new mode is stored before the toast is
                // shown.
                editor.commit();
            }
        }

        // Show message, too.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            // Menu picks pass null and show no toast; the indicator button passes a message.
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode in the audio service, if it's connected, and updates the user interface.
     *
     * @param shuffleMode The mode to set.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Set the UI playlist object. Shuffle it if requested.
        if (playlist != null) {
            // The activity's list is shuffled only when switching to SHUFFLE; going to SEQUENTIAL
            // only changes the mode field here.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If an audio service exists, update its playlist.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Shuffle the service's playlist, but only if it's not already the new shuffled list.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator(shuffleMode);

        // Save the new shuffle mode to shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // The shuffle mode is stored under the key PLAYLIST_MODE.
                editor.commit();
            }
        }

        // Show a message, too.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /** Gets the current playlist repeat mode. */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference, which defaults to OFF, wins; the playlist and the service are
        // consulted only when getPrefs yields no preferences object.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the current playlist shuffle mode. The saved preference wins over the playlist and the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved preference, defaulting to SEQUENTIAL, then the
        // playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Retrieves from shared preferences the saved repeat mode.
     *
     * @return The saved repeat mode (OFF if none is saved), or null if the preferences are unavailable.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    /**
     * Retrieves from shared preferences the saved shuffle mode.
     *
     * @return The saved shuffle mode (SEQUENTIAL if none is saved), or null if the preferences are unavailable.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    /**
     * Restores the scroll position from shared preferences.
     */
    private void restoreListPosition() {

        // Get the preferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is the activity's own preferences file, apart from the one getPrefs
        // returns.
        if (prefs != null) {

            // Scroll list to show the saved item.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // With no saved value the list scrolls to row 0, its top.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the scroll position, current track and player state in shared preferences.
     */
    private void saveListPosition() {

        // Find the index of the top-most item.
        if (layoutManager != null) {
            // NO_POSITION: no item is fully visible, e.g. an empty list or one row taller than the
            // screen; 0 is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: a list whose first fully visible row is 7 saves 7; an empty list saves 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save list view position for when the activity starts later.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the current play state.
                    if (playlist != null) {
                        // The playback state name and current track index are stored beside the
                        // scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Options menu
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Called when the options menu is first created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Create the standard options menu.
        MenuInflater menuInflater = getMenuInflater();
        // Items are removed from the inflated menu rather than hidden, so later lookups of a
        // removed id return null.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the share menu item.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share item is pinned to the toolbar as an action with its share icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show or hide the refresh menu item.
        if (needRefreshAction) {
            // Keeping the item reference lets startRefreshAnimation run now; a request made before
            // the menu existed is honoured here through startProgressWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            // The reference is dropped with the item, so the refresh animation calls find nothing
            // to animate.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Called when the options menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Get submenu for the shuffle item.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {

                // Determine what should be checked.
                int checkID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                // Set the check mark.
                item = subMenu.findItem(checkID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

         // Get submenu for the repeat item.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {

                // Determine what should be checked.
                int checkID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    case ONE_TRACK:
                        checkID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkID = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                // Set the check mark.
                item = subMenu.findItem(checkID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This method is called whenever an options item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled stays false for ids not matched here, and for the shuffle entries, so
        // super.onOptionsItemSelected also gets those items.
        boolean handled = false;
        switch (item.getItemId()) {

            // Set repeat mode.
            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Set shuffle mode.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:

                // Capture the current list view scroll position.
                saveListPosition();

                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service using its own stop action.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio600731.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls the list to the current track; with none, says so.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Scrolls so the current track's row is on screen.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    final String msg = getString(R.string.no_current_track);
                    Toast.makeText(Audio600731.this, msg, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.share:
                // Example: with a service track titled Song whose item shows its url, the message
                // is the listening_to string filled with Song, a space, then the url.
                String message = "";

                // First, see if there's anything playing on the audio player track.
                if ((audioService != null) && audioService.hasTrack()) {

                    // Append title and url, if any.
                    String title = audioService.getTrackTitle();
                    // The no_track placeholder is not shared as a title.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.url;
                    }
                } else {

                    // See if anything is current in the playlist.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // With no service track, the playlist's current item gives the text
                        // through getNowPlayingText.
                        message = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // If still nothing to share, share the app.
                if (message.length() == 0) {
                    // With nothing else to say, the message names the app.
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                // Create intent to share the text via other apps.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }

        // Return result. If we handled it here, we're done.
        return handled || super.onOptionsItemSelected(item);
    }

    /** Indicates whether the service is playing the current playlist. */
    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing; otherwise the activity's and the service's playlists
        // are compared with isSameAs.
        boolean isPlaying = false;
        if ((audioService != null) && (playlist != null)) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Builds the context menu for a list item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

        // Each entry added here carries the list index as its item id and the action as its group
        // id, which onContextItemSelected reads back.
        if (playlist == null) {
            return;
        }

        // Look up the selected item by the context menu's position value.
        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // With an item the header is its title and the track info entry is added;
                // otherwise a generic header is shown.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, as checked by isCellularNetwork.
            if (ringtoneEnabled && isCellularNetwork()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A context menu item was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The list position is all that matters for what we do below.
        int index = item.getItemId();
        // An item id of -1 carries no list index, so it goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Do actions.
        Intent intent;
        switch (item.getGroupId()) {

            // Save the selected ringtone in device storage.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // When settings can be written the storage permission is checked next;
                    // otherwise the user is first sent to the write settings screen, and
                    // onActivityResult resumes with requestWritePermission.
                    if (canWriteSettings()) {
                        requestWritePermission(Audio600731.MENU_GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettings(Audio600731.MENU_GROUP_RINGTONE, index);
                    }
                }
                break;

            // Save the selected notification sound in device storage.
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(Audio600731.MENU_GROUP_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(Audio600731.MENU_GROUP_NOTIFICATION, index);
                    }
                }
                break;

            // Save the selected alarm sound in device storage.
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(Audio600731.MENU_GROUP_ALARM, index);
                    } else {
                        requestWriteSettings(Audio600731.MENU_GROUP_ALARM, index);
                    }
                }
                break;

            // Share the item.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // The share intent is started only when an item was found; a missing playlist
                    // or item shows a toast instead.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Show track info.
            case MENU_GROUP_TRACK_INFO:
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Queue the file and play it after download.
            case MENU_GROUP_QUEUE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams can be queued.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones,
                        // since PendingIntents that match in intent and request code are reused.
                        final int queueId = IdGenerator.nextId();
                        Playlist thisPlaylist = playlist;
                        final String ourTitle = audioItem.title;
                        intent = new Intent("com.lorviDor.audio.action.PLAY", null, Audio600731.this,
                                AudioService.class);
                        intent.putExtra("com.lorviDor.extra.TRACK_INDEX", index);
                        intent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            intent.putExtra("com.lorviDor.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        intent.putExtra("com.lorviDor.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio600731_PlaylistManager.getActionPrefix());
                        if ((ourTitle != null) && !ourTitle.isEmpty()) {
                            intent.putExtra("com.lorviDor.extra.TITLE", ourTitle);
                        }
                        Intent managerIntent = Audio600731_PlaylistManager.createLoadIntent(Audio600731.this,
                                "Audio600731_playlist.json");
                        // The service also gets a PendingIntent that loads the saved playlist
                        // through the manager.
                        intent.putExtra("com.lorviDor.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                .getService(Audio600731.this, IdGenerator.nextId(), managerIntent, 0));
                        // The play intent is wrapped so the cache service can start playback once
                        // the download finishes.
                        final PendingIntent serviceIntent = PendingIntent.getService(Audio600731.this, queueId,
                                intent, 0);
                        if (serviceIntent != null) {
                            // A connected cache service queues the download directly; otherwise
                            // the cache service is started with a DOWNLOAD intent carrying the url
                            // and the same play intent.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.url, false, true, serviceIntent);
                            } else {

                                intent = new Intent("com.lorviDor.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorviDor.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.lorviDor.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorviDor.extra.AUTOPLAY_INTENT",
                                        serviceIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(Audio600731.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download the file.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Same rule as queueing: a cacheable item that is not a live stream.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        } else {

                            intent = new Intent("com.lorviDor.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorviDor.extra.FROM_URI", audioItem.url);
                            // AUTOPLAY false asks for the download without playback afterwards.
                            intent.putExtra("com.lorviDor.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel the download.
            case MENU_GROUP_CANCEL:
                // Cancelling needs the connected cache service; without it nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Start playing the file.
            case MENU_GROUP_PLAY:
                // Play and resume both go through playTrack, which restarts the service on that
                // row.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Start playing the file.
            case MENU_GROUP_RESUME:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause the playing file.
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service is playing this playlist and the row is
                // playable.
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayable(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio600731.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop the playing file.
            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayable(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio600731.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Reset the playback position of the file.
            case MENU_GROUP_RESET:
                if ((audioService != null) && (playlist != null)) {
                    boolean shouldUpdateList = false;
                    // When the service plays this playlist it seeks to zero and the saved progress
                    // is cleared; otherwise only the cache's saved progress is cleared.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        shouldUpdateList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        shouldUpdateList = true;
                    }

                    if (shouldUpdateList) {
                        // A full repaint lets the rows show the cleared progress.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete a cached file.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // A connected cache service deletes directly; otherwise a DELETE intent
                        // starts it.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {

                            intent = new Intent("com.lorviDor.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorviDor.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            // No item matches: let the superclass handle it.
            default:
                return super.onContextItemSelected(item);
        }
        // Every group matched above counts as handled.
        return true;
    }

    /** Requests storage permission if needed, then sets the sound. */
    private void requestWritePermission(final int requestCode, final int trackIndex) {
        // Stored first because the dialog listeners and onRequestPermissionsResult run later and
        // read these fields, not the parameters.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // See if we need to request permission.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, an explanation dialog comes before the system
            // request; OK requests the permission, and any other button or a cancel clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio600731.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission has already been granted.
            switch (requestCode) {
                // Example: MENU_GROUP_ALARM with the permission already granted calls setAsSound
                // with TYPE_ALARM at once and clears the pending state.
                case MENU_GROUP_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Shows a dialog to ask for a permission. */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; its switch tells them apart by the button value.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /** Called after permission request dialog is closed. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                // An empty grantResults means the request was interrupted, so the sound is set
                // only on an explicit grant of the first permission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared on every return, granted or not, so a stale request is not reused.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /** Asks the user to allow writing system sound settings. */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Stored first because onActivityResult continues the flow with these values after the
        // settings screen.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Request permission to write settings.
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write settings screen for this app's own package; request code
                        // 50 is matched in onActivityResult.
                        intent.setData(Uri.parse("package:com.lorviDor"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /** Indicates whether the app can write system settings. Returns true for older Android versions. */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no separate runtime check, so writing settings counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /** Fills in the track info fields and shows the track info dialog. */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        // Clearing the pending request first marks the fetch as finished before the UI is updated.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting to the main-thread handler moves all view and dialog work onto the UI
            // thread, whatever thread the callback came from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch
                    // creates a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String lineSep = System.getProperty("line.separator");

                    // For a stream with station info, add the station name and listener statistics.
                    if ((info != null) && (info != DownloadResult.empty())) {
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A nonzero stream status reads as online, zero as offline; listener
                        // counts and bitrate follow, each on its own line.
                        trackShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep;
                        trackShoutcast = trackShoutcast + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSep;
                        trackShoutcast = trackShoutcast + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSep;
                        trackShoutcast = trackShoutcast + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSep;
                        trackShoutcast = trackShoutcast + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Reset scroll position and show the dialog.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The result is discarded; lastBadStatusUrl is never updated here.
                    mayHaveStatusPage(item.url);
                }
            });
        }
    }

    /** Ends the pending track info request. */
    void clearTrackInfo() {
        // Ends the pending request without showing a dialog.
        pendingTask = null;
        pendingItem = null;
    }

    /** Makes the track info dialog show its new fields from the top. */
    void updateTrackInfoViews() {
        // Zero makes the next onPrepareDialog scroll the info to its top.
        trackInfoScrollY = 0;
    }

    /** Drops the track info dialog, so that the next show builds it afresh. */
    void refreshTrackInfo() {
        // A removed managed dialog is rebuilt by onCreateDialog on its next show.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Indicates whether the url is not null and not the last one whose status page failed. */
    private boolean mayHaveStatusPage(String url) {

        // If not null and different, return true.
        if ((url != null) && (!url.equals(lastBadStatusUrl))) {
            // Example: url a with lastBadStatusUrl a gives false; url b gives true; a null url
            // gives false.
            return true;
        }

        // Not new.
        return false;
    }

    /** Called once per dialog, and maybe not again. Use it to set up the dialog. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog, which is why the
        // progress dialog is removed after each fetch.
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:

                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear showingTrackInfo, so
                                    // onPrepareDialog leaves the views alone afterwards.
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

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog;
                        // with no task running the dialog is just cancelled.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Provides just-in-time data for the track info dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show, so the text reflects the current track fields even when the
        // dialog object is reused.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {

                // Title.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: a non-empty value shows its heading, divider and
                // text, and an empty or null one hides all three.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (scView != null) {
                        scView.setText(trackShoutcast);
                        scView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (scView != null) {
                        scView.setVisibility(View.GONE);
                    }
                }

                // Description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the new text is laid out, since scrolling before
                            // layout could not reach positions past the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Starting the fetch here ties it to the progress dialog being shown; pendingItem was
            // set by the context menu or restored from the bundle.
            final AudioItem item = pendingItem;
            if (item != null) {

                if (item.source.isLive()) {

                    // Live stream: fetch station info if the page is new.
                    if (mayHaveStatusPage(item.url)) {
                        pendingItem = item;
                        final HtmlFetchTask.DownloadListener resultHandler = new Audio600731_StreamStatusListener(this, item);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(resultHandler);
                        pendingTask = htmlFetchTask;
                        // The listener ends the flow in showTrackInfo, which clears pendingTask.
                        htmlFetchTask.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                // Files that are not live streams get their tags read, from app assets when
                // isAsset is true, otherwise from the url.
                pendingItem = item;
                final LoadCallback resultHandler = new Audio600731_TrackTagsCallback(this, item);

                if (item.isAsset()) {
                    AssetTagTask assetTagTask = new AssetTagTask(resultHandler);
                    pendingTask = assetTagTask;
                    try {
                        String assetFile = item.url;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder Audio600731/playlist_0 and url a.mp3 open the asset
                        // Audio600731/playlist_0/a.mp3; an empty or null folder opens a.mp3.
                        if ((folder != null) && !"".equals(folder)) {
                            assetFile = folder + "/" + assetFile;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(assetFile);
                        assetTagTask.execute(fd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio600731_PlainTrackInfo(this, item));
                        }
                        return;
                    }
                }
                RemoteTagTask streamInfoTask = new RemoteTagTask(resultHandler);
                pendingTask = streamInfoTask;
                streamInfoTask.execute(item.url);
                return;
            }

            // Nothing to fetch; remove the progress dialog.
            if (handler != null) {
                handler.post(new Audio600731_TrackInfoFailure(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Returning from the write settings screen.
        if (requestCode == 50) {

            // Back from the settings screen, the app checks again, since the result code does not
            // say whether permission was given.
            if (canWriteSettings())  {

                // Resumes the pending action at the storage permission step with the saved code
                // and track.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestWritePermission(permissionRequestCode, pendingTrackIndex);
                }

            } else {

                // Permission not granted; forget the request.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /** Returns true if the device has a phone radio, or the telephony service is unavailable. */
    private boolean isCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as cellular; only a phone type of NONE returns false.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

    }

    /** Sets a ringtone, notification or alarm sound. */
    private void setAsSound(int index, final int type) {
        // Checks in order: mounted external storage, a playlist, a valid item, not a live stream,
        // and for a ringtone a phone radio; each failure shows a toast naming what stopped it.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularNetwork() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the sound type as
                        // extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorviDor.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorviDor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorviDor.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast
                    .LENGTH_LONG).show();

        }
    }

    /** Returns the localized name for a ringtone type. */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three ringtone types reach a return; any other type throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /** Indicates whether external storage is available for reading and writing. */
    private static boolean isExternalStorageMounted() {
        // Mounted means readable and writable; read-only or absent media return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns a text string describing an item and its optional artist, album and year values. If
     * the item shows its url, the url is appended to the title.
     */
    private String getNowPlayingText(AudioItem item) {
        // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); title Song
        // alone gives Song. With no title the url is used alone. The result is always wrapped in
        // the listening_to string.
        String text = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                text = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }

                // Append the url if it should not be hidden.
                if (item.showsUrl()) {
                    // The url goes after a space, outside the parentheses.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else if ((item.url != null) && (item.url.length() > 0)) {
                text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Refresh animation
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /** Starts the refresh animation, or remembers to start it once the menu item exists. */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
             // Starts the menu item's action view animation; the collapse call in
             // stopRefreshAnimation ends it.
             refreshMenuItem.expandActionView();
             // Cleared because the animation is running, so onCreateOptionsMenu will not start it
             // again.
             startProgressWhenReady = false;
        } else {
            // No menu item yet; onCreateOptionsMenu starts the animation once it finds the item.
            startProgressWhenReady = true;
        }
    }

    /** Stop the refresh animation, if any. */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        // Cleared even without an item, so a pending start is dropped as well.
        startProgressWhenReady = false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Player UI
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the UI based on the current state of the player.
     */
    private void updatePlayerUi() {
        // Without a seek bar in the layout the whole update is skipped.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            boolean playerStopped = true;
            // Seek bar and times are filled only when the service plays this playlist; every other
            // case falls to the stopped branch below.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                playerStopped = false;
                if (audioService.hasTrack()) {

                    // Initialize max duration.
                    seekBar.setMax(audioService.getDuration());

                    // Initialize the track title, unless one is already shown.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Initialize current and total track time.
                    int pos = audioService.getPosition();
                    // -1 marks an unknown position or duration, shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start the progress updater.
                    if (audioService.isPlaying()) {
                        // The updater reposts itself every second while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Catch user input.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeking only applies to this playlist; the time label still
                                // follows the user's drag.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the player buttons depending upon whether anything is playing.
                setPlayingButtons(audioService.isPlaying());

            }
            // Covers a missing service or a service playing another playlist: controls are reset,
            // blinking stops and rows are repainted without playing marks.
            if (playerStopped) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayingButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Repaint the list view.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Starts a worker to load the current playlist. */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.lorviDor.Audio600731.PlaylistManager.action.LOAD", null, this,
                Audio600731_PlaylistManager.class);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio600731_playlist.json");
        // The maximum age passes to the manager, which decides whether the saved file is recent
        // enough.
        intent.putExtra("com.lorviDor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Starts a worker to save the current playlist, which is a JSON file. */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorviDor.Audio600731.PlaylistManager.action.SAVE", null, this,
                Audio600731_PlaylistManager.class);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio600731_playlist.json");
        // The manager reads the static current playlist, so it must be set before the service
        // starts.
        Audio600731_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a new playlist to the audio service, keeping the service's current track where possible.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Both call sites pass the playlist field itself, so playlist and newPlaylist are the same
        // object here.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service's playlist does not match the activity's, the new list is
                // attached only if it is the same playlist as the service's; the service's current
                // track is then carried over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // If the service's current item isn't the one at its index, look it up in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service's index is -1, or its item at that index differs
                    // from the item it is playing, the playing item is searched in the new list by
                    // item and then by url; not found gives -1 and no index change.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show it.
                newPlaylist.playbackState = audioService.getState();

            }
            // When the service had no playlist it is attached directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** PlaylistManager receiver. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles playlist load, expand, save and error broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.lorviDor.Audio600731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // Note whether or not we were playing the current playlist.
                boolean wasPlaying = false;
                if (audioService != null) {
                    // Computed before playlist is replaced, so it compares the service against the
                    // old list; a service with no playlist counts too.
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }

                // The modes are read before the swap, so saved preferences, or the old list's
                // modes, carry over to the loaded one.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio600731_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // Save playlist and set repeat/shuffle.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Flush updated playlist to disk.
                    savePlaylist();

                    // We were playing the current playlist. Ask service to prepare our updates.
                    if (wasPlaying) {
                        // audioService is non-null here, since wasPlaying is true only when it
                        // was.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // Resumes blinking for a paused service, since the pause broadcast may have
                    // come before this list arrived.
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.lorviDor.Audio600731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {

                // Start expanding immediately.
                expandPlaylist();

            } else if ("com.lorviDor.Audio600731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                // Note whether or not we were playing the current playlist.
                boolean wasPlaying = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio600731_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // Save playlist and set repeat/shuffle.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // We were playing the current playlist. Ask service to prepare our updates.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // Ends the refresh animation even when no playlist was handed back.
                stopRefreshAnimation();

            } else if ("com.lorviDor.Audio600731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do.
            } else if ("com.lorviDor.Audio600731.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                PlaylistStatus status;
                String statusName = intent.getStringExtra("com.lorviDor.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // A failed expansion ends the refresh animation; load and save errors
                            // change nothing on screen.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * SetRingtone receiver. NOP stub.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.lorviDor.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // Do nothing for now.
            } else if ("com.lorviDor.SetRingtoneService.ERROR".equals(intentAction)) {
                // Do nothing for now.
            }
        }
    }

    /**
     * Audio Cache receiver. NOP stub.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Task that syncs the cache entries of the playlist items with the files and the player service.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {

        /**
         * Parent activity.
         */
        Audio600731 activity;

        /**
         * Runs on the UI thread after doInBackground(Object[]...).
         */
        @Override
        protected final void onPostExecute(Object modified) {
            // The boolean comes back boxed; true asks for a full repaint unless the task was
            // cancelled.
            if (!isCancelled() && (Boolean) modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Called when the task is cancelled while running.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * The worker task that may take a long time to run.
         */
        @Override
        protected final Object doInBackground(Object[] notUsed) {
            // Runs on a worker thread and reads the activity's playlist and services directly; the
            // loop checks isCancelled to stop early.
            boolean modified = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {

                boolean fileCaching = NetworkUtils.isStorageAvailable();
                boolean fileDownloading = NetworkUtils.isNetworkAvailable();

                if (activity.audioService != null) {

                    // Iterate through all items.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item is compared
                    // against every row instead of the real one.
                    AudioItem audioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {

                        // Skip null items.
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean isPlaying = item.isSameAs(audioItem);

                        // See if the item should be updated.
                        if (activity.cacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // Saved entries whose file is gone are no longer downloaded.
                            if (cacheItem.saved) {

                                boolean result = fileCaching && (activity.cacheService != null) && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0) && new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!result) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

                                boolean result = fileCaching && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (result) {

                                    // Change entry from "downloaded" to "saved".
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {

                                    // Remove the downloaded status to clean up entry.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                modified = true;
                            }

                            // Check for new queued items to download.
                            CacheItem.Status status = cacheItem.status;
                            // Queued entries start downloading once the network is available, for
                            // cacheable items that are not live streams.
                            if (fileDownloading && (status == CacheItem.Status.QUEUED)) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            } else if ((status == CacheItem.Status.PLAYING)
                                    || (status == CacheItem.Status.STREAMING)) {
                                // If the item is marked playing or streaming but isn't, reset it.
                                if (!playingThisPlaylist || !isPlaying) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The item being actively played has its status set.
                        if (playingThisPlaylist && isPlaying) {
                            boolean modify = true;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                } else {
                                    modify = false;
                                }
                            }
                            modified = modify ? true : modified;
                        }
                    }
                } else {

                    // No player service: iterate through all items.
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {

                        // Skip null items.
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String key = item.url;

                        // See if the item should be updated.
                        if (activity.cacheService.isItemPresent(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);

                            // Saved entries whose file is gone are no longer downloaded.
                            if (cacheItem.saved) {

                                boolean result = fileCaching && (activity.cacheService != null) && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0) && new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!result) {
                                    activity.cacheService.setDownloaded(key, false);
                                    modified = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

                                boolean result = fileCaching && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (result) {

                                    // Change entry from "downloaded" to "saved".
                                    activity.cacheService.setDownloaded(key, true);
                                } else {

                                    // Remove the downloaded status to clean up entry.
                                    activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed for the Object result type.
            return modified;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Button click handler
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /** Called when the user clicks a button. Perform the action that corresponds to it. */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {

                // Set up playlist again.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Play resumes at the playlist's current row, or row 0 without a playlist.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.lorviDor.extra.TRACK_INDEX", index);
                intent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the
            // activity's list cursor moves and the rows repaint, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio600731.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // A MANUAL advance moves the cursor as a user step.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio600731.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast naming the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Shows the play or the pause button based on whether currently playing.
     *
     * @param isPlaying True if the player is playing.
     */
    private void setPlayingButtons(boolean isPlaying) {
        // Example: a service playing another playlist still shows play, not pause, here.
        boolean currentPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indShuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indShuffleBtn != null) {
            // SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other mode
            // reset the icon and tint it inactive.
            switch (shuffleMode) {

                case SEQUENTIAL:
                    indShuffleBtn.setImageDrawable(getResources()
                            .getDrawable(com.lorviDor.R.drawable.ic_shuffle_black_24dp));
                    indShuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indShuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indShuffleBtn.setImageDrawable(getResources()
                            .getDrawable(com.lorviDor.R.drawable.ic_shuffle_black_24dp));
                    indShuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indRepeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (indRepeatBtn == null)
            return;

        // ONE_TRACK uses its own icon; ALL_TRACKS and ONE_TRACK are tinted active, OFF and other
        // modes inactive.
        switch (repeatMode) {
            case OFF:
                indRepeatBtn.setImageDrawable(getResources().getDrawable(com.lorviDor.R.drawable.ic_repeat_black_24dp));
                indRepeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indRepeatBtn.setImageDrawable(getResources().getDrawable(com.lorviDor.R.drawable.ic_repeat_black_24dp));
                indRepeatBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indRepeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indRepeatBtn.setImageDrawable(getResources().getDrawable(com.lorviDor.R.drawable.ic_repeat_one_black_24dp));
                indRepeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indRepeatBtn.setImageDrawable(getResources().getDrawable(com.lorviDor.R.drawable.ic_repeat_black_24dp));
                indRepeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }

    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {

            // If undefined, create a new Toast to show the message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // If in good shape, display the new message.
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    private void setTotalTimeText(String timeText) {
        // Looked up once and cached; later calls reuse the view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view check, so the title is saved in the bundle even
        // without a view.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops blinking the current time text and leaves it shown, in case it was hidden mid-blink.
     */
    private void stopBlinking() {
        // The text is left visible, since the blinker may have stopped while it was hidden.
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fixed answers to configuration hooks the superclass asks for.
     */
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The body is empty, so nothing runs here when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /** Blinks the current time text. */
    private BlinkTimer timeBlinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // Example: with timeBlinkVisible false, a tick hides the time and sets the
                        // flag to true, so the next tick shows it again.
                        currentTimeView.setVisibility(timeBlinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            });

    /** Updates the seek bar and current time while playing. */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // A null service or seek bar, or a service no longer playing, ends the self-posting
            // chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // A -1 position is passed on; ProgressBar clamps it to 0.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Repeat every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Receives state broadcasts from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /** Called to update the UI whenever the service broadcasts that state has changed. */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignore if the service is not playing the current playlist.
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so another list's state does not
            // disturb this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorviDor.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.lorviDor.extra.STATE");
                intent.getIntExtra("com.lorviDor.extra.PLAYER_TYPE", 0);

                // Update the player UI based on the current state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Shows pause as soon as preparing begins and restarts the time display at
                        // 0:00.
                        setPlayingButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi fills the seek bar and duration and starts the progress
                        // updater.
                        updatePlayerUi();
                        setPlayingButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        setPlayingButtons(false);
                        if (timeBlinker != null) {
                            // Blinking marks a paused position.
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayingButtons(false);
                        stopBlinking();

                        // Clear a stale title.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Repaint the list view.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change repaints every row so play markers follow the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorviDor.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.lorviDor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.lorviDor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.lorviDor.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a stopped service blanks any other
                // title already shown.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {

                    // If stopped and a title other than No Track is shown, clear it.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.lorviDor.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing for now.
            } else if ("com.lorviDor.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lorviDor.extra.ERROR_MESSAGE");
                // An error message replaces the title, so the user sees it in the control bar.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
