/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each stage is recorded as a status name in private shared preferences, and outcomes are
 * announced through local broadcasts. A load reads the file header, rejects failed or stale files,
 * then reads the body, notifies AudioService and makes the result the static current playlist.
 * Expansion builds a new playlist from four string-array resources plus the current playlist's
 * metadata, broadcasts it, makes it current and can save it. Cancel intents are acted on in
 * onStartCommand, which flags the shared loader, expander and cancelled field that the worker
 * checks after each step.
 */
package com.meldetec.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread.
 * <p/>
 * Results are reported with local broadcasts. The current status is also kept in
 * shared preferences, so it can be read with the static helpers
 * <p/>
 * <pre>{@code
 *     Audio445948_PlaylistManager.isExpanding(ContextWrapper)
 *     Audio445948_PlaylistManager.isLoadingOrExpanding(ContextWrapper)
 *     Audio445948_PlaylistManager.isSavingOrExpanding(ContextWrapper)
 * }</pre>
 * <p/>
 * Starting the service with the cancel action stops a running load or expansion.
 */

public class Audio445948_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that setStatus writes and readStatus reads, so the
     * static helpers can report progress without a reference to the running service.
     */
    private static final String PREFERENCES_NAME = "com.meldetec.acc.Audio445948.PlaylistManager";

    /**
     * Request actions dispatched by onHandleIntent; the cancel action takes effect in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.meldetec.acc.Audio445948.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.meldetec.acc.Audio445948.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.meldetec.acc.Audio445948.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.meldetec.acc.Audio445948.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager; every failure uses the single error
     * action, and its EXTRA_STATUS value tells which stage failed.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.meldetec.acc.Audio445948.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.meldetec.acc.Audio445948.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME, for example,
     * appears in load and save requests and in the loaded, not-loaded, saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.meldetec.acc.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.meldetec.acc.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.meldetec.acc.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.meldetec.acc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.meldetec.acc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.meldetec.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.meldetec.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.meldetec.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, and on every expansion, so a cancel reaches only the most
     * recent loader or expander.
     */
    private volatile Playlist.PlaylistFileIo loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read by the worker after a load or before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the send methods can use
     * it without a null check.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives each service instance; expand and save read it, and successful load
     * and expand broadcasts overwrite it.
     */
    private static Playlist currentPlaylist;

    public Audio445948_PlaylistManager() {
        super("Audio445948_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which disables the staleness check in loadPlaylist, so the file is
     * accepted whatever its header timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio445948_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the header read fails or is cancelled, when the file is stale or missing,
     * or on an I/O error, setting ERROR_LOADING, STALE, NOT_FOUND or ERROR_LOADING to match. A
     * cancelled header read leaves the status at LOADING for onHandleIntent's cancel check.
     * Example: with the default one-day max age of 86,400,000 ms, a header stamped 25 hours ago
     * gives an age of 90,000,000, which is greater, so the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist plist = null;
        loader = new Playlist.PlaylistFileIo();
        try {
            if (loader != null) {
                // The time is taken before the header is read, so time spent reading does not add
                // to the computed age.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return null;
                long age = now - loader.timestamp;
                // A max age of 0 or less skips the age check; createLoadIntent passes 0, and an
                // intent without the extra falls back to one day.
                // A negative age means the file's timestamp is later than now, and it counts as
                // stale just like an old file.
                if (maxAge > 0 && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The body is read only after the header passes every check. FRESH is set and
                // AudioService is notified before onHandleIntent sends the loaded broadcast.
                plist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(plist);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return plist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences != null && preferences.contains("STATUS") ?
                PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
                PlaylistStatus.UNKNOWN;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above but not the extra keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.meldetec.acc.Audio445948.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
     * without writing. Otherwise the status goes SAVING, then SAVED with a saved broadcast, or
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist plist, String filename) {
        if (plist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write, so onDestroy leaves the loader running and the save can
        // finish.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFileIo(plist);
        if (loader == null)
            return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field before the preferences so broadcastError, which reads the field, reports
     * the new status. commit writes synchronously, so a readStatus call made after this returns
     * sees the value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is included; a null filename or id is omitted rather than sent as an
     * extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless a save is running, a read or write in progress is marked cancelled; a running or
     * pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting()))
                loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
                expander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is validated, so isLoadingOrExpanding is true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist plist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel that arrived during reading is
                // reported as CANCELLED_LOADING instead of as a result.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (plist != null)
                    broadcastLoadedPlaylist(plist, filename);
                else {
                    // Reports that the playlist could not be loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the current playlist at this moment; if there is none, the result is
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist plist = currentPlaylist;
                if (plist != null) {
                    String playlistId = plist.id;
                    Playlist expandedPlaylist = null;
                    int filesIdentifier =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesIdentifier =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsIdentifier =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesIdentifier =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING after the expanded broadcast.
                    boolean saveFile = (! "".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist.id);
                        return;
                    } else {
                        if (plist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the id and name from the current playlist,
                                // copies its other metadata, and expand receives the four resource
                                // arrays.
                                expander = new Playlist.PlaylistExpander(plist.id, plist.name);
                                if (expander != null) {
                                    String files[] = resources.getStringArray(filesIdentifier);
                                    String titles[] = resources.getStringArray(titlesIdentifier);
                                    String descriptions[] = resources.getStringArray(descriptionsIdentifier);
                                    String trackTypes[] = resources.getStringArray(trackTypesIdentifier);
                                    expander.title = plist.title;
                                    expander.subtitle = plist.subtitle;
                                    expander.description = plist.description;
                                    expander.notes = plist.notes;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The expanded broadcast is sent before the optional save, so receivers
                        // learn of the new playlist even if the save fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(plist);
                        if (expandedPlaylist != null)
                            broadcastExpandedPlaylist(expandedPlaylist);
                        if (saveFile)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; an invalid filename then turns
                // it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still busy. super is
     * still called, so the cancel intent is also queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, before the intent reaches the worker queue.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Makes the playlist current before sending; the broadcast carries only the filename and id,
     * so receivers read the playlist through getCurrentPlaylist.
     */
    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Like the loaded broadcast, it sets the current playlist first and carries only the id.
     */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

}
