/*
 * Runs playlist jobs as an IntentService, with each queued intent handled in turn on one worker
 * thread: loading a playlist file, expanding the held playlist with tracks from string-array
 * resources, and saving a playlist to a file. Every step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can poll it through readStatus and
 * the is... helpers. Results go out as local broadcasts. A successful load or expansion also
 * replaces the static playlist that later expand and save intents work on. A cancel intent is
 * acted on in onStartCommand, on the main thread, so it can stop the task the worker is running.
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

public class Audio602404_PlaylistManager extends IntentService {

	public Audio602404_PlaylistManager() {
		super("Audio602404_PlaylistManager");
	}

	/**
	 * Set by cancelTasks on the main thread and read by onHandleIntent on the worker thread, hence
	 * volatile, like the task references and status below.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, whether for loading or saving; onDestroy and cancelTasks
	 * reach the running task through it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last status set, also written to shared preferences; the broadcasts read this in-memory
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared across the class; set by the loaded and expanded broadcasts, read by the expand and
	 * save actions.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return  loadedPlaylist;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a loader or expander that is still pending or running when the service goes away; the
	 * loader only gets its cancel mode set, while the expander is cancelled outright.
	 */
	@Override
	public void onDestroy() {

		// An unfinished save is left to complete
		if(status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isPending()
			|| playlistLoader.isRunning())) {
			playlistLoader.cancelMode
				= Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if(playlistExpander != null
			&& (playlistExpander.isPending()
			|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the task already
	 * running on the worker thread instead of waiting behind it; the intent still goes on to the
	 * queue afterwards.
	 */
	@Override
	public int onStartCommand(Intent launchIntent, int flags, int startId) {

		if(launchIntent != null
			&& ACTION_CANCEL.equals(launchIntent.getAction())) {
			cancelTasks();
			stopSelf();
		}
		return super.onStartCommand(launchIntent, flags, startId);
	}

	/**
	 * Flags the service as cancelled and asks both current tasks to stop; the worker checks the
	 * flag and the tasks' cancelled state to pick a cancelled status.
	 */
	private void cancelTasks() {

		cancelled = true;
		if(playlistLoader != null) {
			playlistLoader.cancelMode
				= Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if(playlistExpander != null) {
			playlistExpander.cancel();
		}
	}

	/**
	 * Handles one queued intent at a time on the worker thread, dispatching on the action; a null
	 * intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent launchIntent) {

		String action, playlistFilename;
		long maxAgeMillis;
		Playlist heldPlaylist, endPlaylist;
		if(launchIntent != null) {
			action = launchIntent.getAction();
			if(ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				playlistFilename = launchIntent
					.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = launchIntent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once, and the error broadcast then carries
				// no filename extra.
				if(playlistFilename == null
					|| "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFilename, null);
				} else {

					endPlaylist = loadPlaylist(playlistFilename,
						maxAgeMillis);
					// Cancellation wins over any result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if(cancelled
						|| (playlistLoader != null
						&& playlistLoader.isCancelled())
						|| (playlistExpander != null
						&& playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(playlistFilename, null);
					} else {

						if(endPlaylist != null) {

							if(endPlaylist != null) {
								sendPlaylistLoadedBroadcast(
									playlistFilename, endPlaylist);
							}
						} else {
							// The not-loaded broadcast carries whatever status loadPlaylist left,
							// such as STALE or NOT_FOUND.
							sendPlaylistNotLoadedBroadcast(
								playlistFilename);
						}
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist last loaded or expanded; with none held, it
				// fails with an error broadcast carrying neither filename nor id.
				heldPlaylist = loadedPlaylist;
				if(heldPlaylist != null) {

					Resources res;
					String[] cues, titles, descriptions, types;
					int cuesResId, titlesResId, descriptionsResId,
						typesResId;
					boolean savePlaylist;

					// Each resource id defaults to 0 when its extra is absent.
					cuesResId = launchIntent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					titlesResId = launchIntent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = launchIntent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = launchIntent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

					playlistFilename = launchIntent.getStringExtra(
						EXTRA_FILENAME);
					// A null filename passes the empty check, in which case savePlaylist ends with
					// ERROR_SAVING.
					savePlaylist = !"".equals(playlistFilename)
						&& launchIntent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion started ends here, without building
					// an expander.
					if(cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, heldPlaylist.id);
						endPlaylist = null;
						return;
					} else if(heldPlaylist == null
						|| (res = getResources()) == null) {
						endPlaylist = null;

					} else {

						// A new expander is built for each request and kept in the field, so
						// onDestroy and cancelTasks can stop it mid-expansion.
						this.playlistExpander
							= new Playlist.PlaylistExpander(
							heldPlaylist.id, heldPlaylist.title);
						if(this.playlistExpander != null) {

							cues = res.getStringArray(cuesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(
								descriptionsResId);
							types = res.getStringArray(typesResId);
							// Carry the old playlist's header over
							this.playlistExpander.creator
								= heldPlaylist.creator;
							this.playlistExpander.info
								= heldPlaylist.info;
							this.playlistExpander.annotation
								= heldPlaylist.annotation;
							this.playlistExpander.location
								= heldPlaylist.location;
							this.playlistExpander.folder
								= heldPlaylist.folder;
							// The four arrays go to the expander in this order, and its result is
							// built into a new playlist.
							endPlaylist = this.playlistExpander
								.expand(cues, titles, descriptions,
								types)
								.build();
						} else {
							endPlaylist = null;
						}
					}
					// A cancelled expander reports CANCELLED_EXPANDING even if expand produced a
					// playlist.
					if(this.playlistExpander != null
						&& this.playlistExpander.isCancelled()) {

						setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, heldPlaylist.id);
					} else if(endPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; the broadcast then also makes the expanded
						// playlist the held one.
						AudioService.onPlaylistExpanded(endPlaylist);
						if(endPlaylist != null) {
							sendPlaylistExpandedBroadcast(
								endPlaylist);
						}
						// Saving uses the expanded playlist under the filename from the intent.
						if(savePlaylist) {
							savePlaylist(endPlaylist,
								playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, heldPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {

				// Saves whatever playlist is currently held; a null playlist or a bad filename
				// gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlistFilename = launchIntent
					.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, playlistFilename);
			} else if(ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Returns the named playlist only when it is fresh. It returns null on cancel, failure, stale
	 * data, a missing file or an I/O error, each time with the matching status set; a cancelled
	 * load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename,
		long maxAgeMillis) {
		long nowMillis, ageMillis;
		Playlist endPlaylist;
		endPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Now is read before loading, so the time spent loading is not added to the age.
				nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				if(playlistLoader.isCancelled()
					|| playlistLoader.hasFailed()) {
					if(playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Age runs from the loader's timestamp to the moment the load began.
				ageMillis = nowMillis
					- playlistLoader.timestamp;
				// A max age of 0 or less turns off the age check. A timestamp later than now counts
				// as stale; for example, with the default 86,400,000 ms, an age of 90,000,000 ms
				// is stale.
				if(maxAgeMillis > 0l
					&& (ageMillis < 0l || ageMillis
					> maxAgeMillis)) {

					setStatus(PlaylistStatus.STALE);
				} else {
					endPlaylist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Only a fresh playlist is passed to AudioService; a stale one is discarded
					// and null is returned.
					AudioService.onPlaylistLoaded(endPlaylist);
				}
			} catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return endPlaylist;
	}

	/**
	 * Writes the playlist to the named file through a new loader wrapping it, then reports SAVED
	 * or ERROR_SAVING with a matching broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if(playlist == null
			|| playlistFilename == null
			|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field together with the SAVING status lets onDestroy leave this
		// save running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(playlistFilename);
		} catch (IOException iox) {
			iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
		}
	}

	/**
	 * Updates the in-memory status and persists it under STATUS_KEY.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if(prefs != null) {
			editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences prefs;

		status = PlaylistStatus.UNKNOWN;

		prefs = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(STATUS_KEY,
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check, so a load built here never ends as STALE.
	 */
	static Intent createLoadIntent(Context context,
		String playlistAssetFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio602404_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistAssetFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendPlaylistLoadedBroadcast(String playlistFilename,
		Playlist loadedPlaylist) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before sending, so receivers that call getLoadedPlaylist see
		// the new one.
		Audio602404_PlaylistManager.loadedPlaylist = loadedPlaylist;
		loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void sendPlaylistNotLoadedBroadcast(String playlistFilename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void sendPlaylistExpandedBroadcast(Playlist expandedPlaylist) {
		Intent expandedIntent = new Intent();
		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio602404_PlaylistManager.loadedPlaylist = expandedPlaylist;
		expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
			expandedPlaylist.id);
		broadcastManager.sendBroadcast(expandedIntent);
	}

	private void sendSavedBroadcast(String playlistFilename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void sendErrorBroadcast(String playlistFilename,
		String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status, plus any non-null filename or id, lets receivers tell which request failed
		// and why.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(playlistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60l * 60l * 1000l;
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Action and broadcast prefixes are the same string; the action. and broadcast. segments keep
	 * their names apart.
	 */
	private static final String ACTION_PREFIX
		= "com.lorviDor.Audio602404.PlaylistManager.";
	private static final String ACTION_LOAD
		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND
		= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE
		= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL
		= ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX
		= "com.lorviDor.PlaylistManager.";
	private static final String EXTRA_FILENAME
		= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS
		= EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX
		= "com.lorviDor.Audio602404.PlaylistManager.";
	static final String BROADCAST_PLAYLIST_LOADED
		= BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR
		= BROADCAST_PREFIX + "broadcast.ERROR";

	private static final String PREFS_NAME
		= "com.lorviDor.Audio602404.PlaylistManager";

	/**
	 * Exposes the prefix shared by the four action names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
