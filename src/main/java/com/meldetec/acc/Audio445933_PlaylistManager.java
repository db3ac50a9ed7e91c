/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile field and
 * also in private SharedPreferences, so the static getStatus and is… helpers can check progress
 * from any ContextWrapper without a service instance. The playlist that is loaded or expanded goes
 * into the static currentPlaylist, which ACTION_EXPAND uses as its source and ACTION_SAVE writes
 * out. Cancellation arrives through onStartCommand on the main thread, and onHandleIntent checks
 * for it after each long step.
 */
package com.meldetec.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445933_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.meldetec.acc.Audio445933.PlaylistManager.";
	}

	static final String ACTION_PREFIX = getActionPrefix();

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions share ACTION_PREFIX, so receivers must register these constants, not
	 * rebuilt strings.
	 */
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Extra keys use their own prefix rather than ACTION_PREFIX, so senders should use these
	 * constants.
	 */
	public static final String EXTRA_PREFIX = "com.meldetec.acc.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The status is kept under this preference file and key, so static queries read the last value
	 * that any instance wrote.
	 */
	private static final String PREFS_NAME = "com.meldetec.acc.Audio445933.PlaylistManager";
	private static final String PREF_KEY_LOAD_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance. IntentService stops itself once its queue is
	 * empty, and this value stays for the next load, expand or save.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileIo fileIo;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio445933_PlaylistManager() {
		super("Audio445933_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so this intent loads the file whatever its
	 * age. An intent that has no such extra gets one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio445933_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null in these cases: prepare is cancelled (the status stays as the caller set it) or
	 * fails, or the file is stale, missing or unreadable.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileIo = new Playlist.PlaylistFileIo();
		if (fileIo != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				// Only the header is read first, so its timestamp can be checked before the whole
				// playlist is read.
				fileIo.readHeader(this, filename);
				if (fileIo.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled header read returns without changing the status; onHandleIntent then
				// detects it through fileIo.isCancelled and reports CANCELLED_LOADING.
				if (fileIo.isCancelled() || fileIo.isFailed()) {
					return playlist;
				}
				// Example: with a max age of one day (86,400,000 ms) and a header written
				// 90,000,000 ms before the clock read, age exceeds the max and the result is
				// STALE. A timestamp in the future gives a negative age, which is also STALE.
				long age = currentTimeMillis - fileIo.timestamp;
				// A non-positive maximum age disables the staleness check
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = fileIo.readPlaylist(this);
				// FRESH is set and AudioService notified here; the caller stores the result in
				// currentPlaylist and broadcasts it.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, reports ERROR_SAVING with the filename as
		// given.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing, so onDestroy, which skips fileIo while the status is
		// SAVING, does not cancel the write.
		setStatus(PlaylistStatus.SAVING);
		fileIo = new Playlist.PlaylistFileIo(playlist);
		if (fileIo == null) {
			return;
		}
		try {
			fileIo.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			// Reached only when write returns normally; an IOException falls through to the error
			// report after the try.
			broadcaster.sendBroadcast(intent);
			return;
		} catch (IOException x) {
			x.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored string is always an enum name
	 * written by setStatus, so valueOf maps it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_LOAD_STATUS)) {
				String statusString = prefs.getString(PREF_KEY_LOAD_STATUS, DEFAULT_STATUS.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call right after this sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_LOAD_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extra carries the current status field, so callers set the failure status before
	 * calling. The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status rather than the instance field, so they work without a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is obtained here, before any intent is handled, because every result
		// path in onHandleIntent sends through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless a save is running, a read or write in progress is marked cancelled. A running or
		// pending expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((fileIo != null) && (fileIo.isReading() || (fileIo.isWriting()))) {
				fileIo.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the extras are checked, so isLoadingOrExpanding reports
				// true at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the intent has no max-age extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancellation outranks loadPlaylist's own result: the cancelled flag, a
				// cancelled file read, or a cancelled expander left over from an earlier expand
				// request. Each replaces the status with CANCELLED_LOADING.
				if (cancelled || ((fileIo != null) && (fileIo.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The STALE, NOT_FOUND or ERROR_LOADING status set in loadPlaylist goes in the
				// extra, so receivers can tell why nothing loaded.
				if (playlist == null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra(EXTRA_STATUS, status.name());
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(responseIntent);
					return;
				}
				if (playlist != null) {
					String playlistId = playlist.id;
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only when a load succeeds.
					currentPlaylist = playlist;
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
					broadcaster.sendBroadcast(responseIntent);
					return;
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				Resources resources = null;
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty string turns off saving; with a null filename the flag is
					// still read, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion starts stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						resources = getResources();
						if (resources != null) {
							// A new expander is created for each request and kept in the field, so
							// onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								// The four resource ids from the extras select the arrays passed
								// to expand; the source playlist's template fields are carried over.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = sourcePlaylist.title;
								expander.subtitle = sourcePlaylist.subtitle;
								expander.description = sourcePlaylist.description;
								expander.notes = sourcePlaylist.notes;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during expand outranks its result and gives
					// CANCELLED_EXPANDING.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist; after that, currentPlaylist
						// is replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						String playlistId = playlist.id;
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
							broadcaster.sendBroadcast(responseIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or an error, and the status moves on to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				// With no current playlist there is nothing to expand, so the error carries no
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and checks for a null currentPlaylist or a
				// missing filename.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			// Cancellation is handled in onStartCommand; when the queued cancel intent reaches
			// this point, nothing more is done.
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileIo != null) {
					fileIo.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
