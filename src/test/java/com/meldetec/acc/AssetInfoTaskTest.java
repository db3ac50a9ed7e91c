/*
 * Checks what the track-info reader passes to its MetadataCallback when run on a descriptor over
 * part of a temporary file. read builds the task with a callback that stores into result, executes
 * it, waits for it, then idles the main looper. Each test either registers shadow metadata for
 * that exact descriptor range or registers none, before calling read.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A bundled track's tags reach the screen's MetadataCallback; a track without tags gives null. */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {

    /**
     * Starts non-null, so the null asserted in the tagless case can only have been written by the
     * callback itself. A callback that never ran would leave this value in place.
     */
    private TrackInfo result = TrackInfo.empty();

    private void read(AssetFileDescriptor file) throws Exception {
        AssetInfoTask task = new AssetInfoTask(new MetadataCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                result = trackInfo;
            }
        });
        task.execute(file);
        task.get(10, TimeUnit.SECONDS);
        // Once the background result is ready, idling the main looper runs whatever the task
        // queued there. The callback has then written result before any assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands for getAssets().openFd(...): a descriptor over part of a file. */
    private static AssetFileDescriptor openTrack() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[64]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
    }

    @Test
    public void tagsOfTheTrackAreDelivered() throws Exception {
        AssetFileDescriptor file = openTrack();
        // Built from the same descriptor, offset 16 and length 32 as openTrack, so the shadow
        // retriever finds these tags when the task reads that range.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        read(file);

        assertEquals("Artist", result.artist);
        assertEquals("Album", result.album);
        assertEquals("1999", result.year);
    }

    @Test
    public void trackWithoutTagsGivesNull() throws Exception {
        read(openTrack());

        assertNull(result);
    }
}
