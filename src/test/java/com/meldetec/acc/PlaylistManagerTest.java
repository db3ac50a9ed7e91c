/*
 * Runs each of the five screens' playlist manager services through their LOAD, EXPAND, SAVE and
 * CANCEL jobs under Robolectric and checks the broadcasts that come back. Each test loops over
 * SCREENS. For each screen it seeds that manager's current playlist through the Screen's setter
 * and builds the job intent with the screen's action prefix and FILENAME extra. It then hands the
 * intent to run, which registers a local receiver, may send CANCEL first, calls onHandleIntent
 * directly and drains the main looper. run empties and refills the shared received list, so a test
 * reads broadcast extras from it right after each call. A playlist file written earlier in a test
 * is still there for the later runs in that test.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of the five PlaylistManagers, sent as its screen sends it and answered with the
 * broadcasts its screen's PlaylistManagerReceiver listens for. Every manager is its own code, so
 * each test runs its job through all five.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix of every extra key; the key's own name is appended, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.meldetec.acc.PlaylistManager.extra.";
    /**
     * Milliseconds in 24 hours. Load intents pass it as the maximum file age, and the stale case
     * backdates a file by twice this.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts captured by run. It is cleared at the start of every run, so received.get(0) is
     * the first broadcast of the most recent job.
     */
    private final List<Intent> received = new ArrayList<>();

    /**
     * One screen's wiring: its manager service class, the static accessors for that manager's
     * current playlist, and the four resource array ids an expand reads.
     */
    private static final class Screen {
        final String name;
        final Class<? extends IntentService> manager;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final int files, titles, descriptions, types;

        Screen(String name, Class<? extends IntentService> manager, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, int files, int titles, int descriptions, int types) {
            this.name = name;
            this.manager = manager;
            this.setCurrent = setCurrent;
            this.current = current;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Namespace of the screen's actions and broadcasts, e.g.
         * "com.meldetec.acc.Audio445928.PlaylistManager." The trailing dot lets callers append
         * "action.LOAD" or "broadcast.ERROR".
         */
        String prefix() {
            return "com.meldetec.acc." + name + ".PlaylistManager.";
        }

        /**
         * e.g. "Audio445928_playlist.json", so each screen reads and writes its own file in the
         * app's files directory.
         */
        String file() {
            return name + "_playlist.json";
        }

        Intent intent(Context context, String action) {
            // Gives both an action and a component, so the intent reaches this screen's manager
            // class and the manager can branch on the action.
            Intent intent = new Intent(prefix() + "action." + action, null, context, manager);
            intent.putExtra(EXTRA + "FILENAME", file());
            return intent;
        }

        /** As the screens build the template (expandPlaylist) or a non-expandable list. */
        Playlist.PlaylistExpander expander(Context context) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
            // substring(5) drops the five letters "Audio", so Audio445928 gets the key
            // "Audio445928/playlist_871009_739462_445928".
            expander.key = name + "/playlist_871009_739462_" + name.substring(5);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.id = "com.meldetec.acc." + name;
            return expander;
        }
    }

    /**
     * Tests iterate this array in order, and each assertion message names the screen that failed.
     */
    private static final Screen[] SCREENS = {
        new Screen("Audio445928", Audio445928_PlaylistManager.class, Audio445928_PlaylistManager::setCurrentPlaylist,
                Audio445928_PlaylistManager::getCurrentPlaylist, R.array.Audio445928_track_files,
                R.array.Audio445928_track_titles, R.array.Audio445928_track_descriptions, R.array.Audio445928_track_types),
        new Screen("Audio445933", Audio445933_PlaylistManager.class, Audio445933_PlaylistManager::setCurrentPlaylist,
                Audio445933_PlaylistManager::getCurrentPlaylist, R.array.Audio445933_track_files,
                R.array.Audio445933_track_titles, R.array.Audio445933_track_descriptions, R.array.Audio445933_track_types),
        new Screen("Audio445934", Audio445934_PlaylistManager.class, Audio445934_PlaylistManager::setCurrentPlaylist,
                Audio445934_PlaylistManager::getCurrentPlaylist, R.array.Audio445934_track_files,
                R.array.Audio445934_track_titles, R.array.Audio445934_track_descriptions, R.array.Audio445934_track_types),
        new Screen("Audio445945", Audio445945_PlaylistManager.class, Audio445945_PlaylistManager::setCurrentPlaylist,
                Audio445945_PlaylistManager::getCurrentPlaylist, R.array.Audio445945_track_files,
                R.array.Audio445945_track_titles, R.array.Audio445945_track_descriptions, R.array.Audio445945_track_types),
        new Screen("Audio445948", Audio445948_PlaylistManager.class, Audio445948_PlaylistManager::setCurrentPlaylist,
                Audio445948_PlaylistManager::getCurrentPlaylist, R.array.Audio445948_track_files,
                R.array.Audio445948_track_titles, R.array.Audio445948_track_descriptions, R.array.Audio445948_track_types),
    };

    /** Starts the manager, hands each intent to it and returns the broadcasts' last segments. */
    private List<String> run(Screen screen, boolean cancelFirst, Intent intent) throws Exception {
        received.clear();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts from this screen's namespace are recorded; broadcasts from
        // the other managers do not match the filter.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(screen.prefix() + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                received.add(i);
            }
        };
        // Registered before the job runs so nothing sent during it is missed, and unregistered
        // after, so receivers do not pile up across the loop.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate runs here; the job itself is delivered below by calling onHandleIntent
        // directly, so it runs on the test thread and has finished when invoke returns.
        IntentService service = Robolectric.buildService(screen.manager).create().get();
        if (cancelFirst)
            service.onStartCommand(new Intent(screen.prefix() + "action.CANCEL", null, app, screen.manager), 0, 1);
        // getDeclaredMethod finds only methods the manager class declares itself. onHandleIntent
        // is protected, so setAccessible is needed to call it from here.
        Method handle = screen.manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // LocalBroadcastManager delivers sendBroadcast on the main looper, so idling it moves
        // pending broadcasts into received before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        List<String> actions = new ArrayList<>();
        for (Intent i : received)
            actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    private Intent loadIntent(Screen s) {
        Intent load = s.intent(app, "LOAD");
        // A file older than one day must be reported as stale, not loaded.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY);
        return load;
    }

    private Intent expandIntent(Screen s) {
        Intent expand = s.intent(app, "EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", s.files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", s.titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", s.descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", s.types);
        // With this flag set, a successful expand is followed by a save, so the test expects
        // PLAYLIST_EXPANDED then PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void expandBuildsTheListFromTheScreensArraysAndSavesIt() throws Exception {
        // Uses a fixed port because the item URL asserted below names it.
        try (LocalHttpServer server = new LocalHttpServer(18080)) {
            server.serve("/live.m3u", 200, "audio/x-mpegurl", "#EXTM3U\nhttp://localhost:18080/live\n".getBytes());
            for (Screen s : SCREENS) {
                // Starts from the unexpanded template built the way the screen builds it; the
                // EXPAND job replaces it as the current playlist.
                s.setCurrent.accept(s.expander(app).build());
                assertEquals(s.name, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(s, false, expandIntent(s)));
                Playlist expanded = s.current.get();
                assertEquals(4, expanded.size());
                // Index 3 holds the stream URL taken from the served m3u body, not the m3u address
                // itself.
                assertEquals("http://localhost:18080/live", expanded.getItemUrl(3));
                assertTrue(new File(app.getFilesDir(), s.file()).exists());
                // The preferences name is the prefix without its trailing dot, e.g.
                // "com.meldetec.acc.Audio445928.PlaylistManager"; STATUS there must read SAVED
                // after the save.
                assertEquals("SAVED", app.getSharedPreferences(s.prefix().substring(0, s.prefix().length() - 1), 0)
                        .getString("STATUS", null));
            }
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Screen s : SCREENS) {
            // Every screen is given Audio445948's list, because SAVE writes whatever the current
            // playlist is.
            s.setCurrent.accept(s.expander(app).fromResources(app, R.array.Audio445948_track_files,
                    R.array.Audio445948_track_titles, R.array.Audio445948_track_descriptions,
                    R.array.Audio445948_track_types).build());
            assertEquals(s.name, List.of("PLAYLIST_SAVED"), run(s, false, s.intent(app, "SAVE")));
            // The saved broadcast must echo the file name it wrote.
            assertEquals(s.file(), received.get(0).getStringExtra(EXTRA + "FILENAME"));
            assertTrue(new File(app.getFilesDir(), s.file()).exists());
        }
    }

    @Test
    public void loadOfAFreshFileMakesItTheCurrentPlaylist() throws Exception {
        for (Screen s : SCREENS) {
            Playlist saved = s.expander(app).fromResources(app, s.files, s.titles, s.descriptions, s.types).build();
            new Playlist.PlaylistFileIo(saved).write(app, s.file());
            // Clearing the current playlist means only a successful load can set it again.
            s.setCurrent.accept(null);

            assertEquals(s.name, List.of("PLAYLIST_LOADED"), run(s, false, loadIntent(s)));
            assertEquals(saved.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // The loaded list must have the same content and also match the written one.
            assertTrue(saved.hasSameContent(s.current.get()) && saved.matches(s.current.get()));
        }
    }

    @Test
    public void loadOfAMissingStaleOrCorruptFileIsNotLoaded() throws Exception {
        for (Screen s : SCREENS) {
            s.setCurrent.accept(null);
            // No file exists yet for this screen, so the status is NOT_FOUND.
            assertEquals(s.name, List.of("PLAYLIST_NOT_LOADED"), run(s, false, loadIntent(s)));
            assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

            new Playlist.PlaylistFileIo(s.expander(app).build()).write(app, s.file());
            File file = new File(app.getFilesDir(), s.file());
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Backdating by two days puts the file past the one-day maximum age, giving STALE; the
            // current playlist must stay null.
            json.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(s.name, List.of("PLAYLIST_NOT_LOADED"), run(s, false, loadIntent(s)));
            assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertNull(s.current.get());

            // Text that is not JSON gives ERROR_LOADING rather than NOT_FOUND or STALE.
            Files.write(file.toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
            assertEquals(s.name, List.of("PLAYLIST_NOT_LOADED"), run(s, false, loadIntent(s)));
            assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelTurnsALoadOrAnExpandIntoOneCancelledError() throws Exception {
        for (Screen s : SCREENS) {
            // A valid file exists, so the load would succeed without the cancel; the lone ERROR
            // must come from the cancel.
            new Playlist.PlaylistFileIo(s.expander(app).build()).write(app, s.file());
            s.setCurrent.accept(null);
            assertEquals(s.name, List.of("ERROR"), run(s, true, loadIntent(s)));
            assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertNull(s.current.get());

            s.setCurrent.accept(s.expander(app).build());
            // A cancelled expand must send only ERROR, with no PLAYLIST_EXPANDED or
            // PLAYLIST_SAVED.
            assertEquals(s.name, List.of("ERROR"), run(s, true, expandIntent(s)));
            assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
