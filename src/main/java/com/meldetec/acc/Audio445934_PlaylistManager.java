/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts and records the latest PlaylistStatus in shared
 * preferences, where the static status helpers read it. A load reads the file header first and
 * rejects the file when its stored timestamp is outside the allowed age, then reads the whole
 * playlist and keeps it in the static currentPlaylist. An expand needs currentPlaylist to be
 * non-null, set by an earlier load, expansion or setCurrentPlaylist, and can chain into a save. A
 * CANCEL intent is intercepted in onStartCommand before queueing and flags the running loader, the
 * expander and the cancelled field that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 * <pre>
 *                          Messages to the service
 *                          -----------------------
 * 1) LOAD
 * Action: LOAD
 * Parms: FILENAME   // the playlist file name
 *        MAX_AGE_MILLISECS   // maximum acceptable age of the playlist in milliseconds; 
 *                            // older versions of the playlist will be ignored
 * 
 * 2) EXPAND
 * Action: EXPAND
 * Parms: the resource IDs containing the values for:
 *        // These resource ids refer to arrays of Strings.
 *        FILES_RES_ID
 *        TITLES_RES_ID
 *        DESCRIPTIONS_RES_ID
 *        TRACK_TYPES_RES_ID
 *        FILENAME, SAVE_AFTER_EXPANDING   // optionally save the expanded playlist to this file
 * 
 * 3) SAVE
 * Action: SAVE
 * Parms: FILENAME     // the file name where the playlist must be saved
 * 
 * 4) CANCEL ALL
 * Action: CANCEL   // cancels the current playlist operation, whatever that is (if any)
 * No parms.
 * 
 * </pre>
 */
