/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a
 * field and in shared preferences, so other components can poll it through the static getStatus
 * helpers. A load reads the header, rejects stale files, deserializes the playlist and stores it
 * as the static current playlist. An expand builds a new playlist from that current one plus four
 * string-array resources, replaces it and can then save it; a save writes the current playlist, so
 * both need a prior load or setCurrentPlaylist. A cancel is caught in onStartCommand on the main
 * thread and sets flags that the worker checks between steps.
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
 * <p>
 * An {@link android.app.IntentService} subclass for loading, expanding and saving {@link Playlist}
 * objects on a background thread.
 * </p>
 *
 * @see android.app.IntentService
 */

public class Audio445945_PlaylistManager extends IntentService {

	// Pre-defined intent actions
	
	private static final String ACTION_PREFIX = "com.meldetec.acc.Audio445945.PlaylistManager.";

	/**
	 * onHandleIntent dispatches on these request actions, except CANCEL, which onStartCommand acts
	 * on before the intent is queued.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// Pre-defined broadcast receiver actions
	
	public static final String BR_ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Every result broadcast carries CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry
	 * EXTRA_STATUS holding a PlaylistStatus name.
	 */
	public static final String BR_ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BR_ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BR_ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Pre-defined intent extras
	
	public static final String EXTRA_FILENAME = "com.meldetec.acc.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.meldetec.acc.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.meldetec.acc.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.meldetec.acc.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.meldetec.acc.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Pre-defined preference keys
	
	protected static final String SHARED_PREFS = "com.meldetec.acc.Audio445945.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name() of the last status set, so the value outlives this service
	 * instance and can be read through getStatus.
	 */
	protected static final String PREF_STATUS = "STATUS";
	
