package com.meldetec.acc;

/**
 * Receives the tags AssetInfoTask or CoverArtTask read, on the main thread.
 */
interface MetadataCallback {
    /** trackInfo holds artist, album and year; null when the file has none of them or can't be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
