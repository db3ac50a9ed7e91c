/*
 * Tests AudioCacheService on Robolectric, starting jobs either as DOWNLOAD and DELETE intents or
 * by calling the service held by host.cache. setUp registers Audio445934_cache.dat as a per-screen
 * cache file and a local receiver that records the URI named in every DELETED broadcast; tearDown
 * unregisters the receiver and closes the host. Download progress is observed through the
 * notification manager shadow and host.statuses, and the gate latch pauses a download partway
 * through. Cache files are written and read back through AudioCacheMap in the app's private files,
 * to check what the service loads, merges and saves.
 */
package com.meldetec.acc;

import static com.meldetec.acc.AppHost.P;
import static com.meldetec.acc.AppHost.REMOTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cache jobs as the screens start them: DOWNLOAD/DELETE intents, or calls on the bound service.
 * AppHost does the system's part (downloads on a worker thread, as FileDownloader's own queue would)
 * and serves the track arrays' remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final int MIB = AppHost.MIB;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * URIs named by DELETED broadcasts, in arrival order.
     */
    private final List<String> deleted = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // Registered before each test; cacheSurvivesARestartOfTheService registers again after
        // destroying the service.
        AudioCacheService.registerCache("Audio445934_cache.dat", null);
        // An intent filter matches only if every category of the intent is listed in it, so adding
        // CATEGORY_DEFAULT lets a broadcast that carries that category through as well.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra(P + "extra.FROM_URI"));
            }
        }, new IntentFilter(P + "AudioCache.broadcast.DELETED") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
    }

    @After
    public void tearDown() throws InterruptedException {
        // LocalBroadcastManager is a static singleton, so receivers must not outlive the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.close();
    }

    @Test
    public void downloadShowsProgressThenCachedStatus() throws Exception {
        host.gate = new CountDownLatch(1);
        String url = REMOTE;
        app.startService(download(url));
        Notification[] shown = new Notification[1];
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The array lets the lambda hand out the notification it found. Waiting for progress above
        // 0 skips a notification that has no progress yet.
        host.await(() -> (shown[0] = shadowOf(nm).getNotification(R.id.audio_download_notification)) != null
                && shown[0].extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // With the gate closed, the download stops at 2 MiB of 3 MiB, and the statuses so far are
        // QUEUED then DOWNLOADING.
        assertEquals(2 * MIB, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3 * MIB, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(List.of("QUEUED", "DOWNLOADING"), host.statuses);

        host.gate.countDown();
        host.await(() -> host.cache.get().isCached(url));
        assertEquals("DOWNLOADED", host.statuses.get(host.statuses.size() - 1));
        // The cached file holds the full 3 MiB.
        assertEquals(3 * MIB, new File(host.cache.get().getCachedPath(url)).length());

        // Asked again, the cached track is not downloaded, and the service stays out of the foreground.
        host.await(() -> shadowOf(host.cache.get()).isForegroundStopped());
        // Waiting for the foreground to stop first means the later check proves that the second
        // request did not re-enter it. The cached track reports READY instead of downloading
        // again.
        app.startService(download(url));
        host.pump();
        assertEquals("READY", host.statuses.get(host.statuses.size() - 1));
        assertTrue(shadowOf(host.cache.get()).isForegroundStopped());
    }

    @Test
    public void aDownloadBeforeTheCacheFileIsChosenIsKeptInIt() throws Exception {
        String url = REMOTE;
        app.startService(download(url));
        host.await(() -> host.cache.get().isCached(url));
        // Choosing the cache file after the download must keep that item cached rather than lose
        // it to the file's contents.
        host.cache.get().selectCache("audio_cache.dat");
        host.pump();
        assertTrue(host.cache.get().isCached(url));
    }

    @Test
    public void downloadAndPlayHandsBackTheAutoplayIntent() throws Exception {
        String url = REMOTE;
        // The PLAY intent for track index 2 goes in as a PendingIntent. Once the download
        // finishes, AudioService must be started with that same action and extra.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService")
                .putExtra(P + "extra.TRACK_INDEX", 2);
        app.startService(download(url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0)));
        host.await(() -> host.lastStarted(AudioService.class) != null);
        assertTrue(host.cache.get().isCached(url));
        assertEquals(P + "audio.action.PLAY", host.lastStarted(AudioService.class).getAction());
        assertEquals(2, host.lastStarted(AudioService.class).getIntExtra(P + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancelLeavesNoPartialFile() throws Exception {
        host.gate = new CountDownLatch(1);
        String url = REMOTE;
        app.startService(download(url));
        host.await(() -> host.statuses.contains("DOWNLOADING"));
        // Cancel while the download is held, then release it. The joins bound the wait to 5 s per
        // thread, and idling the main looper runs whatever the worker posted back before the
        // checks.
        host.cache.get().cancelDownload(url);
        host.pump();
        host.gate.countDown();
        for (Thread t : host.workers) t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cache.get().getItem(url).status);
        assertFalse(host.cache.get().isCached(url));
        // Here the directory must exist and be empty.
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void rewindStoresPositionZero() throws Exception {
        // A saved file with progress 5000 is loaded first, and the await confirms the load.
        // Setting 0 and destroying the service must then write 0 back, so a zero position is saved
        // like any other.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setProgress("http://localhost/a.mp3", 5000);
        write("audio_cache.dat", saved);
        host.cache.get().selectCache("audio_cache.dat");
        host.await(() -> host.cache.get().getItem("http://localhost/a.mp3").progress == 5000);

        host.cache.get().setProgress("http://localhost/a.mp3", 0);
        host.cache.destroy();
        host.pump();
        assertEquals(0, read("audio_cache.dat").getItem("http://localhost/a.mp3").progress);
    }

    @Test
    public void deleteRemovesTheCachedCopy() throws Exception {
        String url = REMOTE;
        app.startService(download(url));
        host.await(() -> host.cache.get().isCached(url));
        File file = new File(host.cache.get().getCachedPath(url));

        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        host.await(() -> deleted.contains(url));
        assertFalse(file.exists());
        assertFalse(host.cache.get().isCached(url));
        assertEquals(CacheItem.CacheStatus.READY, host.cache.get().getItem(url).status);
    }

    @Test
    public void cacheSurvivesARestartOfTheService() throws Exception {
        String url = REMOTE;
        host.cache.get().selectCache("audio_cache.dat");
        host.cache.get().startDownload(url);
        // Waits for both the copy and the saved cache file, since the rebuilt service sees the
        // item only through that file.
        host.await(() -> host.cache.get().isCached(url) && app.getFileStreamPath("audio_cache.dat").exists());
        host.cache.destroy();
        // Registration is repeated before the new service is built.
        AudioCacheService.registerCache("audio_cache.dat", null);

        host.cache = Robolectric.buildService(AudioCacheService.class).create();
        host.cache.get().selectCache("audio_cache.dat");
        host.await(() -> host.cache.get().isCached(url));
        assertTrue(new File(host.cache.get().getCachedPath(url)).exists());
    }

    /** Rule: a per-screen cache file is folded into the main one (main items win), then deleted once. */
    @Test
    public void perScreenCacheFileIsMergedIntoTheMainOne() throws Exception {
        AudioCacheMap main = new AudioCacheMap(null);
        main.setProgress("http://localhost/a.mp3", 100);
        write("audio_cache.dat", main);
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setProgress("http://localhost/a.mp3", 7);
        screen.setInCache("http://localhost/b.mp3", true);
        write("Audio445934_cache.dat", screen);

        // Main has a.mp3 at 100; the screen file has a.mp3 at 7 and b.mp3 cached. After the merge,
        // b.mp3 is cached and a.mp3 keeps 100.
        host.cache.get().selectCache("audio_cache.dat");
        host.cache.get().loadAndMerge("Audio445934_cache.dat");
        host.await(() -> host.cache.get().isCached("http://localhost/b.mp3") && !app.getFileStreamPath("Audio445934_cache.dat").exists());
        assertEquals(100, host.cache.get().getItem("http://localhost/a.mp3").progress);
        // With the screen file deleted, a second merge must start no service.
        host.cache.get().loadAndMerge("Audio445934_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Builds a DOWNLOAD intent aimed at AudioCacheService for one URI, to be started or extended
     * with autoplay extras.
     */
    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    private void write(String filename, AudioCacheMap map) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, so each write replaces the file instead of appending to
        // it.
        try (FileOutputStream out = app.openFileOutput(filename, 0)) {
            map.write(out);
        }
    }

    private AudioCacheMap read(String filename) throws IOException {
        // Reads into a new map built with null, as the tests' own maps are.
        AudioCacheMap map = new AudioCacheMap(null);
        try (FileInputStream in = app.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }
}
