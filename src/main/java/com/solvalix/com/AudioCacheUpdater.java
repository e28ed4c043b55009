package com.solvalix.com;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one.
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH: takes the map registered under that
 * name (or reads the file; an absent file starts an empty map), marks KEY downloaded at PATH with
 * state DOWNLOADED and saves the map back to the file. Broadcasts SAVED with every extra it was
 * given (so AUTOPLAY and AUTOPLAY_INTENT reach the service), or ERROR with KEY.
 * Started with startForegroundService, so on API 26+ it runs in the foreground until it stops.
 */
public class AudioCacheUpdater extends IntentService {

    private final static String ACTION_SET_DOWNLOADED = "com.solvalix.com.AudioCacheUpdater.action.SET_DOWNLOADED";

    private final static String EXTRA_BASE = "com.solvalix.com.extra.";
    private final static String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE+"AUDIO_CACHE_FILENAME";
    private final static String EXTRA_KEY = EXTRA_BASE+"KEY";
    private final static String EXTRA_PATH = EXTRA_BASE+"PATH";

    private final static String BROADCAST_BASE = "com.solvalix.com.AudioCacheUpdater.broadcast.";
    public final static String BROADCAST_SAVED = BROADCAST_BASE+"SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";

    /**
     * Distinct from AudioCacheSaver's id, so the two services do not share one notification.
     */
    private final static int NOTIFICATION_ID = 0x5ac1;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // every startForegroundService call needs its startForeground
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // the last queued update is done
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without any broadcast.
        if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        // Any missing extra is answered with ERROR carrying the key, which may then be null.
        if(fileName == null || fileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcastError(key);
            return;
        }
        try {
            // A registered map is changed in place, so its users see the download without
            // rereading the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if(map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, fileName);
                } catch(FileNotFoundException e) {
                    // An absent file means a new cache: it starts empty and the write below
                    // creates the file. Any other read failure is ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // The status is set last, so a status listener hearing DOWNLOADED finds the flag and
            // path already set.
            map.setDownloaded(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, fileName, map);
        } catch(IOException e) {
            // The map may already hold the change while the file does not.
            broadcastError(key);
            return;
        }

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The sender's extras are copied first; the three names below are then set to the values
        // used here.
        if(intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(String key) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
