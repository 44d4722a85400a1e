/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A load
 * intent reads a saved playlist and keeps it only if it is fresh enough. An expand intent rebuilds
 * the current playlist from four string-array resources and may save it, and a save intent writes
 * the current playlist to a file. Results reach listeners as local broadcasts, while the static
 * current playlist and a status kept in private shared preferences let other components see the
 * outcome. A cancel intent is handled on the calling thread in onStartCommand, which flags the
 * running loader or expander so queued work stops early.
 */
package com.lorviDor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Service for loading, expanding and saving playlists
 */
public class Audio602405_PlaylistManager extends IntentService {

  /**
   * The name passed to super names the worker thread that IntentService creates for
   * onHandleIntent.
   */
  public Audio602405_PlaylistManager() {
    super("Audio602405_PlaylistManager");
  }
  
  // Triggering operations
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  /**
   * Action names are built from getActionPrefix, so they all start with the same prefix; of these,
   * ACTION_CANCEL is the only one also checked in onStartCommand.
   */
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  // Triggering operation parameters
  public static final String EXTRA_FILENAME = "com.lorviDor.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.lorviDor.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.lorviDor.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorviDor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorviDor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorviDor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorviDor.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Holds a PlaylistStatus constant name in the not-loaded and error broadcasts, so receivers can
   * tell why a request failed.
   */
  public static final String EXTRA_STATUS = "com.lorviDor.PlaylistManager.extra.STATUS";

  // Broadcasts
  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  /**
   * A successful load sends PLAYLIST_LOADED and a failed or stale load sends PLAYLIST_NOT_LOADED;
   * missing input, cancellation and failed expands or saves send BROADCAST_ERROR; an expand that
   * also saves sends a second broadcast for the save.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
  // Broadcast parameters
  public static final String EXTRA_PLAYLIST_ID = "com.lorviDor.PlaylistManager.extra.PLAYLIST_ID";
  
  // Status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Key under which setStatus stores the status name, so getStatus can read it without a handle on
   * the running service.
   */
  public static final String PREF_STATUS = "STATUS";
  private static final String PREFS_NAME = "com.lorviDor.Audio602405.PlaylistManager";
  
  // Local broadcast manager
  private LocalBroadcastManager broadcastManager;
  
