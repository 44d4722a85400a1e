/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports results to the app through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is too old and, on success, stores it in the static
 * currentPlaylist. An expand builds a new playlist from four string-array resources plus the
 * current playlist's metadata, then replaces currentPlaylist and can save it. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, which the static helpers read
 * back for other components. A cancel is caught in onStartCommand on the main thread, which sets
 * flags that the worker checks.
 */
package com.lorviDor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio602408_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist. A successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Evaluated during class initialization; every action and broadcast name below is built by
	 * appending to it.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.lorviDor.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.lorviDor.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorviDor.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorviDor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorviDor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorviDor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.lorviDor.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lorviDor.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The prefix without its trailing dot, used as the SharedPreferences file name by both
	 * writeStatus and readStatus.
	 */
	private static final String PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorviDor.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so it refers to whichever operation ran last. Volatile
	 * for the same cross-thread reason as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * One day, 86,400,000 ms, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
	
	public Audio602408_PlaylistManager() {
		super("Audio602408_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio602408_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio602408_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager  = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut off mid-write. A pending or running
		// expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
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
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	// IntentService queues intents and handles them one at a time, so a cancel that waited
        	// in that queue would arrive only after the work it was meant to stop. It is therefore
        	// acted on here, before queuing.
        	if (ACTION_CANCEL.equals(action)) {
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
        // The cancel intent is still handed to super and queued, and onHandleIntent ignores it
        // when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Get the filename containing the playlist data
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Maximum age of the playlist file in milliseconds
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING. A null filename is
				// then left out of the error broadcast.
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loadPlaylist returns, so a cancel that arrived during the load is
				// reported as CANCELLED_LOADING rather than as a result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist here means not found, stale or failed. The not-loaded broadcast
				// carries the status name so receivers can tell NOT_FOUND, STALE and ERROR_LOADING
				// apart.
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so a receiver that calls getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does
				// not change the source of this expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String oldPlaylistId = playlist.id;
					Playlist newPlaylist = null;
					// Each id defaults to 0, which names no resource. All four extras must hold
					// real string-array ids for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename other than "". A null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander copies the old playlist's creator, info, annotation,
							// location and folder, so the rebuilt playlist keeps that metadata.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.location = playlist.location;
								expander.folder = playlist.folder;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand() is reported with the old playlist's id, because no
					// new playlist was published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (save) {
							// The save moves the status from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING, and it sends its own broadcast.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
				return;
			}
		}
	}
	
	/**
	 * Returns null for a cancel, failure, missing file, I/O error or stale file, and sets the
	 * matching status. A plain cancel leaves the status at LOADING, and onHandleIntent then
	 * changes it to CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (loader != null) {
    		try {
    			// Read before the load, so the time spent reading the file does not count toward
    			// the file's age.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isCancelled() || loader.hasFailed()) {
    				if (loader.hasFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return null;
    			}
    			long age = now - loader.timestamp;
    			// A max age of 0 turns the check off. With the one-day default, a timestamp
    			// 90,000,000 ms before now gives an age above 86,400,000, so the status becomes
    			// STALE and null is returned. A timestamp in the future gives a negative age,
    			// which is also treated as stale.
    			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
        			setStatus(PlaylistStatus.STALE);
    			}
    			else {
        			playlist = loader.createPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			AudioService.onPlaylistLoaded(playlist);
    			}
    		} 
    		catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
	}
    
    /**
     * Wraps the playlist in a new loader and writes it. Because the status is SAVING meanwhile,
     * onDestroy will not cancel this loader.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && ! "".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(p);
        	if (loader != null) {
	        	try {
					loader.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
	            	broadcastSaved(filename);
	            	return;
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        // Reached on invalid arguments or an IOException; the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
	/**
	 * Keeps the field and the stored preference in step. commit() writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFS_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
	        final SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	    		editor.putString(key, status.name());
	    		editor.commit();
	        }
		}
	}
	
	/**
	 * Returns UNKNOWN until the service has stored a status at least once.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(Audio602408_PlaylistManager.PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(Audio602408_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the max age to 0, so loads started through this intent skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602408_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Sends the current status name, so callers set the status first, as each call in this class
	 * does. Null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Called during static initialization to build ACTION_PREFIX, so it must not depend on any
	 * instance state.
	 */
	public static String getActionPrefix() {
		return "com.lorviDor.Audio602408.PlaylistManager.";
	}

}
