/*
 * Keeps the in-memory map of downloaded audio items for the current cache file and coordinates the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. It starts them
 * with intents and receives their results as local broadcasts in four inner receivers, which
 * update the map and re-broadcast the results under this service's own actions. Maps are also kept
 * in a static registry by file name, so a map outlives a switch of current file and can be found
 * again by name. Each download handed out raises activeDownloads and enters pendingDownloads, and
 * each matching result lowers the count; at zero the service saves any unsaved changes and leaves
 * the foreground. savingFilename and loadingFilename hold the file of the save or load in flight,
 * and a non-empty pendingFilename is loaded only after the current save reports back.
 */
package com.meldetec.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing a cache of audio files downloaded by FileDownloader.
 *
 * Keeps an in-memory cache map for each cache file in use and starts AudioCacheSaver/AudioCacheLoader
 * services for persisting and loading the cache files. The in-memory cache maps are kept in a
 * static map by file name.
 */
public class AudioCacheService extends Service implements CacheSession {

    /**
     * Registry shared by every instance of the service, keyed by cache file name. It is created
     * lazily by registerCache, so findCache returns null before the first registration.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache removes the entry
     * instead of storing a null cache.
     */
    static private Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file whose save is in flight, or "" when none is. startSaver will not start a
     * second save of the same name, and AudioCacheSaverReceiver ignores results for any other
     * name.
     */
    private String savingFilename;
    /**
     * Name of the file whose plain load is in flight, or "" when none is. loadCache refuses to
     * start the same name twice, and the loader receiver clears the field once the result for the
     * current file, a cancellation or an error arrives.
     */
    private String loadingFilename;
    /**
     * A file to be loaded once the running save reports SAVED, CANCELLED or ERROR. Loading it then
     * keeps the load from overlapping the save; loadCache clears it when it starts that file.
     */
    private String pendingFilename = "";
    /**
     * File whose items are in cacheMap. When it is empty, SAVE_CACHE and LOAD_CACHE without a
     * FILENAME extra do nothing, because startSaver and loadCache reject empty names.
     */
    private String currentFilename = "";
    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast; when
     * it is null, changes are only broadcast.
     */
    private CacheStatusListener externalListener;
    /**
     * Set in onCreate; every broadcast the service sends or receives stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads handed to FileDownloader that have not yet reported back. It is clamped
     * at 0, so an extra result cannot drive it negative; reaching 0 triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader whose result has not arrived. It is reset to null whenever the
     * last entry is removed, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last status change or completed load, in milliseconds from
     * System.currentTimeMillis.
     */
    private long lastChangeTime;
    /**
     * Time of the last SAVED result for the current save. With a change at 5000 and a save at
     * 4000, hasUnsavedChanges is true until the next SAVED arrives.
     */
    private long lastSaveTime;

