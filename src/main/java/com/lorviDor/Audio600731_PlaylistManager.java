/*
 * Background IntentService that loads, expands and saves playlists for actions built on
 * getActionPrefix, with one intent handled at a time on its worker thread. Each step records a
 * PlaylistStatus in memory and in SharedPreferences, so other components can query progress
 * through the static getStatus helpers without binding. Results go out as local broadcasts. The
 * static currentPlaylist is shared state: setCurrentPlaylist or a successful load or expand
 * replaces it, and EXPAND and SAVE read it. CANCEL is handled in onStartCommand on the main
 * thread, where it flags the service and cancels the loader and expander that the worker is using.
 */
package com.lorviDor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600731_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by CANCEL, the flag stays true for the rest of this service instance, so later LOAD
     * and EXPAND intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance and is visible to callers through the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio600731_PlaylistManager() {
        super("Audio600731_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING; otherwise a pending or running
        // loader is marked CANCELLED and a live expander is cancelled before the service goes
        // away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist = null;
        Playlist expandedPlaylist = null;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.lorviDor.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day when the extra is absent; createLoadIntent passes
            // 0, which switches the age check in loadPlaylist off.
            long maxAgeMillisec = intent.getLongExtra("com.lorviDor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            loadedPlaylist = loadPlaylist(filename, maxAgeMillisec);
            // Cancellation is checked after loading and overrides any status that loadPlaylist
            // set, so the error broadcast reports CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // When loading yields null, the not-loaded broadcast carries the status loadPlaylist
            // left, such as STALE, NOT_FOUND or ERROR_LOADING.
            if (loadedPlaylist != null) {
                broadcastPlaylistLoaded(loadedPlaylist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
            return;
        }
        if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static playlist is read once into a local, so the expansion and the ids reported
            // in broadcasts refer to the same playlist even if currentPlaylist is replaced
            // meanwhile.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // The resource ids default to 0; Resources.getStringArray throws NotFoundException for
            // an invalid id, so the caller must supply all four.
            int filesResId = intent.getIntExtra("com.lorviDor.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.lorviDor.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.lorviDor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
            int trackTypesResId = intent.getIntExtra("com.lorviDor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.lorviDor.PlaylistManager.extra.FILENAME");
            // Saving happens only when the SAVE_AFTER_EXPANDING extra is true and the filename is
            // not empty; a null filename passes this test, but savePlaylist then reports
            // ERROR_SAVING.
            boolean save = !"".equals(filename)
                    && intent.getBooleanExtra("com.lorviDor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.creator = playlist.creator;
                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expander.location = playlist.location;
                        expander.folder = playlist.folder;
                        // The expander takes the id, title and metadata of the current playlist,
                        // and the expanded playlist is built from the four resource arrays.
                        expandedPlaylist = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }
            // This catches a cancel that arrived while expand was running, so a partly built
            // result is reported as CANCELLED_EXPANDING rather than EXPANDED.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Order matters here: the status is set, AudioService is notified, and the broadcast
            // replaces currentPlaylist before any save, so the expanded playlist is what gets
            // written.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds; with a null playlist or an empty
            // filename, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.lorviDor.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // we don't actually do anything here (cancel is handled in onStartCommand)
        }
    }

    /**
     * Returns a playlist only when the load is not cancelled, has not failed and is fresh enough;
     * every other path returns null with the status that explains why, except cancellation, which
     * leaves the status for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return result;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // The file counts as stale when its timestamp lies in the future or is older than
                // maxAgeMillisec, and a max age of 0 or less skips the check. Example: with a max
                // age of one day, a file saved two days ago gives elapsed of about 172800000 ms,
                // so the status becomes STALE.
                long elapsed = now - loader.timestamp;
                if ((maxAgeMillisec > 0) && ((elapsed < 0) || (elapsed > maxAgeMillisec))) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Any failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING and
     * an error broadcast; success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the loader field, so while the status is SAVING, onDestroy
            // leaves this save running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory copy feeds broadcast extras, and the persisted copy is what the static
     * getStatus helpers read from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // The preferences file name is the action prefix without its trailing dot, so the name
        // used when writing must match the one in getStatus. commit writes synchronously on the
        // worker thread.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().replace(
                ".PlaylistManager.", ".PlaylistManager"), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored value outlives the service, so
     * this reports the last status written by any instance; valueOf throws if the stored text
     * names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().replace(
                ".PlaylistManager.", ".PlaylistManager"), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * True only for LOADING or EXPANDING as last persisted.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * True only for SAVING or EXPANDING as last persisted.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name lets receivers tell which kind of failure happened; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorviDor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * currentPlaylist is set before the broadcast is sent, so receivers that call
     * getCurrentPlaylist see the loaded playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.lorviDor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Like the load broadcast, this updates currentPlaylist first, which the save step after
     * expansion relies on.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.lorviDor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A max age of 0 disables the staleness check, so a playlist loaded through this intent is
     * accepted however old its file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio600731_PlaylistManager.class);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorviDor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action name, broadcast name and the status preferences file name are built from this
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.lorviDor.Audio600731.PlaylistManager.";
    }
}
