package com.lorviDor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Started and bound service that plays the shared playlist with a MediaPlayer: bundled assets from
 * the playlist's folder, remote files and live streams by their URL. It reports what it does by
 * local broadcasts, and runs in the foreground, with a notification, while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; the names are stored in preferences, so they must stay as they are. */
    public static enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.lorviDor.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lorviDor.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lorviDor.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.lorviDor.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.lorviDor.audio.action.NEXT";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the managers' static calls reach on the main thread. */
    private static AudioService instance;

    /** The track a deferred play starts at once its playlist is loaded again. */
    int startIndex;
    /** Whether the playlist a deferred play awaits starts playing by itself when it is loaded. */
    private boolean autoStart;
    /**
     * The id of the playlist a deferred play waits for; adopt starts it only when a loaded
     * playlist carries this id.
     */
    private String awaitedPlaylistId;
    private Playlist playlist;
    /** The track in the player, or null. */
    private AudioItem track;
    /**
     * Null before the first play and after each release; every new track gets a new player.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept so that resuming a paused track can return to the foreground with the same
     * notification.
     */
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static handOver reaches the service through this; a playlist posted while no service
        // runs is dropped.
        instance = this;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        // The player is released before instance is cleared, so a handover posted during teardown
        // finds no service.
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with an unknown action, does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.lorviDor.extra.TRACK_INDEX", -1);
            String id = intent.getStringExtra("com.lorviDor.extra.PLAYLIST_ID");
            // A play for a playlist other than the held one, or with none held, waits until that
            // playlist's manager loads it again.
            if ((id != null) && ((playlist == null) || !id.equals(playlist.id))) {
                // The screen that asked may be gone: its manager loads the playlist again, and
                // onPlaylistLoaded plays it.
                awaitedPlaylistId = id;
                startIndex = index;
                autoStart = true;
                try {
                    ((PendingIntent) intent.getParcelableExtra("com.lorviDor.extra.PLAYLIST_LOAD_INTENT")).send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                }
            } else {
                // No playlist id, or the held playlist's id: play it at once.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a pause while preparing or stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // After the process is killed the service is not restarted, so it never gets a null intent
        // that way.
        return START_NOT_STICKY;
    }

    /** Plays the track at the row, -1 meaning the current or first one; resumes it if paused on it. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // -1 plays the current row, or the first when none is current: current -1 gives
            // max(-1, 0) = 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Only a paused player on the same track is resumed, keeping its position; otherwise a new
        // player starts the track from the beginning.
        if ((state == PlaybackState.Paused) && item.isSameAs(track)) {
            player.start();
            startForeground(NOTIFICATION_ID, notification);
            setState(PlaybackState.Playing);
            return;
        }
        release();
        track = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The playlist's id is the class name of its screen, which the notification opens with
        // fromNotification set.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        notification = new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(item.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The service goes to the foreground before preparing, so a stream that prepares slowly
        // still plays in the foreground.
        startForeground(NOTIFICATION_ID, notification);
        setState(PlaybackState.Preparing);
        send(new Intent("com.lorviDor.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.lorviDor.extra.NOW_PLAYING_TEXT", item.title));
        send(new Intent("com.lorviDor.broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                // Assets lie under the playlist's folder: folder "rock" and url "a.mp3" open
                // "rock/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player holds its own reference once setDataSource returns, so the descriptor
                // can be closed now.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // onPrepared starts playback; preparing a stream does not block the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened is handled like a player error: stop, then report.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Ends the started service; a client still bound keeps it alive until it unbinds.
     */
    private void stop() {
        release();
        track = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state, which the playlist's rows show, and reports it. */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Paused) {
            // Pausing leaves the foreground but keeps the notification up.
            stopForeground(false);
        }
        // Receivers get the enum's name, so renaming a state changes what they receive.
        send(new Intent("com.lorviDor.broadcast.STATE_CHANGED").putExtra("com.lorviDor.extra.STATE", state.name()));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        player.start();
        setState(PlaybackState.Playing);
    }

    /** Goes on to the next track as the repeat mode says, or stops after the last one. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Stops, then reports the error, so that the screens show it after the stop. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Read before stop, which clears the track.
        String message = getString(R.string.error_unable_to_play, track.title);
        stop();
        send(new Intent("com.lorviDor.broadcast.ERROR").putExtra("com.lorviDor.extra.ERROR_MESSAGE", message));
        return true;
    }

    /** Hands the service a playlist the manager has loaded; called on the manager's worker thread. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist, true);
    }

    /** Hands the service the playlist the manager has expanded; called on the manager's worker thread. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist, false);
    }

    private static void handOver(final Playlist playlist, final boolean loaded) {
        // Both callers run on a worker thread; the service's fields are touched only on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((instance != null) && (playlist != null)) {
                    instance.adopt(playlist, loaded);
                }
            }
        });
    }

    /**
     * Plays a loaded playlist that a deferred play awaits; else takes a playlist with the id of its
     * own, if that holds the track in the player, and keeps the track current.
     */
    private void adopt(Playlist newPlaylist, boolean loaded) {
        // Only a load, not an expansion, starts a deferred play, and clearing autoStart makes it
        // start once.
        if (loaded && autoStart && TextUtils.equals(newPlaylist.id, awaitedPlaylistId)) {
            autoStart = false;
            playlist = newPlaylist;
            play(startIndex);
            return;
        }
        int index = newPlaylist.indexOf(track);
        // The held playlist is replaced only by the same playlist that still holds the track in
        // the player, or by any version of it while no track is loaded.
        if (newPlaylist.isSameAs(playlist) && ((index != -1) || (track == null))) {
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
            // The new copy takes over the state that its rows show.
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    /**
     * Setting false drops a deferred play that is still waiting for its playlist.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean hasTrack() {
        return track != null;
    }

    /** The title of the track in the player, or the "no track" text. */
    public String getTrackTitle() {
        return (track != null) ? track.title : getString(R.string.no_track);
    }

    /** The position in the track in milliseconds, or -1 while none is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 while none is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    private boolean isPrepared() {
        // Only Playing and Paused have a prepared player whose position and length can be read.
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track in the player comes over the network. */
    public boolean isStreaming() {
        return (track != null) && !track.isAsset();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track in the player, or null. */
    public AudioItem getCurrentItem() {
        return track;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // Sent with the requested position, not the position the player reaches.
            send(new Intent("com.lorviDor.broadcast.POSITION_CHANGED").putExtra("com.lorviDor.extra.SEEK_POSITION",
                    millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist held, repeat reads as OFF and shuffle as SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
