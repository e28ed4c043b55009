package com.solvalix.com;

/**
 * The app has no settings screen: caching is on and auto-download is off. The fields are
 * package-private so tests can switch them.
 */
public class CacheSettings {

    /**
     * Volatile, so a value switched on a test thread is seen by worker threads that read it.
     */
    static volatile boolean cacheEnabled = true;
    static volatile boolean autoDownload = false;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownload() {
        return autoDownload;
    }
}
