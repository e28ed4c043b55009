package com.solvalix.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app-private
 * file of that name. Broadcasts SAVED, or ERROR when there is no such map or the write fails,
 * with FILENAME.
 * Started with startForegroundService, so on API 26+ it runs in the foreground until it stops.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Same key string as AudioCacheLoader, so one FILENAME extra names the same file in both.
     */
    private final static String EXTRA_FILENAME = "com.solvalix.com.extra.FILENAME";

    private final static String BROADCAST_BASE = "com.solvalix.com.AudioCacheSaver.broadcast.";
    public final static String BROADCAST_SAVED = BROADCAST_BASE+"SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";

    private final static String NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * Distinct from AudioCacheUpdater's id, so the two services do not share one notification.
     */
    private final static int NOTIFICATION_ID = 0x5ac0;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to fileName in the app's files folder.
     */
    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE overwrites any earlier file of the same name.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * The small ongoing notification of the cache's helper services, in the "audio_cache"
     * channel that AudioCacheService makes.
     */
    static Notification foregroundNotification(Service service) {
        // Ongoing and without a timestamp, so it reads as a running service rather than an event.
        return new NotificationCompat.Builder(service.getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // every startForegroundService call needs its startForeground
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, foregroundNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // the last queued save is done
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Without a registered map there is nothing to write; the file on disk is left as it was.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if(map == null) {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        try {
            writeMap(this, fileName, map);
            broadcast(BROADCAST_SAVED, fileName);
        } catch(IOException e) {
            broadcast(BROADCAST_ERROR, fileName);
        }
    }

    private void broadcast(String action, String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        // With this category added, a receiver's filter must list CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
