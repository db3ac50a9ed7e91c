/*
 * Serves a status page from a local server, runs HtmlFetchTask on the stream URL and records the
 * listener's calls as short strings, joined in order. A status page body holds comma-separated
 * fields, read as current listeners, status, peak, maximum, unique listeners and bitrate.
 * Everything after the sixth comma is the title. Other pages and HTTP errors report an error code
 * and then deliver the shared empty TrackInfo.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the live-stream status page parser, run as a screen runs it: execute(url), results on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {

    /**
     * Listener calls in order: fetched, or error followed by the code and whether the reported URL
     * is the stream URL.
     */
    private final List<String> calls = new ArrayList<>();
    private TrackInfo fetched;

    /** Serves the page at the stream's /7.html, fetches it for the stream URL and returns the listener's calls. */
    private String fetch(int status, String page) throws Exception {
        try (LocalHttpServer server = new LocalHttpServer(0)) {
            server.serve("/7.html", status, "text/html", page.getBytes(StandardCharsets.UTF_8));
            String streamUrl = server.url("/stream");
            HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                @Override
                public void onTrackFetched(TrackInfo trackInfo) {
                    fetched = trackInfo;
                    calls.add("fetched");
                }

                @Override
                public void onFetchError(String url, int code) {
                    calls.add("error " + code + " " + url.equals(streamUrl));
                }
            });
            task.execute(streamUrl);
            // Waits up to ten seconds for the background work; idling then runs the listener calls
            // posted to the main looper.
            task.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            return String.join(", ", calls);
        }
    }

    @Test
    public void statusPageGivesListenersBitrateAndTitle() throws Exception {
        // The fields map as 12 current, 1 status, 40 peak, 100 max, 9 unique and 128 bitrate, and
        // the comma inside the title survives.
        assertEquals("fetched", fetch(200, "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>"));
        assertEquals(1, fetched.status);
        assertEquals(12, fetched.currentListeners);
        assertEquals(9, fetched.uniqueListeners);
        assertEquals(40, fetched.peakListeners);
        assertEquals(100, fetched.maxListeners);
        assertEquals(128, fetched.bitrate);
        assertEquals("Band - Song, live", fetched.getStreamTitle());
    }

    @Test
    public void missingFieldsReadAsZeroAndEmptyTitle() throws Exception {
        // An empty field reads as 0, fields past the end read as 0 with an empty title, and
        // upper-case tags parse too.
        assertEquals("fetched", fetch(200, "<HTML><BODY>3,1,,50</BODY></HTML>"));
        assertEquals(3, fetched.currentListeners);
        assertEquals(0, fetched.peakListeners);
        assertEquals(50, fetched.maxListeners);
        assertEquals(0, fetched.bitrate);
        assertEquals("", fetched.getStreamTitle());
    }

    @Test
    public void otherHtmlPageIsErrorMinusOneThenEmpty() throws Exception {
        // A page without the field list reports -1, then still calls onTrackFetched with the
        // shared empty instance.
        assertEquals("error -1 true, fetched", fetch(200, "<html><body><h1>Welcome, listener</h1></body></html>"));
        assertSame(TrackInfo.empty(), fetched);
    }

    @Test
    public void httpErrorIsErrorMinusThreeThenEmpty() throws Exception {
        // An HTTP 404 reports -3 instead.
        assertEquals("error -3 true, fetched", fetch(404, "Not found"));
        assertSame(TrackInfo.empty(), fetched);
    }
}
