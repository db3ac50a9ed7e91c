/*
 * Drives the Audio445948 screen through JUnit tests on Robolectric. Each test gets a fresh
 * AppHost, whose player and cache service controllers are copied into fields in setUp, and the
 * host is closed in tearDown. Tests act through the host's clicks, row taps and context-menu
 * choices, then pump so queued work has run before they check the player, the cache service,
 * views, toasts and started intents. Asynchronous results such as track info and downloads are
 * waited for with host.await, and the host's gate latch keeps a download in flight where a test
 * needs it. Row 2 is the remote track at REMOTE, rows 0 and 1 are bundled tones, and row 3 is a
 * live stream.
 */
package com.meldetec.acc;

import static com.meldetec.acc.AppHost.REMOTE;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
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

/** Audio445948 started from the launcher and used as a user does; AppHost does the system's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio445948Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private Audio445948 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Shortcuts to the host's service controllers; get() returns the live service instance
        // that the tests inspect.
        player = host.player;
        cache = host.cache;
        screen = host.start(Audio445948.class);
    }

    @After
    public void tearDown() throws InterruptedException {
        host.close();
    }

    /**
     * Collects the group id of every item in the context menu the host builds for the row at
     * position, in menu order. Tests check which actions a row offers by these ids.
     */
    private List<Integer> groups(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = host.contextMenu(position);
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private Dialog dialog() {
        // Pumps first, so that a dialog shown by posted work exists before the latest one is
        // taken.
        host.pump();
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        TextView view = dialog().findViewById(id);
        // Returns null rather than the text for a view the dialog hides, so assertNull means the
        // field was hidden, not empty. Throws if the dialog has no view with that id.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsItsTracks() {
        assertEquals("Audio 445948", screen.getTitle().toString());
        // Four rows: two bundled tones, the remote track and the live stream. Before anything
        // plays, the title shows the no_track string.
        assertEquals(4, host.list().getAdapter().getItemCount());
        assertEquals("Tone A", host.rowTitle(0));
        assertEquals("Live stream", host.rowTitle(3));
        assertEquals(app.getString(R.string.no_track), host.text(R.id.track_title));
    }

    @Test
    public void tapOnRowPlaysIt() {
        // The tap starts playback through the service, and the pump lets it reach the player
        // before the checks.
        host.row(1).performClick();
        host.pump();

        assertTrue(player.get().isPlaying());
        assertEquals("tone_b.wav", player.get().getCurrentItem().url);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The total comes from the track's ten-second length, formatted as minutes and seconds.
        assertEquals("0:10", host.text(R.id.time_total));
    }

    @Test
    public void playPauseAndSeekBar() {
        // With nothing chosen yet, play starts the first row, tone_a.wav.
        host.click(R.id.play);
        assertTrue(player.get().isPlaying());
        assertEquals("tone_a.wav", player.get().getCurrentItem().url);

        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(4000, false);
        // setProgress with false is only a programmatic change. Calling the listener directly with
        // fromUser true is what makes the screen treat 4000 ms as a user seek, shown as 0:04
        // before the player has moved.
        shadowOf((SeekBar) screen.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged(screen.findViewById(R.id.seekbar), 4000, true);
        assertEquals("0:04", host.text(R.id.time_current));
        host.pump();
        // Checked after the pump, with >= because playback may already have moved past the seek
        // point.
        assertTrue(player.get().getCurrentPosition() >= 4000);

        host.click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        // From Tone A, next goes to row 1 and the title follows it; prev returns to row 0 and
        // keeps playing.
        host.click(R.id.play);
        host.click(R.id.next);
        assertEquals("tone_b.wav", player.get().getCurrentItem().url);
        assertEquals("Tone B", host.text(R.id.track_title));

        host.click(R.id.prev);
        assertEquals("tone_a.wav", player.get().getCurrentItem().url);
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheModes() {
        // Each indicator click cycles its mode and toasts the new state. Modes set before anything
        // plays are carried over to the player once play starts, as asserted after the play click.
        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

        // A second repeat click moves from ONE_TRACK to ALL_TRACKS, and a second shuffle click
        // turns shuffle off again.
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
    }

    @Test
    public void optionsMenuSharesStopsAndSetsModes() {
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        host.row(1).performClick();
        host.pump();

        // Share sends ACTION_SEND whose text is the listening_to string for the playing track,
        // Tone B.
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

        // Stop needs a pump before the player reports stopped and the play button comes back.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(player.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void contextMenuSharesTheTrack() {
        // Item 4 on the remote row shares that track; its text is the title, a space and the URL.
        host.choose(2, 4);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Remote tone " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationSoundAfterWriteSettingsAndStoragePermission() {
        // Write-settings is denied through AppOps and storage is reported mounted, so item 2 on
        // row 0 has to pass through both permission steps.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.choose(0, 2);

        // The confirm dialog sends the user to the system's write-settings screen.
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // The settings intent targets this app by a package: URI.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.meldetec.acc", settings.getDataString());
        // Allowed before the result is delivered, as it would be for a user who grants it on the
        // settings screen; the storage request asserted next follows that result.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then the storage permission is asked for; the grant sets the sound.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The shadow application is granted first, so a permission check made while the result is
        // handled sees the grant.
        shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();

        // Success is judged only by a notification default being set, not by which sound it is.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void rotationKeepsTheState() {
        // Playing Tone B with repeat set to one track is the state that must come back after
        // recreate. recreate returns the new activity, which replaces screen.
        host.row(1).performClick();
        host.pump();
        host.click(R.id.indicator_repeat);

        screen = host.recreate();

        assertEquals("Tone B", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // Bundled tracks are opened by file descriptor, so every descriptor is mapped to the key
        // bundled. The metadata added under that key is what the retriever returns.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        host.choose(0, 6);

        // The fetch is asynchronous, so the dialog is read only once showingTrackInfo is set.
        host.await(() -> screen.showingTrackInfo);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // No album tag was added, so the album row is hidden and dialogText gives null. The
        // description does not come from the tags.
        assertNull(dialogText(R.id.album_text));
        assertEquals("A short bundled tone", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // Remote files are keyed by their URL in the shadow retriever, so no descriptor transform
        // is needed.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        host.choose(2, 6);

        host.await(() -> screen.showingTrackInfo);
        assertEquals("Remote tone", dialogText(R.id.title_text));
        assertEquals("Album", dialogText(R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        host.choose(3, 6);

        host.await(() -> screen.showingTrackInfo);
        // The title joins the stream name and the current song with two platform line separators,
        // hence line.separator rather than a literal newline.
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Song of the hour", dialogText(R.id.title_text));
        // Only containment is checked: the status text holds the formatted bitrate and listener
        // lines among others.
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
    }

    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        // No tags are added for row 1, so the artist and status rows are hidden while the title
        // and description still show.
        host.choose(1, 6);

        host.await(() -> screen.showingTrackInfo);
        assertEquals("Tone B", dialogText(R.id.title_text));
        assertEquals("Another bundled tone", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    /** The progress dialog restored without a track to fetch, as after recreation. */
    @Test
    public void trackInfoWithNothingToFetchShowsTheFailureToast() {
        // Showing the dialog directly leaves no pending item, so the screen toasts the failure and
        // leaves showingTrackInfo unset.
        screen.showDialog(3);
        host.pump();

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // The gate is closed before the fetch starts, so the task is still unfinished when the
        // dialog is cancelled.
        host.gate = new CountDownLatch(1);
        host.choose(3, 6);
        // Read without a pump, because the progress dialog is up right after the choice.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The task is captured before the cancel so that the test can check that same task
        // afterwards.
        TrackInfoTask task = screen.trackInfoTask;

        progress.cancel();
        host.pump();

        // Cancelling the dialog cancels the task, clears the pending item and dismisses the
        // dialog.
        assertTrue(task.isCancelled());
        assertNull(screen.pendingItem);
        assertFalse(progress.isShowing());
    }

    @Test
    public void trackInfoDialogIsRestoredAfterRotation() throws Exception {
        host.choose(3, 6);
        host.await(() -> screen.showingTrackInfo);

        // After recreate, the info dialog is shown again with the fetched title, and no new fetch
        // is awaited.
        screen = host.recreate();

        assertTrue(dialog().isShowing());
        assertTrue(dialogText(R.id.title_text).endsWith("Song of the hour"));
    }

    @Test
    public void downloadShowsItsStatusInTheRowMenu() throws Exception {
        // Group 12 is offered only on the remote row; the bundled row 0 and the live stream row 3
        // lack it. Choosing it queues the download, after which 13 is offered.
        assertTrue(groups(2).contains(12));
        assertFalse(groups(0).contains(12));
        assertFalse(groups(3).contains(12));
        host.choose(2, 12);
        assertEquals("QUEUED", host.statuses.get(0));
        assertTrue(groups(2).contains(13));

        // Once the track is downloaded, 19 appears and both 12 and 13 are gone.
        host.await(() -> cache.get().isCached(REMOTE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.get().getItem(REMOTE).status);
        List<Integer> groups = groups(2);
        assertTrue(groups.contains(19));
        assertFalse(groups.contains(12) || groups.contains(13));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        // Item 11 downloads first and plays afterwards, so one await covers both steps. The
        // player's current item still reports the remote URL.
        host.choose(2, 11);

        host.await(() -> player.get().isPlaying());
        assertTrue(cache.get().isCached(REMOTE));
        assertEquals(REMOTE, player.get().getCurrentItem().url);
        assertEquals("Remote tone", host.text(R.id.track_title));
    }

    @Test
    public void playItemPlaysTheCachedCopy() throws Exception {
        host.choose(2, 12);
        host.await(() -> cache.get().isCached(REMOTE));

        // With the copy cached, item 14 plays it: the last data source handed to the player is the
        // cached path, not the URL.
        host.choose(2, 14);
        assertTrue(player.get().isPlaying());
        assertEquals(DataSource.toDataSource(cache.get().getCachedPath(REMOTE)), host.played.get(host.played.size() - 1));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        // The gate holds the download in DOWNLOADING while item 13 cancels it. Releasing the gate
        // then lets the worker run on, and the joins, bounded at 5 s per thread, keep any worker
        // from writing after the checks.
        host.gate = new CountDownLatch(1);
        host.choose(2, 12);
        host.await(() -> cache.get().getItem(REMOTE).status == CacheItem.CacheStatus.DOWNLOADING);
        host.choose(2, 13);
        host.gate.countDown();
        for (Thread t : host.workers) t.join(5000);
        host.pump();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.get().getItem(REMOTE).status);
        assertFalse(cache.get().isCached(REMOTE));
        File dir = new File(app.getFilesDir(), "audio_cache");
        // The cache directory may never have been created, so either no directory or an empty one
        // passes.
        assertTrue(!dir.exists() || dir.list().length == 0);
    }

    @Test
    public void rewindResetsTheStoredPosition() {
        // Item 18 on a row that is not playing resets the stored position to 0. On the playing row
        // it also moves the player back, to below the 3000 ms it had been sought to.
        cache.get().setProgress(REMOTE, 5000);
        host.choose(2, 18);
        assertEquals(0, cache.get().getItem(REMOTE).progress);

        host.row(0).performClick();
        host.pump();
        player.get().seekTo(3000);
        host.pump();
        host.choose(0, 18);
        assertTrue(player.get().getCurrentPosition() < 3000);
    }

    @Test
    public void deleteRemovesTheDownloadedCopy() throws Exception {
        host.choose(2, 12);
        host.await(() -> cache.get().isCached(REMOTE));
        // The path is taken while the track is cached. After item 19 the file is gone and the row
        // offers the download again.
        File file = new File(cache.get().getCachedPath(REMOTE));

        host.choose(2, 19);
        host.await(() -> !cache.get().isCached(REMOTE));
        assertFalse(file.exists());
        assertTrue(groups(2).contains(12));
    }
}