  // Current playlist
  private static Playlist currentPlaylist = null;
  /**
   * currentPlaylist is static, so it outlives each service instance; load and expand replace it on
   * success, and expand and save read it as their input.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  // Object to save/load playlist
  private volatile Playlist.PlaylistLoader storage;
  
  // Object to expand playlist
  private volatile Playlist.PlaylistExpander expander;
  
  // Cancelled?
  private volatile boolean cancelled;
  
  /**
   * The broadcast manager is fetched here because every broadcast below uses it, so it must exist
   * before onHandleIntent runs.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader that is still pending or running is flagged cancelled unless the status is SAVING, so
   * a save can finish while a load is stopped; a live expander is cancelled in every case.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (storage != null) {
        if (storage.isPending() || storage.isRunning()) {
          storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while an earlier
   * intent is still being handled; the cancel intent is still passed to super and reaches
   * onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // If the action is to cancel, we raise a flag telling the worker
    // threads that they need to stop. This will try to stop the threads
    // quickly, rather than making them all run to completion
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (storage != null) {
          storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Each branch sets a working status first, so getStatus reports LOADING, EXPANDING or SAVING
   * while the work runs.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Load playlist
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // When the intent carries no age, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms,
        // which is one day.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        // A null or empty name fails at once with ERROR_LOADING, without creating a loader.
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          // Load the playlist; it is null unless it was loaded and fresh
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after the load returns because onStartCommand may have set the
          // flag or cancelled the loader meanwhile; a cancelled load reports CANCELLED_LOADING
          // even if a playlist came back.
          if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              // Tell the listeners that the playlist was loaded
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the current one, which a later expand or save intent
              // uses as input.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      // Expand a playlist
      } else if (ACTION_EXPAND.equals(action)) {
        // Expansion needs a current playlist; with none, it reports ERROR_EXPANDING with a null
        // playlist id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist oldPlaylist = getCurrentPlaylist();
        String playlistId = null;
        if (oldPlaylist != null) {
          // Collect the resource ids, where to save the expanded playlist,
          // and if we should save it
          playlistId = oldPlaylist.id;
          // A missing resource id defaults to 0, and getStringArray is still called with it, so
          // callers must pass all four ids.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a name other than the empty string; a null name passes
          // this test, and savePlaylist then turns it down with ERROR_SAVING.
          boolean save = ((!("".equals(fileName)))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist newPlaylist = null;
          // The flag is checked before the expander is built, so a cancel that arrived while this
          // intent waited in the queue skips the work.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else {
            if (oldPlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // Create a PlaylistExpander from the request data
                expander = new Playlist.PlaylistExpander(
                    oldPlaylist.id, oldPlaylist.title);
                if (expander != null) {
                  // The arrays are handed to expand in this order: files, titles, descriptions,
                  // track types; the id and title come through the constructor and the other
                  // metadata through fields set before expand.
                  final String[] files = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descriptionsResId);
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // Carry the playlist's metadata over to the expander
                  expander.creator = oldPlaylist.creator;
                  expander.info = oldPlaylist.info;
                  expander.annotation = oldPlaylist.annotation;
                  expander.location = oldPlaylist.location;
                  expander.folder = oldPlaylist.folder;
                  // Expand the playlist
                  newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                } else {
                  newPlaylist = null;
                }
              }
            } else {
              newPlaylist = null;
            }
          }
          // Checked again after expanding, since onStartCommand can cancel the expander while
          // expand runs; the result is then dropped.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (newPlaylist != null) {
            // Set status, and notify the audio service
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);
            // Tell the listeners that the playlist was expanded
            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (save) {
              savePlaylist(newPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      // Save a playlist
      } else if (ACTION_SAVE.equals(action)) {
        // Save writes the static current playlist, whichever load or expand set it last.
        setStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Playlist playlist = getCurrentPlaylist();
        savePlaylist(playlist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * Save a playlist to a file
   * 
   * @param playlist  Playlist to save
   * @param fileName  File to save the playlist to
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    // A null playlist, or a null or empty file name, skips storage and falls through to
    // ERROR_SAVING with an error broadcast naming the file.
    if ((playlist != null) && (fileName != null) && (!("".equals(fileName)))) {
      setStatus(PlaylistStatus.SAVING);
      // The field is replaced on every save, so onDestroy and onStartCommand act on this loader
      // while it writes.
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage != null) {
        try {
          storage.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);
          // Returning here skips the error status and broadcast at the end, which every other path
          // reaches.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Load a playlist from a file, returning null unless it is fresh enough
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
    // The loader is kept in the field rather than a local, so a cancel from onStartCommand or
    // onDestroy can reach it while load blocks.
    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        // The clock is read before loading, so the age does not count the time spent reading the
        // file.
        long nowMillis = System.currentTimeMillis();
        storage.load(this, fileName);
        // A cancelled load returns null without changing the status, which leaves the caller's
        // cancel check to report CANCELLED_LOADING.
        if (storage.isCancelled() || storage.hasFailed()) {
          if (storage.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // For example, with the one-day default and a timestamp two hours old, the age is
        // 7,200,000 ms and the playlist is FRESH, while an age of 90,000,000 ms is STALE. A max
        // age of 0 or less accepts any age, and a future timestamp gives a negative age that is
        // stale under any positive max age.
        long playlistAgeMillis = nowMillis - storage.timestamp;
        if ((maxAgeMillis <= 0L) || ((playlistAgeMillis >= 0L) && (playlistAgeMillis <= maxAgeMillis))) {
          Playlist playlist = storage.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        setStatus(PlaylistStatus.STALE);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Set the playlist status, and write the status to shared preferences
   * 
   * @param status  The new playlist status
   */
  private void setStatus(PlaylistStatus status) {
    // The volatile field feeds this service's own broadcasts; getStatus reads the preference copy
    // instead.
    this.status = status;
    writeStatusPref(PREF_STATUS, status);
  }

  /*
   * Helper method that writes a preference to shared preferences
   */
  private void writeStatusPref(final String key, PlaylistStatus value) {
    SharedPreferences preferences = getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor prefsEditor = preferences.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows
        // it.
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Get the playlist status
   * 
   * @param ctx               Application context
   * @return                  Playlist status
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    // With no stored status, callers get UNKNOWN; otherwise the stored name is mapped back with
    // valueOf.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PREF_STATUS)) {
        String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(name);
      }
    }
    return status;
  }
  
  /**
   * Check if the background service of the current application is expanding
   * 
   * @return                  True if expanding, false otherwise
   */
  static boolean isExpanding(ContextWrapper ctx) {
    // These checks read the stored status, not the service field, so they report the last status
    // set even after the service has stopped.
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Check if the background service of the current application is either loading
   * or expanding
   * 
   * @return                  True loading or expanding, false otherwise
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Check if the background service of the current application is either saving
   * or expanding
   * 
   * @return                  True saving or expanding, false otherwise
   */
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /*
   * Prefix of the actions and broadcasts
   */
  public static String getActionPrefix() {
    // Every action and broadcast name starts with this prefix, so senders and receivers must build
    // their names through it.
    return "com.lorviDor.Audio602405" + ".PlaylistManager.";
  }
  
  static Intent createLoadIntent(final Context ctx, final String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio602405_PlaylistManager.class);
    intent.putExtra(Audio602405_PlaylistManager.EXTRA_FILENAME, fileName);
    // A max age of 0 turns off the freshness check, so a playlist loaded through this intent is
    // accepted whatever its timestamp.
    intent.putExtra(Audio602405_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  private final void broadcastSaved(final String fileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The status name is always attached so receivers can tell cancellation from failure; load and
   * save errors add the file name, and expand errors add the playlist id.
   */
  private final void broadcastError(final String fileName, final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