public class Audio445934_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.meldetec.acc.Audio445934.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.meldetec.acc.Audio445934.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.meldetec.acc.Audio445934.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.meldetec.acc.Audio445934.PlaylistManager.action.CANCEL";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered with it in this
	 * process see them; each one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.meldetec.acc.Audio445934.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meldetec.acc.Audio445934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.meldetec.acc.Audio445934.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.meldetec.acc.Audio445934.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.meldetec.acc.Audio445934.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions above, so getActionPrefix does not match
	 * them.
	 */
	public static final String EXTRA_FILENAME = "com.meldetec.acc.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.meldetec.acc.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.meldetec.acc.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.meldetec.acc.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Holds PlaylistStatus.name() of the status in effect when a NOT_LOADED or ERROR broadcast is
	 * sent.
	 */
	public static final String EXTRA_STATUS = "com.meldetec.acc.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives a single intent or service instance and stays readable
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set its state to
	 * CANCELLED while the worker thread uses it; the same field holds the reader during loads and
	 * the writer during saves.
	 */
	private volatile Playlist.PlaylistFileIo loader;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a CANCEL intent and never cleared, so later loads and expansions handled by the same
	 * instance report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value written by setStatus; the static helpers read the persisted
	 * copy instead.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, unlike
	 * the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio445934_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	/**
	 * Returns the prefix shared by every ACTION_ and BROADCAST_ constant above.
	 */
	public static String getActionPrefix() {
		return "com.meldetec.acc.Audio445934.PlaylistManager.";
	}

	public Audio445934_PlaylistManager() {
		super("Audio445934_PlaylistManager");
		// UNKNOWN is set in memory only; the persisted status from an earlier instance stays as it
		// was until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	@Override
	public void onCreate() {
		super.onCreate();

		// Created here rather than in the constructor because the service's Context is not usable
		// before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because IntentService would otherwise queue
		// it behind the running work; it is still passed to super, and onHandleIntent has no
		// branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// cancel everything and exit
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
			}
			if (expandTask != null)
				expandTask.cancel();
			// stopSelf leads to onDestroy, which repeats the cancellation for a loader or expander
			// still active.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// cancel any running load or expansion
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isReading() || loader.isWriting())) {
			// A save in progress is left to finish, because status SAVING skips this step; only a
			// load that is reading or writing is cut short.
			loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
		}
		if (expandTask != null
				&& (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();

		super.onDestroy();
	}
	/**
	 * Each branch writes a working status before doing anything, so status readers see LOADING,
	 * EXPANDING or SAVING while work is under way, and each finishes with a broadcast describing
	 * the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		boolean savePlaylistAfterExpanding = false;
		int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
		Resources resources = null;
		String playlistId = null;
		String filename = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//
				// Handle "load playlist" command
				//
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing name fails before any file access; broadcastError sends
				// ERROR_LOADING and omits the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; // can't do anything without a valid filename
				}
				playlist = loadPlaylist(filename, maxAge);
				// Checked after loadPlaylist returns, so a cancel that arrives mid-read is
				// reported as cancelled even if a playlist came back; that playlist is not stored.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expandTask != null && expandTask.isCancelled())) {
					// load cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					// playlist loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Stored only on success, so a failed or cancelled load keeps the previous
					// current playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					// playlist could not be loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING, so receivers can tell a missing or old file from a read
					// failure.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				//
				// Handle "expand playlist" command
				//
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the stored current playlist, not on anything carried in the
				// intent.
				playlist = currentPlaylist;
				// Kept because playlist is replaced by the expanded result below, while
				// AudioService is told about the original.
				final Playlist unexpandedPlaylist = playlist;
				if (playlist != null) {
				    playlistId = playlist.id;
					// All four ids are required: a missing one becomes 0, and getStringArray
					// throws Resources.NotFoundException for an id that does not exist.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null name still reads the flag, and savePlaylist then rejects the null and
					// broadcasts ERROR_SAVING; only an empty name turns the save off here.
					savePlaylistAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					// no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A CANCEL received earlier stops the expansion before any resources are read.
				if (cancelled) {
				    // playlist expansion cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                }
				if (playlist != null) {
					if ((resources = getResources()) != null) {
						// expand the current playlist
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expandTask != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Header fields are copied from the loaded playlist so the built
							// result keeps them; the id and name go through the constructor.
							expandTask.title = playlist.title;
							expandTask.subtitle = playlist.subtitle;
							expandTask.description = playlist.description;
							expandTask.notes = playlist.notes;
							// do the actual expansion
							playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						// Couldn't expand playlist because can't get resources
						playlist = null;
					}
				}
				// Tested before the null check, so a cancellation during expand is reported as
				// CANCELLED_EXPANDING rather than as an expansion error, even if a result was
				// built.
				if (expandTask != null && expandTask.isCancelled()) {
					// expand cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// expanded playlist
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, not the
					// expanded one.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
				} else {
					// couldn't expand playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the stored one before the broadcast goes out, so
				// a receiver calling getCurrentPlaylist sees it.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(Audio445934_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
				// The save runs after the EXPANDED broadcast, so receivers get EXPANDED and then
				// SAVED or ERROR, and the status moves from EXPANDED to SAVING.
				if (savePlaylistAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				//
				// Handle "save playlist" command
				//
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio445934_PlaylistManager.currentPlaylist, filename);
			}
		}
	}
	/**
	 * Reads the status persisted by setStatus, so any component can call it whether or not the
	 * service is running; an absent key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings;
		if ((settings = contextWrapper.getSharedPreferences(
				"com.meldetec.acc.Audio445934.PlaylistManager", Context.MODE_PRIVATE)) != null) {
			// get the last status stored by the service
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Installs the playlist that a later EXPAND or SAVE intent will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads only the header first, so a stale file is rejected without reading its tracks; returns
	 * null on failure and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistFileIo();
		if (loader != null) {
			try {
				// The clock is read before the header so the read time does not add to the age.
				long startLoadTime = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) {
					return p;
				}
				// age of the saved playlist
				long age = startLoadTime - loader.timestamp;
				// A max age of 0 or less turns the check off; otherwise a future timestamp
				// (negative age) also counts as stale. Example: a max age of 86400000 and a file
				// saved 90000000 ms before the start give an age of 90000000, so STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return p;
				}
				p = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Runs before onHandleIntent's cancel check, so AudioService hears of the playlist
				// even when the load is then reported as cancelled.
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Any path that does not return after the SAVED broadcast falls through to ERROR_SAVING: a
	 * null playlist, a null or empty name, or an IOException from the write.
	 */
	private void savePlaylist(final Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			// Set again because the expand path calls this with status EXPANDED; with SAVING,
			// onDestroy leaves the writer running.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later CANCEL or onDestroy acts on this writer.
			loader = new Playlist.PlaylistFileIo(p);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio445934_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit writes synchronously on the worker thread, so the persisted value is stored before
	 * the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings;
		if ((settings = getSharedPreferences(
				"com.meldetec.acc.Audio445934.PlaylistManager", Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor prefsEditor;
			if ((prefsEditor = settings.edit()) != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Each error or cancellation broadcast carries the current status name, so callers set the
	 * status first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio445934_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio445934_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio445934_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