	// Private class members
	
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared, so any later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the file reader/writer of the current load or save, so a cancel can set its state to
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFileIo playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Assigned in onCreate; every broadcast in this class depends on it.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio445945_PlaylistManager() {
		super("Audio445945_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the specified playlist file
	 * into memory, without an age limit.
	 * 
	 * @param context the context creating the intent
	 * @param filename the playlist filename
	 * @return the intent
	 */
 	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 makes loadPlaylist skip the age check, unlike a missing extra, which
		// would apply the one-day default.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio445945_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Gets the current loading/expansion/saving status
	 * 
	 * @param context the context
	 * @return the status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if
		// the stored string is not a constant name.
		PlaylistStatus statusPref = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			statusPref = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusPref;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets callers provide the playlist that a later expand or save request works on, without
	 * loading a file first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Loads the specified playlist file into memory
	 * as a {@link Playlist} object.
	 *  
	 * @param filename the file to load
	 * @param maxAgeMillisecs the cutoff age in milliseconds (files older than this will not be loaded)
	 * @return the file, or null if not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Stays null on every failure or cancel path; onHandleIntent checks for cancellation first
		// and then reports a null result as NOT_LOADED.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFileIo();
		if (playlistLoader != null) {
			try {
				// The clock is read before the header read, so the time spent reading is not
				// counted in the file's age.
				final long now = System.currentTimeMillis();
				// Load the playlist
				playlistLoader.readHeader(this, filename);
				// A failed read is ERROR_LOADING; a cancelled one returns null without changing the
				// status. onHandleIntent then either detects cancellation or reports the status.
				if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return playlist;
				}
				// Discard the playlist if it is too old
				final long millisecsAgo = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (millisecsAgo < 0 || millisecsAgo > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Deserialize and return the playlist
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sets the current status.
	 * 
	 * @param newStatus the new status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it; commit writes to preferences
		// synchronously, so getStatus sees the new value once this returns.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Saves the specified {@link Playlist} object to
	 * the specified file.
	 * 
	 * @param playlist the playlist to be serialized
	 * @param filename the file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null playlist, null filename or empty filename reports ERROR_SAVING; a null filename is
		// simply left out of the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field; onDestroy does not cancel it while the status is SAVING.
		playlistLoader = new Playlist.PlaylistFileIo(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent result = new Intent();
			result.setAction(BR_ACTION_SAVED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_FILENAME, filename);
			// SAVED is broadcast only after write returns without an IOException.
			broadcaster.sendBroadcast(result);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status sent is whatever the field holds now, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent result = new Intent();
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(result);
	}
	
	/**
	 * Gets the current in-memory playlist.
	 * 
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance; load and expand set it, and
		// expand and save read it.
		return currentPlaylist;
	}
	
	/**
	 * These checks read the stored preference, so they work from any component and do not need a
	 * running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active read or write is cancelled unless the status is SAVING, so a save in progress
		// is allowed to finish its write.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
        // The system can deliver a null intent, for example on restart; it is ignored.
        if (intent == null) {
        	return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails at once with ERROR_LOADING, before any file
            // access.
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the null-result case because loadPlaylist also
            // returns null when cancelled.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            // The status sent here is the one loadPlaylist set, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
            	final Intent result = new Intent();
            	result.setAction(BR_ACTION_NOT_LOADED);
            	result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_STATUS, status.name());
            	result.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(result);
            	return;
            }
            if (playlist != null) {
            	final Intent result = new Intent();
            	result.setAction(BR_ACTION_LOADED);
            	result.addCategory(Intent.CATEGORY_DEFAULT);
    			// The playlist is stored before broadcasting, so receivers that call
    			// getCurrentPlaylist get the new one.
    			currentPlaylist = playlist;
            	result.putExtra(EXTRA_FILENAME, filename);
            	result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(result);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	// Expanding works on the playlist left by an earlier load, expand or
        	// setCurrentPlaylist.
        	final Playlist playlistToExpand = getCurrentPlaylist();
        	if (playlistToExpand == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
            	return;
        	}
        	final String playlistId = playlistToExpand.id;
        	// All four resource ids are required: a missing extra gives 0, which getStringArray
        	// rejects with Resources.NotFoundException.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// An empty filename turns off the save; a null one does not, and savePlaylist then
    		// reports ERROR_SAVING.
    		boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // The service flag is checked only before expanding; a cancel during expansion is
            // caught through the expander's own flag below.
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistToExpand.id);
            	return;
            }
            else if (playlistToExpand != null) {
            	final Resources resources = getResources();
            	if (resources != null) {
    				// The expander starts from the source id and name, then takes the source
    				// header fields before expanding with the four resource arrays.
    				playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
    				if (playlistExpander != null) {
    					final String[] files = resources.getStringArray(filesResId);
    					final String[] titles = resources.getStringArray(titlesResId);
    					final String[] descriptions = resources.getStringArray(descriptionsResId);
    					final String[] trackTypes = resources.getStringArray(trackTypesResId);
    					playlistExpander.description = playlistToExpand.description;
    					playlistExpander.title = playlistToExpand.title;
    					playlistExpander.subtitle = playlistToExpand.subtitle;
    					playlistExpander.notes = playlistToExpand.notes;
    					playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    				}
            	}
            }
            if (playlistExpander != null && playlistExpander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            	return;
            }
           	if (playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is passed the source playlist, while currentPlaylist and the
        		// broadcast use the expanded one.
        		AudioService.onPlaylistExpanded(playlistToExpand);
        		if (playlist != null) {
            		final Intent result = new Intent();
                	result.setAction(BR_ACTION_EXPANDED);
                	result.addCategory(Intent.CATEGORY_DEFAULT);
        			// Replacing currentPlaylist here means a later save request writes the
        			// expanded playlist.
        			currentPlaylist = playlist;
                	result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(result);
            	}
            	// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first,
            	// then SAVED or an error.
            	if (saveAfterExpanding) {
            		savePlaylist(playlist, filename);
            	}
            }
            else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist may at once replace SAVING with ERROR_SAVING if the playlist or
        	// filename is missing.
        	setStatus(PlaylistStatus.SAVING);
        	final Playlist playlist = getCurrentPlaylist();
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
	}

	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // On cancel, flag the service, stop the loader and expander, and stop the service
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
            	playlistExpander.cancel();
            }
            stopSelf();
        }
        // The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
	}

}
