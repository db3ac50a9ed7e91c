package com.meldetec.acc;

import android.app.PendingIntent;

/**
 * What the screens do with the audio cache while they are bound to AudioCacheService.
 */
public interface CacheSession {
    void setProgress(String fromUri, int progress);
    void setStatus(String fromUri, CacheItem.CacheStatus status);
    void setInCache(String fromUri, boolean inCache);
    boolean startDownload(String fromUri);
    boolean deleteCachedFile(String fromUri);
    CacheItem getItem(String fromUri);
    boolean hasItem(String fromUri);
    boolean isCached(String fromUri);
    String getCachedPath(String fromUri);
    void cancelDownload(String fromUri);
    boolean enqueueDownload(String fromUri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent);
}
