/*
 * Drives the Audio445928 screen end to end under Robolectric. setUp builds an AppHost, keeps its
 * player and cache service controllers and starts the screen through it; tearDown closes the host
 * after each test. Tests tap rows, buttons, option-menu items and context-menu entries, then check
 * the services, toasts, saved preferences and started intents. Work off the main thread is waited
 * for with host.await. The host's gate latch, when set, holds downloads and fetches back until
 * counted down. The list has four rows: two bundled tones, the remote file REMOTE at index 2 and a
 * live stream.
 */
package com.meldetec.acc;

import static com.meldetec.acc.AppHost.P;
import static com.meldetec.acc.AppHost.REMOTE;
import static com.meldetec.acc.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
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
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.io.IOException;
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

/** Audio445928 started from the launcher and driven as a user drives it; AppHost does the system's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio445928Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * Read through get() at each check, so every await condition polls the service's current
     * state.
     */
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private Audio445928 activity;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        player = host.player;
        cache = host.cache;
        // start hands back the running screen; rotation tests later replace this field with the
        // one recreate returns.
        activity = host.start(Audio445928.class);
    }

    @After
    public void tearDown() throws InterruptedException {
        host.close();
    }

    @Test
    public void listShowsItsTracks() {
        assertEquals(4, host.list().getChildCount());
        assertEquals("Tone A", host.rowTitle(0));
        assertEquals("Live stream", host.rowTitle(3));
        assertEquals("http://localhost:18080/live", ((PlaylistAdapter) host.list().getAdapter()).getItem(3).url);
    }

    @Test
    public void tapOnARowPlaysIt() {
        host.row(1).performClick();
        // host.pump runs before any check, so player state and button visibility reflect the
        // started track.
        host.pump();
        assertTrue(player.get().isPlaying());
        assertEquals("Tone B", player.get().getCurrentItem().title);
        // While playing, pause is shown and play hidden; the pause test checks the reverse swap.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseAndPlayButtons() {
        playFirst();
        host.click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void nextAndPreviousButtons() {
        playFirst();
        host.click(R.id.next);
        assertEquals("Tone B", player.get().getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals("Tone A", player.get().getCurrentItem().title);
    }

    @Test
    public void shuffleButtonTurnsShuffleOnAndKeepsIt() {
        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle is also written to the preferences file returned by modes(), under PLAYLIST_MODE
        // with the value SHUFFLE, which is how it is kept.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatButtonCyclesTheModes() {
        playFirst();
        host.click(R.id.indicator_repeat);
        // From OFF, one click gives ONE_TRACK and three clicks return to OFF, so the cycle has
        // three states. The final mode is also saved as the text OFF under REPEAT_MODE.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        playFirst();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. Progress
        // 5000 becomes a player position of 5000 ms, and the clock reads 0:05: minutes, then
        // two-digit seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player.get().getCurrentPosition());
        assertEquals("0:05", host.text(R.id.time_current));
    }

    @Test
    public void shareMenuSharesWhatIsPlaying() {
        playFirst();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share intent is taken from the application's started-activity queue; its text is
        // Listening to followed by the current title.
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
        host.pump();
        // Stopping resets the shown clock to 0:00 as well as the player state.
        assertTrue(player.get().isStopped());
        assertEquals("0:00", host.text(R.id.time_current));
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
        Intent expand = shadowOf(app).peekNextStartedService();
        // Refresh starts a service with the EXPAND action rather than rebuilding the list in
        // place, and peek leaves that intent queued. The test then waits for the playlist status
        // to reach SAVED and checks that all four items are still there.
        assertEquals(P + "Audio445928.PlaylistManager.action.EXPAND", expand.getAction());
        host.await(() -> Audio445928_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        assertEquals(4, host.list().getAdapter().getItemCount());
    }

    @Test
    public void contextMenuSharesATrack() {
        // choose takes a row index and a context-menu entry number. Across these tests 1 sets a
        // ringtone, 4 shares, 6 fetches track info, 11 downloads and plays, 12 downloads, 13
        // cancels, 14 plays, 18 rewinds and 19 deletes.
        host.choose(1, 4);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenSetsIt() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is set to errored first, so the screen must send the user to the
        // system settings page. Mounted external storage lets the later storage step go ahead.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(host.titles(0).contains(app.getString(R.string.audio_context_menu_ringtone)));

        host.choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.meldetec.acc", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With access now allowed, returning from settings makes the screen ask for storage
        // permission under request code 1. Granting it and delivering the result completes the
        // chain.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});

        host.pump();
        // The last step starts SetRingtoneService with the ringtone type and the row's AudioItem
        // as extras, both keyed under the prefix P.
        Intent set = host.lastStarted(SetRingtoneService.class);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheList() {
        playFirst();
        // The rebuilt screen must show the list, the title and the pause button again without
        // another tap.
        activity = host.recreate();
        assertEquals(4, host.list().getAdapter().getItemCount());
        assertEquals("Tone A", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // Every file descriptor maps to the key bundled, whatever its offset, so metadata
        // registered under that key reaches the bundled track. No album is registered, so the
        // album row is hidden.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog info = host.trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // The remote track's tags are looked up by its URL, so they are registered under REMOTE.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Dialog info = host.trackInfo(2);
        assertEquals("Album", text(info, R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        Dialog info = host.trackInfo(3);
        // A stream's title joins the station name and the current song with a blank line between
        // them. The listener and bitrate lines are in the separate shoutcast view.
        assertEquals("Live stream\n\nSong of the hour", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        Dialog info = host.trackInfo(1);
        assertEquals("Tone B", text(info, R.id.title_text));
        assertEquals("Another bundled tone", text(info, R.id.description_text));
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
        // The gate is a one-count latch that this test never releases, so the fetch is still under
        // way when the dialog is cancelled.
        host.gate = new CountDownLatch(1);
        host.choose(3, 6);
        // The task is captured first because cancelling clears activity.infoTask, as the later
        // assertNull shows.
        TrackInfoTask task = activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoDialogIsRestoredAfterRotation() throws Exception {
        host.trackInfo(1);
        activity = host.recreate();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone B", text(info, R.id.title_text));
    }

    @Test
    public void fetchOfABundledTracksInfoGoesOnAfterRotation() throws Exception {
        // The dialog that trackInfoAcrossRotation returns must still show Tone B after the screen
        // is rebuilt.
        assertEquals("Tone B", text(host.trackInfoAcrossRotation(1), R.id.title_text));
    }

    @Test
    public void downloadShowsItsStatusInTheRowMenu() {
        List<String> before = host.titles(2);
        assertTrue(before.contains(app.getString(R.string.audio_context_menu_download)));
        // Holding the gate keeps the download in DOWNLOADING long enough to see the row menu offer
        // Cancel download. Counting it down lets the download finish.
        host.gate = new CountDownLatch(1);
        host.choose(2, 12);
        host.await(() -> cache.get().getItem(REMOTE).status == CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(host.titles(2).contains(app.getString(R.string.audio_context_menu_cancel_download)));
        host.gate.countDown();
        host.await(() -> cache.get().isCached(REMOTE));
        List<String> after = host.titles(2);
        assertTrue(after.contains(app.getString(R.string.audio_context_menu_delete)));
        assertFalse(after.contains(app.getString(R.string.audio_context_menu_download)));
        // The finished copy is exactly 3 * MIB bytes long.
        assertEquals(3 * AppHost.MIB, new File(cache.get().getCachedPath(REMOTE)).length());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        host.choose(2, 11);
        host.await(() -> player.get().isPlaying());
        assertTrue(cache.get().isCached(REMOTE));
        assertEquals(REMOTE, player.get().getCurrentItem().url);
    }

    @Test
    public void cancelDownloadLeavesNoPartialFile() throws InterruptedException {
        host.gate = new CountDownLatch(1);
        host.choose(2, 12);
        host.await(() -> cache.get().getItem(REMOTE).status == CacheItem.CacheStatus.DOWNLOADING);
        host.choose(2, 13);
        host.gate.countDown();
        // Releasing the gate after the cancel lets the worker see it. Joining each worker for up
        // to five seconds means no write is still in progress when the cache directory is checked
        // empty.
        for (Thread t : host.workers) t.join(5000);
        host.await(() -> cache.get().getItem(REMOTE).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.get().isCached(REMOTE));
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void playOfTheDownloadedTrackPlaysTheCachedCopy() {
        download();
        host.choose(2, 14);
        assertTrue(player.get().isPlaying());
        // host.played records each data source handed to the player. Its last entry must be the
        // cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.get().getCachedPath(REMOTE)), host.played.get(host.played.size() - 1));
    }

    @Test
    public void rewindResetsTheStoredPosition() {
        download();
        // With a stored position of 5000, the row menu offers Rewind; choosing it sets the stored
        // progress back to 0.
        cache.get().setProgress(REMOTE, 5000);
        assertTrue(host.titles(2).contains(app.getString(R.string.audio_context_menu_rewind)));
        host.choose(2, 18);
        assertEquals(0, cache.get().getItem(REMOTE).progress);
    }

    @Test
    public void deleteRemovesTheDownloadedCopy() {
        download();
        File file = new File(cache.get().getCachedPath(REMOTE));
        host.choose(2, 19);
        // Deletion finishes after the click returns, so the test waits until the file is gone and
        // the cache no longer reports the track as cached.
        host.await(() -> !file.exists() && !cache.get().isCached(REMOTE));
        assertTrue(host.titles(2).contains(app.getString(R.string.audio_context_menu_download)));
    }

    private android.content.SharedPreferences modes() {
        // Mode 0 is MODE_PRIVATE; this file, named with the prefix P plus AudioActivity, holds the
        // saved shuffle and repeat modes.
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    private void playFirst() {
        host.row(0).performClick();
        host.pump();
        assertTrue(player.get().isPlaying());
    }

    /**
     * Downloads the remote row without a gate and returns once the cache reports it stored.
     */
    private void download() {
        host.choose(2, 12);
        host.await(() -> cache.get().isCached(REMOTE));
    }
}
