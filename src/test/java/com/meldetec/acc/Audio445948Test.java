package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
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
 * Audio445948 started from the launcher and used as a user does. pump() plays the system's part:
 * it hands each started service its intent (downloads on a worker thread). The track arrays name
 * a local server on port 18080, served here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio445948Test {
    private static final String P = "com.meldetec.acc.";
    private static final String REMOTE = "http://localhost:18080/remote_tone.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> others = new ArrayList<>();
    private final List<Thread> workers = new ArrayList<>();
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private FileDownloader downloader;
    private LocalHttpServer server;
    private ActivityController<Audio445948> controller;
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer held;
    private Audio445948 screen;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioCacheService.registerCache("audio_cache.dat", null);
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        byte[] tone;
        try (InputStream in = app.getAssets().open("tone_a.wav")) {
            tone = in.readAllBytes();
        }
        // The port is fixed by the track arrays; another test run on this machine may hold it a while.
        for (int i = 0; server == null; i++) {
            try {
                server = new LocalHttpServer(18080);
            } catch (BindException e) {
                if (i == 1200) throw e;
                Thread.sleep(100);
            }
        }
        server.serve("/remote_tone.wav", 200, "audio/x-wav", tone)
                .serve("/7.html", 200, "text/html", "<html><body>3,1,5,100,4,128,Song of the hour</body></html>".getBytes());
        start(Robolectric.buildActivity(Audio445948.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) controller.pause().stop().destroy();
        gate.countDown();
        if (held != null) held.stop(0);
        for (Thread t : workers) t.join(5000);
        player.destroy();
        cache.destroy();
        if (server != null) server.close();
    }

    private void start(ActivityController<Audio445948> started) {
        controller = started;
        screen = started.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        pump();
    }

    private void pump() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (next.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || (P + "audio.action.START").equals(next.getAction())) {
                // Robolectric lists the screen's bind intents too; a bind starts nothing.
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                player.withIntent(next).startCommand(0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(next).startCommand(0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                Intent job = next;
                if (job.getAction() != null) {
                    downloader.onStartCommand(job, 0, 1);
                } else {
                    Thread worker = new Thread(() -> downloader.onHandleIntent(job));
                    workers.add(worker);
                    worker.start();
                }
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(next);
            } else {
                others.add(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The row's context menu as a long press builds it, item titles by group. */
    private List<MenuItem> contextMenu(int position) {
        List<MenuItem> items = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((int) args[1]);
                        item.setGroupId((int) args[0]);
                        item.setTitle((int) args[3]);
                        items.add(item);
                        return item;
                    }
                    return null;
                });
        View row = row(position);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        return items;
    }

    private List<Integer> groups(int position) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : contextMenu(position)) groups.add(item.getGroupId());
        return groups;
    }

    private void choose(int position, int group) {
        for (MenuItem item : contextMenu(position)) {
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " on row " + position);
    }

    private Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        TextView view = dialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsItsTracks() {
        assertEquals("Audio 445948", screen.getTitle().toString());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live stream", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tapOnRowPlaysIt() {
        row(1).performClick();
        idle();

        assertTrue(player.get().isPlaying());
        assertEquals("tone_b.wav", player.get().getCurrentItem().url);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:10", text(R.id.time_total));
    }

    @Test
    public void playPauseAndSeekBar() {
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        assertEquals("tone_a.wav", player.get().getCurrentItem().url);

        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(4000, false);
        shadowOf((SeekBar) screen.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged(screen.findViewById(R.id.seekbar), 4000, true);
        assertEquals("0:04", text(R.id.time_current));
        idle();
        assertTrue(player.get().getCurrentPosition() >= 4000);

        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        click(R.id.play);
        click(R.id.next);
        assertEquals("tone_b.wav", player.get().getCurrentItem().url);
        assertEquals("Tone B", text(R.id.track_title));

        click(R.id.prev);
        assertEquals("tone_a.wav", player.get().getCurrentItem().url);
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
    }

    @Test
    public void optionsMenuSharesStopsAndSetsModes() {
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        row(1).performClick();
        idle();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Tone B"), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertTrue(player.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void contextMenuSharesTheTrack() {
        choose(2, 4);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Remote tone " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationSoundAfterWriteSettingsAndStoragePermission() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(0, 2);

        // The confirm dialog sends the user to the system's write-settings screen.
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.meldetec.acc", settings.getDataString());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then the storage permission is asked for; the grant sets the sound.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();

        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void rotationKeepsTheState() {
        row(1).performClick();
        idle();
        click(R.id.indicator_repeat);

        start(controller.recreate());

        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(0, 6);

        await(() -> screen.showingTrackInfo);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
        assertEquals("A short bundled tone", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        choose(2, 6);

        await(() -> screen.showingTrackInfo);
        assertEquals("Remote tone", dialogText(R.id.title_text));
        assertEquals("Album", dialogText(R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        choose(3, 6);

        await(() -> screen.showingTrackInfo);
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Song of the hour", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 3, 4)));
    }

    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        choose(1, 6);

        await(() -> screen.showingTrackInfo);
        assertEquals("Tone B", dialogText(R.id.title_text));
        assertEquals("Another bundled tone", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    /** The progress dialog restored without a track to fetch, as after recreation. */
    @Test
    public void trackInfoWithNothingToFetchShowsTheFailureToast() {
        screen.showDialog(3);
        idle();

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    /** Replaces the server with one that sends the start of every answer, then holds the rest back. */
    private void holdServer() throws IOException {
        server.close();
        server = new LocalHttpServer(0);
        held = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        held.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.sendResponseHeaders(200, 2000);
                out.write(new byte[1000]);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (IOException | InterruptedException e) {
                // the client went away after a cancel
            }
        });
        held.start();
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        holdServer();
        choose(3, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TrackInfoTask task = screen.trackInfoTask;

        progress.cancel();
        idle();

        assertTrue(task.isCancelled());
        assertNull(screen.pendingItem);
        assertFalse(progress.isShowing());
    }

    @Test
    public void trackInfoDialogIsRestoredAfterRotation() throws Exception {
        choose(3, 6);
        await(() -> screen.showingTrackInfo);

        start(controller.recreate());

        assertTrue(dialog().isShowing());
        assertTrue(dialogText(R.id.title_text).endsWith("Song of the hour"));
    }

    @Test
    public void downloadShowsItsStatusInTheRowMenu() throws Exception {
        assertTrue(groups(2).contains(12));
        assertFalse(groups(0).contains(12));
        assertFalse(groups(3).contains(12));
        choose(2, 12);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.get().getItem(REMOTE).status);
        assertTrue(groups(2).contains(13));

        await(() -> cache.get().isCached(REMOTE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.get().getItem(REMOTE).status);
        List<Integer> groups = groups(2);
        assertTrue(groups.contains(19));
        assertFalse(groups.contains(12) || groups.contains(13));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        choose(2, 11);

        await(() -> player.get().isPlaying());
        assertTrue(cache.get().isCached(REMOTE));
        assertEquals(REMOTE, player.get().getCurrentItem().url);
        assertEquals("Remote tone", text(R.id.track_title));
    }

    @Test
    public void playItemPlaysTheCachedCopy() throws Exception {
        List<DataSource> opened = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        choose(2, 12);
        await(() -> cache.get().isCached(REMOTE));

        choose(2, 14);
        assertTrue(player.get().isPlaying());
        assertEquals(DataSource.toDataSource(cache.get().getCachedPath(REMOTE)), opened.get(opened.size() - 1));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        holdServer();
        choose(2, 12);
        await(() -> cache.get().getItem(REMOTE).status == CacheItem.CacheStatus.DOWNLOADING);
        choose(2, 13);
        gate.countDown();
        for (Thread t : workers) t.join(5000);
        idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.get().getItem(REMOTE).status);
        assertFalse(cache.get().isCached(REMOTE));
        File dir = new File(app.getFilesDir(), "audio_cache");
        assertTrue(!dir.exists() || dir.list().length == 0);
    }

    @Test
    public void rewindResetsTheStoredPosition() {
        cache.get().setProgress2(REMOTE, 5000);
        choose(2, 18);
        assertEquals(0, cache.get().getItem(REMOTE).progress);

        row(0).performClick();
        idle();
        player.get().seekTo(3000);
        idle();
        choose(0, 18);
        assertTrue(player.get().getCurrentPosition() < 3000);
    }

    @Test
    public void deleteRemovesTheDownloadedCopy() throws Exception {
        choose(2, 12);
        await(() -> cache.get().isCached(REMOTE));
        File file = new File(cache.get().getCachedPath(REMOTE));

        choose(2, 19);
        await(() -> !cache.get().isCached(REMOTE));
        assertFalse(file.exists());
        assertTrue(groups(2).contains(12));
    }
}
