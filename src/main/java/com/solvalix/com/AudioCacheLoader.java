package com.solvalix.com;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (an app-private file named by FILENAME) into an AudioCacheMap, registers it
 * with AudioCacheService.putCacheMap and then broadcasts LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it cannot be read. Every broadcast carries FILENAME and MERGE_AND_DELETE
 * as received.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Same key strings as AudioCacheSaver, so one FILENAME extra names the same file in both.
     */
    private final static String EXTRA_FILENAME = "com.solvalix.com.extra.FILENAME";
    private final static String EXTRA_MERGE_AND_DELETE = "com.solvalix.com.extra.MERGE_AND_DELETE";

    private final static String BROADCAST_BASE = "com.solvalix.com.AudioCacheLoader.broadcast.";
    public final static String BROADCAST_LOADED = BROADCAST_BASE+"LOADED";
    public final static String BROADCAST_FILE_NOT_FOUND = BROADCAST_BASE+"FILE_NOT_FOUND";
    public final static String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the app-private cache file; FileNotFoundException when it does not exist.
     */
    static AudioCacheMap readMap(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // A map read here has no delete listener.
            return AudioCacheMap.read(in, null);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is possible when the service is restarted; nothing is broadcast then.
        if(intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        // A missing or empty name is answered with ERROR, so the sender always hears back.
        if(fileName == null || fileName.length() == 0) {
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap map = readMap(this, fileName);
            // registered before the broadcast: the service's receiver looks the map up by name
            AudioCacheService.putCacheMap(fileName, map);
            broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
        } catch(FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay before the general
            // one.
            broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
        } catch(IOException e) {
            // Any other read failure, including a truncated file, is ERROR; no map is registered.
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
        }
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        // With this category added, a receiver's filter must list CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
