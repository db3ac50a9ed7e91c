/*
 * Checks AudioCacheMap on its own, built with null, through a listener that records each reported
 * uri and status as one string.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /** Rule: a change creates the item and is reported, which is what marks the cache unsaved. */
    @Test
    public void statusChangesCreateTheItemAndAreReported() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> reported = new ArrayList<>();
        map.statusListener = (uri, status) -> reported.add(uri + " " + status);
        // Before any call, an unknown uri has no item and reads as NONE.
        assertFalse(map.hasItem("u"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getStatus("u"));

        map.setStatus("u", CacheItem.CacheStatus.QUEUED);
        // setInCache reports as well, with the current status, which is why QUEUED appears twice
        // in the list.
        map.setInCache("u", true);
        map.setStatus("u", CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(map.isCached("u"));
        assertEquals(List.of("u QUEUED", "u QUEUED", "u DOWNLOADED"), reported);
    }
}
