/*
 * Robolectric tests that drive the Audio445934 screen as a user would, through an AppHost that
 * starts the activity, pumps the main looper and exposes the player service, the cache service,
 * list rows, context menus and recorded download statuses. setUp builds a fresh host for each test
 * and tearDown closes it, so players, caches and worker threads never carry over between tests.
 * Each step is an action (a row tap, a view click, a menu choice) followed by host.pump, so queued
 * main-thread work runs before the views, toasts, started intents or service state are checked.
 * Background fetches and downloads can be held on host.gate, a CountDownLatch, so a test can act
 * while they are in progress and then release them.
 */
package com.meldetec.acc;

import static com.meldetec.acc.AppHost.P;
import static com.meldetec.acc.AppHost.REMOTE;
import static com.meldetec.acc.AppHost.text;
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio445934 started from its launcher entry and used as a user does; AppHost does the system's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio445934Test {
    /**
     * The Robolectric application, used here for system services, permission grants and the app's
     * files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private AudioService player;
    private ServiceController<AudioCacheService> cache;
    private Audio445934 screen;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // The service instance is taken once, and tests call its state queries (isPlaying,
        // isPaused, getCurrentPosition) directly on it.
        player = host.player.get();
        cache = host.cache;
        // The shadowed telephony manager is set to GSM before host.start, so the screen already
        // sees a GSM phone in its first lifecycle callbacks.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // host.start returns the live activity; views are looked up on it, and it must be replaced
        // whenever host.recreate builds a new one.
        screen = host.start(Audio445934.class);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Closing the host in @After also covers a failed test, so a held gate or running worker
        // does not leak into the next one.
        host.close();
    }

    @Test
    public void listShowsItsTracks() {
        assertEquals("Audio 445934", screen.getTitle().toString());
        // The four rows are Tone A, Tone B, Remote tone (row 2, the one downloads use) and Live
        // stream (row 3, the one with a status page).
        assertEquals(4, host.list().getAdapter().getItemCount());
        assertEquals("Tone A", host.rowTitle(0));
        assertEquals("Live stream", host.rowTitle(3));
    }

    @Test
    public void tapOnARowPlaysIt() {
        host.row(1).performClick();
        // Without this pump the play request stays queued, and the title and play/pause views
        // would still show the idle state.
        host.pump();

        assertTrue(player.isPlaying());
        assertEquals("Tone B", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        host.row(0).performClick();
        host.pump();
        host.click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Paused, the current time blinks every 500 ms: hidden after the first 500 ms, shown again
        // after the next 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        host.click(R.id.play);
        assertTrue(player.isPlaying());
        // Had blinking continued, 1500 ms more would be three toggles from visible and end hidden,
        // so finding it visible shows that resuming stopped the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousButtonsChangeTheTrack() {
        host.row(0).performClick();
        host.pump();
        host.click(R.id.next);
        assertEquals("Tone B", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Tone A", host.text(R.id.track_title));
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
        host.row(0).performClick();
        host.pump();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // With a max of 10000, the progress of 5000 below ends as a player position of 5000 and a
        // time reading of 0:05.
        assertEquals(10000, seekBar.getMax());
        // The listener is called directly with fromUser true, as if dragged, because a
        // programmatic setProgress would not count as a user seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.pump();

        assertEquals(5000, player.getCurrentPosition());
        assertEquals("0:05", host.text(R.id.time_current));
    }

    @Test
    public void shareMenuSharesWhatIsPlaying() {
        host.row(1).performClick();
        host.pump();
        // Share is only checked after a track is playing, because the text it sends names that
        // track.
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
        // onPrepareOptionsMenu is called by hand so that the check marks reflect the modes chosen
        // after the menu was first built.
        screen.onPrepareOptionsMenu(menu);

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void stopMenuStopsPlayback() {
        host.row(0).performClick();
        host.pump();
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();

        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the shown time to 0:00, not just the play/pause buttons.
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void gotoCurrentTrackSaysNoneIsPlaying() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinner() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The action view is the spinner shown while the list is expanded again; it is present
        // straight after the click, before any pump.
        assertNotNull(refresh.getActionView());

        host.pump();
        // Once the queued work is pumped, the spinner is removed and the list again holds its four
        // rows.
        assertNull(refresh.getActionView());
        assertEquals(4, host.list().getAdapter().getItemCount());
    }

    @Test
    public void contextMenuSharesATrack() {
        // host.titles confirms the item is offered on row 0 before host.choose picks it by its
        // number, 4 for Share here.
        assertTrue(host.titles(0).contains("Share"));
        host.choose(0, 4);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenSetsIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // OP_WRITE_SETTINGS set to MODE_ERRORED makes the app unable to write settings, so the
        // ringtone choice must first go through the confirm dialog and the system screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(host.titles(0).contains("Set as ringtone"));
        host.choose(0, 1);

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The data names this package, so the system screen opens on this app's own entry.
        assertEquals("package:com.meldetec.acc", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The return from the settings screen is simulated by calling onActivityResult with
        // request code 50, after write access has been switched on.
        screen.onActivityResult(50, android.app.Activity.RESULT_OK, null);
        // With write access granted, the next step is the storage prompt, requested with code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is both set on the shadow app and delivered through the callback, so any later
        // permission check agrees with the answer.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();

        Intent set = host.lastStarted(SetRingtoneService.class);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The default of 0 in getIntExtra makes a missing extra fail this check rather than pass
        // by accident.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void rotationKeepsTheState() {
        host.row(1).performClick();
        host.pump();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // host.recreate rebuilds the activity, as a rotation does; screen is reassigned because
        // the old instance no longer shows anything.
        screen = host.recreate();

        assertEquals(4, host.list().getAdapter().getItemCount());
        assertEquals("Tone B", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        // The shuffle choice made before recreation is still checked in the new instance's menu.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // Every data source opened from a file descriptor, as bundled tracks are, maps to the key
        // "bundled", so the metadata registered under that key is found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog info = host.trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        // Tags with no value, album here, have their views hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // The remote track's metadata is registered under REMOTE, the same data source the
        // retriever is given for row 2.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        Dialog info = host.trackInfo(2);
        assertEquals("Remote tone", text(info, R.id.title_text));
        assertEquals("Tones", text(info, R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        Dialog info = host.trackInfo(3);
        // endsWith is used because the title line is the stream's name followed by the current
        // song.
        assertTrue(text(info, R.id.title_text).endsWith("Song of the hour"));
        String stream = text(info, R.id.shoutcast_text);
        // Passing stream as the message prints the whole status text when a check fails.
        assertTrue(stream, stream.contains("Stream is online"));
        assertTrue(stream, stream.contains("Listeners: 3 (2 unique)"));
        assertTrue(stream, stream.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        Dialog info = host.trackInfo(1);
        assertEquals("Tone B", text(info, R.id.title_text));
        assertEquals("Another bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** The progress dialog prepared without a track to fetch (its only failure path in this screen). */
    @Test
    public void trackInfoWithoutATrackShowsTheFailureToast() {
        // Dialog id 3 is the track-info progress dialog; showing it directly leaves it with no
        // track to fetch.
        screen.showDialog(3);
        host.pump();

        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without closing it.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
        // The gate holds the worker's fetch until the test has cancelled the dialog.
        host.gate = new CountDownLatch(1);
        host.choose(3, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling before the gate opens means the fetch finishes only after the user has
        // already given up.
        progress.cancel();
        host.pump();
        host.gate.countDown();
        // The 200 ms sleep gives the released worker time to finish, and the pump that follows
        // delivers anything it posted to the main thread.
        Thread.sleep(200);
        host.pump();

        assertFalse(progress.isShowing());
        // The latest dialog is still the progress dialog, so the late result opened no info
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoDialogIsRestoredAfterRotation() throws Exception {
        // The live stream's info dialog is opened before recreation, so the test checks that the
        // new instance shows it again with its content.
        host.trackInfo(3);
        screen = host.recreate();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.title_text).endsWith("Song of the hour"));
    }

    @Test
    public void fetchOfABundledTracksInfoGoesOnAfterRotation() throws Exception {
        // host.trackInfoAcrossRotation covers a fetch still in progress when the activity is
        // rebuilt, for bundled row 1.
        assertEquals("Tone B", text(host.trackInfoAcrossRotation(1), R.id.title_text));
    }

    @Test
    public void downloadShowsItsProgressAndStatus() throws Exception {
        assertTrue(host.titles(2).contains("Download"));
        host.choose(2, 12);
        // host.await polls the condition while the download runs on a worker thread.
        host.await(() -> cache.get().isCached(REMOTE));

        // The first two recorded statuses must be QUEUED then DOWNLOADING; DOWNLOADED is only
        // required to appear somewhere after them.
        assertEquals(List.of("QUEUED", "DOWNLOADING"), host.statuses.subList(0, 2));
        assertTrue(host.statuses.contains("DOWNLOADED"));
        // The cached file must hold the full download, 3 MiB as AppHost.MIB counts it.
        assertEquals(3 * AppHost.MIB, new File(cache.get().getCachedPath(REMOTE)).length());
        List<String> menu = host.titles(2);
        assertFalse(menu.contains("Download"));
        // Once cached, the row offers Delete download in place of Download.
        assertTrue(menu.contains("Delete download"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        assertTrue(host.titles(2).contains("Download and play"));
        host.choose(2, 11);
        host.await(() -> player.isPlaying());

        assertTrue(cache.get().isCached(REMOTE));
        // The player's now-playing text is the remote track's title, so the play that followed the
        // download was of row 2.
        assertEquals("Remote tone", player.getNowPlayingText());
    }

    @Test
    public void cancelDownloadLeavesNoFile() throws Exception {
        host.gate = new CountDownLatch(1);
        host.choose(2, 12);
        // The cancel is only chosen once the download reports DOWNLOADING, so it interrupts a
        // transfer in progress, not a queued one.
        host.await(() -> host.statuses.contains("DOWNLOADING"));
        assertTrue(host.titles(2).contains("Cancel download"));
        host.choose(2, 13);
        host.gate.countDown();
        // Each worker is joined for up to 5 seconds, so the cancelled transfer has ended before
        // the status and files are checked.
        for (Thread t : host.workers) t.join(5000);
        host.pump();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.get().getItem(REMOTE).status);
        // An empty audio_cache directory shows the partial file was removed, not left behind.
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void playingADownloadedTrackPlaysTheCachedCopy() throws Exception {
        host.choose(2, 12);
        host.await(() -> cache.get().isCached(REMOTE));
        host.row(2).performClick();
        host.pump();

        assertTrue(player.isPlaying());
        // host.played records each data source given to the player; the last one must be the
        // cached file's path, not the remote address.
        assertEquals(DataSource.toDataSource(cache.get().getCachedPath(REMOTE)), host.played.get(host.played.size() - 1));
    }

    @Test
    public void rewindSeeksTheCurrentTrackToTheStart() {
        host.row(0).performClick();
        host.pump();
        // The position is moved to 5000 first, so the rewind has something to undo.
        player.seekTo(5000);
        host.pump();
        assertTrue(host.titles(0).contains("Rewind to the start"));
        host.choose(0, 18);

        // The position is only required to be under 1000, not exactly 0.
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void deleteRemovesTheCachedCopy() throws Exception {
        host.choose(2, 12);
        host.await(() -> cache.get().isCached(REMOTE));
        File file = new File(cache.get().getCachedPath(REMOTE));
        host.choose(2, 19);
        // The deletion is awaited because it completes off the test's thread.
        host.await(() -> !cache.get().isCached(REMOTE));

        assertFalse(file.exists());
        // After deletion the row offers Download again.
        assertTrue(host.titles(2).contains("Download"));
    }
}
