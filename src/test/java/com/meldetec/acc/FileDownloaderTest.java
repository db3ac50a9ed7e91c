/*
 * Creates FileDownloader through Robolectric and calls its onHandleIntent and onStartCommand
 * directly, with the extras AudioCacheService uses. A receiver records every broadcast on the
 * downloader's five actions. A failing download must end with an ERROR whose message names the
 * cause, and it must leave neither the target nor its .part file. Cancels are checked for being
 * dropped or answered with CANCELLED.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The downloader's error paths, driven with the intents AudioCacheService sends. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every action and extra name the downloader uses.
     */
    private static final String P = "com.meldetec.acc.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * assertError checks that neither this file nor the same path with .part appended exists.
     */
    private final File target = new File(app.getFilesDir(), "track.mp3");
    private FileDownloader downloader;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Builds the five action names, for example
        // com.meldetec.acc.FileDownloader.broadcast.ERROR.
        for (String b : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created here; each test feeds intents to the service's entry points itself.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void httpErrorIsBroadcastAndLeavesNoFile() throws Exception {
        // Port 0 picks a free port; the 404 comes with a body, and the server is closed before the
        // assertions run.
        try (LocalHttpServer server = new LocalHttpServer(0).serve("/track.mp3", 404, "text/plain", "gone".getBytes())) {
            run(server.url("/track.mp3"));
        }
        assertError("404");
    }

    @Test
    public void badUrlIsBroadcastAsError() {
        // A URL with no scheme fails in java.net.URL, whose error message contains no protocol.
        run("no-scheme/track.mp3");
        assertError("no protocol");
    }

    /** Slip: the queued cancel of a download that is not running used to end as an ERROR. */
    @Test
    public void cancelOfADownloadNotRunningIsDropped() {
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", "http://localhost/track.mp3")
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        // Both entry points see the cancel, as a queued cancel would, and nothing at all may be
        // broadcast.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, broadcasts.size());
    }

    /** A cancel with no extras at all cancels whatever runs, and is answered. */
    @Test
    public void cancelWithoutExtrasIsAnswered() {
        // Only onStartCommand sees this cancel, and CANCELLED must be the first broadcast.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + "FileDownloader.broadcast.CANCELLED", broadcasts.get(0).getAction());
    }

    private void run(String url) {
        // A download intent with the source, the target path and OVERWRITE off; idling afterwards
        // delivers its broadcasts.
        downloader.onHandleIntent(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", target.getPath())
                .putExtra(P + "extra.OVERWRITE", false));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertError(String message) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "FileDownloader.broadcast.ERROR", last.getAction());
        // The error text doubles as the assertion message, so a mismatch shows what was actually
        // sent.
        assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE"), last.getStringExtra(P + "extra.ERROR_MESSAGE").contains(message));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }
}
