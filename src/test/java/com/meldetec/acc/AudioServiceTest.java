/*
 * Creates AudioService with a Robolectric ServiceController, takes the instance a bound client
 * would reach through its binder, and gives it a three-track playlist. Tests then drive it through
 * start commands built from its action getters, plus a few direct calls. A receiver registered in
 * setUp keeps every local broadcast in arrival order, and states() and lastBroadcast() read that
 * list back. The shadow media player reports every source as ten seconds long, and playback time
 * moves only while the main looper is idled. For that reason each test idles through send or
 * playFor before it asserts.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService as the playlist screens do: bind with START, hand over the playlist, send
 * the actions its getters return, and read its state and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in milliseconds that the media info provider gives every source; the track-end test
     * idles this plus 100 ms to run past the end of one track.
     */
    private static final int DURATION = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list holds only the current test's
     * broadcasts, in the order they arrived.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Owns the service's lifecycle; commands go through it so each one reaches onStartCommand with
     * a fresh start id.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised before each command so no two commands share a start id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every data source is reported as DURATION long with no preparation delay, so preparing
        // finishes as soon as the looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The filter of the screens' AudioServiceReceiver.
        IntentFilter filter = new IntentFilter("com.meldetec.acc.broadcast.STATE_CHANGED");
        filter.addAction("com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.meldetec.acc.broadcast.POSITION_CHANGED");
        filter.addAction("com.meldetec.acc.broadcast.TRACK_CHANGED");
        filter.addAction("com.meldetec.acc.broadcast.ERROR");
        // Intents with no category match any filter; adding the default category lets broadcasts
        // that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        Intent bindIntent = new Intent("com.meldetec.acc.audio.action.START", null, app, AudioService.class);
        bindIntent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
        // onBind is called directly and the instance is read through the binder's
        // serviceReference, the way a bound screen reaches the service.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bindIntent)).serviceReference.get();

        // Two of the bundled tones and a remote file, as in the screens' track arrays.
        playlist = playlist(new String[] {"asset", "asset", "file"}, "tone_a.wav", "tone_b.wav", "http://localhost/three.wav");
        service.setPlaylist(playlist);
        // With start position 0 and auto-play off, nothing plays after setup, which is why a fresh
        // service reports itself stopped.
        service.startPosition = 0;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        // Unregistering keeps the receiver from outliving its test on the application-wide
        // broadcast manager; destroy then ends the service.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Titles are 1-based, so three URLs become Track 1, Track 2 and Track 3, with empty
     * descriptions and the given types in the same order.
     */
    private static Playlist playlist(String[] types, String... urls) {
        String[] titles = new String[urls.length];
        String[] descriptions = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + (i + 1);
            descriptions[i] = "";
        }
        // The first argument is the screen class that the notification's tap intent names, as the
        // first test checks.
        return new Playlist.PlaylistExpander("com.meldetec.acc.Audio445928", "Audio445928/playlist")
                .expand(urls, titles, descriptions, types).build();
    }

    private void send(String action) {
        send(new Intent(action, null, app, service.getClass()));
    }

    private void send(Intent intent) {
        // Each command gets the next start id, and idling afterwards runs whatever the service
        // posted to the main looper before the caller asserts.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playTrack(int index) {
        // Built like the screens' play intent: the play action, the track index and the same
        // player type as the bind intent.
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra("com.meldetec.acc.extra.TRACK_INDEX", index);
        intent.putExtra("com.meldetec.acc.extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void playFor(long millis) {
        // Advancing the looper's clock is what moves the shadow player; after playTrack(0),
        // playFor(3000) leaves the position at 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        // Only STATE_CHANGED broadcasts count, and their STATE extras keep arrival order.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ("com.meldetec.acc.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.meldetec.acc.extra.STATE"));
            }
        }
        return states;
    }

    private Intent lastBroadcast(String action) {
        // Keeps overwriting, so the latest broadcast with that action wins; null when none
        // arrived.
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void playTrack_playsItAndShowsNotificationThatReopensTheScreen() {
        playTrack(1);

        // With no preparation delay, the only state changes are Preparing and then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals("tone_b.wav", service.getCurrentItem().url);
        assertEquals("Track 2", lastBroadcast("com.meldetec.acc.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.meldetec.acc.extra.NOW_PLAYING_TEXT"));
        // The service mirrors its state into the playlist it holds, which is what the playlist
        // adapter reads for the current row.
        assertEquals(AudioService.State.Playing, playlist.playerState);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must reopen the playlist's screen and mark that it
        // came from the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.meldetec.acc.Audio445928", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() {
        List<DataSource> opened = new ArrayList<>();
        // Replaces the provider from setUp so that every source the player opens is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
        // The screens' cache service keeps its map registered under this name.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath("http://localhost/three.wav", "/cache/three.wav");
        cache.setInCache("http://localhost/three.wav", true);
        // Registered only for this one play and removed in finally, so other tests see no cache.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            playTrack(2);
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        // The last source opened must be the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.getCachedPath("http://localhost/three.wav")),
                opened.get(opened.size() - 1));
    }

    @Test
    public void pauseThenPlay_resumesWhereItPaused() {
        playTrack(0);
        playFor(3000);

        send(service.getPauseAction());
        // While paused, the position stays put however long the looper runs.
        playFor(2000);
        assertTrue(service.isPaused());
        assertEquals(3000, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The play button sends the playlist's current index.
        playTrack(playlist.getCurrentIndex());
        playFor(1000);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        // Resuming continues from 3000, so one more second gives 4000 rather than starting again
        // at 0.
        assertEquals(4000, service.getCurrentPosition());
    }

    @Test
    public void stop_endsPlaybackAndForeground() {
        playTrack(0);
        send(service.getStopAction());

        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With no track, the position and the duration both read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void seekTo_movesThePositionAndBroadcastsIt() {
        playTrack(0);
        // Seeking is a direct call; idling delivers the POSITION_CHANGED broadcast it triggers.
        service.seekTo(6000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(6000, service.getCurrentPosition());
        assertEquals(6000, lastBroadcast("com.meldetec.acc.broadcast.POSITION_CHANGED")
                .getIntExtra("com.meldetec.acc.extra.SEEK_POSITION", 0));
    }

    @Test
    public void boundClient_readsStateAndTimes() {
        assertTrue(service.isStopped());
        assertFalse(service.isActive());
        playTrack(0);
        assertTrue(service.isActive());
        assertFalse(service.isPreparing());
        // 3500 ms formats as 0:03, so the formatter drops the partial second instead of rounding
        // it up; the 10000 ms duration gives 0:10.
        playFor(3500);

        assertTrue(service.hasTrack());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals("0:03", TimeFormatter.format(service.getCurrentPosition()));
        assertEquals("0:10", TimeFormatter.format(service.getDuration()));
    }

    @Test
    public void nextAndPrevious_followShuffleOrderAndRepeat() {
        // Shuffle is switched on before the first play, and the order is reshuffled once that
        // track is playing.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playTrack(1);
        playlist.shuffle();

        List<String> played = new ArrayList<>();
        played.add(service.getCurrentItem().url);
        send(service.getNextAction());
        played.add(service.getCurrentItem().url);
        send(service.getNextAction());
        played.add(service.getCurrentItem().url);

        // The shuffled order starts at the current track and holds each track once.
        assertEquals("tone_b.wav", played.get(0));
        assertEquals(3, played.stream().distinct().count());
        // At the end, next keeps the last track playing unless all tracks repeat.
        send(service.getNextAction());
        assertEquals(played.get(2), service.getCurrentItem().url);
        // With all tracks repeating, next past the last track wraps to the first, previous from
        // the first wraps back to the last, and playback goes on.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction());
        assertEquals(played.get(0), service.getCurrentItem().url);
        send(service.getPrevAction());
        assertEquals(played.get(2), service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEnd_advancesRepeatsOneOrStopsAtTheEnd() {
        // Each playFor below covers one whole ten-second track plus 100 ms: with ONE_TRACK the
        // same index plays again, with OFF it moves from 1 to 2, and after the last track the
        // service stops.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playTrack(1);
        playFor(DURATION + 100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(DURATION + 100);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playFor(DURATION + 100);
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAPlaylistNotHeld_loadsItThroughItsManagerThenPlays() throws Exception {
        // As a finished download does: a PLAY for another screen's saved playlist.
        Playlist saved = new Playlist.PlaylistExpander("com.meldetec.acc.Audio445934", "Audio445934/playlist")
                .expand(new String[] {"tone_a.wav", "tone_b.wav"}, new String[] {"A", "B"},
                        new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        // The saved playlist is written to app storage under the file name that the manager's load
        // intent is given.
        new Playlist.PlaylistFileIo(saved).write(app, "Audio445934_playlist.json");
        Intent play = new Intent("com.meldetec.acc.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.meldetec.acc.extra.TRACK_INDEX", 1);
        play.putExtra("com.meldetec.acc.extra.PLAYLIST_ID", saved.id);
        // The PLAY names a playlist id the service does not hold and carries a pending intent that
        // starts the manager's load.
        play.putExtra("com.meldetec.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio445934_PlaylistManager.createLoadIntent(app, "Audio445934_playlist.json"), 0));
        send(play);
        // The service cannot play yet; it only starts the load intent, which is read back from the
        // started services.
        assertTrue(service.isStopped());

        Intent load = shadowOf(app).getNextStartedService();
        // The manager's work runs on the test thread; idling then lets the service take the loaded
        // playlist and play its track 1.
        Robolectric.buildService(Audio445934_PlaylistManager.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("tone_b.wav", service.getCurrentItem().url);
    }

    @Test
    public void trackThatCannotBeOpened_stopsWithError() {
        // A single asset track in a folder that has no such file, so opening it fails.
        Playlist assets = playlist(new String[] {"asset"}, "missing.wav");
        assets.folder = "nowhere";
        service.setPlaylist(assets);
        playTrack(0);

        assertTrue(service.isStopped());
        assertEquals("Unable to play Track 1", lastBroadcast("com.meldetec.acc.broadcast.ERROR")
                .getStringExtra("com.meldetec.acc.extra.ERROR_MESSAGE"));
        // No foreground notification is ever shown for the failed track.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
