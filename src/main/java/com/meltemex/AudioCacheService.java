/*
 * Runs an Android service that keeps the index of downloaded audio files for the current cache
 * file, and hands work to other services whose results come back as local broadcasts. Requests
 * arrive as intent actions in onStartCommand or as direct calls through the bound
 * AudioCacheManager methods. Downloads go to FileDownloader, cache-file writes to AudioCacheSaver
 * and reads to AudioCacheLoader, and results for other cache files go to AudioCacheUpdater. Four
 * inner receivers registered in onCreate turn those services' broadcasts into item status updates,
 * outgoing AudioCache broadcasts and foreground-notification changes. Shared state is the static
 * caches registry, the currentCache and currentFileName pair, pendingDownloads with
 * foregroundCount, and the lastChangeMillis and lastSaveMillis stamps that decide whether a save
 * is needed.
 */
package com.meltemex;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.meltemex.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache index, starts downloads and saves/loads the cache
 * file through {@link AudioCacheSaver} and {@link AudioCacheLoader}.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    // -----------------------------------------------------------------------
    // In-process cache index (survives service kill + restart in the same process)
    // -----------------------------------------------------------------------

    /**
     * Process-level cache index keyed by cache file name, shared across service instances.
     */
    private static Map<String, AudioCacheMap> caches;

    /** Filename of the cache file currently being saved by {@link AudioCacheSaver}, or {@code ""}. */
    private String saveFileName;

    /** When the save of {@link #saveFileName} started; SAVED confirms the state of that moment. */
    private long saveStartMillis;

    /** Filename of the cache file currently being loaded by {@link AudioCacheLoader}, or {@code ""}. */
    private String loadFileName;
    /**
     * Size handed to the AudioCacheMap constructor each time this class builds a fresh map, in the
     * field initializer, in switchCache and in onCreate; getDefaultCacheSize exposes the same
     * value to the rest of the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * One channel ID serves both the channel created in onCreate and the builder in
     * getNotificationBuilder; on API 26 and later a notification must name an existing channel, so
     * the two uses have to stay equal.
     */
    private static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Attached to every map this service creates or adopts, it turns each removal the map reports
     * into a DELETED broadcast when the file was removed, otherwise an ERROR broadcast whose
     * localized message names the file.
     */
    private AudioCacheMap.RemoveListener removeListener = new AudioCacheMap.RemoveListener() {
        @Override
        public void onRemove(String fromUri, String fileName, boolean removed) {
            if (removed)
                broadcastDeleted(fromUri, fileName);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileName));
        }
    };
    /**
     * Created at construction so the accessors have a map even before onCreate runs; onCreate
     * replaces it only when it is null or the shared EMPTY instance, and onDestroy sets it to
     * null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removeListener);
    /**
     * An empty name means no cache file has been chosen yet: setCurrentFile then merges the
     * current entries into the first file picked instead of saving them, and SAVE_CACHE and
     * LOAD_CACHE have nothing to fall back to.
     */
    private String currentFileName = "";
    /**
     * Wall-clock stamp of the last reported status change or completed load; hasChanged compares
     * it with lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Set only when AudioCacheSaver confirms a save of saveFileName, and then to saveStartMillis
     * rather than to the time of the confirmation.
     */
    private long lastSaveMillis;
    /**
     * Assigned in onCreate; every broadcast and receiver registration in this class goes through
     * it, so none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    // Notifications
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the progress updates in FileDownloaderReceiver change the same
     * notification that startForegroundNotification posted.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional listener invoked on every cache status change.
     */
    private StatusListener listener;
    /**
     * Counts downloads started through enqueueDownload that have not yet ended; the receivers
     * decrement it on a finished, cancelled or failed download and, when it reaches zero, save
     * changed state and leave the foreground.
     */
    private int foregroundCount;
    // URIs of downloads in progress
    private Set<String> pendingDownloads;
    // Cache file to load once the running save finishes
    private String pendingLoadFileName = "";

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Every download posts under the same notification ID, so a second concurrent download only
     * replaces the visible notification while the counter rises; two calls leave foregroundCount
     * at 2 with one notification on screen.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers {@code map} in the process-level cache index under {@code fileName}.
     * If {@code map} is {@code null} the entry is removed.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so the registry never holds an entry under an empty key
        // and an empty currentFileName registers nothing.
        if (fileName == null || fileName.length() <= 0) return;
        // Created on the first registration; getCache checks for null, so lookups made before any
        // registration return null.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (map != null) {
            caches.put(fileName, map);
        } else {
            caches.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, and for names never
     * registered; switchCache takes null as the signal to build and load a new map.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
    }

    /**
     * Marks a filename as "not found" in SharedPreferences so that
     * {@code mergeAndDelete} will not try to load it again.
     */
    private static void markNotFound(Context context, String fileName) {
        // Flags written here are read by mergeAndDelete, which skips any file so flagged; the key
        // is the prefix followed by the file name, so "notfound_old.cache" for a file named
        // old.cache.
        if (fileName == null || fileName.length() <= 0) return;
        // The preferences file is named after this class, the same file mergeAndDelete reads, so
        // writer and reader must keep using the same name.
        SharedPreferences store = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (store == null) return;
        SharedPreferences.Editor editor = store.edit();
        if (editor == null) return;
        editor.putBoolean(NOTFOUND_PREFERENCE_KEY + fileName, true);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a mergeAndDelete call right after already sees the flag.
        editor.apply();
    }

    /**
     * A second save of a file already being saved is dropped, not queued: saveFileName stays set
     * until the saver's SAVED, CANCELLED or ERROR broadcast for that name clears it.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(saveFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is placed in the process-wide registry
        // under that name before the saver is started.
        AudioCacheService.registerCache(fileName, map);
        intent.putExtra("com.meltemex.extra.FILENAME", fileName);
        saveFileName = fileName;
        // Taken before the saver starts: any status change stamped while the save runs is later
        // than this value, so hasChanged still reports it after SAVED copies this value into
        // lastSaveMillis.
        saveStartMillis = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Adopts the map already registered under fileName if there is one, else builds an empty map,
     * registers it and asks AudioCacheLoader to fill it; switching to an unregistered file leaves
     * an empty current cache until the loader's LOADED broadcast calls this method again and the
     * registered map is found.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removeListener);
            currentCache.statusCallback = statusCallback;
            AudioCacheService.registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            // The adopted map comes from the static registry and may carry the null callbacks left
            // by onDestroy, so both are pointed at this instance again.
            cache.removeListener = removeListener;
            cache.statusCallback = statusCallback;
            // Merging only when asked and when the maps differ keeps a map from being merged into
            // itself; setCurrentFile asks for a merge only when no file was current, and the
            // full-load branch of the loader receiver always does.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, after the map is in place, so currentFileName and currentCache
        // always change together here.
        currentFileName = fileName;
    }

    // -----------------------------------------------------------------------
    // Save
    // -----------------------------------------------------------------------

    private void saveIfChanged() {
        // A service that has had no status change and no load since its last confirmed save does
        // not rewrite the file.
        if (hasChanged()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Created on first use; the receivers set it back to null once it empties, so null and empty
     * both mean no download is pending, and isPending checks for null first.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Ongoing, alert-once and no timestamp are set once here, so later calls only change the
     * content text and the progress bar of the same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveIfChanged this saves without checking for changes, and under the given name,
     * which for SAVE_CACHE may differ from currentFileName; startSaver still drops null, empty or
     * already-saving names.
     */
    private void saveCurrentCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    // -----------------------------------------------------------------------
    // Cache data accessors
    // -----------------------------------------------------------------------

    /**
     * Returns the directory path of the current cache.
     */
    public final String getCachePath() {
        // Returns an empty string once onDestroy has dropped the cache.
        return currentCache != null ? currentCache.getCachePath() : "";
    }

    /**
     * Skips a file whose load is already running, because loadFileName stays set until a loader
     * broadcast for that name clears it; unlike the saver, the loader is started as an ordinary
     * service.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 ||
            fileName.equals(loadFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.meltemex.extra.FILENAME", fileName);
        loadFileName = fileName;
        startService(intent);
        // Once a deferred load has started, the deferral is cleared so the saver receiver does not
        // start it a second time.
        if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
    }

    /**
     * This setter and the three that follow forward to the current map and do nothing after
     * onDestroy has dropped it.
     */
    public final void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setItemSize(fromUri, size);
        }
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setItemStatus(fromUri, status);
        }
    }

    public final void setItemFinished(String fromUri, boolean finished) {
        if (currentCache != null) {
            currentCache.setItemFinished(fromUri, finished);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder constructed around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // init variables
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26, so older versions skip channel creation and
        // NotificationCompat ignores the channel ID there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance with secret lock-screen visibility, no badge, no lights and no
            // vibration keep the download notification quiet and off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a missing cache or the shared EMPTY instance, so item changes never
        // go into a map that every user of EMPTY shares.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removeListener);
        }
        // With the callback attached, each status change the map reports stamps lastChangeMillis
        // and sends a STATUS_CHANGE broadcast.
        currentCache.statusCallback = statusCallback;

        // -------------------------------------------------------------------
        // Register event listeners
        // -------------------------------------------------------------------

        if (downloaderReceiver == null) {
            // Each receiver is registered only when its field is null, so a second onCreate on the
            // same instance cannot register it twice; onDestroy sets the fields back to null.
            IntentFilter filter = new IntentFilter("com.meltemex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meltemex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.meltemex.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.meltemex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meltemex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltemex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.meltemex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.meltemex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A new registration starts with no save in flight, so startSaver's same-name check
            // cannot match a stale name.
            saveFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltemex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.meltemex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.meltemex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.meltemex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise a new registration starts with no load in flight for loadCache's same-name
            // check.
            loadFileName = "";
        }

        // Receives the outcome of downloads that FileDownloaderReceiver handed to
        // AudioCacheUpdater because they belonged to another cache file.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltemex.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.meltemex.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.meltemex.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onDestroy() {

        // Unregister all local broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save, so the saver's reply to that save
            // reaches no receiver of this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing saveFileName lets the final saveIfChanged start even when a save of the
            // same file is still running.
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Persist current state to disk if it changed
        saveIfChanged();

        // Detach callbacks and drop the cache
        if (currentCache != null) {
            // The map stays in the static registry after this instance is gone, so its callbacks
            // are cleared to stop it reporting to a destroyed service.
            currentCache.statusCallback = null;
            currentCache.removeListener = null;
        }

        // From here on every accessor returns its default, and the download and delete methods
        // return before touching any map.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks the branch; an action matching none of them falls through to the return
        // without effect.
        String action = intent.getAction();
        if (action.equals("com.meltemex.AudioCache.action.START")) {

            // Nothing to do; starting the service is enough.

        } else if (action.equals("com.meltemex.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.meltemex.extra.FILENAME");

            // Fall back to the current cache file when no filename was given.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Save unless the caller asked to save only changed state and nothing changed.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.meltemex.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always starts; with it true, a last change at
            // 1000 against a confirmed save started at 1500 means nothing is saved.
            if (!onlyIfChanged || hasChanged()) {
                // Even after the fallback the name can still be empty, in which case startSaver
                // drops the request.
                saveCurrentCache(fileName);
            }

        } else if (action.equals("com.meltemex.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.meltemex.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // As with saving, a name still empty after the fallback makes loadCache return without
            // starting the loader.
            loadCache(fileName);
        } else if (action.equals("com.meltemex.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.meltemex.AudioCache.action.DOWNLOAD")) {
            // Extras default to no overwrite and no autoplay; a missing autoplay intent arrives as
            // null and is then not forwarded to the downloader.
            enqueueDownload(intent.getStringExtra("com.meltemex.extra.FROM_URI"),
                    intent.getBooleanExtra("com.meltemex.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.meltemex.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.meltemex.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.meltemex.AudioCache.action.DELETE")) {
            // The boolean result is discarded; a refused delete produces no broadcast.
            deleteItem(intent.getStringExtra("com.meltemex.extra.FROM_URI"));
        }

        // START_NOT_STICKY keeps the system from restarting the service on its own after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true so that onRebind() is called when clients bind again.
        return true;
    }

    // -----------------------------------------------------------------------
    // AudioCacheManager implementation
    // -----------------------------------------------------------------------

    private boolean hasChanged() {
        // True only when a status change or a load was stamped after the start of the last
        // confirmed save. Both values are wall-clock milliseconds: a change at 1000 and a confirmed
        // save started at 1500 give false, and a further change at 1800 gives true.
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Switches the current cache to {@code fileName}.
     *
     * <p>Switching to the same cache file is a no-op. The previous cache file, if any, is
     * registered and saved first. When there is no previous cache file, the entries of the
     * current cache are merged into the new one.
     *
     * @param fileName must not be {@code null}.
     */
    public final void setCurrentFile(String fileName) {
        // With a.cache current, setCurrentFile("b.cache") saves a.cache and then adopts or loads
        // b.cache without merging; with no file current, the entries gathered so far are merged
        // into b.cache's map and nothing is saved.
        if (fileName.length() <= 0) return;

        if (currentCache != null) {
            // Choosing the current file again returns at once, with no save and no reload.
            if (fileName.equals(currentFileName)) return;
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(fileName, true);
                return;
            }
            AudioCacheService.registerCache(currentFileName, currentCache);
            // The outgoing file is saved whether or not it changed, and the switch goes ahead
            // without waiting for the save to finish.
            saveCurrentCache(currentFileName);
        }

        // Also reached when currentCache is null after onDestroy, in which case there is no
        // outgoing cache to save.
        switchCache(fileName, false);
    }

    /**
     * Membership in pendingDownloads, which holds URIs started here or announced by a DOWNLOADING
     * broadcast and drops them when they finish, are cancelled or fail.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public final boolean startDownload(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Starts a background download unless one is already in progress.
     *
     * <p>If the file is already present on disk it is broadcast as
     * already in cache rather than starting a duplicate download.
     *
     * @return {@code true} if a download was enqueued, is already pending, or the file is
     * already on disk; {@code false} otherwise.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay,
                                         PendingIntent autoPlayIntent) {
        // A URI already pending returns true at once, so repeated requests neither start a second
        // download nor raise foregroundCount again.
        if (isPending(fromUri)) return true;
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) return false;

        // If the file is already on disk and no overwrite was requested,
        // broadcast ALREADY_IN_CACHE and return true.
        if (!overwrite && currentCache.isCached(fromUri)) {
            String itemPath = currentCache.getItemPath(fromUri);
            // isCached reflects only the index, so the file itself is checked; when it is missing
            // the request falls through and downloads it again.
            if (new File(itemPath).exists()) {
                // The status goes back to READY before the broadcast, so a listener reading the
                // item on that broadcast sees it as usable.
                currentCache.setItemStatus(fromUri, CacheItemStatus.READY);
                broadcastAlreadyInCache(fromUri, itemPath);
                return true;
            }
        }

        // Without a connection the method returns false before touching the item, so its status
        // stays as it was.
        if (!ConnectivityChecker.isConnected()) return false;
        // Mark the item as queued before the downloader starts.
        currentCache.setItemStatus(fromUri, CacheItemStatus.QUEUED);
        // Create the cache directory.
        new File(currentCache.getCachePath()).mkdirs();

        // Assign a new temp path to the item.
        String tempPath = currentCache.newItemTempPath(fromUri);
        // The item gets a fresh temp path from the map, while TO_PATH below sends the item's final
        // path to the downloader.
        currentCache.setItemTempPath(fromUri, tempPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.meltemex.extra.FROM_URI", fromUri);
        intent.putExtra("com.meltemex.extra.TO_PATH", currentCache.getItemPath(fromUri));
        intent.putExtra("com.meltemex.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.meltemex.extra.AUTOPLAY", autoPlay);
        // The cache file name travels with the download; FileDownloaderReceiver compares the name
        // in the downloader's broadcasts with currentFileName to tell whether a result belongs to
        // the current cache.
        intent.putExtra("com.meltemex.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.meltemex.extra.TIMESTAMP", System.currentTimeMillis());

        // Passes an autoplay action to run upon download completion.
        if (autoPlayIntent != null) {
            intent.putExtra("com.meltemex.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.meltemex.extra.OVERWRITE", overwrite);

        // Exclude HTML responses from being accepted as download results.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.meltemex.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // The service enters the foreground before the downloader starts, with empty content text
        // until the first PROGRESS broadcast fills in the file name.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);

        // The URI is recorded only after the downloader has been started; from then on isPending
        // makes repeat requests return true early.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Cancels a queued or in-progress download for {@code fromUri}.
     */
    public final void cancelDownload(String fromUri) {
        // Only a QUEUED or DOWNLOADING item can be cancelled; status and counters do not change
        // here but in the CANCELLED branch of FileDownloaderReceiver.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItemStatus status = currentCache.getItemStatus(fromUri);
        if (status != CacheItemStatus.QUEUED && status != CacheItemStatus.DOWNLOADING) return;

        Intent intent = new Intent("com.meltemex.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.meltemex.extra.FROM_URI", fromUri);
        intent.putExtra("com.meltemex.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.meltemex.extra.AUDIO_CACHE_FILENAME", currentFileName);

        startService(intent);
    }

    /**
     * Deletes a cached file and marks its entry as not finished.
     *
     * @return {@code true} if the delete request was accepted; {@code false} if there is no
     * cache, no connection or the URI is not cached.
     */
    public final boolean deleteItem(String fromUri) {
        // Each refusal returns false without changes, so an item the index does not report as
        // cached cannot be deleted this way.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0 ||
                !ConnectivityChecker.isConnected() || !currentCache.isCached(fromUri)) {
            return false;
        }
        final String localPath = currentCache.getItemPath(fromUri);
        // An empty path counts as nothing to delete and is reported as accepted.
        if (localPath == null || localPath.length() <= 0) return true;
        // When the file is already gone the entry is reset at once and no DELETED broadcast is
        // sent.
        if (!(new File(localPath)).exists()) {
            currentCache.setItemFinished(fromUri, false);
            currentCache.setItemStatus(fromUri, CacheItemStatus.READY);
            return true;
        }

        // Deletion runs in the background. The entry changes and the DELETED or error broadcast
        // happen in the callback, on the map that held the file, even if the service has been
        // destroyed by then.
        final AudioCacheMap cache = currentCache;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                // On success the entry is reset just as in the missing-file case, then DELETED is
                // broadcast with the local path.
                if (success) {
                    cache.setItemFinished(fromUri, false);
                    cache.setItemStatus(fromUri, CacheItemStatus.READY);
                    broadcastDeleted(fromUri, localPath);
                } else {
                    // On failure the entry keeps its status and only an error broadcast is sent.
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                }
            }
        }).execute(localPath);

        return true;
    }

    /**
     * Both path accessors return an empty string once the cache has been dropped.
     */
    public final String getItemPath(String fromUri) {
        return currentCache != null ? currentCache.getItemPath(fromUri) : "";
    }

    public final String getItemTempPath(String fromUri) {
        return currentCache != null ? currentCache.getItemTempPath(fromUri) : "";
    }

    /**
     * Returns the {@link CacheItem} for {@code fromUri}, or an empty item
     * if there is no current cache.
     */
    public final CacheItem getItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Returns {@code true} if the cache index contains an entry for {@code fromUri}
     * (regardless of whether the file has finished downloading).
     */
    public final boolean hasItem(String fromUri) {
        return currentCache != null && currentCache.hasItem(fromUri);
    }

    /**
     * Returns {@code true} if the file for {@code fromUri} is fully downloaded.
     */
    public final boolean isCached(String fromUri) {
        return currentCache != null && currentCache.isCached(fromUri);
    }

    /**
     * Loads the cache file {@code fromCacheFileName} so that it is merged into the
     * current cache and then deleted.
     */
    public final void mergeAndDelete(String fromCacheFileName) {
        if (fromCacheFileName.length() <= 0) return;
        // Skip files already marked as not found.
        boolean notFound = false;
        if (fromCacheFileName.length() > 0) {
            // Reads the same preferences file and key prefix that markNotFound writes, so a file
            // once reported missing or already merged is not requested again.
            SharedPreferences store = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (store != null)
                notFound = store.getBoolean(NOTFOUND_PREFERENCE_KEY + fromCacheFileName, false);
        }
        // The current file is never merged into itself; the loader receiver repeats this check on
        // the LOADED broadcast.
        if (notFound || fromCacheFileName.equals(currentFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.meltemex.extra.FILENAME", fromCacheFileName);
        // The loader receiver runs its merge branch only for broadcasts carrying this flag, and
        // otherwise treats LOADED as a full load.
        intent.putExtra("com.meltemex.extra.MERGE_AND_DELETE", true);
        // Unlike loadCache, this does not set loadFileName, so a merge load does not block a
        // normal load.
        startService(intent);
    }

    // -----------------------------------------------------------------------
    // Internal broadcasts
    // -----------------------------------------------------------------------

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent when enqueueDownload finds the file already present, with the same FROM_URI and
        // TO_PATH extras a DOWNLOADED broadcast carries.
        Intent intent = new Intent();
        intent.setAction("com.meltemex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meltemex.extra.FROM_URI", fromUri);
        intent.putExtra("com.meltemex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by removeListener and by deleteItem, in both cases with the URI and the path of the
     * removed file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.meltemex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meltemex.extra.FROM_URI", fromUri);
        intent.putExtra("com.meltemex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from FileDownloaderReceiver for downloads of the current cache and from
     * AudioCacheUpdaterReceiver for others, so listeners see one event type whichever cache file
     * received the data.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.meltemex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meltemex.extra.FROM_URI", fromUri);
        intent.putExtra("com.meltemex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.meltemex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty, which separates this generic error from broadcastErrorMessage,
        // whose FILE extra names the URI.
        intent.putExtra("com.meltemex.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.meltemex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meltemex.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.meltemex.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load of a cache file by its name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.meltemex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meltemex.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a full load of the current file and after a merge-and-delete load, with the name
     * of the file that was read.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.meltemex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meltemex.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // -----------------------------------------------------------------------
    // FileDownloaderReceiver — listens for events from FileDownloader
    // -----------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch acts on an item only if the broadcast belongs to the current cache file
            // or the current map already holds the URI, so results for unrelated caches leave the
            // current map untouched.
            String action = intent.getAction();
            // The download belongs to the current session when the cache filename sent with
            // the download matches the current one; otherwise the result is handed to
            // AudioCacheUpdater for the other cache file.
            String downloadFileName = intent.getStringExtra("com.meltemex.extra.AUDIO_CACHE_FILENAME");
            // A download started while a.cache was current and reported after a switch to b.cache
            // gives false, and then only hasItem decides whether the current map is updated.
            final boolean isCurrentSession = downloadFileName != null && downloadFileName.equals(currentFileName);

            if ("com.meltemex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.meltemex.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentSession || currentCache.hasItem(uri))) {
                    String path = intent.getStringExtra("com.meltemex.extra.TO_PATH");
                    // The item is marked downloading and recorded as pending, so the later
                    // DOWNLOADED, CANCELLED or ERROR broadcast for it runs the counting branch
                    // even after a switch of cache file.
                    currentCache.setItemStatus(uri, CacheItemStatus.DOWNLOADING);
                    addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.meltemex.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.meltemex.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.meltemex.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.meltemex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.meltemex.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentSession || currentCache.hasItem(uri)) {
                        String path = intent.getStringExtra("com.meltemex.extra.TO_PATH");
                        // The finished flag is set first, so the item is already complete by the
                        // time its status reads DOWNLOADED.
                        currentCache.setItemFinished(uri, true);
                        currentCache.setItemStatus(uri, CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.meltemex.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.meltemex.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent is ignored and the autoplay skipped; the
                            // download result itself still stands.
                            if (autoPlayIntent != null) try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                        // Computed before the URI is removed below, because isPending would be
                        // false afterwards and the counter would not be decremented.
                        boolean countAndStop = isCurrentSession || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        if (countAndStop) {
                            foregroundCount -= 1;
                            // Clamped at zero; with two downloads running, the first DOWNLOADED
                            // leaves 1 and keeps the notification, the second reaches 0, saves
                            // changes and removes the notification.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also took the result, so the cache file the
                    // download was started for is updated as well.
                    if (!isCurrentSession) {
                        String path = intent.getStringExtra("com.meltemex.extra.TO_PATH");
                        if (downloadFileName != null && !downloadFileName.isEmpty() &&
                            path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.meltemex.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the download broadcast is copied, including AUTOPLAY
                            // and AUTOPLAY_INTENT, then KEY and PATH are added, the names
                            // AudioCacheUpdaterReceiver reads from the updater's broadcasts.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.meltemex.extra.AUDIO_CACHE_FILENAME", downloadFileName);
                            updaterIntent.putExtra("com.meltemex.extra.KEY", uri);
                            updaterIntent.putExtra("com.meltemex.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.meltemex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltemex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentSession || currentCache.hasItem(fromUri))) {
                    // Missing byte counts default to 0.
                    long downloaded = intent.getLongExtra("com.meltemex.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.meltemex.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.meltemex.extra.TO_PATH");
                    String fileName = "";
                    if (filePath != null) {
                        // Show only the file name in the notification (handles both / and \)
                        int sep = filePath.lastIndexOf('/');
                        if (sep < 0) sep = filePath.lastIndexOf('\\');
                        // "/files/audio/track.mp3" gives "track.mp3", a path without separators is
                        // shown whole, and a null path leaves the text empty.
                        fileName = sep >= 0 ? filePath.substring(sep + 1) : filePath;
                    }
                    Notification notification =
                            getNotificationBuilder().setContentText(fileName)
                                    .setProgress((int) total, (int) downloaded, false).build();
                    // Posted under the foreground notification's ID, so each progress update
                    // replaces the notification started in enqueueDownload.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.meltemex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.meltemex.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentSession || currentCache.hasItem(uri))) {
                    // CANCELLED is set for any matching item, but the pending set and the counter
                    // change only for the current session or a URI still pending.
                    currentCache.setItemStatus(uri, CacheItemStatus.CANCELLED);
                    if (isCurrentSession || isPending(uri)) {
                        // Pair the increment made when the download was started with a decrement.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.meltemex.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltemex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentSession || currentCache.hasItem(fromUri))) {
                    // The downloader's message is passed on when non-empty; otherwise
                    // broadcastError sends a generic error with an empty FILE extra.
                    currentCache.setItemStatus(fromUri, CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.meltemex.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.meltemex.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.meltemex.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.meltemex.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Decrement the foreground counter for the current session or a pending download.
                    if (isCurrentSession || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    // -----------------------------------------------------------------------
    // AudioCacheUpdaterReceiver — listens for results from AudioCacheUpdater
    // -----------------------------------------------------------------------

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only keys still in pendingDownloads change the counter, so a result for a download
            // this instance is not tracking is broadcast without touching it.
            if ("com.meltemex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.meltemex.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.meltemex.extra.PATH");
                    // Autoplay runs here after the other cache file has been updated, using the
                    // intent carried by the updater's broadcast.
                    if (intent.getBooleanExtra("com.meltemex.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.meltemex.extra.AUTOPLAY_INTENT");
                        if (pi != null) try { pi.send(); } catch (PendingIntent.CanceledException ignored) {}
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast in both branches; only the pending removal and
                        // the counting differ.
                        broadcastDownloaded(key, path);
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.meltemex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.meltemex.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.meltemex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.meltemex.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltemex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.meltemex.extra.FILENAME");
                // Only the file this service is saving counts. Broadcasts for any other name are
                // ignored. lastSaveMillis is the start of the confirmed save, so a change made while
                // it ran still counts as unsaved.
                if (fileName != null && fileName.equals(saveFileName)) {
                    lastSaveMillis = saveStartMillis;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.meltemex.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.meltemex.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared so a later save of the same file is no longer rejected by
                    // startSaver.
                    saveFileName = "";

                    // Start the deferred load, if any
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // A load deferred until this save finished starts now; loadCache clears
                        // pendingLoadFileName when the names match, and the reset below also
                        // covers a name loadCache refused.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.meltemex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // CANCELLED leaves lastSaveMillis as it was, so hasChanged still reports unsaved
                // changes and the next saveIfChanged tries again.
                String fileName = intent.getStringExtra("com.meltemex.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.meltemex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.meltemex.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // ERROR also leaves lastSaveMillis unchanged, sends a generic error broadcast
                    // and releases a deferred load.
                    broadcastError();
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltemex.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.meltemex.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge-and-delete load puts the loaded map in place of the current one
                    // under the current file name, then removes the loaded file from disk and from
                    // the registry.
                    if (intent.getBooleanExtra("com.meltemex.extra.MERGE_AND_DELETE", false)) {

                        boolean merged = false;

                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap fromCache = AudioCacheService.getCache(fileName);

                            if (fromCache != null) {
                                fromCache.removeListener = removeListener;
                                fromCache.statusCallback = statusCallback;
                                // Entries of the current map are merged into the loaded map, which
                                // then becomes current while currentFileName stays the same.
                                if (fromCache != currentCache && currentCache != null) fromCache.mergeFrom(currentCache);
                                currentCache = fromCache;
                                // Register the merged cache under the current file name
                                AudioCacheService.registerCache(currentFileName, currentCache);

                                // Resolve full path for file deletion
                                File mergedFile = getFileStreamPath(fileName);
                                String existingFileName = mergedFile.getAbsolutePath();

                                if (mergedFile.exists()) {
                                    // The delete result is ignored; the not-found mark below keeps
                                    // mergeAndDelete from requesting the file again even if
                                    // deletion fails.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) { }
                                    }).execute(existingFileName);
                                }

                                // Mark in prefs so the file is not loaded again
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove from registry
                                if (caches != null) caches.remove(fileName);

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // to the current file.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentFileName)) {
                        // ── Full load of the current cache file ───────────────────────────
                        switchCache(fileName, true);

                        // switchCache above adopts the map registered under this name and merges
                        // in the entries gathered meanwhile; a deferral for the same file is then
                        // dropped.
                        if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
                        // A full load also counts as a change, so hasChanged stays true until a
                        // later save is confirmed.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, so loadCache refuses the same file until this load is
                        // fully handled.
                        loadFileName = "";
                    }
                }
            } else if ("com.meltemex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.meltemex.extra.FILENAME");
                // Only the load this service tracks is reported as cancelled; broadcasts for other
                // names are ignored.
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            } else if ("com.meltemex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.meltemex.extra.FILENAME");
                if (intent.getBooleanExtra("com.meltemex.extra.MERGE_AND_DELETE", false)) {
                    // For merge-and-delete a missing file is only marked, so mergeAndDelete skips
                    // it next time, and no error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.meltemex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.meltemex.extra.FILENAME");
                // Errors during merge-and-delete are ignored.
                if (!intent.getBooleanExtra("com.meltemex.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadFileName)) {
                    // Only the tracked normal load is reported; clearing loadFileName lets the
                    // same file be requested again.
                    broadcastError();
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Prefix for the per-file flags in the preferences file named after this class; markNotFound
     * writes them and mergeAndDelete reads them.
     */
    static final String NOTFOUND_PREFERENCE_KEY = "notfound_";
    /**
     * Attached to every map this service makes current; each reported change stamps
     * lastChangeMillis, which makes hasChanged true, broadcasts STATUS_CHANGE and is passed on to
     * listener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItemStatus status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.meltemex.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the enum constant's name, so receivers can rebuild it with
            // CacheItemStatus.valueOf.
            statusIntent.putExtra("com.meltemex.extra.STATUS", status.name());
            statusIntent.putExtra("com.meltemex.extra.FILE", fileName);
            broadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };
}
