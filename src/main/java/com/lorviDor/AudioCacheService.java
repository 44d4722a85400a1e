/*
 * Keeps an in-memory map of cached audio items for the active cache file, hands downloads, saves
 * and loads to separate services, and turns their replies into local broadcasts. onCreate
 * registers four receivers (downloader, saver, loader, updater). onStartCommand and the public
 * methods send work out, and the receivers fold the results back into currentMap, the pending URI
 * set and the active download count. savingFileName and loadingFileName hold the save and the load
 * in flight, and they block a repeat of the same name until a reply clears them. Maps for other
 * cache files sit in a static ConcurrentHashMap keyed by file name, reached through registerMap
 * and lookupMap, and when the active count falls to zero the service saves a changed cache and
 * leaves the foreground.
 */
package com.lorviDor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that starts audio file downloads, keeps the download status and progress
 * of the current cache map up to date and broadcasts the changes to local receivers.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    // Default size of a cache map
    private static final int DEFAULT_SIZE = 1024;

    /**
     * Capacity given to the AudioCacheMap instances this class creates, in the field initializer,
     * in onCreate and in switchToFile.
     */
    private static final int CACHE_SIZE = DEFAULT_SIZE;

    // The cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the cache file whose save is in flight; null before onCreate and empty when none.
     * startSaving will not start a second save under this name, and AudioCacheSaverReceiver
     * ignores replies whose FILENAME differs from it.
     */
    private String savingFileName = null;

    /**
     * isChangedSinceSave compares this with lastChangeTime; it is set by a SAVED reply for the
     * pending save. Both start at 0, so a new instance counts as unchanged until a status change
     * or a load stamps lastChangeTime.
     */
    private long lastSaveTime = 0L;
    /**
     * Stamped whenever broadcastingListener reports a status change, and by the loader receiver
     * after a load or a merge.
     */
    private long lastChangeTime = 0L;

    /**
     * Cache file whose map is currentMap. Empty means no file has been chosen yet, which makes
     * setCurrentFile merge the current map into the new file's map rather than save it first.
     */
    private String currentFileName = "";

    /**
     * Name of the load in flight; startLoading skips a request for the same name. The loader
     * receiver clears it on a current-file LOADED reply, on CANCELLED for that name, and on
     * FILE_NOT_FOUND or ERROR for that name without the merge flag.
     */
    private String loadingFileName = null;

    /**
     * When non-empty, the next SAVED, CANCELLED or ERROR reply for the pending save starts loading
     * this name and clears it; startLoading also clears it when the same name is loaded directly.
     */
    private String nextFileName = "";

    /**
     * URIs handed to the downloader that have not finished. Created on the first addPending and
     * set back to null once emptied, so null and empty both mean nothing is pending; isPending
     * handles the null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification; when a receiver brings it to zero
     * or below, it is reset to 0, the cache is saved if changed and the notification is removed.
     */
    private int activeDownloads;

    //-----------------------------------------------
    // Preferences
    //-----------------------------------------------
    static final String PREFS = "AudioCacheService";
    /**
     * Prefix of boolean keys in the PREFS preferences: the key for cache file "b" is "notfound_b".
     * A true value makes mergeAndDeleteFile skip that file.
     */
    private static final String PREF_MARK_NF = "notfound_";

    //-----------------
    // Notifications
    //-----------------
    private NotificationManager notificationManager;
    /**
     * Created once by getDownloadNotificationBuilder and reused, so queueDownload and PROGRESS
     * updates post to the same notification id with whatever text and progress were last set.
     */
    private NotificationCompat.Builder notificationBuilder;

    // To save the cache on changes and when the service stops ...
    private AudioCacheSaverReceiver saverReceiver = null;

    // To load cache from disk on request
    private AudioCacheLoaderReceiver loaderReceiver = null;

    // To receive updates when info is downloaded by other services.
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    // Downloader events
    private FileDownloaderReceiver downloaderReceiver = null;

    // Optional listener for status changes
    private StatusListener statusListener = null;

    // The local broadcast manager
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    // Broadcast the deletes reported by the cache map.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        // A successful delete broadcasts DELETED with both paths; a failed one broadcasts ERROR
        // keyed by the source, with a localized message that names the destination.
        @Override
        public final void onDeleted(final String source,
                                       final String dest,
                                       final boolean success) {
            if (success)
                broadcastDeleted(source, dest);
            else
                broadcastErrorMessage(source, getString(R.string.unable_to_delete_file, dest));
        }
    };

    // Current cache map.
    private AudioCacheMap currentMap = new AudioCacheMap(CACHE_SIZE, deleteListener);

    // Broadcast status on every CacheItem change.
    private AudioCacheApi.StatusListener broadcastingListener = new AudioCacheApi.StatusListener() {
        // Stamping lastChangeTime marks the cache dirty for saveIfChanged. Then STATUS_CHANGE goes
        // out with the status enum name and the item key, and the optional statusListener is told
        // last.
        @Override
        public final void onStatusChanged(final String key,
                            final CacheItem.Status status) {
            // Broadcast for any listeners
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorviDor.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver can rebuild it with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.lorviDor.extra.STATUS", status.name());
            intent.putExtra("com.lorviDor.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Sets up this instance: it shares the application context with NetworkUtils, gets the local
     * broadcast manager, creates the notification channel, attaches the status listener to the
     * current map and registers the four receivers. Each registration is guarded by a null field
     * check, and onDestroy unregisters and nulls the same fields.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // NetworkUtils and the cache maps use the application context
        NetworkUtils.context = getApplicationContext();

        // Get the local broadcast manager
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(AudioCacheService.this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26 (O). The id "audio_cache" must match the channel id given to
        // NotificationCompat.Builder in getDownloadNotificationBuilder; older versions ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the Notification Channel
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Hidden on the lock screen, with no badge, lights or vibration and low importance, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map; this replaces a null map or
        // AudioCacheMap.EMPTY with a new one, so the listener assignment below lands on a fresh
        // map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) currentMap = new AudioCacheMap(CACHE_SIZE, deleteListener);

        // Set internal listener for broadcasting status changes of the cache items
        currentMap.statusListener = broadcastingListener;

        // Listen for FileDownloader events
        if (downloaderReceiver == null) {
            // One receiver handles all five downloader actions. A filter with CATEGORY_DEFAULT
            // matches intents that carry that category as well as intents with no category.
            IntentFilter filter = new IntentFilter("com.lorviDor.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorviDor.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorviDor.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorviDor.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorviDor.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Listen for SAVE events
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorviDor.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorviDor.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorviDor.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name means no save is pending, so a save for a non-empty name is not
                // blocked.
                savingFileName = "";
            }
        }

        // Listen for LOAD events
        if (loaderReceiver == null) {
            // Loader replies may carry the MERGE_AND_DELETE flag; AudioCacheLoaderReceiver
            // branches on it for LOADED, FILE_NOT_FOUND and ERROR.
            IntentFilter filter = new IntentFilter("com.lorviDor.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorviDor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorviDor.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorviDor.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise for loads: startLoading proceeds for any non-empty name.
                loadingFileName = "";
            }
        }

        // Listen for metadata ready updates
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorviDor.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorviDor.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorviDor.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    // Count the download and show the foreground download notification.
    private void showDownloadNotification(Notification notification) {
        // Every download that queueDownload starts adds one here. The receivers subtract one
        // per finished, cancelled or failed download and clamp the count at zero.
        activeDownloads++;
        // Each call reuses R.id.audio_download_notification, so a later startForeground or a
        // PROGRESS notify replaces the shown notification instead of adding one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Dispatches on the intent action; START, SET_ITEM and unknown actions do nothing.
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless new
     * start requests arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.lorviDor.AudioCache.action.START"))
        {
            // Nothing to do on start
        }
        else if (action.equals("com.lorviDor.AudioCache.action.SAVE_CACHE"))
        {
            // Save the cache file on request
            String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If that is empty too,
            // startSaving receives an empty or null name and does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, which saves whenever asked; when true, the save
            // runs only if lastChangeTime is later than lastSaveTime. Example: a change at 5000
            // with the last save at 4000 saves, while a last save at 6000 skips.
            boolean only_if_changed = intent.getBooleanExtra("com.lorviDor.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || isChangedSinceSave()) saveCache(filename);
        }
        else if (action.equals("com.lorviDor.AudioCache.action.LOAD_CACHE"))
        {
            // Load the cache file on request
            String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoading drops an empty name and a name that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
            startLoading(filename);
        }
        else if (action.equals("com.lorviDor.AudioCache.action.SET_ITEM"))
        {
            // Not handled
        }
        else if (action.equals("com.lorviDor.AudioCache.action.DOWNLOAD"))
        {
            // Download a file
            final String from_uri = intent.getStringExtra("com.lorviDor.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorviDor.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorviDor.extra.AUTOPLAY", false);
            // AUTOPLAY_INTENT may be absent, in which case pi is null and queueDownload puts no
            // pending intent on the downloader request.
            PendingIntent pi = intent.getParcelableExtra("com.lorviDor.extra.AUTOPLAY_INTENT");
            // The boolean result of queueDownload is not reported back to the sender.
            queueDownload(from_uri, overwrite, autoplay, pi);
        }
        else if (action.equals("com.lorviDor.AudioCache.action.DELETE"))
        {
            // Delete a file
            String from_uri = intent.getStringExtra("com.lorviDor.extra.FROM_URI");
            // As with DOWNLOAD, the result is dropped; the outcome shows up as a DELETED or ERROR
            // broadcast or a status change.
            deleteCachedFile(from_uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Save the current cache if it changed since the last save
    private void saveIfChanged() {
        // Saves under currentFileName; before any file is set the name is empty and startSaving
        // does nothing.
        if (isChangedSinceSave()) {
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * This class does not override onRebind, so a rebind gets the base Service behaviour.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind(Intent) when new clients bind.
        return true;
    }

    /**
     * Returns a local binder for this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        // Built once per service instance. Callers overwrite the content text and progress per
        // use, and anything they do not set carries over from the previous build.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Start saving audio cache data for the given filename
    private void saveCache(String filename)
    {
        // Saves currentMap under whatever name is given, so a name other than currentFileName also
        // ends up registered in the static table for the current map.
        startSaving(filename, currentMap);
    }

    // Start saving
    private void startSaving(final String filename, final AudioCacheMap cache_map) {
        // This skips empty names, a null map, and a second save of the file whose save is still
        // pending. savingFileName is cleared by the saver receiver when that file's SAVED,
        // CANCELLED or ERROR broadcast arrives.
        if (filename != null && filename.length() > 0 && cache_map != null && !filename.equals(savingFileName)) {
            // registerMap puts cache_map in the static table under filename before the saver
            // starts. savingFileName is set here, so later requests for the same name are refused
            // until a saver reply clears it.
            Intent saver_intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, cache_map);
            saver_intent.putExtra("com.lorviDor.extra.FILENAME", filename);
            savingFileName = filename;
            // ContextCompat starts a foreground service on API 26 and above and a plain service
            // below.
            ContextCompat.startForegroundService(AudioCacheService.this, saver_intent);
        }
    }

    // Start loading
    final void startLoading(final String filename) {
        // Load a new cache file..
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loader_intent = new Intent(this, AudioCacheLoader.class);
            loader_intent.putExtra("com.lorviDor.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loader_intent);
            // Loading the queued next file directly dequeues it, so a later saver reply does not
            // start the same load again.
            if (filename.equals(nextFileName)) nextFileName = "";
        }
    }

    // Set the AudioCacheMap for a given file name
    public static void registerMap(final String filename,
                                   final AudioCacheMap cache_map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache_map != null)
                    cacheMaps.put(filename, cache_map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    // Look up the registered AudioCacheMap for a given file name
    public static AudioCacheMap lookupMap(final String filename) {
        // Returns null for a null or empty name, before any map has been registered, or for an
        // unknown name.
        return (filename != null && filename.length() > 0 && cacheMaps != null)
                ? cacheMaps.get(filename) : null;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The LOADED reply then
     * merges the current map into that file's map, makes it current and deletes the file. Files
     * marked not found and the current file are skipped.
     */
    public final void mergeAndDeleteFile(final String filename)
    {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
                // Load and Merge, Delete removed items ...
                Intent loader_intent = new Intent(this, AudioCacheLoader.class);
                loader_intent.putExtra("com.lorviDor.extra.FILENAME", filename);
                loader_intent.putExtra("com.lorviDor.extra.MERGE_AND_DELETE", true);
                startService(loader_intent);
            }
        }
    }

    // Saves the current cache file
    private void persistCurrent() {
        // Register the current map under its file name before saving
        registerMap(currentFileName, currentMap);
        // persistCurrent runs before setCurrentFile switches names, so the save goes out under the
        // old name; startSaving skips it when that name is already saving.
        saveCache(currentFileName);
    }

    // Switch to the map of the given file, merging the current one in on request.
    // An unknown file gets a new map and is loaded.
    private void switchToFile(final String file,
                              final boolean merge_current) {
        // Example: switching to "b" with no registered map and merge_current false makes a fresh
        // map, registers it as "b" and starts loading "b". The current-file LOADED reply later
        // calls this again with merge_current true, so whatever map is then registered as "b"
        // takes in the current one unless it is the same object.
        AudioCacheMap loaded_map = lookupMap(file);
        if (loaded_map == null)
        {
            // Start fresh for a new file, unless the current map is to be merged. Load async
            if (!merge_current) currentMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
            currentMap.statusListener = broadcastingListener;
            registerMap(file, currentMap);
            startLoading(file);
        }
        else
        {
            // Switch to new file and map.
            loaded_map.deleteListener = deleteListener;
            loaded_map.statusListener = broadcastingListener;

            // Merge the cache's if we need to
            if (merge_current) {
                // Merging is skipped when there is no current map or the registered map is already
                // current.
                if (currentMap != null && loaded_map != currentMap) loaded_map.merge(currentMap);
            }
            currentMap = loaded_map;
        }

        // Keep track of which is in use
        currentFileName = file;
    }

    // Set the current file name and switch to its map
    public final void setCurrentFile(final String filename) {
        // Example: with current "" a switch to "a" merges the current map into "a" and returns.
        // With current "a" a switch to "b" saves "a" and then switches without merging. With a map
        // present, a switch to the current name does nothing, and with no map it switches without
        // merging. An empty name is ignored.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFileName)) return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save the current map before switching
                    persistCurrent();
                } else {
                    // No current name; merge the current map into the new one
                    switchToFile(filename, true);
                    return;
                }
            }
            switchToFile(filename, false);
        }
    }

    public final String getCacheDirectory()
    {
        // Empty when there is no map, so getFilePath then yields "/" plus the name.
        return (currentMap != null) ? currentMap.getCacheDir() : "";
    }

    // Full path of a cached file from its name, CacheItem.fileName
    public final String getFilePath(final String fileName)
    {
        // Example: cache dir "/data/c" and name "x.mp3" give "/data/c/x.mp3".
        return getCacheDirectory() + "/" + fileName;
    }

    private boolean isChangedSinceSave() {
        // Only a strictly later change counts; equal times mean unchanged.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String from_uri) {
        // The set is created on the first add.
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(from_uri);
    }

    final boolean isPending(final String from_uri) {
        // Returns false for a null URI or when no set exists.
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    // Get an item from the cache
    public final CacheItem getItem(final String from_uri)
    {
        // Falls back to CacheItem.empty() when there is no map, as after onDestroy.
        return currentMap != null ? currentMap.getItem(from_uri) : CacheItem.empty();
    }

    public final boolean isItemPresent(final String from_uri)
    {
        return currentMap != null && currentMap.hasItem(from_uri);
    }

    public final boolean isCached(final String from_uri)
    {
        return currentMap != null && currentMap.isCached(from_uri);
    }

    /**
     * These setters forward to currentMap and do nothing after onDestroy has dropped it.
     */
    public final void setDownloaded(final String from_uri, final boolean downloaded)
    {
        if (currentMap != null) currentMap.setDownloaded(from_uri, downloaded);
    }

    public final void setProgress(final String from_uri, final int progress)
    {
        if (currentMap != null) currentMap.setProgress(from_uri, progress);
    }

    public final void setStatus(final String key, final CacheItem.Status status)
    {
        if (currentMap != null) currentMap.setStatus(key, status);
    }

    public final void setProgressStatus(final String key, final int progress,
                                        final CacheItem.Status status)
    {
        if (currentMap != null) currentMap.setProgressStatus(key, progress, status);
    }

    public final String getPath(final String from_uri)
    {
        // Returns "" when there is no map, matching getTempPath below.
        return currentMap != null ? currentMap.getPath(from_uri) : "";
    }

    public final String getTempPath(final String from_uri)
    {
        return currentMap != null ? currentMap.getTempPath(from_uri) : "";
    }

    public final boolean downloadFile(final String from_uri)
    {
        // Plain download: no overwrite, no autoplay and no pending intent.
        return queueDownload(from_uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached copy exists on disk
     * (broadcasting ALREADY_IN_CACHE), or when a download was started. Returns false for a null or
     * empty URI, no map, or no network. Example: a cached URI whose file was removed is downloaded
     * again, and with overwrite true the cache check is skipped.
     */
    public final boolean queueDownload(String from_uri,
                                       boolean overwrite,
                                       boolean autoplay,
                                       PendingIntent pi)
    {
        if (isPending(from_uri)) {
            return true;
        }
        if (currentMap != null && from_uri != null && from_uri.length() > 0) {
            // Unless overwriting, a cached item whose file still exists is not downloaded again
            if (!overwrite && currentMap.isCached(from_uri)) {
                String to_path = currentMap.getPath(from_uri);
                File cache_file = new File(to_path);
                boolean file_exists = cache_file.exists();

                if (file_exists) {
                    // The status goes to READY before the ALREADY_IN_CACHE broadcast that carries
                    // the existing path.
                    currentMap.setStatus(from_uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from_uri, to_path);
                    return true;
                }
            }
            // Without a network nothing is changed and the method returns false.
            if (NetworkUtils.isNetworkAvailable()) {
                // Initially we're queued
                currentMap.setStatus(from_uri, CacheItem.Status.QUEUED);
                // Make sure this dir exists before we make the request
                File destDir = new File(currentMap.getCacheDir());
                // The result of mkdirs is ignored; it is false when the directory already exists.
                destDir.mkdirs();
                String og_hash = currentMap.generateHash(from_uri);
                // Stores the hash generated for this URI on its item before the destination path
                // is read for TO_PATH.
                currentMap.setHash(from_uri, og_hash);
                Intent downloader_intent = new Intent(this, FileDownloader.class);
                downloader_intent.putExtra("com.lorviDor.extra.FROM_URI", from_uri);
                downloader_intent.putExtra("com.lorviDor.extra.TO_PATH", currentMap.getPath(from_uri));
                downloader_intent.putExtra("com.lorviDor.extra.ACCEPT_HEADER", "audio/*");
                downloader_intent.putExtra("com.lorviDor.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file; FileDownloaderReceiver reads it
                // back from replies to tell results for this file from those it routes to
                // AudioCacheUpdater.
                downloader_intent.putExtra("com.lorviDor.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // TIMESTAMP records when the request was made.
                downloader_intent.putExtra("com.lorviDor.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (pi != null)
                    downloader_intent.putExtra("com.lorviDor.extra.AUTOPLAY_INTENT", pi);

                // The downloader is never asked to overwrite
                downloader_intent.putExtra("com.lorviDor.extra.OVERWRITE", false);

                ArrayList<String> reject_mime_types = new ArrayList<>();

                // Reject "text/html" responses
                reject_mime_types.add("text/html");
                // Responses of type text/html are listed as unacceptable.
                downloader_intent.putStringArrayListExtra("com.lorviDor.extra.UNACCEPTABLE_MIME_TYPES", reject_mime_types);
                // Display a notification about us starting.  We put an icon in the status bar.
                showDownloadNotification(getDownloadNotificationBuilder().setContentText("").build());
                // Counting the download and showing the foreground notification happen before
                // startService.
                startService(downloader_intent);
                // Recording the URI makes a second queueDownload for it return true at the top,
                // without another request or another count.
                addPending(from_uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends CANCEL to FileDownloader only while the item is QUEUED or DOWNLOADING. The status
     * becomes CANCELLED when the downloader's CANCELLED reply arrives, not here.
     */
    public final void cancelDownload(final String from_uri)
    {
        // Only cancel if it's queued or downloading
        if (currentMap != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(from_uri);
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                Intent cancel_intent = new Intent("com.lorviDor.FileDownloader.action.CANCEL", null,
                                                    getApplicationContext(),
                                                    FileDownloader.class);
                cancel_intent.putExtra("com.lorviDor.extra.FROM_URI", from_uri);
                cancel_intent.putExtra("com.lorviDor.extra.TIMESTAMP",
                                       System.currentTimeMillis());
                cancel_intent.putExtra("com.lorviDor.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancel_intent);
            }
        }
    }

    /**
     * Returns true when the item is cached, whether or not its file still exists or it has a path.
     * Returns false for a null or empty URI, no map, no network, or an uncached item. The file
     * delete itself finishes later.
     */
    public final boolean deleteCachedFile(final String from_uri)
    {
        if (currentMap != null && from_uri != null && from_uri.length() > 0) {
            if (NetworkUtils.isNetworkAvailable()) {
                if (currentMap.isCached(from_uri)) {
                    final String path = currentMap.getPath(from_uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // On completion, a deleted file marks the item not downloaded and
                            // READY and sends DELETED; a failure sends ERROR with a localized
                            // message naming the path.
                            new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback()
                                            {
                                                @Override
                                                public final void onComplete(final boolean isDeleted)
                                                {
                                                    if (isDeleted) {
                                                        currentMap.setDownloaded(from_uri, false);
                                                        currentMap.setStatus(from_uri, CacheItem.Status.READY);
                                                        broadcastDeleted(from_uri, path);
                                                    } else {
                                                        broadcastErrorMessage(from_uri,
                                                                getString(R.string.unable_to_delete_file, path));
                                                    }
                                                }
                                            })
                                            .execute(path);
                        } else {
                            // A cached item whose file is already gone is reset at once, with no
                            // DELETED broadcast.
                            currentMap.setDownloaded(from_uri, false);
                            currentMap.setStatus(from_uri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {

        // Receivers are unregistered first, so no replies change state while the service tears
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the pending save lets saveIfChanged below start a save for currentFileName
            // even if an earlier save under that name has not replied.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save changes to disk
        saveIfChanged();

        // Detach the listeners from the map and drop it
        if (currentMap != null) {
            // The map may stay in the static table after this instance is gone; detaching the
            // listeners stops it from calling into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    //----------------------------------
    // Broadcasts
    //----------------------------------

    // Download complete event
    final void broadcastDownloaded(String from_uri, String to_path)
    {
        // Broadcast for any listeners
        Intent intent = new Intent();
        // DOWNLOADED carries FROM_URI and TO_PATH; it is sent for completions reported by the
        // downloader and by the updater.
        intent.setAction("com.lorviDor.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorviDor.extra.FROM_URI", from_uri);
        intent.putExtra("com.lorviDor.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Item already in the cache
    private void broadcastAlreadyInCache(String from_uri, String to_path)
    {
        // Broadcast for any listeners
        Intent intent = new Intent();
        // Sent by queueDownload when a cached file already exists.
        intent.setAction("com.lorviDor.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorviDor.extra.FROM_URI", from_uri);
        intent.putExtra("com.lorviDor.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        // Broadcast for any listeners
        Intent intent = new Intent();
        // Sent after a current-file load and after a merge-and-delete load, with the loaded file
        // name.
        intent.setAction("com.lorviDor.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorviDor.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastCancelled(String filename)
    {
        // Broadcast for any listeners
        Intent intent = new Intent();
        // Used for cancelled saves and cancelled loads alike; the action alone does not say which.
        intent.setAction("com.lorviDor.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorviDor.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from_uri, String to_path)
    {
        // Broadcast for any listeners
        Intent intent = new Intent();
        // Sent by the delete listener and by deleteCachedFile.
        intent.setAction("com.lorviDor.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorviDor.extra.FROM_URI", from_uri);
        intent.putExtra("com.lorviDor.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Basic error broadcast to receivers
    final void broadcastError()
    {
        Intent intent = new Intent();
        // Same action as broadcastErrorMessage but with an empty FILE and no ERROR_MESSAGE, so
        // receivers tell the two apart by those extras.
        intent.setAction("com.lorviDor.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorviDor.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Item specific error
    final void broadcastErrorMessage(String file, String message)
    {
        // Broadcast for any listeners
        Intent intent = new Intent();
        intent.setAction("com.lorviDor.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // ERROR_MESSAGE holds the text, and FILE holds the URI or source the error is about.
        intent.putExtra("com.lorviDor.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorviDor.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Mark an item not found in preferences
    private static void markNotFound(final Context context, final String filename) {
        // Empty names are ignored. apply updates the in-memory preferences at once and writes to
        // disk in the background, so isMarkedNotFound in this process sees the flag right away.
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefs = settings.edit();
                if (prefs != null) {
                    prefs.putBoolean(PREF_MARK_NF.concat(filename), true);
                    prefs.apply();
                }
            }
        }
    }

    // Test to see if an item has been marked not found in preferences
    private static boolean isMarkedNotFound(final Context context,
                                         final String filename) {
        // Defaults to false for an empty name or a missing key.
        boolean marked = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            if (settings != null) marked = settings.getBoolean(PREF_MARK_NF.concat(filename), false);
        }
        return marked;
    }

    //--------------------------------------
    // Helper functions
    //--------------------------------------

    // Helper to return the default cache size
    static int getDefaultCacheSize() {
        // Same value as CACHE_SIZE.
        return DEFAULT_SIZE;
    }

    //------------------------------------------
    // Downloader receivers from Service Context
    //------------------------------------------
    // Forward updates to other services as appropriate.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * The action checks are separate ifs, but an intent has one action, so at most one branch
         * runs. Each branch updates currentMap when the reply is for the current file or the map
         * already holds the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String cache_filename = intent.getStringExtra("com.lorviDor.extra.AUDIO_CACHE_FILENAME");
            // False when the reply has no cache file tag or names a file other than
            // currentFileName.
            final boolean is_for_this = (cache_filename != null && cache_filename.equals(currentFileName));
            if ("com.lorviDor.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String from_uri = intent.getStringExtra("com.lorviDor.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_for_this || currentMap.hasItem(from_uri)) {
                        String to_path = intent.getStringExtra("com.lorviDor.extra.TO_PATH");
                        currentMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                        // Recording the URI here also covers downloads this instance did not
                        // queue, so a later queueDownload for them returns early.
                        addPending(from_uri);
                        // Broadcast for any listeners
                        Intent out = new Intent();
                        // Re-sent as this service's DOWNLOADING action with the URI and the
                        // destination path.
                        out.setAction("com.lorviDor.AudioCache.broadcast.DOWNLOADING");
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra("com.lorviDor.extra.FROM_URI", from_uri);
                        out.putExtra("com.lorviDor.extra.TO_PATH", to_path);
                        localBroadcastManager.sendBroadcast(out);
                    }
                }
            }
            if ("com.lorviDor.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String from_uri = intent.getStringExtra("com.lorviDor.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0)
                {
                    if (is_for_this || currentMap.hasItem(from_uri))
                    {
                        String to_path = intent.getStringExtra("com.lorviDor.extra.TO_PATH");
                        // has_ticket decides whether this completion gives back one count of
                        // activeDownloads.
                        boolean has_ticket = false;
                        currentMap.setDownloaded(from_uri, true);
                        currentMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        // Activate pending intent
                        if (intent.getBooleanExtra("com.lorviDor.extra.AUTOPLAY", false))
                        {
                            PendingIntent pi = intent.getParcelableExtra("com.lorviDor.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                                try {
                                    // Autoplay fires the caller's PendingIntent; a cancelled
                                    // PendingIntent is ignored.
                                    pi.send();
                                } catch (PendingIntent.CanceledException ce) {}
                        }
                        // Only this file's downloads or pending ones count against the notification
                        if (is_for_this || isPending(from_uri)) {
                            has_ticket = true;
                        }
                        // The URI is removed only after the isPending check above, which needs it
                        // still present.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(from_uri, to_path);

                        if (has_ticket) {
                            activeDownloads--;
                            // Example: with two downloads counted, this finish leaves 1. The next
                            // one brings the count to 0, which saves a changed cache and removes
                            // the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If it's not for the current file, pass it to the updater
                    // for the cache file it belongs to.
                    if (!is_for_this) {
                        // Runs for every DOWNLOADED reply not tagged with the current file, even
                        // when the current map also held the URI and was updated above. A missing
                        // file tag, URI or path ends the handling.
                        String to_path = intent.getStringExtra("com.lorviDor.extra.TO_PATH");
                        if (cache_filename == null || cache_filename.isEmpty())
                            return;
                        if (from_uri == null || from_uri.isEmpty())
                            return;
                        if (to_path == null || to_path.isEmpty())
                            return;
                        final Intent updater_intent =
                                new Intent("com.lorviDor.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);
                        // The downloader's extras are copied, then the cache file name, KEY and
                        // PATH are set explicitly for the updater.
                        if (intent != null) updater_intent.putExtras(intent.getExtras());
                        updater_intent.putExtra("com.lorviDor.extra.AUDIO_CACHE_FILENAME", cache_filename);
                        updater_intent.putExtra("com.lorviDor.extra.KEY", from_uri);
                        updater_intent.putExtra("com.lorviDor.extra.PATH", to_path);
                        // AudioCacheUpdaterReceiver listens for the updater's SAVED, CANCELLED and
                        // ERROR broadcasts.
                        ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                updater_intent);
                    }
                }
            }

            if ("com.lorviDor.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String from_uri = intent.getStringExtra("com.lorviDor.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_for_this || currentMap.hasItem(from_uri)) {
                        long bytes_complete = intent.getLongExtra("com.lorviDor.extra.PROGRESS_BYTES", 0L);
                        long total_bytes = intent.getLongExtra("com.lorviDor.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.lorviDor.extra.TO_PATH");
                        // The notification text is the last path segment: "/a/b/song.mp3" gives
                        // "song.mp3". A backslash is tried only when there is no slash, as in
                        // "dir\song.mp3"; a path with neither is used whole, and a null path
                        // leaves the text empty.
                        String filename = "";
                        if (path != null) {
                            int i = path.lastIndexOf('/');
                            if (i < 0) i = path.lastIndexOf('\\');
                            if (i >= 0) {
                                filename = path.substring(i + 1);
                            } else {
                                filename = path;
                            }
                        }
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total_bytes, (int)bytes_complete, false)
                                .build();
                        // Notifying with the foreground notification id updates that notification
                        // in place.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            }

            if ("com.lorviDor.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String from_uri = intent.getStringExtra("com.lorviDor.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0)
                {
                    if (is_for_this || currentMap.hasItem(from_uri)) {
                        // The status changes for any URI the map holds; the pending set and the
                        // count change only for the current file or a pending URI.
                        currentMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
                    }
                    // Only affect notifications if it's the current file or pending
                    if (is_for_this || isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lorviDor.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String from_uri = intent.getStringExtra("com.lorviDor.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0)
                {
                    if (is_for_this || currentMap.hasItem(from_uri)) {
                        currentMap.setStatus(from_uri, CacheItem.Status.ERROR);
                        // A message goes out with the URI as FILE; without one, the generic error
                        // with an empty FILE is sent.
                        String error_message = intent.getStringExtra("com.lorviDor.extra.ERROR_MESSAGE");
                        if (error_message != null && error_message.length() > 0) {
                            // Broadcast for any listeners
                            Intent out = new Intent();
                            out.setAction("com.lorviDor.AudioCache.broadcast.ERROR");
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            out.putExtra("com.lorviDor.extra.ERROR_MESSAGE", error_message);
                            out.putExtra("com.lorviDor.extra.FILE", from_uri);
                            localBroadcastManager.sendBroadcast(out);
                        } else {
                            // Generic error
                            broadcastError();
                        }
                    }

                    // Only affect notifications if it's the current file or pending
                    if (is_for_this || isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //----------------------------------
    // Save events
    //----------------------------------
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Replies are acted on only when FILENAME matches savingFileName, so a reply for a
            // different or already finished save changes nothing.
            final String action = intent.getAction();
            if ("com.lorviDor.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Marks the cache clean: with a change stamped at 5000 and this reply at 6000,
                    // isChangedSinceSave is false until the next change.
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast for any listeners.
                    Intent out = new Intent();
                    out.setAction("com.lorviDor.AudioCache.broadcast.SAVED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.lorviDor.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(out);
                    // Clearing the pending name unblocks the next save, and then the queued load
                    // starts.
                    savingFileName = "";

                     // If there is another file to be loaded, load it.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            if ("com.lorviDor.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // Tell listeners we were cancelled
                String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Listeners get this service's CANCELLED broadcast with the file name.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    // Saving was cancelled. Load next file if ready.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            if ("com.lorviDor.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The error is reported without the file name.
                    broadcastError();
                    savingFileName = "";
                    // If there is another file to be loaded, load it.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    //------------------------------------------------------
    // Loader events
    //------------------------------------------------------
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED either completes a merge-and-delete or, for the current file, switches to the
            // loaded map; a LOADED reply for another file without the merge flag is ignored.
            final String action = intent.getAction();
            if ("com.lorviDor.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean remove_notfound_data = false;
                    boolean merge_and_delete =
                            intent.getBooleanExtra("com.lorviDor.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        // Example: with current "a" and merging "b", the map registered as "b"
                        // merges in the current map, becomes currentMap and is registered as "a".
                        // File "b" is deleted from the app's files directory, marked not found and
                        // dropped from the table, and LOADED is sent for "b".
                        if (!filename.equals(currentFileName)) {
                            // Load map to merge
                            AudioCacheMap merge_map = lookupMap(filename);
                            if (merge_map != null) {
                                if (merge_map != null) {
                                    merge_map.deleteListener = deleteListener;
                                    merge_map.statusListener = broadcastingListener;
                                    // Merge the current map into the loaded one
                                    if (merge_map != currentMap) {
                                        if (currentMap != null)
                                            merge_map.merge(currentMap);
                                    }
                                    currentMap = merge_map;
                                    registerMap(currentFileName, currentMap);
                                }
                                // Mark the merged file as not found and delete it
                                remove_notfound_data = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File audio_cache_file = getFileStreamPath(filename);
                                final String orig_path = audio_cache_file.getAbsolutePath();
                                if (audio_cache_file.exists()) {
                                    // The delete result is not used; markNotFound below runs
                                    // either way.
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onComplete(final boolean isDeleted) {

                                                }
                                            })
                                            .execute(orig_path);
                                }
                            }
                        }
                        // Stays false when no map was registered under the name, and then nothing
                        // is marked, dropped or broadcast.
                        if (remove_notfound_data) {
                            markNotFound(AudioCacheService.this, filename);
                            // Not needed in the cache
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Stamping the change makes saveIfChanged write the merged map later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Already has a map entry, merge to current and switch ...
                        switchToFile(filename, true);
                        if (filename.equals(nextFileName))
                            nextFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Clearing the name lets the same file be loaded again.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.lorviDor.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Tell listeners we were cancelled
                String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
                // Ignored unless it matches the load in flight.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.lorviDor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
                boolean merge_and_delete =
                        intent.getBooleanExtra("com.lorviDor.extra.MERGE_AND_DELETE", false);
                // For a merge request, the missing file is marked so mergeAndDeleteFile skips it
                // next time; markNotFound ignores a null name.
                if (merge_and_delete) {
                    //---------------------------------------------------
                    // Nothing to merge; remember the file is missing
                    //---------------------------------------------------
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    //---------------------------------------------------
                    // Tried to load current file, raise an error...
                    //---------------------------------------------------
                    broadcastError();
                    // Clearing the name allows a retry.
                    loadingFileName = "";
                }
            }
            else if ("com.lorviDor.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.lorviDor.extra.FILENAME");
                boolean merge_and_delete =
                        intent.getBooleanExtra("com.lorviDor.extra.MERGE_AND_DELETE", false);
                // Errors on merge-and-delete loads are dropped without a broadcast.
                if (!merge_and_delete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------
    // Updated ready indications from all services
    //-----------------------------------------------------------------
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // SAVED means the updater recorded a download for another cache file. Autoplay fires
            // when requested, and DOWNLOADED goes out whether or not the key was pending, but only
            // a pending key gives back a download count.
            if ("com.lorviDor.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.lorviDor.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.lorviDor.extra.PATH");
                    // Activate pending intent
                    if (intent.getBooleanExtra("com.lorviDor.extra.AUTOPLAY", false))
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.lorviDor.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                    }

                    // Removal follows the isPending check, which needs the key still present.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        // Not pending here; still report the download
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lorviDor.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.lorviDor.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Cancelled updates send no broadcast; they only release a pending key's
                    // count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lorviDor.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.lorviDor.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Same bookkeeping as the CANCELLED branch, also without a broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