    /**
     * Stores the map under the name, or removes the entry when cache is null. A null or empty name
     * is ignored, so nothing is ever registered under "".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename == null || filename.length() < 1) return;
        if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps == null) return;
        if(cache != null) cacheMaps.put(filename, cache);
        else cacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if(filename == null || filename.length() < 1) return null;
        if(cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Turns a delete result reported by an AudioCacheMap into a DELETED broadcast or an ERROR
     * broadcast with a readable reason. It is attached to every map this service creates or
     * adopts, so results from whichever map is current are reported.
     */
    private AudioCacheMap.DeleteResultCallback mapListener = new AudioCacheMap.DeleteResultCallback() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean ok) {
            if(ok) broadcastDeleted(fromUri, toPath);
            else broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Created with the instance so that a map exists before onCreate runs; onCreate replaces it
     * only when it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the current map as its statusListener. Every change it reports is stamped into
     * lastChangeTime, which is what later makes saveIfChanged write the file.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus cacheStatus) {
            lastChangeTime = System.currentTimeMillis();
            // The status travels as the enum's name() string, so receivers can turn it back with
            // CacheStatus.valueOf.
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.meldetec.acc.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.meldetec.acc.extra.STATUS", cacheStatus.name())
                    .putExtra("com.meldetec.acc.extra.FILE", fromUri)
            );
            if(externalListener != null) {
                externalListener.onStatusChanged(fromUri, cacheStatus);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service through ServiceBinder and use it through the CacheSession
        // methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager must be set before any receiver is registered or any status change can
        // be broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The maps have no Context, so downloaded files go to this app-private directory.
        AudioCacheMap.cacheDir = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, so the channel is created only
        // there; its id "audio_cache" must match the id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, since
            // the notification only shows download progress.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // allocate an in-memory cache if there is none
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this listener, status changes made through the map would not be broadcast or
        // counted as unsaved.
        cacheMap.statusListener = statusListener;
        // allocate receiver for communication with finished downloads
        IntentFilter filter;
        // Each receiver is created and registered only while its field is null, so the same
        // receiver is never registered twice; onDestroy unregisters it and nulls the field.
        if(downloaderReceiver == null) {
            // The downloader receiver listens for all five FileDownloader results: started,
            // progress, finished, cancelled and failed.
            filter = new IntentFilter("com.meldetec.acc.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meldetec.acc.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.meldetec.acc.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.meldetec.acc.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.acc.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // allocate receiver for communication with finished save operations
        if(saverReceiver == null) {
            filter = new IntentFilter("com.meldetec.acc.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.meldetec.acc.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.meldetec.acc.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // "" marks that no save is in flight, so the first startSaver call for any name
                // goes ahead.
                savingFilename = "";
            }
        }
        // allocate a receiver for communication with finished load operations
        if(loaderReceiver == null) {
            filter = new IntentFilter("com.meldetec.acc.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.meldetec.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.meldetec.acc.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.acc.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // "" marks that no load is in flight, so loadCache accepts any non-empty name.
                loadingFilename = "";
            }
        }
        // allocate receiver for communication with finished registry-updater operations
        if(updaterReceiver == null) {
            // Results from AudioCacheUpdater, which records downloads that belong to a cache file
            // other than the current one.
            filter = new IntentFilter("com.meldetec.acc.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.meldetec.acc.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.meldetec.acc.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no download, save or load result reaches the service
        // while it is being torn down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while cacheMap is still set, because startSaver returns without saving
        // when the cache is null.
        saveIfChanged();
        if(cacheMap != null) {
            // The map stays in the static registry after the service is gone, so its callbacks are
            // cut here to keep it from calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action below is handled at most once per call; START_NOT_STICKY means the system
        // will not restart the service on its own after killing it.
        String action = intent.getAction();
        if (action.equals("com.meldetec.acc.AudioCache.action.START")) {}
        else if (action.equals("com.meldetec.acc.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file, so a plain SAVE_CACHE
            // saves whatever file is selected.
            if((filename == null || filename.length() == 0) &&
                (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true and lastChangeTime 3000 not later than lastSaveTime 3000,
            // nothing is saved; without the extra the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.meldetec.acc.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || this.hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals("com.meldetec.acc.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
            // Same fallback as for saving: without a name, the current file is loaded again.
            if((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.meldetec.acc.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.meldetec.acc.AudioCache.action.DOWNLOAD")) {
            // FROM_URI identifies the item; OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are passed
            // straight on to enqueueDownload, which sends the intent back for playback once the
            // file has arrived.
            String fromUri = intent.getStringExtra("com.meldetec.acc.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.meldetec.acc.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.meldetec.acc.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldetec.acc.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.meldetec.acc.AudioCache.action.DELETE")) {
            // Deletion goes through deleteCachedFile, which checks the same conditions as a bound
            // client's call would.
            String fromUri = intent.getStringExtra("com.meldetec.acc.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Starts AudioCacheLoader for the file and records it in loadingFilename before starting, so a
     * second call for the same name while the load runs returns at once. The result arrives in
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if(filename == null || filename.length() <= 0) return;
        if(filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.meldetec.acc.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A pending file that is now being loaded no longer needs to wait for a save.
        if(filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Makes the given file the current cache file.
     *
     * The previously current cache is registered and saved first. If the given file has no
     * registered in-memory cache, a new one is created and the file is loaded.
     *
     * @param filename file to be taken into use
     */
    public final void selectCache(String filename) {
        // With a current file set, the current map is registered and saved under its old name and
        // the new file is switched in without merging. With no current file, the switch merges, so
        // items collected before any file was chosen end up in the chosen file. Selecting the
        // current file again does nothing.
        if (filename.length() <= 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename != null && currentFilename.length() > 0) {
                // Registering keeps the old map findable under its name, so a later switch back
                // reuses it instead of loading it from disk.
                registerCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            else {
                switchCache(filename, true);
                return;
            }
        }
        switchCache(filename, false);
    }

    public final void loadAndMerge(String filename) {
        // Skips files that an earlier merge-and-delete reported as missing or already consumed,
        // and the current file, which needs no merge.
        if(filename.length() <= 0) return;
        boolean missing = false;
        if(filename.length() > 0) {
            // The same preferences file that markNotFound writes to.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            // The key is "notfound_" plus the file name, the same key markNotFound writes.
            if (prefs != null) missing = prefs.getBoolean("notfound_" + filename, false);
        }
        if(missing) return;
        if(filename != null && filename.equals(currentFilename)) return;
        // MERGE_AND_DELETE makes AudioCacheLoaderReceiver merge the loaded items into the current
        // map and then delete the file.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.meldetec.acc.extra.FILENAME", filename);
        intent.putExtra("com.meldetec.acc.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }


    /**
     * With no map registered under the name, a new map becomes current and is filled by an
     * asynchronous load. Otherwise the registered map is reused. Either way, when merge is true
     * the current items are merged into it.
     */
    private void switchCache(String filename, boolean merge) {
        // Only a name with no registered map gets a fresh map, so switching back and forth between
        // files never loads a registered file twice.
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if(cache == null) {
            AudioCacheMap current = cacheMap;
            // The fresh map is empty until the asynchronous load finishes; merging the old map
            // first keeps its items visible at once.
            cacheMap = new AudioCacheMap(this.mapListener);
            if(merge && current != null) cacheMap.merge(current);
            cacheMap.statusListener = this.statusListener;
            // Registering the map before loadCache makes it findable under the new name while the
            // loader is still running.
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else {
            // A registered map may have lost its callbacks in onDestroy or may have been created
            // elsewhere, so both are pointed at this service again.
            cache.deleteCallback = this.mapListener;
            cache.statusListener = this.statusListener;
            // When the loader reports LOADED for the current file, the loader receiver calls this
            // method again with merge true. If the registered map is then a different object than
            // cacheMap, the current items are merged into it before it becomes current.
            if(merge && this.cacheMap != null && cache != this.cacheMap) {
                cache.merge(this.cacheMap);
            }
            this.cacheMap = cache;
        }
        // currentFilename is updated only after cacheMap, so the new name is never paired with the
        // old map.
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheSaver to write the current cache map under the given file name.
     *
     * @param filename String
     */
    private void saveCache(String filename) {
        // Writes the current map under the given name; selectCache uses this to save the old file
        // before switching away from it.
        startSaver(filename, cacheMap);
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so there is nothing to save until the first status change or
        // load.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sends a local broadcast that the given cache file has been loaded.
     *
     * @param filename
     */
    final void broadcastLoaded(String filename) {
        // Sent after a plain load of the current file, or after a merge-and-delete load has been
        // merged.
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.meldetec.acc.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.meldetec.acc.extra.FILENAME", filename)
        );
    }

    /**
     * Sends a local broadcast that loading or saving the given cache file was cancelled.
     *
     * @param filename
     */
    final void broadcastCancelled(String filename) {
        // Sent only when the file in the result matches savingFilename or loadingFilename.
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.meldetec.acc.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.meldetec.acc.extra.FILENAME", filename)
        );
    }

    /**
     * Sent when a download of an item in the current map finishes, or when AudioCacheUpdater
     * reports that it has recorded a download.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        this.broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.meldetec.acc.AudioCache.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.meldetec.acc.extra.FROM_URI", fromUri)
                        .putExtra("com.meldetec.acc.extra.TO_PATH", toPath)
        );
    }

    /**
     * Also reached through mapListener when an AudioCacheMap reports a successful delete.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        this.broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.meldetec.acc.AudioCache.broadcast.DELETED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.meldetec.acc.extra.FROM_URI", fromUri)
                        .putExtra("com.meldetec.acc.extra.TO_PATH", toPath)
        );
    }

    final void broadcastError()
    {
        // Generic failure with an empty FILE extra and no ERROR_MESSAGE; receivers that need a
        // reason must handle the missing extra.
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.meldetec.acc.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.meldetec.acc.extra.FILE", "")
        );
    }

    final void broadcastFileError(String file, String reason)
    {
        // Uses the same ERROR action as broadcastError but carries the reason and the file or URI
        // concerned.
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.meldetec.acc.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.meldetec.acc.extra.ERROR_MESSAGE", reason)
                .putExtra("com.meldetec.acc.extra.FILE", file)
        );
    }

    final boolean isPending(String fromUri) {
        // Safe to call with a null URI or while the set is null; both give false.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void addPendingDownload(String fromUri) {
        // Adding a URI twice leaves one entry, so the DOWNLOADING result can re-add a URI that
        // enqueueDownload has already added.
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }


    /**
     * Returns the builder for the download notification, creating it on first use.
     *
     * @return the cached builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is kept so each progress update edits the same notification instead of
        // building a new one; its channel id matches the one created in onCreate.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // implementation of CacheSession:

    public final void setProgress(String fromUri, int progress) {
        // Each CacheSession setter forwards to the current map and does nothing while the service
        // has no map.
        if(this.cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if(this.cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    public final void setInCache(String fromUri, boolean inCache) {
        if(this.cacheMap != null) cacheMap.setInCache(fromUri, inCache);
    }

    public final boolean startDownload(String fromUri) {
        // Plain download: a cached copy that still exists is kept, and nothing is played when it
        // finishes.
        return this.enqueueDownload(fromUri, false, false, null);
    }

    public final boolean deleteCachedFile(String fromUri) {
        // Returns false when there is no map, the URI is empty, CachePolicy.isNetworkAllowed is
        // false, or the item is not cached; in every other case it returns true, even when the
        // item has no path.
        if(!(this.cacheMap != null
                && fromUri != null && fromUri.length() > 0
                && CachePolicy.isNetworkAllowed()
                && this.cacheMap.isCached(fromUri))) {
            return false;
        }
        String path = this.cacheMap.getCachedPath(fromUri);
        if(path != null && path.length() > 0) {
            File file = new File(path);
            // An existing file is deleted off the main thread by FileDeleteTask, and the item is
            // marked absent only once deletion succeeds; a failure is broadcast with the path.
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                    @Override
                    public void onFinished(boolean deleted) {
                        if (deleted) {
                            cacheMap.setInCache(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fromUri, path);
                        }
                        else
                            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
                return true;
            }
            else {
                // The file is already gone, so the item is marked absent and READY at once,
                // without a DELETED broadcast.
                cacheMap.setInCache(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    public final CacheItem getItem(String fromUri) {
        // With no map, callers get CacheItem.empty() rather than null.
        if(this.cacheMap != null)
            return this.cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (this.cacheMap != null) return cacheMap.hasItem(fromUri);
        else return false;
    }

    public final boolean isCached(String fromUri) {
        if(this.cacheMap != null) return cacheMap.isCached(fromUri);
        else return false;
    }

    public final String getCachedPath(String fromUri) {
        // With no map, callers get "" rather than null.
        if(this.cacheMap != null) return cacheMap.getCachedPath(fromUri);
        else return "";
    }

    public final void cancelDownload(String fromUri) {
        if(this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = this.cacheMap.getStatus(fromUri);
            // Only queued or running downloads can be cancelled; the counters are lowered later,
            // when FileDownloader's CANCELLED result arrives.
            if(status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.meldetec.acc.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra("com.meldetec.acc.extra.FROM_URI", fromUri);
                intent.putExtra("com.meldetec.acc.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache file name lets the CANCELLED result be matched to the current file
                // even if the user switches files meanwhile.
                intent.putExtra("com.meldetec.acc.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean enqueueDownload(String fromUri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already handed out is not started again, and the call still counts as success.
        if(isPending(fromUri)) return true;

        if(this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without forceOverwrite, an item whose cached file still exists is marked READY and
            // reported with ALREADY_IN_CACHE instead of being downloaded again.
            if(!forceOverwrite && cacheMap.isCached(fromUri)) {
                String path = this.cacheMap.getCachedPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    this.broadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("com.meldetec.acc.AudioCache.broadcast.ALREADY_IN_CACHE")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.meldetec.acc.extra.FROM_URI", fromUri)
                                    .putExtra("com.meldetec.acc.extra.TO_PATH", path)
                    );
                    return true;
                }
            }
            // Returns false when the policy forbids network use, leaving the status unchanged, so
            // a refused download is never shown as QUEUED.
            if(!CachePolicy.isNetworkAllowed()) return false;
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            // The directory is created before the path is chosen, so the downloader can write the
            // file; mkdirs simply returns false when the directory already exists.
            File dir = new File(this.cacheMap.getCacheDir());
            dir.mkdirs();
            // The new path is stored in the item first, so TO_PATH below is read back from the
            // map.
            String path = cacheMap.createCachePath(fromUri);
            cacheMap.setPath(fromUri, path);
            Intent intent = new Intent(
                    this,
                    FileDownloader.class
            );

            // extras:
            intent.putExtra("com.meldetec.acc.extra.FROM_URI", fromUri);
            intent.putExtra("com.meldetec.acc.extra.TO_PATH", cacheMap.getCachedPath(fromUri));
            intent.putExtra("com.meldetec.acc.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.meldetec.acc.extra.AUTOPLAY", autoplay);
            // Tagging the request with the current file lets the receivers tell, after a switch,
            // whether the result belongs to the map now in memory or must go to AudioCacheUpdater.
            intent.putExtra("com.meldetec.acc.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.meldetec.acc.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null) intent.putExtra("com.meldetec.acc.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.meldetec.acc.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.meldetec.acc.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            // The notification starts with empty text; PROGRESS results later fill in the file
            // name and the progress bar.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter rises only for a download handed to the downloader, so it is lowered
            // only by downloader or updater results.
            ++activeDownloads;
            // The service becomes a foreground service before the downloader starts; the same
            // notification id is used for the progress updates and removed by
            // stopForeground(true).
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Receiver for broadcasts sent by FileDownloader.
     *
     * Updates the status of the cache items, the download notification and the pending
     * downloads. A finished download that belongs to another cache file is handed on to
     * AudioCacheUpdater; its result is handled in AudioCacheUpdaterReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.meldetec.acc.extra.AUDIO_CACHE_FILENAME");
            // sameFile is true only when the result was requested while the current file was
            // active; results for other files still update the current map when it holds the same
            // URI.
            boolean sameFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            if ("com.meldetec.acc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // mark a generic download as in progress in the cache item:
                String fromUri = intent.getStringExtra("com.meldetec.acc.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    // A result for another file whose URI is not in the current map is ignored
                    // here.
                    if(!sameFile && !cacheMap.hasItem(fromUri)) { }
                    else {
                        String toPath = intent.getStringExtra("com.meldetec.acc.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Re-adding the URI keeps it pending even for downloads that were not
                        // started through enqueueDownload.
                        addPendingDownload(fromUri);
                        AudioCacheService.this.broadcastManager.sendBroadcast(
                                new Intent()
                                        .setAction("com.meldetec.acc.AudioCache.broadcast.DOWNLOADING")
                                        .addCategory(Intent.CATEGORY_DEFAULT)
                                        .putExtra("com.meldetec.acc.extra.FROM_URI", fromUri)
                                        .putExtra("com.meldetec.acc.extra.TO_PATH", toPath)
                        );
                    }
                }
            }
            // Only one action can match, so this "if" and the "else if" chain after it never both
            // run.
            if ("com.meldetec.acc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // mark the file in the cache item:
                String fromUri = intent.getStringExtra("com.meldetec.acc.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    // The item is marked as cached before its status changes, so the DOWNLOADED
                    // status change is seen with the file already in place.
                    if(sameFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.meldetec.acc.extra.TO_PATH");
                        cacheMap.setInCache(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Playback is requested only when the downloader result carries AUTOPLAY;
                        // a cancelled PendingIntent is ignored and the download still counts as
                        // finished.
                        if (intent.getBooleanExtra("com.meldetec.acc.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldetec.acc.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Read before the URI is removed below, because isPending would then
                        // return false.
                        boolean decrementPendings = sameFile || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // With two downloads active, the first result leaves one; the second
                        // brings the count to 0, so unsaved changes are written and the foreground
                        // notification is removed.
                        if (decrementPendings) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // a download for another cache file is recorded by AudioCacheUpdater
                    if(!sameFile)
                    {
                        String toPath = intent.getStringExtra("com.meldetec.acc.extra.TO_PATH");
                        // The updater needs a cache file, a key and a path, so the hand-off
                        // happens only when all three are non-empty.
                        if(filename != null && !filename.isEmpty() &&
                           fromUri != null && !fromUri.isEmpty() &&
                           toPath != null && !toPath.isEmpty()
                        ) {
                            Intent updateIntent = new Intent(
                                    "com.meldetec.acc.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied; then the file name, KEY and PATH are set, and KEY and PATH
                            // are the extras AudioCacheUpdaterReceiver reads back from SAVED
                            // results.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.meldetec.acc.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.meldetec.acc.extra.KEY", fromUri);
                            updateIntent.putExtra("com.meldetec.acc.extra.PATH", toPath);

                            // startForegroundService is needed from Android O on to start a
                            // service while the app may be in the background; ContextCompat falls
                            // back to startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.meldetec.acc.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.meldetec.acc.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(sameFile || cacheMap.hasItem(fromUri)) {
                        // Both sizes default to 0 when the downloader sends no size.
                        long progressBytes = intent.getLongExtra("com.meldetec.acc.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.meldetec.acc.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.meldetec.acc.extra.TO_PATH");
                        // file name part of the path, or the whole path if it has no separator
                        String baseName = path != null ? path : "";
                        // For "/files/audio_cache/a1.mp3" this finds the last '/' and yields
                        // "a1.mp3"; a path using only '\' separators is split at the last '\'
                        // instead.
                        int separatorIndex = baseName.lastIndexOf('/');
                        if (separatorIndex < 0) separatorIndex = baseName.lastIndexOf('\\');
                        if (separatorIndex >= 0) baseName = baseName.substring(separatorIndex + 1);
                        // The byte counts are cast to int for the notification API.
                        Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.meldetec.acc.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meldetec.acc.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    // As for DOWNLOADING, a result for another file whose URI is not in the
                    // current map is ignored.
                    if(!sameFile && !cacheMap.hasItem(fromUri)) { }
                    else {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // The counters are lowered only for current-file or pending downloads; the
                        // status has already been set to CANCELLED either way.
                        if (!sameFile && !isPending(fromUri)) { }
                        else {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.meldetec.acc.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.meldetec.acc.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cacheMap.hasItem(fromUri)) {
                        // The failure is broadcast with the downloader's message when it sent one,
                        // and as a generic ERROR otherwise.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.meldetec.acc.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.meldetec.acc.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.meldetec.acc.extra.ERROR_MESSAGE", message)
                                    .putExtra("com.meldetec.acc.extra.FILE", fromUri)
                            );
                        } else {
                            broadcastError();
                        }
                        // Same counter handling as for CANCELLED, so a failed download also ends
                        // the foreground state once no others remain.
                        if (sameFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts sent by AudioCacheSaver.
     *
     * Forwards the result, clears savingFilename and starts loading a pending file if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only the result for savingFilename counts; results for other names are ignored so
            // they cannot clear the name of the save in flight.
            if ("com.meldetec.acc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is set only on SAVED, so after CANCELLED or ERROR the changes
                    // stay unsaved and the next saveIfChanged retries.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.meldetec.acc.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.meldetec.acc.extra.FILENAME", filename)
                    );
                    savingFilename = "";
                    // A load held back behind this save can start now that the save has finished.
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.meldetec.acc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.meldetec.acc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra: a plain
     * load of the current file, or a merge of another file into the current map followed by
     * deletion of that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.meldetec.acc.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if(!intent.getBooleanExtra("com.meldetec.acc.extra.MERGE_AND_DELETE", false)) {
                        // A plain load is used only when its file is still current; a load for a
                        // file the user has already left is dropped, and loadingFilename keeps
                        // that name.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingFilename)) {
                                AudioCacheService.this.pendingFilename = "";
                            }
                            // The merged result has not been written yet, so the change time is
                            // moved forward and the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                    else {
                        boolean done = false;
                        // A merge-and-delete result is used only for a file other than the current
                        // one whose map is registered; otherwise nothing is merged and no LOADED
                        // is sent.
                        if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.findCache(filename);
                            if(cache != null) {
                                cache.deleteCallback = mapListener;
                                cache.statusListener = statusListener;
                                // Current items are merged into the loaded map, which then
                                // replaces cacheMap and is registered under the current file name,
                                // so the next save writes it to that file.
                                if(cache != cacheMap && cacheMap != null) cache.merge(cacheMap);
                                cacheMap = cache;
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted if it exists.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask(new FileDeleteCallback(AudioCacheService.this, path)).execute(path);
                                }
                                // Marking the name as not found makes later loadAndMerge calls for
                                // it return at once.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Removing the old name stops later switches to that file from
                                // reusing the merged map.
                                if(cacheMaps != null) cacheMaps.remove(filename);
                                done = true;
                            }
                        }
                        if(done) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            }
            else if("com.meldetec.acc.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if("com.meldetec.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
                // A missing file in a merge is recorded so loadAndMerge will not request it again;
                // a missing file in a plain load is reported only when it is the load in flight.
                if(intent.getBooleanExtra("com.meldetec.acc.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if("com.meldetec.acc.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.meldetec.acc.extra.FILENAME");
                // Errors during a merge-and-delete load are not reported; only the failure of the
                // plain load in flight is broadcast.
                if(!intent.getBooleanExtra("com.meldetec.acc.extra.MERGE_AND_DELETE", false)) {
                    if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Records under "notfound_" plus the file name that the file is gone; apply() writes the
     * preferences in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs == null) return;
        SharedPreferences.Editor prefEdit = prefs.edit();
        if(prefEdit == null) return;
        prefEdit.putBoolean("notfound_" + filename, true);
        prefEdit.apply();
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for a file other than the
     * current one. SAVED broadcasts DOWNLOADED in every case; the pending set and activeDownloads
     * change only for URIs that are still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.meldetec.acc.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.meldetec.acc.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.meldetec.acc.extra.PATH");
                    // The copied AUTOPLAY extras decide whether the downloaded file is played now
                    // that it has been recorded.
                    if (intent.getBooleanExtra("com.meldetec.acc.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldetec.acc.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // A pending URI is removed and counted down here, because the downloader
                    // receiver left it in place when handing the result on to the updater.
                    if(AudioCacheService.this.isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.meldetec.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.meldetec.acc.extra.KEY");
                // A cancelled or failed update only releases a pending URI and its count; it sends
                // no broadcast.
                if(fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.meldetec.acc.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.meldetec.acc.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when a status change or load came after the
     * last SAVED; with no current file, startSaver does nothing.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A null or empty name or a null map is ignored, and a save of a file that is already
        // being saved is not started twice.
        if(filename == null || filename.length() <= 0 || cache == null) return;
        if(!filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(
                    this, AudioCacheSaver.class);
            // make file findable by filename:
            registerCache(filename, cache);
            saveIntent.putExtra("com.meldetec.acc.extra.FILENAME", filename);
            if(!filename.equals(AudioCacheService.this.savingFilename)) {
                AudioCacheService.this.savingFilename = filename;
            }
            // The saver is started as a foreground service on Android O and later, since saving
            // may be requested while the app is in the background.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
}
