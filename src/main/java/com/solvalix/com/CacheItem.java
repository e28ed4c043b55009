package com.solvalix.com;

/**
 * The cache entry of one track URL. The fields are volatile because the map is updated from the
 * main thread and read by CacheSyncTask and the saver on worker threads.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    // true once the file at filePath holds the whole download
    public volatile boolean downloaded;
    /**
     * Starts empty rather than null. Only downloaded tells whether the file is complete.
     */
    public volatile String filePath = "";
    /**
     * A fresh item from empty() has state NONE, no file, no progress and downloaded false.
     */
    public volatile CacheState state = CacheState.NONE;
    // resume point, reset by the activity's "reset resume point"
    public volatile int progress;

    /**
     * A new empty item each time, so callers that write to it cannot change a shared one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
