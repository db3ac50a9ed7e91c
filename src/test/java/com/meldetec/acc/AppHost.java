package com.meldetec.acc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the screens under Robolectric, done as a phone and its network would: the
 * server the track arrays name (localhost:18080), the player and cache services handed to whoever
 * binds them, and each started service given its intent (pump). A screen is started from its
 * launcher entry and then used as a user does; the helpers below are what the screen tests share.
 */
final class AppHost implements AutoCloseable {
    static final String P = "com.meldetec.acc.";
    static final String REMOTE = "http://localhost:18080/remote_tone.wav";
    static final int MIB = 1024 * 1024;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player;
    /** Not final: a test may start the cache service again, as the system does after a kill. */
    ServiceController<AudioCacheService> cache;
    /** Every intent pump handed on, oldest first. */
    final List<Intent> started = new ArrayList<>();
    /** What the media player was asked to open, oldest first; each "contains" 10 s of audio. */
    final List<DataSource> played = new ArrayList<>();
    /** The cache's STATUS_CHANGE broadcasts, oldest first. */
    final List<String> statuses = new ArrayList<>();
    final List<Thread> workers = new ArrayList<>();
    /** While closed, /remote_tone.wav holds back its last MiB and /7.html its whole answer. */
    volatile CountDownLatch gate = new CountDownLatch(0);
    private final LocalHttpServer server;
    private final BroadcastReceiver statusReceiver;
    private FileDownloader downloader;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private int startId;

    AppHost() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        // The cache registry is static; a new test, like a new process, starts without maps.
        AudioCacheService.registerCache("audio_cache.dat", null);
        server = new LocalHttpServer(18080)
                .serve("/live.m3u", 200, "audio/x-mpegurl", "#EXTM3U\nhttp://localhost:18080/live\n".getBytes())
                .serve("/remote_tone.wav", exchange -> {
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
                })
                .serve("/7.html", exchange -> {
                    byte[] page = "<html><body>3,1,9,100,2,128,Song of the hour</body></html>".getBytes();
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
        LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }, new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The screens bind the player with its START intent (or a PLAY one) and the cache with
        // START or a plain intent: each gets its service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
        for (Intent bind : new Intent[] {new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new Intent(app, AudioCacheService.class)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        }
    }

    /** Starts the screen as the launcher does, from its entry in the manifest, and waits for its list. */
    <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    /** The same start from the launcher entry, with the extras of a shortcut or a notification added. */
    <T extends Activity> T start(Class<T> type, Intent extras) {
        AudioCacheService.registerCache(type.getSimpleName() + "_cache.dat", null);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(type.getName())) {
                launch = new Intent(main).setClassName(app, entry.activityInfo.name).putExtras(extras);
            }
        }
        assertNotNull("launcher entry " + type.getSimpleName(), launch);
        // A screen started before is closed first; its receivers would outlive the test.
        if (controller != null) controller.pause().stop().destroy();
        ActivityController<T> started = Robolectric.buildActivity(type, launch).setup();
        controller = started;
        return shown(started.get());
    }

    /** A rotation: the screen is destroyed and made again from its saved state. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T recreate() {
        controller.recreate();
        return (T) shown(controller.get());
    }

    private <T extends Activity> T shown(T activity) {
        screen = activity;
        await(() -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        return activity;
    }

    /** Hands every started service its intent, until none is left. A bind starts nothing. */
    void pump() {
        Intent next;
        shadowOf(Looper.getMainLooper()).idle();
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                if (!(P + "audio.action.START").equals(next.getAction())) player.get().onStartCommand(next, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (next.getAction() != null) cache.get().onStartCommand(next, 0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                if (next.getAction() != null) {
                    downloader.onStartCommand(next, 0, ++startId);
                } else {
                    // FileDownloader's own queue runs each download on its worker thread.
                    Intent job = next;
                    Thread worker = new Thread(() -> downloader.onHandleIntent(job));
                    workers.add(worker);
                    worker.start();
                }
            } else {
                handle(next);
            }
            started.add(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The playlist managers, the cache's loader, saver and updater, SetRingtoneService: on the caller's thread. */
    private static void handle(Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(Robolectric.buildService(type).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The latest intent handed to this service, or null. */
    Intent lastStarted(Class<?> service) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(service.getName())) return started.get(i);
        }
        return null;
    }

    /** Pumps until done holds, for up to five seconds (downloads and fetches run on other threads). */
    void await(BooleanSupplier done) {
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

    @Override
    public void close() throws InterruptedException {
        gate.countDown();
        if (controller != null) controller.pause().stop().destroy();
        for (Thread t : workers) t.join(5000);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);
        player.destroy();
        cache.destroy();
        server.close();
        DataSource.reset();
    }

    // What the user sees and does

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** The row at this position, laid out as on a phone screen. */
    View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** The row's context menu as a long press has the screen fill it. */
    ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        View row = row(position);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        return menu;
    }

    List<String> titles(int position) {
        ContextMenuBuilder menu = contextMenu(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Picks the row menu's item of this group, as the user does. */
    void choose(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                pump();
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " on row " + position);
    }

    /**
     * "Track info" on the row, and the screen turns while the fetch is held back: as Android does,
     * the screen made again shows the progress dialog (3) again at once, before its list is back.
     * Then the fetch goes on, and the new screen's info dialog shows.
     */
    Dialog trackInfoAcrossRotation(int position) {
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        choose(position, 6);
        controller.recreate();
        Activity turned = controller.get();
        turned.showDialog(3);
        shown(turned);
        fetches.forEach(Runnable::run);
        await(() -> shadowOf(turned).getDialogById(2) != null);
        return shadowOf(turned).getDialogById(2);
    }

    /** "Track info" (group 6) on the row: the progress dialog, then the info dialog once it shows. */
    Dialog trackInfo(int position) {
        choose(position, 6);
        await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }
}
