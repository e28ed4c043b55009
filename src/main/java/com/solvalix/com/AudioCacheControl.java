package com.solvalix.com;

/**
 * What the cache service offers its clients. AudioCacheService implements it.
 */
public interface AudioCacheControl {

    /**
     * Told when an entry's cache state changes; see AudioCacheMap.setStatus.
     */
    interface StatusListener {
        // fileName is the entry's key (the track URL)
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
