/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast, with the action and extra names built from fixed
 * prefixes. The current status lives in a volatile field and is mirrored to SharedPreferences
 * under "STATUS", so that the static query helpers can read it from any Context. The playlist
 * being worked on sits in a static field: LOAD and EXPAND replace it on success, and EXPAND and
 * SAVE read it, so EXPAND needs an earlier LOAD or setCurrentPlaylist. CANCEL is caught on the
 * main thread in onStartCommand, which sets flags that the worker checks between steps.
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

public class Audio445928_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with every caller of the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onDestroy and onStartCommand read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFileIo loader;
    /**
     * Set only by CANCEL. LOAD checks it after reading, and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    
    public Audio445928_PlaylistManager() {
    	// The name is given to the IntentService worker thread.
    	super("Audio445928_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(Context context, String filepathPlaylist) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, 
			Audio445928_PlaylistManager.class);
		intent.putExtra( getExtraFilename(), filepathPlaylist);
		// A max age of 0 turns the age check off in loadPlaylist. An intent without this extra
		// defaults to one day instead.
		intent.putExtra( getExtraLoadMaxAgeMillisec(), 0L );
		return intent;
	}
    
    /**
     * Returns null when the header read is cancelled or fails, or the file is stale, missing or
     * unreadable. A cancelled read leaves the status as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileIo();
        if(loader != null) {
            try {
                long now = System.currentTimeMillis();
                // Only the header is read first, so that the timestamp can be checked before the
                // full playlist is parsed.
                loader.readHeader(this, filename);
                // A failed header read sets ERROR_LOADING. A cancelled one returns null and leaves
                // the status untouched.
                if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if(loader.isCancelled() || loader.isFailed())
                    return null;
                // The time is taken before the header read. Example: with a one-day limit, a file
                // saved 25 hours ago is STALE, and one stamped an hour in the future is STALE too.
                long age = now - loader.timestamp;
                // A positive maximum age rejects playlists saved too long ago (or in the future)
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for a cancel or sends any broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is named after the action prefix without its trailing dot;
        // setStatus must use the same name for this to see its writes. valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.meldetec.acc.Audio445928.PlaylistManager.";
    }

    /**
     * Lets other components supply the source for a later EXPAND or SAVE without going through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with
        // an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFileIo(playlist);
            if(loader == null)
                return;
     
            try {
                loader.write(this, filename);
                // Success returns early, so the error path below runs only for invalid input or an
                // IOException from write.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra( getExtraFilename(), filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, for broadcastError, and commit then writes synchronously, so the
     * static readers see the new status once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if(prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null)
            return;
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    /**
     * The current status name is included so that receivers can tell which step failed; the
     * filename and ID extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( getExtraStatus(), status.name());
        if(filename != null)
            intent.putExtra( getExtraFilename(), filename);
        if(playlistId != null)
            intent.putExtra( getExtraPlaylistId(), playlistId);
        broadcaster.sendBroadcast(intent);
    }
    
    private static String getExtraFilename() {
    	return "com.meldetec.acc.PlaylistManager.extra.FILENAME";
    }
    
    private static String getExtraLoadMaxAgeMillisec() {
    	return "com.meldetec.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }
    
    private static String getExtraPlaylistId() {
    	return "com.meldetec.acc.PlaylistManager.extra.PLAYLIST_ID";
    }
    
    private static String getExtraStatus() {
    	return "com.meldetec.acc.PlaylistManager.extra.STATUS";
    }
    
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, which can still hold a value written by an earlier
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, and onHandleIntent runs only after onCreate, so the broadcasts below
        // always have a manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; loads and expansions are stopped
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist = null;
        if(intent != null) {
        	String action = intent.getAction();
            if((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filepathPlaylist = intent.getStringExtra( getExtraFilename());
                // Without the extra the limit is one day. createLoadIntent passes 0, which loads
                // the file whatever its age.
                long maxAge = intent.getLongExtra( getExtraLoadMaxAgeMillisec(), DateUtils.DAY_IN_MILLIS);
                if(filepathPlaylist == null || "".equals(filepathPlaylist)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filepathPlaylist, null);
                	return;
                }
                loadedPlaylist = loadPlaylist(filepathPlaylist, maxAge);
                // A cancel from any source turns the result into CANCELLED_LOADING, even if the
                // playlist was read, and the current playlist is then left unchanged.
                if(!(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
                    if(loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra( getExtraFilename(), filepathPlaylist);
                        loadedIntent.putExtra( getExtraPlaylistId(), loadedPlaylist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE or
                        // NOT_FOUND.
                        notLoadedIntent.putExtra( getExtraStatus(), status.name());
                        notLoadedIntent.putExtra( getExtraFilename(), filepathPlaylist);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filepathPlaylist, null);
                }
            } else if((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so later reads in this branch are not affected if the static field
                // changes.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // These are string-array resource IDs that default to 0. getStringArray throws
                // Resources.NotFoundException for an ID it can't find, so the sender must supply
                // all four.
                int filesResId = intent.getIntExtra( "com.meldetec.acc.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra( "com.meldetec.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra( "com.meldetec.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra( "com.meldetec.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra( getExtraFilename());
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING. An empty one skips the save.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra( "com.meldetec.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if(cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if(resources != null) {
                        // Kept in a field so that CANCEL or onDestroy can reach the expander while
                        // expand is running.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if(expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.title = sourcePlaylist.title;
                            expander.subtitle = sourcePlaylist.subtitle;
                            expander.description = sourcePlaylist.description;
                            expander.notes = sourcePlaylist.notes;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion outranks any result, so the current playlist is not
                // replaced.
                if(expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if(expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra( getExtraPlaylistId(), expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs on the same worker after the EXPANDED broadcast, so its SAVED
                    // or error broadcast follows that one.
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if((getActionPrefix() + "action.SAVE").equals(action)) {
            	// savePlaylist sets SAVING again; an invalid filename or a missing playlist then
            	// ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra( getExtraFilename()));
            } else {
                (getActionPrefix() + "action.CANCEL").equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
