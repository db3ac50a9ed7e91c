package com.meldetec.acc;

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
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache jobs as the screens start them: DOWNLOAD/DELETE intents, or calls on the bound service.
 * pump() plays the system's part: it hands each started service its intent, running downloads on a
 * worker thread as FileDownloader's own queue would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.meldetec.acc.";
    private static final int MIB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> acs;
    private FileDownloader downloader;
    private final List<Thread> workers = new ArrayList<>();
    private final List<Intent> otherServices = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();
    private HttpServer gated;
    private LocalHttpServer server;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        // The registry is static; a new test, like a new process, starts without maps.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio445934_cache.dat", null);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(P + "extra.STATUS"));
                else deleted.add(intent.getStringExtra(P + "extra.FROM_URI"));
            }
        }, filter(P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.DELETED"));
        acs = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() throws InterruptedException {
        // LocalBroadcastManager is a static singleton, so receivers must not outlive the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        acs.destroy();
        for (Thread t : workers) t.join(5000);
        if (gated != null) gated.stop(0);
        if (server != null) server.close();
    }

    @Test
    public void downloadShowsProgressThenCachedStatus() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        String url = gatedTrack(gate);
        app.startService(download(url));
        Notification[] shown = new Notification[1];
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> (shown[0] = shadowOf(nm).getNotification(R.id.audio_download_notification)) != null
                && shown[0].extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(2 * MIB, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3 * MIB, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(List.of("QUEUED", "DOWNLOADING"), statuses);

        gate.countDown();
        await(() -> acs.get().isCached(url));
        assertEquals("DOWNLOADED", statuses.get(statuses.size() - 1));
        assertEquals(3 * MIB, new File(acs.get().getCachedPath(url)).length());
    }

    @Test
    public void downloadAndPlayHandsBackTheAutoplayIntent() throws Exception {
        String url = track();
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService")
                .putExtra(P + "extra.TRACK_INDEX", 2);
        app.startService(download(url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0)));
        await(() -> !otherServices.isEmpty());
        assertTrue(acs.get().isCached(url));
        assertEquals(P + "audio.action.PLAY", otherServices.get(0).getAction());
        assertEquals(2, otherServices.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancelLeavesNoPartialFile() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        String url = gatedTrack(gate);
        app.startService(download(url));
        await(() -> statuses.contains("DOWNLOADING"));
        acs.get().cancelDownload(url);
        pump();
        gate.countDown();
        for (Thread t : workers) t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, acs.get().getItem(url).status);
        assertFalse(acs.get().isCached(url));
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void rewindStoresPositionZero() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setProgress("http://localhost/a.mp3", 5000);
        write("audio_cache.dat", saved);
        acs.get().selectCache("audio_cache.dat");
        await(() -> acs.get().getItem("http://localhost/a.mp3").progress == 5000);

        acs.get().setProgress2("http://localhost/a.mp3", 0);
        acs.destroy();
        pump();
        assertEquals(0, read("audio_cache.dat").getItem("http://localhost/a.mp3").progress);
    }

    @Test
    public void deleteRemovesTheCachedCopy() throws Exception {
        String url = track();
        app.startService(download(url));
        await(() -> acs.get().isCached(url));
        File file = new File(acs.get().getCachedPath(url));

        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        await(() -> deleted.contains(url));
        assertFalse(file.exists());
        assertFalse(acs.get().isCached(url));
        assertEquals(CacheItem.CacheStatus.READY, acs.get().getItem(url).status);
    }

    @Test
    public void cacheSurvivesARestartOfTheService() throws Exception {
        String url = track();
        acs.get().selectCache("audio_cache.dat");
        acs.get().startDownload(url);
        await(() -> acs.get().isCached(url) && app.getFileStreamPath("audio_cache.dat").exists());
        acs.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);

        acs = Robolectric.buildService(AudioCacheService.class).create();
        acs.get().selectCache("audio_cache.dat");
        await(() -> acs.get().isCached(url));
        assertTrue(new File(acs.get().getCachedPath(url)).exists());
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

        acs.get().selectCache("audio_cache.dat");
        acs.get().loadAndMerge("Audio445934_cache.dat");
        await(() -> acs.get().isCached("http://localhost/b.mp3") && !app.getFileStreamPath("Audio445934_cache.dat").exists());
        assertEquals(100, acs.get().getItem("http://localhost/a.mp3").progress);
        acs.get().loadAndMerge("Audio445934_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    private String track() throws IOException {
        server = new LocalHttpServer(0).serve("/track.mp3", 200, "audio/mpeg", new byte[40000]);
        return server.url("/track.mp3");
    }

    /** 3 MiB of audio; the last MiB is held back until the gate opens. */
    private String gatedTrack(CountDownLatch gate) throws IOException {
        gated = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gated.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3 * MIB);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 * MIB]);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[MIB]);
            } catch (IOException | InterruptedException e) {
                // the client went away after a cancel
            }
        });
        gated.start();
        return "http://localhost:" + gated.getAddress().getPort() + "/track.mp3";
    }

    private void pump() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                acs.withIntent(next).startCommand(0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                if (next.getAction() != null) {
                    downloader.onStartCommand(next, 0, 1);
                } else {
                    Intent job = next;
                    Thread worker = new Thread(() -> downloader.onHandleIntent(job));
                    workers.add(worker);
                    worker.start();
                }
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(next);
            } else {
                otherServices.add(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void write(String filename, AudioCacheMap map) throws IOException {
        try (FileOutputStream out = app.openFileOutput(filename, 0)) {
            map.write(out);
        }
    }

    private AudioCacheMap read(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (FileInputStream in = app.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }
}
