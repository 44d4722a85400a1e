/*
 * Shows an audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * mirroring the service's state in a bar of music controls: seek bar, elapsed and total time,
 * title text, play or pause, previous and next, shuffle and repeat. The playlist comes either
 * straight from string-array resources or, when those resources mark it expandable, from
 * Audio602405_PlaylistManager, which loads, expands and saves a JSON file and answers through
 * local broadcasts. onStart binds the service and registers three broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them. The connection callback reconciles the
 * activity's playlist with the service's before starting any requested autoplay. Long-pressing a
 * row offers track info, sharing, cache actions and setting a track as a system sound, while
 * shuffle and repeat modes persist in shared preferences.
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

/**
 * Acts as the click listener for every music-control button and as PlaylistAdapter's row-tap and
 * context-menu listener, so all user input funnels through onClick, onItemSelected,
 * onCreateContextMenu and onContextItemSelected below. Most view fields are looked up lazily and
 * may be null, so each use is guarded.
 */
public class Audio602405
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    // Used to manage the parent activity:
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    
    /**
     * -1 marks the accent colour as not yet resolved; onCreate fills it from
     * AppUtils.getAccentColor, and it is later passed to AppUtils.getAppName when a share has no
     * track text.
     */
    int accentColor = -1;
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a colour other than -1, and then
     * used as the background of the music controls.
     */
    private int toolbarColor;
    
    // Colors of the music controls; replaced once the toolbar theme or swatch is known:
    private int toolbarTextColor = -536870913;
    /**
     * toolbarTextColor tints the main controls and text, while toolbarAltColor tints the shuffle
     * and repeat indicators in their off state. applyToolbarColors sets the alt colour to the text
     * colour and then, when a toolbar theme exists, to that theme's secondary colour.
     */
    private int toolbarAltColor = -536870913;
    
    // Handle to receive broadcasts from the playback service.
    private AudioServiceReceiver audioServiceReceiver;
    // Handle to receive broadcasts from SetRingtoneService:
    private SetRingtoneReceiver setRingtoneReceiver;
    // Handle to receive broadcasts from Audio602405_PlaylistManager:
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Used to register to receive broadcasts from the app's services:
    private LocalBroadcastManager broadcastManager;
    
    // Misc references to views in the UI:
    private SeekBar seekBar;
    /**
     * These view references are filled lazily by setCurrentTime, setTotalTime, setTrackTitle and
     * setPlayPauseVisibility, so each stays null until first used, or for good when the layout
     * lacks the view.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    // The RecyclerView showing the playlist:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Held only while the options menu contains the refresh item; showRefreshButton and
     * hideRefreshButton expand and collapse its action view, and a null value makes
     * showRefreshButton defer through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    
    // The AudioService implementing the playback. audioService is null when the activity
    // has not been bound to the service.
    private AudioService audioService;
    
    /**
     * Set when cacheConnection connects. While it is null, the cache entries of the context menu
     * fall back to starting AudioCacheService with an intent, and pausing a download does nothing.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper; showTrackInfo and the lookup error paths use it to run dialog work
     * there.
     */
    private final Handler handler = new Handler();
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so its background loop, which checks isCancelled on every
     * item, stops touching the playlist once the activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheApi;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    
    // The playlist:
    private Playlist playlist;
    
    // Used to blink the current time display while paused.
    private boolean blinkOn = false;
    
    // Text shown in the track title view:
    private String statusText;
    
    /**
     * Inflated by onCreateDialog for dialog 2, then read by onPrepareDialog to fill the sections
     * and by onSaveInstanceState to capture the scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * These strings fill the track info dialog. onPrepareDialog hides the heading, divider and
     * text of any section whose string is null or empty, and all of them are carried through
     * recreation in the saved bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info lookup is in progress. A non-null value is saved as a parcelable and,
     * after recreation, makes onCreate treat track info as being restored, which changes the age
     * passed to loadPlaylistFile.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL for which mayHaveStatusPage returns false, so dialog 3 skips fetching its
     * status page. Being volatile, a write made on one thread is seen by reads on another.
     */
    volatile String lastBadStatusUrl;
    /**
     * True while the track info dialog should be on screen; onPrepareDialog fills dialog 2 only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    
    /**
     * True when the playlist comes from Audio602405_PlaylistManager rather than straight from
     * resources. It decides whether onStop saves the file and whether onRestart reloads or
     * expands, and it is kept in the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    
    /**
     * Records a showRefreshButton request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is known, and hideRefreshButton clears
     * it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    
    /**
     * One Toast is reused, so quick successive mode changes replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding marks a
     * bindService call still waiting. onStart checks both to avoid a second bind, and onStop
     * unbinds if either is set, because the connection may not have arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context menu
     * and the share item of the options menu; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    
    /**
     * The context-menu case (1 ringtone, 2 notification, 3 alarm) and the playlist index waiting
     * on a permission; -1 in both means nothing is pending. Grant, refusal and cancellation all
     * reset both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    
    /**
     * Display rotation recorded in onCreate; -1 means it has not been read.
     */
    private int lastRotation = -1;
    /**
     * Index taken from the AutoPlayTrack intent extra, -1 when absent. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both the playlist and the service
     * plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each put and get must
     * use the same key, or the restored value silently falls back to null, false or 0.
     */
    static final String ShowingTrackInfo = "ShowingTrackInfo";
    static final String TrackInfoTitle = "TrackInfoTitle";
    static final String TrackInfoAlbum = "TrackInfoAlbum";
    static final String TrackInfoArtist = "TrackInfoArtist";
    static final String TrackInfoYear = "TrackInfoYear";
    static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    static final String TrackInfoDescription = "TrackInfoDescription";
    static final String TrackInfoScrollY = "TrackInfoScrollY";
    static final String GettingTrackInfo = "GettingTrackInfo";
    static final String LastBad7Html = "LastBad7Html";
    static final String StatusText = "StatusText";
    
    /**
     * Keys in the named preferences store that hold the enum constant names of the repeat and
     * shuffle modes; loading uses valueOf, so a stored string must match a current constant name
     * exactly.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    
    /**
     * Connection for the playback service. Its callbacks arrive on the main thread after
     * bindService, which can be before or after the playlist exists, so the code below handles
     * both a ready and a missing playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service runs in our own process, so the binder gives direct access to it:
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // With audioService now set, this redraws the seek bar, times, title and play or pause
            // button from the service's state.
            refreshPlaybackUi();
            traceUi();
            
            // If the service is already paused on this same playlist, the time display resumes
            // blinking, since no STATE_CHANGED broadcast will come for a pause that happened
            // earlier.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. When the service already holds an equivalent,
            // non-empty list, the activity adopts the service's instance so both share one object
            // with its current index and playback state, and the adapter shows it. startIndex is
            // reset to 0 either way.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it takes the activity's
                    // playlist; isCacheEnabled returns false, so auto-start is switched off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();

                // An explicit track from the launch intent takes priority over pendingAutoPlay,
                // and both are cleared after use so a later reconnection does not start playback
                // again. This only runs when the playlist already exists; otherwise
                // refreshPlaylistView performs the autoplay once the playlist arrives.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            // Icons are refreshed last, after the playlist has been reconciled, so they reflect
            // the modes of whichever list is now shared.
            updateModeIcons();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The framework only calls this when the connection is lost unexpectedly, not after
            // unbindService, which is why onStop clears the binding flags itself.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, which, like the playback service, hands back its instance
     * through ServiceBinder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio602405_cache.dat");
            isCacheEnabled();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache API depends on the cache service, so it is dropped together with the binding.
            cacheApi = null;
            isCacheEnabled();
        }
    };
    
    // Blinks the current time display while paused:
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // currentTimeView stays null until setCurrentTime has looked it up, so ticks before
            // that do nothing.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Self-rescheduling updater: each run reads the position and, only while the service reports
     * playing, posts itself again 1000 ms later on the seek bar. Once playback pauses or stops the
     * chain ends, and refreshPlaybackUi starts it again when a Playing state arrives.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressMillis = audioService.getPosition();
                    // Progress and max are both in milliseconds, since refreshPlaybackUi sets max
                    // to getDuration, so a position of 75,000 in a 300,000 ms track puts the thumb
                    // a quarter of the way. getPosition returns -1 when there is no position, and
                    // the time text then falls back to 0:00.
                    if (progressMillis != -1) {
                        seekBar.setProgress(progressMillis);
                        setCurrentTime(formatTime(progressMillis));
                    } else {
                        seekBar.setProgress(progressMillis);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Run again in 1 second:
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                traceUi();
            }
        }
    };
    
    @SuppressWarnings("RedundantMethodOverride")
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio602405_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * audio_main must contain R.id.recycler, because onCreate uses it without a null check; the
     * other views are looked up with guards.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Builds the controls and list, restores saved state, then obtains the playlist: straight from
     * resources, by asking the playlist manager to load the saved file, or, when the manager is
     * already busy, by waiting for its broadcast. Playback state is only filled in once the
     * service binds after onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager used to receive messages broadcast by the app's services:
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio602405_activity_title);
        
        // Inflate the music_controls view:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated once; with the inflated id set to NO_ID the inflated root keeps
        // whatever id its own layout gives it instead of taking the stub's id.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Set up button listeners:
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // The buttons may already have been found by setPlayPauseVisibility, so lookups only
        // happen while the fields are null; every button that exists gets this activity as its
        // click listener.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        // Shuffle and repeat buttons:
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        
        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
        // it can skip a full relayout on adapter updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        
        // Restore the state that got saved in onSaveInstanceState:
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. A pending lookup item alone is enough to set
        // restoringTrackInfo, which selects the zero age for the playlist load below.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStatusUrl = savedInstanceState.getString(LastBad7Html);
            this.pendingItem = savedInstanceState.getParcelable(GettingTrackInfo);
            if (this.pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            this.infoTitle = savedInstanceState.getString(TrackInfoTitle);
            this.infoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            this.infoArtist = savedInstanceState.getString(TrackInfoArtist);
            this.infoYear = savedInstanceState.getString(TrackInfoYear);
            this.infoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            this.infoDescription = savedInstanceState.getString(TrackInfoDescription);
            this.trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
            this.statusText = savedInstanceState.getString(StatusText);
            // Only a saved non-null status is written back, so a fresh start keeps the layout's
            // own title text until the service reports.
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        
        Intent intent = getIntent();
        // A missing AutoPlayTrack extra gives -1; a valid index is played once the service binds
        // or the playlist arrives, whichever comes second.
        if (intent != null)
        {
            // Look for AutoPlayTrack:
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        
        // If the manager is not already loading or expanding, this activity starts the work
        // itself; otherwise it waits for the manager's broadcast instead of starting a second job.
        if (!Audio602405_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602405_track_types, R.array.Audio602405_track_files);
            
            if (playlistExpandable)
            {
                this.needRefreshAction = true;
                
                // Reload regardless of the file's age when restoring the track info:
                long maxAgeMillis = 24L*60L*60L*1000L;
                // maxAgeMillis starts at 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, and becomes
                // 0 when track info is showing or being restored.
                if (this.showingTrackInfo || restoringTrackInfo)
                {
                    maxAgeMillis = 0L;
                }
                loadPlaylistFile(maxAgeMillis);
            }
            else
            {
                // Create the playlist from the embedded resources:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder is used by expandPlaylist; it later prefixes asset paths when
                // tags are read and is passed to SetRingtoneService.
                builder.folder = "Audio602405/playlist_2";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio602405_track_files,
                        R.array.Audio602405_track_titles, R.array.Audio602405_track_descriptions,
                        R.array.Audio602405_track_types);
                tracksBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // This builder and expandPlaylist both use the class name as the playlist id, and
                // the modes come from getShuffleMode and getRepeatMode, so a rebuilt list keeps
                // the user's saved choices.
                tracksBuilder.id = getClass().getName();
                // The built list is shown at once; with no service bound yet, refreshPlaylistView
                // only sets the adapter and restores the scroll position.
                this.playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is mid-job. After a process restart the bundle already holds
            // playlistExpandable and needRefreshAction; on a fresh start they are recomputed from
            // the resources. The playlist itself arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null)
            {
                this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio602405_track_types, R.array.Audio602405_track_files);
            }

            // An expand in progress shows the refresh progress at once, or parks the request until
            // the menu exists.
            if (Audio602405_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        
        // Map the volume keys to the media stream:
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // Rotation is read from the default display; a null display leaves lastRotation at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text colour from the toolbar theme, since no
        // swatch is known yet.
        applyToolbarColors(-1);
    }

    /**
     * A toolbarTextColor of -1 means resolve from the toolbar_theme attribute, and if that
     * attribute is 0 the previous colour is kept; any other value is used as given. Because -1 is
     * the sentinel, a caller passing a colour whose int value is -1 gets the theme colour instead.
     */
    private void applyToolbarColors(int toolbarTextColor) {

        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.toolbarTextColor = toolbarTextColor;
        }

        toolbarAltColor = this.toolbarTextColor;
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAltColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme),
                    this.toolbarTextColor);
        }

        // Play, pause, previous, next, the title and both time texts take the main colour; only
        // the shuffle and repeat indicators take the alternate colour, matching their off state in
        // updateShuffleIcon and updateRepeatIcon.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarTextColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarAltColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarAltColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarTextColor);
        }
    }

    /**
     * -1 for toolbarColor leaves the controls' background alone, and toolbarTextColor is passed on
     * to applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {

        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    // ------------------------------------
    // Code supporting the activity cycle:
    // ------------------------------------

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Runs on every return to the foreground: binds the playback service, registers the receivers
     * that onStop removed and redraws the controls. Each receiver is created only when its field
     * is null, so a repeated onStart cannot register a second copy.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        this.playbackType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the service that implements playback, so playback continues when the
        // activity is destroyed:
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            // The START action with player type 0 goes to AudioService; BIND_AUTO_CREATE creates
            // the service if it is not running, and the binding keeps it alive until onStop
            // unbinds.
            Intent intent = new Intent("com.lorviDor.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            // The playback service reports state, now-playing text, position, track changes and
            // errors through the local broadcast manager, so these broadcasts stay inside the
            // app's process.
            IntentFilter filter = new IntentFilter("com.lorviDor.broadcast.STATE_CHANGED");
            filter.addAction("com.lorviDor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorviDor.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorviDor.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorviDor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Register to receive messages from SetRingtoneService, which we use to set the ringtone,
        // notification sound and alarm sound:
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorviDor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorviDor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Register to receive messages from Audio602405_PlaylistManager, which we use to manage
        // playlists:
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorviDor.Audio602405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorviDor.Audio602405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorviDor.Audio602405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorviDor.Audio602405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorviDor.Audio602405.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws with whatever audioService holds right now; onServiceConnected redraws again
        // once the binding completes.
        refreshPlaybackUi();
    }
    
    /**
     * Only an expandable playlist needs attention after a stop, and only then is the banner
     * reloaded; a resource-built list returns early.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.reload();
        } else {
            return;
        }

        PlaylistStatus playlistStatus = Audio602405_PlaylistManager.getStatus(this);

        // An expanded status starts a new expand. A saved status reloads the file if it is at most
        // one day old.
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (playlistStatus == PlaylistStatus.SAVED) {
            // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, the same one-day limit onCreate uses. If
            // the manager answers PLAYLIST_NOT_LOADED, PlaylistManagerReceiver starts a new
            // expand; any other status leaves the current list as it is.
            loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list's scroll position is written on every pause, so restoreListPosition can find it
     * when the playlist view is next refreshed; configChanging is reset on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache sync, unbinds the service and
     * unregisters the receivers. Unbinding does not end playback started through startService,
     * because a started service keeps running after its clients unbind.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        // A save starts only when no save or expand is in progress; expandPlaylist already
        // requests SAVE_AFTER_EXPANDING, so an expanding job has been asked to save its own
        // result.
        if (this.playlistExpandable && !Audio602405_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }
        
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        
        // If bound or binding to the service, unbind so it can destroy itself.
        if (this.serviceBound || this.serviceBinding)
        {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        
        // Unregister to receive broadcasts from the services:
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (this.setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        
        if (this.playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        
        // Clearing these makes the next refreshPlaybackUi look the views up again, and a null
        // title view lets refreshPlaybackUi replace the title with the service's track title.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh progress so it is not left running; a later broadcast or onRestart
        // can show it again.
        hideRefreshButton();
    }
    
    /**
     * Cancelling the lookup here keeps it from reporting into an activity that is going away, and
     * clearing pendingItem drops the reference to its item.
     */
    @Override public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        
        this.pendingItem = null;
        // The blinker would keep ticking on this activity's views.
        if (blinker != null) {
            blinker.stop();
        }
        // audioService is dropped last; the binding itself was already released in onStop.
        this.audioService = null;
        super.onDestroy();
    }
    
    // ------------------------
    // Rotation and Dialogs:
    // ------------------------
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The framework calls this while recreating the activity for a configuration change, so
        // the flag marks that the destruction which follows is such a change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // This bundle will be passed to onCreate if the process is killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // Only a lookup still in progress stores its item; on restore a non-null item marks track
        // info as pending.
        if (this.pendingItem != null)
        {
            savedInstanceState.putParcelable(GettingTrackInfo, this.pendingItem);
        }
        savedInstanceState.putString(LastBad7Html, this.lastBadStatusUrl);
        savedInstanceState.putBoolean(ShowingTrackInfo, this.showingTrackInfo);
        // The scroll offset is read now, while the dialog view still exists. When the dialog is
        // not showing no offset is written, and onCreate then reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollDlg = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollDlg != null)
            {
                this.trackInfoScrollY = scrollDlg.getScrollY();
                savedInstanceState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TrackInfoTitle, this.infoTitle);
        savedInstanceState.putString(TrackInfoAlbum, this.infoAlbum);
        savedInstanceState.putString(TrackInfoArtist, this.infoArtist);
        savedInstanceState.putString(TrackInfoYear, this.infoYear);
        savedInstanceState.putString(TrackInfoShoutcast, this.infoShoutcast);
        savedInstanceState.putString(TrackInfoDescription, this.infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString(StatusText, this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The state itself is restored in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four string-array resources. The
     * builder's playlist, carrying folder, modes and id, is handed over through the static
     * setCurrentPlaylist before startService, because only resource ids and file settings travel
     * in the intent. The answer returns as PLAYLIST_EXPANDED or as ERROR with status
     * ERROR_EXPANDING, and both hide the progress shown here.
     */
    private void expandPlaylist()
    {
        // Kick off an expand job:
        final Intent intent = new Intent("com.lorviDor.Audio602405.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602405_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio602405/playlist_2";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio602405_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602405_track_files);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602405_track_titles);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602405_track_descriptions);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602405_track_types);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio602405_playlist.json");
        intent.putExtra("com.lorviDor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshButton();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the list in
     * afterwards, then restores the saved scroll position. When both a playlist and a service
     * exist, it also performs any pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602405));
        }
        else
        {
            // Swap in the new playlist:
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreListPosition();
        
        if (playlist == null || audioService == null)
        {
            return;
        }
        
        // Autoplay only starts when the service is stopped, or paused on another playlist, so a
        // track already playing or paused from this list is left alone. For example, with
        // autoPlayTrack 2 and the service paused on this same list, nothing plays, yet the index
        // is still cleared.
        if (this.autoPlayTrack >= 0)
        {
            boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistInService))
            {
                playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else
        {
            // Without an explicit track, only a pending request plays track 0, under the same
            // stopped-or-paused-elsewhere rule.
            if (!this.pendingAutoPlay)
            {
                return;
            }
            boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistInService))
            {
                playTrack(0);
            }
        }
        this.pendingAutoPlay = false;
    }
    
    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemSelected(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * The playlist's current index is set first, so the selection is kept even when no service is
     * bound; the item is then fetched from the adapter, and without an item or a service nothing
     * else happens. The track index travels in the PLAY intent, and startService keeps the service
     * running after this activity unbinds.
     */
    private void playTrack(int arrayIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(arrayIndex);
        }
        // Get the item this position represents:
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(arrayIndex);
        }
        if (item == null || this.audioService == null)
        {
            return;
        }
        
        // The service receives this activity's playlist before the play intent, so the index in
        // the intent refers to the same list; startIndex goes back to 0 and auto-start is switched
        // off, as elsewhere in this class.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                this.audioService.getClass());
        intent.putExtra("com.lorviDor.extra.TRACK_INDEX", arrayIndex);
        startService(intent);
        // Dropping the title view reference makes the following refreshPlaybackUi replace the
        // title with the service's track title.
        this.trackTitleView = null;
        
        // When not yet bound, the play intent doubles as the bind intent and onServiceConnected
        // redraws; when already bound, the UI is redrawn right away.
        if (!this.serviceBound)
        {
            this.serviceBinding = true;
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    // ------------------------
    // Updating the Playlist:
    // ------------------------
    
    private void loadPlaylistFile(long maxAgeMillis)
    {
        // Asks the manager to load the playlist JSON with the given maximum age; onCreate passes
        // one day normally and 0 when track info is showing or being restored. The answer arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
        final Intent intent = new Intent("com.lorviDor.Audio602405.PlaylistManager.action.LOAD", null, this,
                Audio602405_PlaylistManager.class);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio602405_playlist.json");
        intent.putExtra("com.lorviDor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * The manager takes the playlist from its static slot, so setCurrentPlaylist must run before
     * startService.
     */
    private void savePlaylistFile()
    {
        final Intent intent = new Intent("com.lorviDor.Audio602405.PlaylistManager.action.SAVE", null, this,
                Audio602405_PlaylistManager.class);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", "Audio602405_playlist.json");
        Audio602405_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    
    // ---------------------------------
    // Getting and Playlist and Mode:
    // ---------------------------------
    
    private SharedPreferences getPreferencesStore()
    {
        // A named preferences store for the modes, separate from getPreferences, which keeps the
        // list position in a store tied to this activity class.
        return getSharedPreferences("com.lorviDor.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Pushes the repeat mode to the service and the playlist, updates the icon, stores the mode's
     * name and, when text is given, shows it as a toast. commit writes synchronously, so
     * getRepeatMode reads the new value on its next call.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        // Update all the places the repeat mode needs to reside.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        
        SharedPreferences store = getPreferencesStore();
        if (store != null)
        {
            SharedPreferences.Editor prefsEditor = store.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }
    
    /**
     * The activity's playlist is reshuffled every time SHUFFLE is chosen; switching back to
     * SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        // Update all the places the shuffleMode needs to reside:
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null)
        {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list gets its own shuffle only when there is no activity playlist
                // or the two orders differ; when the service shares the activity's instance, the
                // shuffle above has already reordered it.
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist))
                {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences store = getPreferencesStore();
        if (store != null)
        {
            SharedPreferences.Editor prefsEditor = store.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }
    
    /**
     * loadSavedRepeatMode returns OFF whenever the store exists and nothing is saved, so the
     * playlist, service and OFF fallbacks below only run when getPreferencesStore returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences store = getPreferencesStore();
        Playlist.RepeatMode repeatMode = null;
        if (store != null)
        {
            String value = store.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences store = getPreferencesStore();
        Playlist.ShuffleMode mode = null;
        if (store != null)
        {
            String value = store.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }
    
    // ----------------------------------------------------------------------------
    // Store the current RecyclerView position, and scroll back to it later.
    // ----------------------------------------------------------------------------
    
    private void restoreListPosition()
    {
        // Scrolls to the index saved by saveListPosition, or to 0 when none was saved;
        // scrollToPosition brings the row into view without selecting it.
        SharedPreferences store = getPreferences(MODE_PRIVATE);
        if (store != null)
        {
            int index = store.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }
    
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, for example with an empty list, and that is stored as 0. The playlist's
            // playback state name and current index are written alongside.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }
            
            SharedPreferences store = getPreferences(MODE_PRIVATE);
            if (store != null)
            {
                SharedPreferences.Editor prefsEditor = store.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", pos);
                    if (this.playlist != null)
                    {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    
    // ------------------------------------------------------------
    // Create the Settings menu, and handle commands it generates:
    // ------------------------------------------------------------
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates audio_list_options_menu and then removes what this activity does not offer:
        // share when shareOptionEnabled is off and refresh when needRefreshAction is off.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here because showRefreshButton needs it; a request made
        // before this point was parked in startProgressWhenReady and is replayed now.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshButton();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Runs each time before the menu is shown, so the checked shuffle and repeat entries match the
     * modes stored at that moment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Put a check on the currently selected shuffle mode:
        MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenu != null)
        {
            SubMenu sub = shuffleSubMenu.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = sub.findItem(menuId);
                if (selected != null)
                {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenu != null)
        {
            SubMenu sub = repeatSubMenu.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;
                default:
                    break;
                }
                MenuItem selected = sub.findItem(menuId);
                if (selected != null)
                {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * handled is set only for actions that end here; everything else, including an unknown item,
     * falls through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        int itemId = item.getItemId();
        switch (itemId)
        {
        case R.id.goto_current_track:
            // Scrolls the list to the current track; with none, says so.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        
        // Share text prefers the service: its now-playing title, unless empty or the no_track
        // placeholder, plus the item URL when showsUrl allows it. Without a service track the
        // playlist's current item is formatted by buildListeningText, and with nothing at all the
        // app name is shared instead.
        case R.id.share: {
            AudioItem currentAudioItem = null;
            String listeningTo = "";
            if (audioService != null && this.audioService.hasTrack())
            {
                String songTitle = audioService.getTrackTitle();
                if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                {
                    listeningTo = getString(R.string.listening_to, songTitle);
                }
                currentAudioItem = audioService.getCurrentItem();
                if (currentAudioItem != null && currentAudioItem.showsUrl())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    listeningTo += currentAudioItem.url;
                }
            }
            else if (playlist != null)
            {
                int trackId = playlist.getCurrentIndex();
                if (trackId != -1)
                {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
            }
            // Example: a service title "Song A" and an item that shows its URL give the
            // listening_to text for "Song A", then a space and the URL.
            if (listeningTo.length() == 0)
            {
                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }
            
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(i);
            handled = true;
            break;
        }
        
        // Stop goes to the service as a STOP intent through startService, like the other transport
        // commands.
        case R.id.stop:
            if (audioService != null)
            {
                final Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        
        // Repeat changes need a playlist; without one handled stays false and super gets the item.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        
        // Shuffle changes apply even without a playlist, but handled stays false, so the return
        // value comes from super.onOptionsItemSelected.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        
        // The position is saved first so refreshPlaylistView can scroll back to it when
        // PLAYLIST_EXPANDED brings the rebuilt list.
        case R.id.refresh:
            this.saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * With a title, any non-empty album, artist and year follow in parentheses in that order,
     * comma-separated. Title "Song", no album, artist "Band" and year "1999" give "Song (Band,
     * 1999)"; adding album "LP" gives "Song (LP, Band, 1999)". A shown URL is appended after a
     * space. Without a title the URL alone is used, and the result is always wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    title = title + " (";
                    if (haveAlbum)
                    {
                        title = title + album + (haveArtist ? ", " + artist : "")
                                + (haveYear ? ", " + year : "");
                    }
                    else if (haveArtist)
                    {
                        title = title + artist + (haveYear ? ", " + year : "");
                    }
                    else if (haveYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.showsUrl())
                {
                    title += title.length() > 0 ? " " : "";
                    title += audioItem.url;
                }
                listeningTo = title;
            }
            else
            {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0)
                {
                    listeningTo = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Check if the playlist held by the audio service and the one shown on the screen are the same.
     * @return true if the service is bound and both lists are the same.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(audioService.getPlaylist()));
    }

    // ----------------------------------------------------------------------------
    // Handle context menu when item is long pressed:
    // ----------------------------------------------------------------------------

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the row position, which is how onContextItemSelected
        // recovers both. Nothing is added for an invalid position, and track info is only offered
        // when the playlist returns an item.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is limited to devices that isCellularPhone reports as having
            // telephony.
            if (ringtoneMenuEnabled && isCellularPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dispatches on the group id, using the item id as the playlist index. Every listed group
     * returns true even when its checks stop it from acting; only unknown groups and an item id of
     * -1 reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int arrayIdx = item.getItemId();
        if (arrayIdx != -1)
        {
            int menuGroup = item.getGroupId();
            switch (menuGroup)
            {
            // System-sound groups first make sure the app may write system settings, which on
            // Android 6.0 and later needs a separate settings screen; only then is the storage
            // permission requested, and the sound is set once both are held.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionFor(1, arrayIdx);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, arrayIdx);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionFor(2, arrayIdx);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, arrayIdx);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionFor(3, arrayIdx);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, arrayIdx);
                    }
                }
                break;
            
            // A missing playlist or item shows an error toast instead of starting the send intent.
            case 4:
                if (shareMenuEnabled)
                {
                    Intent i = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(arrayIdx);
                        if (audioItem != null)
                        {
                            String listeningTo = buildListeningText(audioItem);
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                break;
            
            // The item is stored in pendingItem and dialog 3 is shown; its onPrepareDialog starts
            // the lookup, and showTrackInfo later replaces dialog 3 with dialog 2.
            case 6: { // Track info
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(arrayIdx);
                    if (audioItem != null)
                    {
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            
            // Only cacheable, non-live items qualify. The play intent is wrapped in a
            // PendingIntent for the cache service to fire after the download, and a second
            // PendingIntent for loading the playlist file rides along as an extra.
            case 11: { // Cache to device, then play.
                if (this.playlist == null)
                {
                    break;
                }
                final AudioItem audioItem = this.playlist.getItem(arrayIdx);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive())
                {
                    // Can't cache this
                    break;
                }
                
                // PendingIntents with equal intents and the same request code resolve to one
                // object, so a fresh code from IdGenerator keeps an earlier download's autoplay
                // intent from being replaced.
                int requestCode = IdGenerator.nextId();
                Playlist playlist = this.playlist;
                String title = audioItem.title;
                // Intent that plays the track once it has been cached:
                final Intent intent = new Intent("com.lorviDor.audio.action.PLAY", null, Audio602405.this,
                        AudioService.class);
                intent.putExtra("com.lorviDor.extra.TRACK_INDEX", arrayIdx);
                intent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                if (playlist != null)
                {
                    intent.putExtra("com.lorviDor.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.lorviDor.extra.PLAYLIST_MANAGER_PREFIX", Audio602405_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                    intent.putExtra("com.lorviDor.extra.TITLE", title);
                }
                Intent loadIntent = Audio602405_PlaylistManager.createLoadIntent(this, "Audio602405_playlist.json");
                intent.putExtra("com.lorviDor.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent autoplay = PendingIntent.getService(this, requestCode, intent, 0);
                if (autoplay == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                
                // Download, then autoplay:
                if (audioCacheService != null)
                {
                    // A bound cache service queues the download directly; otherwise the same
                    // request goes out as a DOWNLOAD intent carrying the URL, the autoplay flag
                    // and the PendingIntent.
                    audioCacheService.queueDownload(audioItem.url, false, true, autoplay);
                }
                else
                {
                    Intent serviceIntent = new Intent("com.lorviDor.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.lorviDor.extra.FROM_URI", audioItem.url);
                    serviceIntent.putExtra("com.lorviDor.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.lorviDor.extra.AUTOPLAY_INTENT", autoplay);
                    startService(serviceIntent);
                }
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            
            // Same eligibility rules as the cache-then-play case, without any autoplay intent.
            case 12: { // Download only
                if (this.playlist == null)
                {
                    break;
                }
                AudioItem audioItem = this.playlist.getItem(arrayIdx);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive())
                {
                    // Can't cache this
                    break;
                }
                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(audioItem.url);
                }
                else
                {
                    Intent serviceIntent = new Intent("com.lorviDor.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.lorviDor.extra.FROM_URI", audioItem.url);
                    serviceIntent.putExtra("com.lorviDor.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            }
            
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: { // Pause download
                if (this.playlist == null || audioCacheService == null)
                {
                    break;
                }
                AudioItem audioItem = this.playlist.getItem(arrayIdx);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.url);
                }
                break;
            }
            
            // Both play entries call playTrack with the row index; the choice between stream and
            // cached copy is not made here.
            case 14: { // Play stream
                playTrack(arrayIdx);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            
            case 15: { // Play cache
                playTrack(arrayIdx);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service holds this playlist and the row is
            // playable, so they never affect playback of another list.
            case 16: { // Pause
                if (audioService == null || this.playlist == null)
                {
                    break;
                }

                boolean playlistInService = this.playlist.isSameAs(audioService.getPlaylist());

                if (!playlistInService || !this.playlist.isPlayable(arrayIdx))
                {
                    break;
                }

                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);

                final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);

                break;
            }

            case 17: { // Stop
                if (audioService == null || this.playlist == null)
                {
                    break;
                }
                
                boolean playlistInService = this.playlist.isSameAs(audioService.getPlaylist());
                
                if (!playlistInService || !this.playlist.isPlayable(arrayIdx))
                {
                    break;
                }
                
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);

                final Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
                
                break;
            }
            
            // When the service plays this list, it seeks to 0 and the cached progress is reset;
            // otherwise only the cache service's stored progress for that URI is reset. The rows
            // are redrawn whenever either happened.
            case 18: { // Rewind to the start of the track
                if (audioService == null || this.playlist == null)
                {
                    break;
                }
                boolean updateUI = false;
                if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isPlayable(arrayIdx))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(this.playlist.getUri(arrayIdx), 0);
                    }
                    updateUI = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(this.playlist.getUri(arrayIdx), 0);
                    updateUI = true;
                }
                if (updateUI)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            
            // Deletion uses the bound cache service when present, else a DELETE intent carrying
            // the URL.
            case 19: { // Delete download
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(arrayIdx);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.lorviDor.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lorviDor.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * Remembers the case and index, then acts at once when storage permission is held, or asks for
     * it. The request code is the case number 1, 2 or 3, which onRequestPermissionsResult maps to
     * a sound type. When the system says a rationale is due, a dialog explains first and only its
     * OK button sends the request.
     */
    private void requestStoragePermissionFor(final int theCase, final int arrayIdx)
    {
        pendingPermissionRequest = theCase;
        pendingPermissionArg = arrayIdx;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The permission has not been granted, so ask for it:
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                // The request code is read from pendingPermissionRequest at click
                                // time, which still holds theCase unless another request replaced
                                // it meanwhile.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio602405.this,
                                            new String[]
                                            { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionRequest);
                                    break;
                                
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionArg = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE }, theCase);
            }
        }
        else
        {
            // Permission is already held, so the sound is set now; a case outside 1 to 3 does
            // nothing, and the pending fields are cleared either way.
            switch (theCase)
            {
            case 1:
                setAsSystemSound(arrayIdx, RingtoneManager.TYPE_RINGTONE);
                break;
                    
            case 2:
                setAsSystemSound(arrayIdx, RingtoneManager.TYPE_NOTIFICATION);
                break;
            
            case 3:
                setAsSystemSound(arrayIdx, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }
    
    /**
     * One click handler serves both OK and Cancel and tells them apart by the which argument;
     * dismissing the dialog reaches cancelHandler instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }
        
    /**
     * grantResults is empty when the request was interrupted, which counts as a refusal. The index
     * comes from pendingPermissionArg, and both pending fields are reset afterwards for every
     * request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
        case 1: // Save as Ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSystemSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case 2: // Save as Notification
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSystemSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3: // Save as Alarm
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSystemSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * OK opens the system screen where the user grants write-settings access for this package, and
     * request code 50 ties the return to onActivityResult; Cancel or dismissal clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int theCase, final int arrayIdx) {

        pendingPermissionRequest = theCase;
        pendingPermissionArg = arrayIdx;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorviDor"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * resultCode is not used; canWriteSettings is checked again instead. If access was granted,
     * the pending case continues to the storage permission step, otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestStoragePermissionFor(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Treats the device as a phone unless telephony reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    // --------------------------------------------------------------------------
    // Check for external storage, and if it's available set the track
    // as the selected type of sound:
    // --------------------------------------------------------------------------
    
    private void setAsSystemSound(int arrayIdx, int type)
    {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream and, for ringtones, a phone; each failure shows its own toast and stops. The
        // item, the playlist folder and the sound type then go to SetRingtoneService.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem audioItem = null;
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(arrayIdx))
            {
                audioItem = this.playlist.getItem(arrayIdx);
            }
            if (audioItem != null)
            {
                // A live stream can't be used as a system sound:
                if (audioItem.source.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Devices without telephony have no ringtone:
                if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lorviDor.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.lorviDor.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.lorviDor.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Any type but TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM throws
     * IllegalArgumentException, so callers map menu case 3 to TYPE_ALARM first.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }
    
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or absent storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Routes every control button by view id. Play, pause and stop go to the service as intents;
     * previous and next use the service only when it holds this playlist, otherwise they just move
     * the playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Play resumes at the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.lorviDor.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds another list or none, previous only moves this playlist's
            // cursor without starting playback.
            if (isCurrentPlaylistPlaying())
            {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between the two modes and announces the new one in a
            // toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
            case OFF:
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * With the menu item known, its action view is expanded to show refresh progress; before the
     * menu exists the request is parked in startProgressWhenReady.
     */
    private void showRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            this.startProgressWhenReady = false;
        }
        else
        {
            // The menu isn't ready yet; start the progress once it is:
            this.startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Only when the service holds this playlist does the seek bar become active and show the
     * track's duration, position and title; otherwise every control goes back to the idle state
     * with the no_track title. Nothing happens if the layout has no seek bar.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status is set or the status is the no_track placeholder, so newer
                    // now-playing text from a broadcast is not replaced.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progressMillis = audioService.getPosition();
                    if (progressMillis != -1) {
                        seekBar.setProgress(progressMillis);
                        setCurrentTime(TimeFormatter.format(progressMillis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalMillis = audioService.getDuration();
                    if (totalMillis != -1) {
                        this.setTotalTime(TimeFormatter.format(totalMillis));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    // Posting progressUpdater starts its one-second chain, which ends by itself
                    // once playback does.
                    if (audioService.isPlaying()) {
                        // progressUpdater runs every second and updates the seekbar and current
                        // time value:
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. Only user drags act: they update the
                // time text and seek the service, the seek only while the service still holds this
                // playlist.
                SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                setPlayPauseVisibility(audioService.isPlaying());
                return;
            }
            // Idle state for a missing service or one playing another list: disabled seek bar at
            // 0, the play button, 0:00 for both times, the no_track title, no blinking, and the
            // rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(this.getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * isPlaying is forced to false when the service is on another list, so that case always shows
     * the play button. Both buttons are looked up lazily.
     */
    private void setPlayPauseVisibility(boolean isPlaying)
    {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        // Play and pause can be in the same location, so only one is visible.
        
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other non-shuffle mode restore the shuffle drawable tinted with the
     * alternate colour; SHUFFLE keeps the current drawable and only switches to the main text
     * colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Drawable drawable;
            switch (mode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(this.toolbarAltColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(this.toolbarAltColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own repeat-one drawable; both active modes end up tinted with the main
     * text colour and OFF with the alternate colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            Drawable drawable;
            switch (mode)
            {
            case ALL_TRACKS:
                drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                button.setImageDrawable(drawable);
                int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                button.setColorFilter(primaryColor);
                button.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                break;
            
            case ONE_TRACK:
                drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                button.setImageDrawable(drawable);
                button.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                break;
            
            default:
                drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                button.setImageDrawable(drawable);
                button.setColorFilter(this.toolbarAltColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Blank text is ignored; otherwise the shared toast's text is replaced and the toast shown
     * again.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }
    
    private void setTotalTime(String time) {
        
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }
    
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }
    
    /**
     * statusText is stored before the view check, so the text is still saved in the bundle when
     * the view cannot be found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Visibility is restored only when the view is known; the blink runnable never hides anything
     * without it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Always leave the time visible:
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    /**
     * Zeroes the seek bar and the time text, looking the seek bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }
    
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * True only with a bound cache service and a non-empty name whose path, as built by the cache
     * service, exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    // Makes the service use the loaded playlist, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both callers assign loadedPlaylist to this.playlist first, so the matches check compares
        // the service's list with the newly loaded one. If they neither match nor are the same
        // playlist, the method returns and the service stays on its own list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or points at an item other than
                    // the one the service is playing; then the playing item is looked up in the
                    // loaded list, first as an item and then by URL. Example: index 3 holds item X
                    // but the service plays Y, found at 5 in the loaded list, so the loaded list's
                    // index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state before the service is
                // switched to it.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    private static boolean refreshOnPlaying() {
        return true;
    }
    
    private static boolean traceUi() {
        return false;
    }
    
    private static boolean traceNowPlaying() {
        return true;
    }
    
    private static boolean isCacheEnabled() {
        return false;
    }
    
    // ---------------------------------
    // Track info dialog:
    // ---------------------------------
    
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
        // pendingItem and trackInfoTask are cleared at once and the dialog work is posted to the
        // handler. Inside the post, progress dialog 3 is removed, the fields are filled, the
        // scroll is reset to the top, and showingTrackInfo is set before showDialog(2), because
        // onPrepareDialog fills dialog 2 only while that flag is set.
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio602405.this.removeDialog(3);
                    setStreamInfo(audioItem, result);
                    Audio602405.this.trackInfoScrollY = 0;
                    Audio602405.this.showingTrackInfo = true;
                    Audio602405.this.showDialog(2);
                    mayHaveStatusPage(audioItem.url);
                }
            });
        }
    }
    
    /**
     * DownloadResult.empty() is compared by reference, so only that shared instance counts as no
     * result. A non-empty song title is placed under the stream title after a blank line, and the
     * status block lists online or offline, current and unique listeners, peak and maximum
     * listeners and bitrate, one per line.
     */
    private void setStreamInfo(AudioItem audioItem, DownloadResult result)
    {
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                this.infoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                this.infoTitle = audioItem.title;
            }
            this.infoShoutcast = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            this.infoTitle = audioItem.title;
            this.infoShoutcast = "";
        }
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for stream
        // info.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = audioItem.description;
    }
    
    /** Ends the pending lookup. */
    void clearTrackInfo()
    {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }
    
    /** New contents open the info dialog at its top. */
    void updateTrackInfoViews()
    {
        this.trackInfoScrollY = 0;
    }
    
    /** Drops the info dialog, so the next showDialog(2) builds it from the fields. */
    void refreshTrackInfo()
    {
        removeDialog(2);
    }
    
    /**
     * False for a null URI or for the URL recorded in lastBadStatusUrl.
     */
    private boolean mayHaveStatusPage(String uri)
    {
        return uri != null && !uri.equals(this.lastBadStatusUrl);
    }
    
    /**
     * Builds the managed dialogs: 2 shows track info from trackInfoView, and 3 is the
     * indeterminate progress shown during a lookup. Their contents are filled in onPrepareDialog,
     * which runs each time a managed dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag keeps onSaveInstanceState from recording the
                                // dialog as showing after it was dismissed.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: { // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling the progress dialog cancels the lookup and removes dialog
                            // 3, so the next request builds a fresh one; when no task exists
                            // nothing is done.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (Audio602405.this.trackInfoTask != null) {
                                    Audio602405.this.trackInfoTask.cancel(true);
                                    Audio602405.this.trackInfoTask = null;
                                    Audio602405.this.pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * onPrepareDialog is called each time the dialog is shown, so it's the place
     * to set the contents of the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) // Track info
        {
            // Each later section follows one rule: a non-empty string shows its heading, divider
            // and text, and an empty or null one hides all three.
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView titleView = (TextView) this.trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead of hiding the
                    // title.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleView.setText(infoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View caption = this.trackInfoView.findViewById(R.id.artist_heading);
                View horizDivider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (caption != null) {
                        caption.setVisibility(View.VISIBLE);
                    }
                    if (horizDivider != null) {
                        horizDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (caption != null) {
                        caption.setVisibility(View.GONE);
                    }
                    if (horizDivider != null) {
                        horizDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                caption = this.trackInfoView.findViewById(R.id.album_heading);
                horizDivider = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (caption != null) {
                        caption.setVisibility(View.VISIBLE);
                    }
                    if (horizDivider != null) {
                        horizDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (caption != null) {
                        caption.setVisibility(View.GONE);
                    }
                    if (horizDivider != null) {
                        horizDivider.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                caption = this.trackInfoView.findViewById(R.id.year_heading);
                horizDivider = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (caption != null) {
                        caption.setVisibility(View.VISIBLE);
                    }
                    if (horizDivider != null) {
                        horizDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(infoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (caption != null) {
                        caption.setVisibility(View.GONE);
                    }
                    if (horizDivider != null) {
                        horizDivider.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                caption = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                horizDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (caption != null) {
                        caption.setVisibility(View.VISIBLE);
                    }
                    if (horizDivider != null) {
                        horizDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (caption != null) {
                        caption.setVisibility(View.GONE);
                    }
                    if (horizDivider != null) {
                        horizDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                caption = this.trackInfoView.findViewById(R.id.description_heading);
                horizDivider = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (caption != null) {
                        caption.setVisibility(View.VISIBLE);
                    }
                    if (horizDivider != null) {
                        horizDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the dialog has laid
                        // out its content, and only when the description section is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio602405.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (caption != null) {
                        caption.setVisibility(View.GONE);
                    }
                    if (horizDivider != null) {
                        horizDivider.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) // Getting track info
        {
            // Preparing dialog 3 starts the lookup; with no pending item the dialog is removed
            // with a toast.
            final AudioItem localItem = this.pendingItem;
            if (localItem != null)
            {
                // Live streams fetch their status page with HtmlFetchTask unless mayHaveStatusPage
                // rules the URL out.
                if (localItem.source.isLive())
                {
                    if (mayHaveStatusPage(localItem.url))
                    {
                        this.pendingItem = localItem;
                        final HtmlFetchTask.DownloadListener listener = new Audio602405_StreamStatusListener(this, localItem);
                        HtmlFetchTask streamInfoTask = new HtmlFetchTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{localItem.url});
                        return;
                    }
                    // The last attempt to get metadata for this stream failed:
                    showTrackInfo(localItem, DownloadResult.empty());
                    return;
                }
                // Non-live items read their tags, assets through AssetTagTask on an opened file
                // descriptor and everything else through RemoteTagTask on the URL;
                // Audio602405_TrackTagsCallback receives either result.
                this.pendingItem = localItem;
                final LoadCallback listener = new Audio602405_TrackTagsCallback(this, localItem);
                if (localItem.isAsset())
                {
                    AssetTagTask assetTagTask = new AssetTagTask(listener);
                    this.trackInfoTask = assetTagTask;
                    try
                    {
                        String uri = localItem.url;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when it is non-empty:
                        // folder "Audio602405/playlist_2" and url "intro.mp3" give
                        // "Audio602405/playlist_2/intro.mp3", and with no folder the url is used
                        // as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing or compressed asset; the catch
                        // below clears the lookup and shows the item's own title and description.
                        assetTagTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio602405_PlainTrackInfo(this, localItem));
                        }
                        return;
                    }
                }
                RemoteTagTask remoteTagTask = new RemoteTagTask(listener);
                this.trackInfoTask = remoteTagTask;
                remoteTagTask.execute(new String[]{localItem.url});
                return;
            }
            // With no pending item the lookup cannot start, so Audio602405_TrackInfoFailure is
            // posted to the handler.
            if (handler != null) {
                handler.post(new Audio602405_TrackInfoFailure(this));
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.lorviDor.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.lorviDor.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * A loaded or expanded list replaces the activity's playlist, keeps the user's shuffle and
     * repeat modes, is synced into the service and shown; a list that could not be loaded triggers
     * a fresh expand; an expand error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.lorviDor.Audio602405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded)
            {
                // updateService is decided before the playlist is replaced: it becomes false
                // without a service or when the service holds some other list, so that list's
                // playback is not switched. A service with no list at all keeps it true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                // The modes are read before the swap, so their fallbacks still see the old list;
                // the loaded list then takes them over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio602405_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // After a load, the list is written back through the manager, now carrying the
                    // current modes.
                    savePlaylistFile();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshOnPlaying();
                    refreshPlaybackUi();
                    traceUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // A list that could not be loaded is rebuilt from resources through expandPlaylist.
            if ("com.lorviDor.Audio602405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same as a load minus the save, since expandPlaylist already requested
            // SAVE_AFTER_EXPANDING; the refresh progress is hidden whether or not a list came
            // back.
            if ("com.lorviDor.Audio602405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio602405_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                hideRefreshButton();
                return;
            }
            // Errors carry a PlaylistStatus name, and valueOf throws for a name that is not a
            // constant. Only ERROR_EXPANDING changes the UI, by hiding the progress.
            if (!"com.lorviDor.Audio602405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorviDor.Audio602405.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.lorviDor.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        hideRefreshButton();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }
    
    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Only react to broadcasts about the playlist shown here:
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            
            if ("com.lorviDor.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.lorviDor.extra.STATE");
                intent.getIntExtra("com.lorviDor.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; a missing or
                // unknown value makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                // Preparing already shows the pause button and zeroes the position, so the
                // controls respond before audio starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    setPlayPauseVisibility(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                
                // Stopped blanks the title, except when it shows the no_track placeholder.
                case Stopped:
                    resetProgress();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                
                // Playing redraws everything through refreshPlaybackUi, which also restarts the
                // one-second progress updates.
                case Playing:
                    refreshOnPlaying();
                    refreshPlaybackUi();
                    setPlayPauseVisibility(true);
                    stopBlinking();
                    break;
                
                case Paused:
                    setPlayPauseVisibility(false);
                    // When paused, blink the current time:
                    startBlinking();
                    break;
                
                default:
                    break;
                }
                // The rows are redrawn after every state change so the adapter can show the new
                // state of the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar and time only while the seek bar is known; the
            // SEEK_POSITION extra defaults to 0.
            if ("com.lorviDor.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.lorviDor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                traceUi();
                return;
            }
            // Empty now-playing text becomes the no_track placeholder; non-empty text is blanked
            // while the service is stopped and a real title is showing.
            if ("com.lorviDor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                traceNowPlaying();
                String text = intent.getStringExtra("com.lorviDor.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Track changes do nothing here; an error shows its message in the title line when one
            // is given.
            if (!"com.lorviDor.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorviDor.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("com.lorviDor.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    // Brings the cache status of the playlist's items in line with the cached files and the
    // playback state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reconciles cache states on a background thread and redraws the rows on the main
         * thread only when something changed and it was not cancelled. Every read goes through
         * this activity reference, which must be set before execute.
         */
        Audio602405 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null)
                {
                    // With a service, each row is checked: saved items must still have their file
                    // on available storage, DOWNLOADED items are promoted to saved or reset to
                    // NONE, QUEUED cacheable non-live items start downloading when the network is
                    // up, and PLAYING or STREAMING marks on rows other than the current one become
                    // STOPPED.
                    boolean playlistInService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used as the
                    // current item, so no row matches it.
                    AudioItem currentItem = playlistInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemPresent(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (networkAvailable && status == CacheItem.Status.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistInService || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the live state, STREAMING or PLAYING while
                            // playing and PAUSED when paused, and is left unchanged when the
                            // service is neither.
                            if (playlistInService && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; changed is set for each saved
                    // item whose file is gone and for each DOWNLOADED item, whichever way it is
                    // resolved.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.isItemPresent(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
