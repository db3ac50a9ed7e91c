package com.meldetec.acc;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track-info fetches, so a screen holds whichever one runs in one field and
 * can cancel it when the progress dialog is cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /** Artist, album and year of the source the retriever was set to; null when it has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
