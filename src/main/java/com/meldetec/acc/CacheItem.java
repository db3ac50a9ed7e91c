package com.meldetec.acc;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the download and playback state of a track, keyed in the map by
 * the track's URI. Serializable, because the maps are written to their cache files as they are.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean inCache;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Name of the downloaded file inside AudioCacheMap.getCacheDir(); null before a download.
     */
    public String fileName;
    /**
     * Stored playback position in milliseconds.
     */
    public int progress;

    /**
     * Stands for an unknown URI, so callers can read its fields without a null check.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
