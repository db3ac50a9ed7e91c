package com.meldetec.acc;

/**
 * Told by an AudioCacheMap about every change of an item.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
