/*
 * Tracks which remote audio files have a local copy, starts their downloads and keeps the cache
 * table in step with the results that worker services report back as local broadcasts. Callers
 * drive it through start intents handled in onStartCommand, or call its public methods through the
 * LocalBinder. Downloads go to FileDownloader, table saves to AudioCacheSaver, table loads to
 * AudioCacheLoader, and results for a cache file that is not current go to AudioCacheUpdater. Four
 * inner receivers, registered in onCreate and removed in onDestroy, turn those results into status
 * changes on the current AudioCacheMap and into this service's own BROADCAST_* intents. The
 * pending set and the activeDownloads counter together decide when the foreground notification is
 * dropped and a save of unsaved changes starts.
 */
package com.solvalix.com;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Downloads still running. Each finish handler decrements it and clamps it back to zero once
     * it reaches zero or below. At that point it starts a save if anything changed and removes the
     * foreground notification.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. addPending creates the set on first use, and every removal
     * that empties it sets it back to null, so null and empty both mean nothing is pending.
     * download() returns true at once for a URI found here, so a repeated request does not queue a
     * second download.
     */
    private Set<String> pendingDownloads;

    /**
     * Actions read by onStartCommand. START and SET_ITEM are matched there but do no work.
     */
    private final static String ACTION_BASE = "com.solvalix.com.AudioCache.action.";
    private final static String ACTION_START = ACTION_BASE+"START";
    private final static String ACTION_DOWNLOAD = ACTION_BASE+"DOWNLOAD";
    private final static String ACTION_SET_ITEM = ACTION_BASE+"SET_ITEM";
    private final static String ACTION_DELETE = ACTION_BASE+"DELETE";
    private final static String ACTION_LOAD_CACHE = ACTION_BASE+"LOAD_CACHE";
    private final static String ACTION_SAVE_CACHE = ACTION_BASE+"SAVE_CACHE";

    /**
     * Extra keys shared with the worker services. EXTRA_KEY and EXTRA_PATH name the entry handed
     * to AudioCacheUpdater and read back from its broadcasts.
     */
    private final static String EXTRA_BASE = "com.solvalix.com.extra.";
    private final static String EXTRA_KEY = EXTRA_BASE+"KEY";
    private final static String EXTRA_PATH = EXTRA_BASE+"PATH";
    private final static String EXTRA_ONLY_IF_CHANGED = EXTRA_BASE+"ONLY_IF_CHANGED";
    private final static String EXTRA_FROM_URI = EXTRA_BASE+"FROM_URI";
    private final static String EXTRA_TO_PATH = EXTRA_BASE+"TO_PATH";
    private final static String EXTRA_AUTOPLAY = EXTRA_BASE+"AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = EXTRA_BASE+"AUTOPLAY_INTENT";
    private final static String EXTRA_OVERWRITE = EXTRA_BASE+"OVERWRITE";
    private final static String EXTRA_FILENAME = EXTRA_BASE+"FILENAME";

    /**
     * Preferences file holding one boolean per cache file the loader reported missing during a
     * merge, stored under NOTFOUND_PREFIX followed by the file name.
     */
    private final static String PREFS_NAME = "AudioCacheService";
    private final static String NOTFOUND_PREFIX = "notfound_";


    /**
     * Channel id created in onCreate on Android O and later and used by getNotificationBuilder for
     * the download notification.
     */
    private final static String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Every broadcast below is sent through LocalBroadcastManager, so only receivers in this app's
     * process get it.
     */
    private final static String BROADCAST_BASE = "com.solvalix.com.AudioCache.broadcast.";

    public final static String BROADCAST_DOWNLOADED = BROADCAST_BASE+"DOWNLOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE = BROADCAST_BASE+"ALREADY_IN_CACHE";
    public final static String BROADCAST_DOWNLOADING = BROADCAST_BASE+"DOWNLOADING";
    public final static String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";
    public final static String BROADCAST_DELETED = BROADCAST_BASE+"DELETED";
    public final static String BROADCAST_STATUS_CHANGE = BROADCAST_BASE+"STATUS_CHANGE";
    public final static String BROADCAST_LOADED = BROADCAST_BASE+"LOADED";
    public final static String BROADCAST_CANCELLED = BROADCAST_BASE+"CANCELLED";
    public final static String BROADCAST_SAVED = BROADCAST_BASE+"SAVED";

    public final static String EXTRA_MIME_TYPES = EXTRA_BASE+"UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_ACCEPT_HEADER = EXTRA_BASE+"ACCEPT_HEADER";
    public final static String EXTRA_TIMESTAMP = EXTRA_BASE+"TIMESTAMP";
    public final static String EXTRA_ERROR_MESSAGE = EXTRA_BASE+"ERROR_MESSAGE";
    public final static String EXTRA_FILE = EXTRA_BASE+"FILE";
    public final static String EXTRA_PROGRESS_BYTES = EXTRA_BASE+"PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = EXTRA_BASE+"TOTAL_BYTES";

    public final static String EXTRA_STATUS = EXTRA_BASE+"STATUS";

    /**
     * When true on a loader broadcast, the loaded table belongs to another cache file. It is
     * merged with the current table and its file is deleted, instead of the table becoming
     * current.
     */
    public final static String EXTRA_MERGE_AND_DELETE = EXTRA_BASE+"MERGE_AND_DELETE";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE+"AUDIO_CACHE_FILENAME";

    LocalBroadcastManager broadcastManager;

    /**
     * Cache file that the in-memory cacheMap belongs to. Save and load intents that name no file
     * fall back to it. Every download request is stamped with it so the receivers can tell which
     * cache a result belongs to.
     */
    String currentFileName = "";
    /**
     * Load in progress, or empty. startLoader skips a request for the same name, and the loader
     * receiver acts on CANCELLED and error results only when they name it.
     */
    private String loadingFileName;
    /**
     * Save in progress, or empty. startSaver skips a request for the same name, and the saver
     * receiver ignores every broadcast naming any other file.
     */
    private String savingFileName;
    /**
     * Load to start after the running save ends. Each of the saver receiver's three outcomes
     * starts it and clears it.
     */
    private String queuedLoadFileName = "";
    /**
     * Example: an activity at 1000, a save started at 2000 and another activity at 2500. When
     * SAVED arrives, lastSaveTime becomes 2000, and 2500 > 2000 keeps the table marked unsaved.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    private long saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // Cache maps handed to the saver and looked up after loading, keyed by cache file name
    private static Map<String,AudioCacheMap> cacheMapsByKey;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Turns a deletion result from AudioCacheMap into a DELETED broadcast, or into an ERROR
     * broadcast whose localized message names the path.
     */
    private AudioCacheMap.MapDeleteListener cacheMapListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDeleteFinished(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Set again in onCreate if null or the NULL sentinel, and cleared in onDestroy, which is why
     * every public accessor checks it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Starts AudioCacheLoader unless the key is null, empty or already loading, and records it as
     * the load in progress. The outcome comes back through AudioCacheLoaderReceiver. Clearing a
     * matching queuedLoadFileName keeps the saver receiver from starting the same load a second
     * time.
     */
    final void startLoader(String key) {
        if(key != null && key.length() > 0 && !key.equals(loadingFileName)) {

            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra(EXTRA_FILENAME, key);
            loadingFileName = key;

            startService(serviceIntent);

            if(key.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }

    /**
     * The saver gets only the file name in its intent, so the map is first published under that
     * name in the static table. saveStartTime is taken here so that a later SAVED counts as saved
     * only the changes made before this moment. ContextCompat picks startForegroundService on
     * Android O and later.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if(key != null && key.length() > 0 && map != null && !key.equals(savingFileName)) {

            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(key, map);
            serviceIntent.putExtra(EXTRA_FILENAME, key);
            savingFileName = key;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Returns null for a null or empty key, for a name never stored, or before the first
     * putCacheMap.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if(key != null && key.length() > 0 && cacheMapsByKey != null) {
            return cacheMapsByKey.get(key);
        }
        return null;
    }

    /**
     * Creates the table on first use. A null map removes the entry instead, because
     * ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if(key != null && key.length() > 0) {
            if(cacheMapsByKey == null) {
                cacheMapsByKey = new ConcurrentHashMap<>();
            }
            if(cacheMapsByKey != null) {
                if(map != null) {
                    cacheMapsByKey.put(key, map);
                } else {
                    cacheMapsByKey.remove(key);
                }
            }
        }
    }

    /**
     * apply() writes the flag in the background. Null or empty keys are ignored.
     */
    private static void markNotFound(Context context, String key) {
        if(key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX+key, true);
                    editor.apply();
                }
            }

        }
    }

    /**
     * Returns false for an empty key or one never marked. The key must not be null, since its
     * length is read first.
     */
    static boolean isNotFound(Context context, String key) {
        if(key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if(prefs != null) {
                return prefs.getBoolean(NOTFOUND_PREFIX+key, false);
            }
        }
        return false;
    }

    /**
     * In-process clients get this instance through the binder and call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Saves the current table under currentFileName, but only after an activity newer than the
     * last save. startSaver also ignores an empty name or one already being saved.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Changes count as unsaved when the last status change or load is newer than the start of
     * the last successful save. Both times start at zero, so nothing counts as unsaved until an
     * activity happens.
     */
    private boolean hasUnsavedChanges() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Installed on each map that becomes current. Every status change sets lastActivityTime, which
     * marks the table unsaved. It then rebroadcasts the change as STATUS_CHANGE, carrying the
     * state's enum name, and passes it on to the optional external statusListener.
     */
    private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, fileName);
            broadcastManager.sendBroadcast(broadcast);
            if(statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Creates the low-importance notification channel, hidden on the lock screen, and registers
     * one receiver per worker. The null checks keep a receiver from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or NULL-sentinel map is replaced so that the listener assignment below and the
        // later calls always work on a real map.
        if(cacheMap == null || cacheMap == AudioCacheMap.NULL) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        cacheMap.statusListener = statusCallback;
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvalix.com.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solvalix.com.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solvalix.com.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solvalix.com.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solvalix.com.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvalix.com.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solvalix.com.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solvalix.com.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // With the saving name reset, the first startSaver call goes through, and saver
                // broadcasts are ignored until a save is started here.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvalix.com.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solvalix.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solvalix.com.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solvalix.com.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset for the same reason on the load side: startLoader accepts the first load,
                // and loader CANCELLED and error results are ignored until one is started.
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvalix.com.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.solvalix.com.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solvalix.com.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so no worker result can change the map after this point. The
     * save of unsaved changes reads cacheMap and currentFileName, so it must run before cacheMap
     * is cleared. Detaching the listeners stops a map still held in the static table from calling
     * back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Only defers to the base class; no cache state is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Built once and reused, so each progress update changes the same notification. Ongoing and
     * alert-once settings keep the repeated notify calls from sounding or being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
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

    /**
     * Only defers to the base class; downloads keep running after the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Saves the current in-memory table under the given name, which may differ from
     * currentFileName.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * For a file with no stored table, a fresh empty map becomes current and is registered under
     * the name before the load starts. The LOADED broadcast for that file calls this method again
     * and takes the other branch. A known map gets this service's listeners back and becomes
     * current. With downloadAll, the outgoing map is first merged into it.
     */
    final void setCurrentFile(String fileName, boolean downloadAll) {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if(null == map) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = statusCallback;
            AudioCacheService.putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.deleteListener = cacheMapListener;
            map.statusListener = statusCallback;
            if(downloadAll && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * These setters do nothing once onDestroy has cleared the map.
     */
    public final void setDownloaded(String key, boolean status) {
        if(cacheMap != null) {
            cacheMap.setDownloaded(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String fileName, CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(fileName, status);
        }
    }

    /**
     * Uses the same from and to extras as the downloader's own broadcasts.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_TO_PATH, to);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The cache key goes under EXTRA_FROM_URI and the deleted path under EXTRA_TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Error with an empty file name and no message, used when there is nothing more specific to
     * report.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The file name goes under EXTRA_FILENAME, the same key the worker services use.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Dispatches on the action and returns START_NOT_STICKY, so the system does not restart the
     * service on its own after killing it. A start intent carrying no action reaches equals on
     * null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals(ACTION_START)) {
        } else if(action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFileName. If that is empty too,
            // startSaver ignores the request.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Example: with ONLY_IF_CHANGED set, lastActivityTime 500 and lastSaveTime 800, no
            // save starts. Without the flag the save always starts.
            boolean onlyChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if(!onlyChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if(action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Uses the same fallback to currentFileName. An empty result is ignored by
            // startLoader.
            startLoader(fileName);
        } else if(action.equals(ACTION_SET_ITEM)) {
        } else if(action.equals(ACTION_DOWNLOAD)) {
            // Overwrite, autoplay and the PendingIntent to send on completion pass straight
            // through to download().
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);

            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uri, overwrite, autoPlay, autoPlayIntent);

        } else if(action.equals(ACTION_DELETE)) {
            // The URI is the cache key; deleteCachedFile removes its local copy.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Creates the set on first use, because every removal that empties it sets it back to null.
     */
    private void addPending(String uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI or while nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Plain request with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns false unless caching is on and the URI is cached in the current map. A file still on
     * disk is deleted by a FileDeleteTask, and the entry is reset to not downloaded and READY only
     * if that succeeds, followed by DELETED or an error message. A missing file resets the entry
     * at once without a broadcast. An empty stored path returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String uri) {
        if(cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isCacheEnabled() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if(path != null && path.length() > 0) {
                if(new File(path).exists()) {
                    // uri and path are final so the callback, which runs after the task finishes,
                    // can use them.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            if(ok) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone, so only the table entry is reset.
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * After the map is cleared this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if(cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if(cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getCachedPath(String key) {
        if(cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * queued. Returns false for a null or empty URI, a missing map, or caching turned off. An
     * entry marked cached whose file has vanished falls through to a fresh download.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        if(isPending(uri)) {
            return true;
        }

        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        // Starts with empty text; PROGRESS broadcasts later fill in the file name and a progress
        // bar.
        Notification notification = notificationBuilder.setContentText("").build();

        if(null == cacheMap || null == uri || uri.length() == 0) {
            return false;
        }

        // With overwrite off and the file present, the entry is marked READY and ALREADY_IN_CACHE
        // reports the existing path, with nothing downloaded.
        if(!overwrite && cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            File testCreated = new File(path);
            if(testCreated.exists()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, uri);
                broadcast.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(broadcast);
                return true;
            }
        }

        // The cache check comes first, so a cached file is still reported while caching is off;
        // only new downloads are refused.
        if(!CacheSettings.isCacheEnabled()) {
            return false;
        }

        // The counter goes up only for a download that gets queued, and each finish broadcast
        // later brings it down again.
        activeDownloads++;
        // Uses the same notification id that the PROGRESS handler updates, so those updates change
        // this foreground notification in place.
        startForeground(R.id.audio_download_notification, notification);

        // The local path is stored in the table and then read back for the request, so the table
        // and the downloader use the same path.
        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
        File dir = new File(cacheMap.getDirectory());
        // mkdirs also returns false when the directory already exists; its result is not used.
        dir.mkdirs();
        String path = cacheMap.createLocalPath(uri);
        cacheMap.setPath(uri, path);

        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra(EXTRA_FROM_URI, uri);
        serviceIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
        serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        serviceIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        // Lets the receivers tell a result for this cache file from one that finishes after
        // another file has become current.
        serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if(autoPlayIntent != null)
            serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        serviceIntent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");

        serviceIntent.putStringArrayListExtra(EXTRA_MIME_TYPES, mimeTypes);

        startService(serviceIntent);

        // The DOWNLOADING handler adds the URI as well, so it is in the set whichever step runs
        // first.
        addPending(uri);

        return true;
    }

    /**
     * A downloader result belongs to this service when it is stamped with currentFileName or its
     * URI is already in the current map. Every other result is ignored, except DOWNLOADED, which
     * goes to AudioCacheUpdater whenever it was stamped with another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a request stamped a.cache while b.cache is now current gives false. A
            // missing name also gives false.
            boolean isCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));

            if("com.solvalix.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // Marks the entry DOWNLOADING and adds it to the pending set, so a download() call
                // for the same URI during the transfer returns at once.
                if(from != null && from.length() > 0 && (isCurrentCache || cacheMap.contains(from))) {

                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                    addPending(from);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, from);
                    broadcast.putExtra(EXTRA_TO_PATH, to);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if("com.solvalix.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // Within the branch below, this is always true. finished therefore comes down to
                // isCurrentCache or the URI being pending.
                boolean concernsThisCache = from != null && from.length() > 0 && (isCurrentCache || cacheMap.contains(from));

                if(from != null && from.length() > 0) {
                    if(isCurrentCache || cacheMap.contains(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                        // A download for another cache file autoplays from the updater's SAVED
                        // broadcast instead.
                        if(isCurrentCache && intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(autoPlay != null) {
                                try {
                                    // send throws CanceledException when the PendingIntent has
                                    // been cancelled. It is caught so the rest of the handling
                                    // still runs.
                                    autoPlay.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI leaves the pending set below, because isPending
                        // would be false afterwards. Example: a result for another cache file
                        // whose URI is not pending does not count down activeDownloads.
                        boolean finished = concernsThisCache;
                        if(!isCurrentCache && !isPending(from)) {
                            finished = false;
                        }
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_DOWNLOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, from);
                        broadcast.putExtra(EXTRA_TO_PATH, to);
                        broadcastManager.sendBroadcast(broadcast);

                        // When the last running download ends, a save of unsaved changes starts
                        // and stopForeground(true) removes the notification as well.
                        if(finished) {
                            activeDownloads--;

                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if(!isCurrentCache) {
                        // the download belongs to another cache file, let the updater record it there
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        // All three names must be present for the updater request to be sent.
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && from != null && !from.isEmpty()
                                && to != null && !to.isEmpty()) {

                            Intent serviceIntent = new Intent("com.solvalix.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Copies every extra from the downloader result, autoplay ones
                                // included. The three puts after it run later, so their values
                                // replace any extras with the same keys.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            serviceIntent.putExtra(AudioCacheService.EXTRA_KEY, from);
                            serviceIntent.putExtra(AudioCacheService.EXTRA_PATH, to);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }

            } else if("com.solvalix.com.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Only the notification changes here; no broadcast goes out and the entry's status
                // stays as it is.
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if(from != null && from.length() > 0 && (isCurrentCache || cacheMap.contains(from))) {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    if(to == null) {
                        to = "";
                    } else {
                        // Keeps the text after the last separator, trying '/' before '\\'.
                        // Example: /data/cache/track.mp3 becomes track.mp3, and a name with
                        // neither separator is kept whole.
                        int indexOfSeparator = to.lastIndexOf('/');
                        if(indexOfSeparator < 0) {
                            indexOfSeparator = to.lastIndexOf('\\');
                        }
                        if(indexOfSeparator >= 0) {
                            to = to.substring(indexOfSeparator+1);
                        }
                    }

                    // A missing total or progress defaults to 0.
                    Notification notification = getNotificationBuilder().setContentText(to)
                            .setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if("com.solvalix.com.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Marks the entry CANCELLED. Unlike DOWNLOADED, this handler sends no broadcast of
                // its own.
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if(from != null && from.length() > 0 && (isCurrentCache || cacheMap.contains(from))) {
                    cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);

                    // Counts down only for the current cache or a pending URI, the same rule
                    // DOWNLOADED uses.
                    boolean finished = isCurrentCache || isPending(from);

                    if(finished) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }

            } else if("com.solvalix.com.FileDownloader.broadcast.ERROR".equals(action)) {

                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if(from != null && from.length() > 0 && (isCurrentCache || cacheMap.contains(from))) {
                    cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
                    // With a nonempty message from the downloader, an ERROR broadcast carrying it
                    // goes out. Otherwise broadcastError sends one with an empty file name.
                    String err = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if(err != null && err.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILE, err);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // As with CANCELLED, only a download for the current cache or a pending URI
                    // counts down activeDownloads.
                    boolean finished = isCurrentCache || isPending(from);

                    if(finished) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts naming the save in progress. Each outcome clears savingFileName so
     * later saves can start, then starts any queued load, so that load does not start while the
     * save is running. Only SAVED moves lastSaveTime, so after a cancelled or failed save the
     * changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.solvalix.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Broadcasts for any other file, or for no file, are ignored.
                if(saveFileName != null && saveFileName.equals(savingFileName)) {

                    // The save covers the changes made before it started; later ones stay unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, saveFileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if(queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if("com.solvalix.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                if(saveFileName != null && saveFileName.equals(savingFileName)) {

                    // Listeners get BROADCAST_CANCELLED with the file name, the same broadcast a
                    // cancelled load produces.
                    broadcastCancelled(saveFileName);
                    savingFileName = "";
                    if(queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if("com.solvalix.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                if(saveFileName != null && saveFileName.equals(savingFileName)) {

                    broadcastError();
                    savingFileName = "";
                    if(queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A MERGE_AND_DELETE LOADED for another file merges the current table into that file's map.
     * That map then becomes current under currentFileName, and the old file is deleted, marked not
     * found and dropped from the static table. A plain LOADED acts only for the current file,
     * making its registered map current again with this service's listeners.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.solvalix.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);

                if(loadFileName != null && loadFileName.length() > 0) {
                    if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        AudioCacheMap map = null;
                        // Example: with b current and a loaded for merging, a's map takes in b's
                        // entries and is then stored under b. A merge naming the current file
                        // finds no map and does nothing.
                        if(loadFileName != null && loadFileName.length() > 0 && !loadFileName.equals(currentFileName)) {
                            map = getCacheMap(loadFileName);
                        }
                        if(map != null) {
                            map.deleteListener = cacheMapListener;
                            map.statusListener = statusCallback;
                            if(map != cacheMap && cacheMap != null) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;

                            // Re-registers under the current name, so a later getCacheMap for that
                            // name returns the merged map.
                            putCacheMap(currentFileName, cacheMap);

                            // the merged cache file is no longer needed
                            File fileToDelete = getFileStreamPath(loadFileName);
                            String absPathToDelete = fileToDelete.getAbsolutePath();
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs on a FileDeleteTask whose result is not
                            // used.
                            if(fileToDelete.exists()) {
                                new FileDeleteTask (new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean ok) {
                                    }
                                }).execute(absPathToDelete);
                            }
                            // Recording the file as not found lets isNotFound report it later,
                            // even though the file may not be deleted yet.
                            markNotFound(AudioCacheService.this, loadFileName);
                            if(loadFileName != null && loadFileName.length() > 0 && cacheMapsByKey != null) {
                                cacheMapsByKey.remove(loadFileName);
                            }
                            // Marks the merged table as unsaved, so the next saveIfChanged writes
                            // it under the current name.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(loadFileName);
                        }
                    } else if(loadFileName.equals(currentFileName)) {
                        // Runs setCurrentFile with downloadAll, which merges only if the
                        // registered map differs from the one now current.
                        AudioCacheService.this.setCurrentFile(loadFileName, true);
                        if(loadFileName.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(loadFileName);
                        loadingFileName = "";
                    }
                }
            } else if("com.solvalix.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel naming any load other than the running one is ignored.
                if(loadFileName != null && loadFileName.equals(loadingFileName)) {
                    broadcastCancelled(loadFileName);
                    loadingFileName = "";
                }
            } else if("com.solvalix.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);

                // A missing file during a merge is only recorded, with no broadcast. For the
                // running load it is reported as an error.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, loadFileName);
                } else if(loadFileName != null && loadFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

            } else if("com.solvalix.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Failures while merging are ignored. Only an error for the running load is
                // broadcast.
                if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if(loadFileName != null && loadFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded in a cache file that is not
     * current. SAVED sends the autoplay intent when requested and always broadcasts DOWNLOADED. A
     * pending key also counts down activeDownloads, which matches the counting done in download().
     * CANCELLED and ERROR only count down pending keys and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.solvalix.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoPlay != null) {
                            try {
                                autoPlay.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key that is not pending was already counted down by the downloader
                    // receiver, or never counted, so here it only gets the broadcast.
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.solvalix.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Keys that are not pending are ignored, so a download is not counted down twice.
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.solvalix.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Same rule as CANCELLED: only pending keys count down activeDownloads, and no
                // broadcast reports the failure.
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
