package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio445928 started from the launcher and driven as a user drives it. pump() plays the system's
 * part: it hands each started service its intent (the manager, the player, the cache and its
 * downloader); the track URLs' localhost:18080 is served here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio445928Test {
    private static final String P = "com.meldetec.acc.";
    private static final String REMOTE = "http://localhost:18080/remote_tone.wav";
    private static final int MIB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<>();
    private final List<Thread> workers = new ArrayList<>();
    private final List<DataSource> played = new ArrayList<>();
    private CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private FileDownloader downloader;
    private ActivityController<Audio445928> controller;
    private Audio445928 activity;
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio445928_cache.dat", null);
        server = bind18080();
        serve("/live.m3u", "#EXTM3U\nhttp://localhost:18080/live\n");
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>5,1,10,100,4,128,Song Title</body></html>".getBytes();
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer at once
            }
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/remote_tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 3 * MIB);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 * MIB]);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[MIB]);
            } catch (IOException | InterruptedException e) {
                // the downloader went away after a cancel
            }
        });
        server.start();

        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent playerStart = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(playerStart));
        Intent cacheStart = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheStart));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio445928.class);
        controller = Robolectric.buildActivity(Audio445928.class, launch).setup();
        activity = controller.get();
        await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() throws InterruptedException {
        gate.countDown();
        for (Thread t : workers) t.join(5000);
        if (server != null) server.stop(0);
    }

    @Test
    public void listShowsItsTracks() {
        assertEquals(4, recycler().getChildCount());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Live stream", rowTitle(3));
        assertEquals("http://localhost:18080/live", ((PlaylistAdapter) recycler().getAdapter()).getItem(3).url);
    }

    @Test
    public void tapOnARowPlaysIt() {
        recycler().getChildAt(1).performClick();
        pump();
        assertTrue(player.get().isPlaying());
        assertEquals("Tone B", player.get().getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseAndPlayButtons() {
        playFirst();
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void nextAndPreviousButtons() {
        playFirst();
        click(R.id.next);
        assertEquals("Tone B", player.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone A", player.get().getCurrentItem().title);
    }

    @Test
    public void shuffleButtonTurnsShuffleOnAndKeepsIt() {
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatButtonCyclesTheModes() {
        playFirst();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        playFirst();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player.get().getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shareMenuSharesWhatIsPlaying() {
        playFirst();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatMenuChoices() {
        playFirst();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
    }

    @Test
    public void stopMenuStopsThePlayer() {
        playFirst();
        shadowOf(activity).clickMenuItem(R.id.stop);
        pump();
        assertTrue(player.get().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    /** The screen's code has no way to scroll to the current track: it always says so. */
    @Test
    public void gotoCurrentTrackSaysNoTrack() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(P + "Audio445928.PlaylistManager.action.EXPAND", expand.getAction());
        route(expand);
        await(() -> Audio445928_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        assertEquals(4, recycler().getAdapter().getItemCount());
    }

    @Test
    public void contextMenuSharesATrack() {
        select(4, 1);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenSetsIt() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(titles(menu(0)).contains(app.getString(R.string.audio_context_menu_ringtone)));

        select(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.meldetec.acc", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});

        pump();
        Intent set = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheList() {
        playFirst();
        recreate();
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog info = trackInfo(0);
        assertEquals("Tone A", dialogText(info, R.id.title_text));
        assertEquals("Artist", dialogText(info, R.id.artist_text));
        assertEquals("1999", dialogText(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Dialog info = trackInfo(2);
        assertEquals("Album", dialogText(info, R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        Dialog info = trackInfo(3);
        assertEquals("Live stream\n\nSong Title", dialogText(info, R.id.title_text));
        assertTrue(dialogText(info, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
        assertTrue(dialogText(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        Dialog info = trackInfo(1);
        assertEquals("Tone B", dialogText(info, R.id.title_text));
        assertEquals("Another bundled tone", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** Rule: the progress dialog prepared with no track to fetch gives way to a toast. */
    @Test
    public void trackInfoWithNothingToFetchShowsTheFailureToast() {
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        gate = new CountDownLatch(1);
        RoboMenuItem item = new RoboMenuItem(3);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        TrackInfoTask task = activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoDialogIsRestoredAfterRotation() throws Exception {
        trackInfo(1);
        recreate();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone B", dialogText(info, R.id.title_text));
    }

    @Test
    public void downloadShowsItsStatusInTheRowMenu() {
        List<String> before = titles(menu(2));
        assertTrue(before.contains(app.getString(R.string.audio_context_menu_download)));
        gate = new CountDownLatch(1);
        select(12, 2);
        await(() -> cache.get().getItem(REMOTE).status == CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(titles(menu(2)).contains(app.getString(R.string.audio_context_menu_cancel_download)));
        gate.countDown();
        await(() -> cache.get().isCached(REMOTE));
        List<String> after = titles(menu(2));
        assertTrue(after.contains(app.getString(R.string.audio_context_menu_delete)));
        assertFalse(after.contains(app.getString(R.string.audio_context_menu_download)));
        assertEquals(3 * MIB, new File(cache.get().getCachedPath(REMOTE)).length());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        select(11, 2);
        await(() -> player.get().isPlaying());
        assertTrue(cache.get().isCached(REMOTE));
        assertEquals(REMOTE, player.get().getCurrentItem().url);
    }

    @Test
    public void cancelDownloadLeavesNoPartialFile() throws InterruptedException {
        gate = new CountDownLatch(1);
        select(12, 2);
        await(() -> cache.get().getItem(REMOTE).status == CacheItem.CacheStatus.DOWNLOADING);
        select(13, 2);
        pump();
        gate.countDown();
        for (Thread t : workers) t.join(5000);
        await(() -> cache.get().getItem(REMOTE).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.get().isCached(REMOTE));
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void playOfTheDownloadedTrackPlaysTheCachedCopy() {
        download();
        select(14, 2);
        pump();
        assertTrue(player.get().isPlaying());
        assertEquals(DataSource.toDataSource(cache.get().getCachedPath(REMOTE)), played.get(played.size() - 1));
    }

    @Test
    public void rewindResetsTheStoredPosition() {
        download();
        cache.get().setProgress2(REMOTE, 5000);
        assertTrue(titles(menu(2)).contains(app.getString(R.string.audio_context_menu_rewind)));
        select(18, 2);
        assertEquals(0, cache.get().getItem(REMOTE).progress);
    }

    @Test
    public void deleteRemovesTheDownloadedCopy() {
        download();
        File file = new File(cache.get().getCachedPath(REMOTE));
        select(19, 2);
        await(() -> !file.exists() && !cache.get().isCached(REMOTE));
        assertTrue(titles(menu(2)).contains(app.getString(R.string.audio_context_menu_download)));
    }

    /** The track arrays name port 18080; other test runs on this machine may hold it for a while. */
    private static HttpServer bind18080() throws IOException {
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            } catch (java.net.BindException e) {
                if (i == 600) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        return ((TextView) recycler().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private android.content.SharedPreferences modes() {
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void playFirst() {
        recycler().getChildAt(0).performClick();
        pump();
        assertTrue(player.get().isPlaying());
    }

    private void download() {
        select(12, 2);
        await(() -> cache.get().isCached(REMOTE));
    }

    private void recreate() {
        controller.recreate();
        activity = controller.get();
        await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 4);
    }

    /** A context-menu item of the row, chosen as the framework hands it to the screen. */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        pump();
    }

    /** The row's context menu as the adapter has the screen fill it on a long press. */
    private Menu menu(int position) {
        RoboMenu items = new RoboMenu(activity);
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(items, args));
        activity.onCreateContextMenu(menu, position);
        return items;
    }

    private List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private Dialog trackInfo(int position) throws Exception {
        select(6, position);
        if (activity.infoTask != null) activity.infoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    /** Hands every started service its intent, until none is left. */
    private void pump() {
        Intent next;
        shadowOf(Looper.getMainLooper()).idle();
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            route(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void route(Intent next) {
        String name = next.getComponent().getClassName();
        try {
            if (name.equals(AudioService.class.getName())) {
                player.get().onStartCommand(next, 0, ++startId);
            } else if (name.equals(Audio445928_PlaylistManager.class.getName())) {
                IntentService manager = Robolectric.buildService(Audio445928_PlaylistManager.class).create().get();
                Method handle = Audio445928_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, next);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(next, 0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                if (next.getAction() != null) {
                    downloader.onStartCommand(next, 0, ++startId);
                } else {
                    Thread worker = new Thread(() -> downloader.onHandleIntent(next));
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
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
