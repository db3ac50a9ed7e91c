package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio445933 started from its launcher entry and used as a user does. pump() plays the system's
 * part: it hands each started service its intent (the player, the cache and its downloader), and
 * the track arrays' localhost:18080 URLs are served by LocalHttpServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio445933Test {
    private static final String P = "com.meldetec.acc.";
    private static final String REMOTE = "http://localhost:18080/remote_tone.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Thread> workers = new ArrayList<>();
    private final List<Intent> others = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();
    private LocalHttpServer server;
    private HttpServer gated;
    private AudioService player;
    private ServiceController<AudioCacheService> cache;
    private FileDownloader downloader;
    private BroadcastReceiver statusReceiver;
    private ActivityController<Audio445933> controller;
    private Audio445933 screen;

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio445933_cache.dat", null);
        server = new LocalHttpServer(18080)
                .serve("/remote_tone.wav", 200, "audio/wav", new byte[4000])
                .serve("/7.html", 200, "text/html", "<html><body>3,1,9,50,2,128,Morning show</body></html>".getBytes());
        LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }, new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        // The launcher's intent for the screen's entry in the manifest.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(Audio445933.class.getName())) {
                launch = new Intent(main).setClassName(app, entry.activityInfo.name);
            }
        }
        assertNotNull("launcher entry", launch);
        controller = Robolectric.buildActivity(Audio445933.class, launch).setup();
        screen = controller.get();
        pump();
    }

    @After
    public void tearDown() throws InterruptedException {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);
        cache.destroy();
        player.onDestroy();
        for (Thread t : workers) t.join(5000);
        DataSource.reset();
        server.close();
        if (gated != null) gated.stop(0);
    }

    @Test
    public void listShowsItsTracks() {
        assertEquals("Audio 445933", screen.getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Live stream", rowTitle(3));
    }

    @Test
    public void tapOnARowPlaysIt() {
        row(1).performClick();
        pump();

        assertTrue(player.isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        row(0).performClick();
        pump();
        screen.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        pump();
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousButtonsChangeTheTrack() {
        row(0).performClick();
        pump();
        screen.findViewById(R.id.next).performClick();
        pump();
        assertEquals("Tone B", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        pump();
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void shuffleButtonTogglesShuffle() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesTheModes() {
        View repeat = screen.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarSeeksThePlayingTrack() {
        row(0).performClick();
        pump();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();

        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shareMenuSharesWhatIsPlaying() {
        row(1).performClick();
        pump();
        shadowOf(screen).clickMenuItem(R.id.share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatMenuChoicesAreChecked() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void stopMenuStopsPlayback() {
        row(0).performClick();
        pump();
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();

        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void gotoCurrentTrackSaysNoneIsPlaying() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    /** Its live stream is a direct URL, so the list is built from the arrays at once, with no refresh to offer. */
    @Test
    public void listFromTheArraysOffersNoRefresh() {
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void contextMenuSharesATrack() {
        assertTrue(contextMenu(0).contains("Share"));
        screen.onContextItemSelected(item(4, 0));

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenSetsIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(contextMenu(0).contains("Set as ringtone"));
        screen.onContextItemSelected(item(1, 0));

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.meldetec.acc", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pump();

        Intent set = others.get(others.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void rotationKeepsTheState() {
        row(1).performClick();
        pump();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        recreate();

        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        View info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        View info = trackInfo(2);
        assertEquals("Remote tone", text(info, R.id.title_text));
        assertEquals("Tones", text(info, R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        View info = trackInfo(3);
        assertTrue(text(info, R.id.title_text).endsWith("Morning show"));
        String stream = text(info, R.id.shoutcast_text);
        assertTrue(stream, stream.contains("Stream is online"));
        assertTrue(stream, stream.contains("Listeners: 3 (2 unique)"));
        assertTrue(stream, stream.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        View info = trackInfo(1);
        assertEquals("Tone B", text(info, R.id.title_text));
        assertEquals("Another bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** The progress dialog prepared without a track to fetch (its only failure path in this screen). */
    @Test
    public void trackInfoWithoutATrackShowsTheFailureToast() {
        screen.showDialog(3);
        pump();

        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without closing it.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        serveSlowly("/7.html", "text/html", gate);
        screen.onContextItemSelected(item(6, 3));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        pump();
        gate.countDown();
        Thread.sleep(200);
        pump();

        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoDialogIsRestoredAfterRotation() throws Exception {
        trackInfo(3);
        recreate();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.findViewById(R.id.scrollview), R.id.title_text).endsWith("Morning show"));
    }

    @Test
    public void downloadShowsItsProgressAndStatus() throws Exception {
        assertTrue(contextMenu(2).contains("Download"));
        screen.onContextItemSelected(item(12, 2));
        await(() -> cache.get().isCached(REMOTE));

        assertEquals(List.of("QUEUED", "DOWNLOADING"), statuses.subList(0, 2));
        assertTrue(statuses.contains("DOWNLOADED"));
        assertEquals(4000, new File(cache.get().getCachedPath(REMOTE)).length());
        List<String> menu = contextMenu(2);
        assertFalse(menu.contains("Download"));
        assertTrue(menu.contains("Delete download"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        assertTrue(contextMenu(2).contains("Download and play"));
        screen.onContextItemSelected(item(11, 2));
        await(() -> player.isPlaying());

        assertTrue(cache.get().isCached(REMOTE));
        assertEquals("Remote tone", player.getNowPlayingText());
    }

    @Test
    public void cancelDownloadLeavesNoFile() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        serveSlowly("/remote_tone.wav", "audio/wav", gate);
        screen.onContextItemSelected(item(12, 2));
        await(() -> statuses.contains("DOWNLOADING"));
        assertTrue(contextMenu(2).contains("Cancel download"));
        screen.onContextItemSelected(item(13, 2));
        pump();
        gate.countDown();
        for (Thread t : workers) t.join(5000);
        pump();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.get().getItem(REMOTE).status);
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void playingADownloadedTrackPlaysTheCachedCopy() throws Exception {
        screen.onContextItemSelected(item(12, 2));
        await(() -> cache.get().isCached(REMOTE));
        row(2).performClick();
        pump();

        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(cache.get().getCachedPath(REMOTE)), sources.get(sources.size() - 1));
    }

    @Test
    public void rewindSeeksTheCurrentTrackToTheStart() {
        row(0).performClick();
        pump();
        player.seekTo(30000);
        pump();
        assertTrue(contextMenu(0).contains("Rewind to the start"));
        screen.onContextItemSelected(item(18, 0));
        pump();

        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void deleteRemovesTheCachedCopy() throws Exception {
        screen.onContextItemSelected(item(12, 2));
        await(() -> cache.get().isCached(REMOTE));
        File file = new File(cache.get().getCachedPath(REMOTE));
        screen.onContextItemSelected(item(19, 2));
        await(() -> !cache.get().isCached(REMOTE));

        assertFalse(file.exists());
        assertTrue(contextMenu(2).contains("Download"));
    }

    // --- helpers ---

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return text(row(position), R.id.row_title);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static MenuItem item(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The titles the screen puts in the row's context menu. */
    private List<String> contextMenu(int position) {
        List<String> titles = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        titles.add(app.getString((Integer) args[3]));
                    }
                    return method.getReturnType() == ContextMenu.class ? proxy
                            : method.getReturnType() == MenuItem.class ? new RoboMenuItem() : null;
                });
        screen.onCreateContextMenu(menu, position);
        return titles;
    }

    /** Chooses "Track info" on the row and returns dialog 2's view once it shows. */
    private View trackInfo(int position) throws Exception {
        assertTrue(contextMenu(position).contains("Track info"));
        screen.onContextItemSelected(item(6, position));
        await(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private void recreate() {
        controller.recreate();
        screen = controller.get();
        pump();
    }

    /** Replaces the server on port 18080 by one that holds back the path's answer until the gate opens. */
    private void serveSlowly(String path, String type, CountDownLatch gate) throws IOException {
        server.close();
        gated = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        gated.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, 2 * 1024 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024 * 1024]);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[1024 * 1024]);
            } catch (IOException | InterruptedException e) {
                // the client went away after a cancel
            }
        });
        gated.start();
    }

    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(next).startCommand(0, 1);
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
            } else if (name.equals(SetRingtoneService.class.getName())) {
                others.add(next);
            } else {
                handle(name, next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The cache's loader, saver and updater do their work on the caller's thread. */
    private static void handle(String name, Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(type).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            pump();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
