package com.meldetec.acc;

/**
 * Fixed rules of the audio cache. The app has no settings for them.
 */
public class CachePolicy {
    /**
     * Downloaded files stay in the cache until the user deletes them.
     */
    public static boolean keepCached() {
        return true;
    }

    /**
     * Items still QUEUED, e.g. from a cache file saved before the app stopped, are downloaded
     * without asking again.
     */
    public static boolean autoDownload() {
        return true;
    }

    /**
     * Downloads may use any network.
     */
    public static boolean isNetworkAllowed() {
        return true;
    }
}
