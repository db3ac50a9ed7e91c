/*
 * Robolectric tests that run the Audio445945 screen through AppHost, from the list and transport
 * controls to the options menu, the row context menu, track info and the cache. player and cache
 * are kept as ServiceControllers and get() is called on each use, so every check reads the current
 * service instance. Row menu items are picked by their title string through the local choose
 * helper, which looks through host.contextMenu and hands the match to onContextItemSelected. play
 * and download wait on the service state with host.await, since playback and downloads complete
 * off the test's thread. Tests that need a transfer or fetch in progress hold it with host.gate
 * and release it themselves.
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
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.ArrayList;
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

/**
 * Audio445945 started from its launcher entry and used as a user uses it; AppHost does the system's
 * part. The screen's list is expandable (its live stream is an m3u), so it comes from the
 * PlaylistManager, over the local server on the port the track arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio445945Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * Kept as the controller rather than the instance, so every player.get() reads the current
     * service.
     */
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private Audio445945 activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        player = host.player;
        cache = host.cache;
        // Each test starts from the screen's launcher entry with a fresh host.
        activity = host.start(Audio445945.class);
    }

    @After
    public void tearDown() throws InterruptedException {
        host.close();
    }

    // The list, a tap, the transport controls

    @Test
    public void listShowsItsTracks() {
        assertEquals("Tone A", host.rowTitle(0));
        assertEquals("Tone B", host.rowTitle(1));
        assertEquals("Remote tone", host.rowTitle(2));
        assertEquals("Live stream", host.rowTitle(3));
    }

    @Test
    public void tapOnARowPlaysIt() throws Exception {
        // The helper waits until the player reports playing, not just one pump, because playback
        // is reached off the test's thread.
        play(1);
        assertEquals(AudioService.State.Playing, player.get().getState());
        assertEquals("Tone B", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playAndPauseButtons() throws Exception {
        // Play with no row chosen starts the first track, Tone A.
        host.click(R.id.play);
        assertEquals(AudioService.State.Playing, player.get().getState());
        assertEquals("Tone A", host.text(R.id.track_title));

        host.click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.get().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousButtons() throws Exception {
        play(0);
        host.click(R.id.next);
        assertEquals("Tone B", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Tone A", host.text(R.id.track_title));
        assertEquals(AudioService.State.Playing, player.get().getState());
    }

    @Test
    public void shuffleAndRepeatButtons() throws Exception {
        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // Both modes are the player's too once it has this list.
        play(0);
        // Shuffle and repeat chosen on the screen before any playback reach the player when the
        // first track is played.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
    }

    @Test
    public void seekBarSeeksThePlayingTrack() throws Exception {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        // Idling the main looper delivers the seek and the time text update before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player.get().getCurrentPosition());
        assertEquals("0:05", host.text(R.id.time_current));
    }

    // The options menu

    @Test
    public void menuSharesWhatIsPlaying() throws Exception {
        play(1);
        // clickMenuItem returns true only if the screen handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the listening_to string formatted with the playing title.
        assertEquals(app.getString(R.string.listening_to, "Tone B"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuShuffleAndRepeatChoices() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        play(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // Turning shuffle off while playing changes the player's mode at once, without another
        // play.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
    }

    @Test
    public void menuStopStopsPlayback() throws Exception {
        play(0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.State.Stopped, player.get().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void menuGoToCurrentTrackSaysThereIsNone() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuRefreshExpandsTheListAgain() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // peekNextStartedService reads the started service intent without taking it off the queue;
        // the action carries the P prefix and the PlaylistManager's EXPAND name.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Audio445945.PlaylistManager.action.EXPAND", expand.getAction());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The spinner shows until the expansion is pumped through, then the list again holds four
        // rows.
        assertNotNull(refresh.getActionView());

        host.pump();
        assertNull(refresh.getActionView());
        assertEquals(4, host.list().getAdapter().getItemCount());
    }

    // The row context menu

    @Test
    public void rowMenuSharesATrack() {
        choose(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        // Sharing the remote row sends its title followed by a space and its address, REMOTE.
        assertEquals(app.getString(R.string.listening_to, "Remote tone " + REMOTE), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuSetsTheRingtoneAfterTheWriteSettingsAndStorageSteps() throws Exception {
        // Write settings off, storage mounted and the storage permission denied make the ringtone
        // choice go through both permission steps in turn.
        setCanWrite(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_ringtone);

        // Write settings: the confirm dialog, then the system screen for this app.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivityForResult keeps the request code with the intent, so receiveResult
        // can route the result back to the matching onActivityResult call.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.meldetec.acc", settings.getDataString());
        // Write access is granted before the result arrives, so the screen moves on to the storage
        // step.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        // Storage: the runtime prompt, answered yes.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // getNextStartedService takes the intent off the queue, so each test reads only the
        // services its own choices started.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // 1 is RingtoneManager.TYPE_RINGTONE, the type the plain ringtone item asks for.
        assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    /** Rule: the alarm item (request code 3) asks for sound type 4. */
    @Test
    public void rowMenuAlarmSoundIsType4() {
        // Storage is mounted and already granted, so the started service intent is read straight
        // after the choice.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, R.string.audio_context_menu_alarm_sound);
        // 4 is RingtoneManager.TYPE_ALARM; the default of 0 makes a missing extra fail.
        assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void rotationKeepsTheState() throws Exception {
        play(1);
        activity = host.recreate();
        assertEquals("Tone B", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void launchWithATrackToPlayPlaysItOnceTheListIsLoaded() {
        // Started again with the track to play: the idle player connects before the list loads.
        activity = host.start(Audio445945.class, new Intent().putExtra("AutoPlayTrack", 1));
        // One pump lets the list load and the queued AutoPlayTrack request, row 1, start playing.
        host.pump();
        assertTrue(player.get().isPlaying());
        assertEquals("Tone B", player.get().getCurrentItem().title);
    }

    // Track info

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // Bundled tracks are opened by file descriptor, and every such data source maps to
        // "asset", so the tags registered under it are found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog info = host.trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Artist", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        Dialog info = host.trackInfo(2);
        assertEquals("The Album", text(info, R.id.album_text));
        assertEquals("A tone downloaded from the local server", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        Dialog info = host.trackInfo(3);
        String n = System.getProperty("line.separator");
        // The live title is the stream's name, a blank line and the current song, joined with the
        // platform line separator.
        assertEquals("Live stream" + n + n + "Song of the hour", text(info, R.id.title_text));
        // The status text begins with the online line and the listeners line (3 current, 2 unique)
        // and ends with the bitrate of 128.
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online) + n
                + app.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
    }

    /** Rule: a track without tags shows its title and description alone. */
    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        Dialog info = host.trackInfo(2);
        assertEquals("Remote tone", text(info, R.id.title_text));
        assertEquals("A tone downloaded from the local server", text(info, R.id.description_text));
        // Each of the four tag and status views must be hidden when there is nothing to show.
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text})
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // The gate keeps the fetch running until the test has cancelled the progress dialog.
        host.gate = new CountDownLatch(1);
        choose(3, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        host.gate.countDown();
        // The 200 ms sleep lets the released worker finish; the idle that follows delivers
        // whatever it posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // The latest dialog is still the cancelled progress dialog, so the late result opened no
        // info dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoDialogIsRestoredAfterRotation() throws Exception {
        host.trackInfo(3);
        activity = host.recreate();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(text(info, R.id.title_text).endsWith("Song of the hour"));
    }

    @Test
    public void fetchOfABundledTracksInfoGoesOnAfterRotation() throws Exception {
        assertEquals("Tone B", text(host.trackInfoAcrossRotation(1), R.id.title_text));
    }

    // Cache and downloads

    @Test
    public void downloadShowsItsProgressAndStatus() throws Exception {
        // Holding the gate keeps the transfer mid-way so the notification and the in-progress menu
        // can be checked.
        host.gate = new CountDownLatch(1);
        choose(2, R.string.audio_context_menu_download);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            // The wait ends only once the download notification exists and reports progress above
            // 0.
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // While downloading, the only cache item the row offers is Cancel download.
        assertEquals(List.of(R.string.audio_context_menu_cancel_download), cacheItems(2));

        host.gate.countDown();
        host.await(() -> cache.get().isCached(REMOTE));
        // Once cached, the row offers play, rewind and delete, in that order.
        assertEquals(List.of(R.string.audio_context_menu_play, R.string.audio_context_menu_rewind,
                R.string.audio_context_menu_delete), cacheItems(2));
    }

    @Test
    public void downloadAndPlay() throws Exception {
        choose(2, R.string.audio_context_menu_download_and_play);
        host.await(() -> player.get().isPlaying());
        assertTrue(cache.get().isCached(REMOTE));
        assertEquals("Remote tone", host.text(R.id.track_title));
    }

    @Test
    public void cancelADownloadLeavesNoFile() throws Exception {
        host.gate = new CountDownLatch(1);
        choose(2, R.string.audio_context_menu_download);
        // The cancel is chosen only once the item is DOWNLOADING, so it interrupts a running
        // transfer.
        host.await(() -> cache.get().getItem(REMOTE).status == CacheItem.CacheStatus.DOWNLOADING);
        choose(2, R.string.audio_context_menu_cancel_download);
        host.pump();
        host.gate.countDown();
        // Each worker is joined for up to 5 seconds, so the cancel has taken effect before the
        // status and files are checked.
        for (Thread t : host.workers) t.join(5000);
        host.pump();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.get().getItem(REMOTE).status);
        // The audio_cache directory must be left empty, with no partial file.
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void playTheCachedCopy() throws Exception {
        download();
        choose(2, R.string.audio_context_menu_play);
        host.await(() -> player.get().isPlaying());
        // The last data source given to the player must be the cached file, not the remote
        // address.
        assertEquals(DataSource.toDataSource(cache.get().getCachedPath(REMOTE)), host.played.get(host.played.size() - 1));
    }

    @Test
    public void rewindTheTrackToTheStart() throws Exception {
        download();
        play(2);
        player.get().seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // The cache item's stored progress is set to 5000 so the rewind has a saved position to
        // reset.
        cache.get().setProgress(REMOTE, 5000);
        choose(2, R.string.audio_context_menu_rewind);
        shadowOf(Looper.getMainLooper()).idle();
        // The rewind shows on the screen as a seek bar at 0 and a time of 0:00, and on the cache
        // item as progress 0.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(0, cache.get().getItem(REMOTE).progress);
    }

    @Test
    public void deleteTheCachedCopy() throws Exception {
        download();
        File file = new File(cache.get().getCachedPath(REMOTE));
        choose(2, R.string.audio_context_menu_delete);
        // Both the file's removal and the cache's record are awaited, since deletion completes off
        // the test's thread.
        host.await(() -> !file.exists() && !cache.get().isCached(REMOTE));
        // After deletion the row is back to offering Download and play and Download.
        assertEquals(List.of(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download),
                cacheItems(2));
    }

    // Helpers

    private void play(int position) throws Exception {
        host.row(position).performClick();
        // Waiting on isPlaying covers the time the service needs to prepare the track after the
        // tap.
        host.await(() -> player.get().isPlaying());
    }

    private void download() throws Exception {
        choose(2, R.string.audio_context_menu_download);
        // Returns only once the remote track is cached, so callers can rely on the cached path.
        host.await(() -> cache.get().isCached(REMOTE));
    }

    /** The titles of the row's items of groups 11 to 19. */
    private List<Integer> cacheItems(int position) {
        // The menu is built fresh for the row, so it reflects the current cache status.
        ContextMenuBuilder menu = host.contextMenu(position);
        List<Integer> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items in groups below 11 are the row's other items (share, ringtone, track info) and
            // are skipped.
            if (item.getGroupId() >= 11)
                for (int res : new int[] {R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                        R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_play,
                        R.string.audio_context_menu_resume, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                        R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete})
                    if (app.getString(res).contentEquals(item.getTitle())) titles.add(res);
        }
        return titles;
    }

    /** Picks the row menu's item with this title, as the user does. */
    private void choose(int position, int title) {
        ContextMenuBuilder menu = host.contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                // onContextItemSelected must report the item handled, and the idle after it runs
                // the work the choice posted.
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Failing here, instead of doing nothing, catches a menu that no longer offers the
        // expected item.
        throw new AssertionError("no item " + app.getString(title));
    }

    private void setCanWrite(boolean canWrite) {
        // MODE_ALLOWED or MODE_ERRORED for OP_WRITE_SETTINGS decides whether the app counts as
        // able to write system settings.
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                canWrite ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }
}
