package com.meldetec.acc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the platform can read: the dialog shows the track without tags.
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
