package com.meldetec.acc;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of CacheItems keyed by track URI. The screens' sync tasks change it from a
 * worker thread and AudioCacheSaver reads it from its own, hence the concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteResultCallback {
        void onDeleteResult(String fromUri, String toPath, boolean ok);
    }

    /**
     * Marks "no cache yet"; AudioCacheService replaces it on create.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Directory of the downloaded files, set by AudioCacheService, which has the Context.
     */
    static String cacheDir;

    CacheStatusListener statusListener;
    DeleteResultCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteResultCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Items of the other map win on a clash: they are the newer, in-memory ones.
     */
    void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
        changed(fromUri);
    }

    void setStatus(String fromUri, CacheItem.CacheStatus status) {
        obtain(fromUri).status = status;
        changed(fromUri);
    }

    void setInCache(String fromUri, boolean inCache) {
        obtain(fromUri).inCache = inCache;
        changed(fromUri);
    }

    /**
     * Reports no change: every caller sets a status with it.
     */
    void setPath(String fromUri, String path) {
        obtain(fromUri).fileName = new File(path).getName();
    }

    boolean isCached(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null && item.inCache;
    }

    /**
     * Takes a URI, or an item's own fileName as the screens' sync tasks pass it (a bare name has
     * no '/'). Returns "" when there is no file.
     */
    String getCachedPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        String name = item != null ? item.fileName : (key != null && key.indexOf('/') < 0 ? key : null);
        if (name == null || name.length() == 0) return "";
        return new File(getCacheDir(), name).getPath();
    }

    CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    String getCacheDir() {
        return cacheDir;
    }

    /**
     * The hash keeps two URIs that end in the same file name apart.
     */
    String createCachePath(String fromUri) {
        String name = String.format("%08x_%s", fromUri.hashCode(), URLUtil.guessFileName(fromUri, null, null));
        return new File(getCacheDir(), name).getPath();
    }

    /**
     * The format read by read().
     */
    void write(OutputStream out) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(new HashMap<>(items));
        objects.flush();
    }

    @SuppressWarnings("unchecked")
    void read(InputStream in) throws IOException {
        try {
            items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changed(String fromUri) {
        // Without a listener nothing marks the cache as unsaved.
        if (statusListener != null) statusListener.onStatusChanged(fromUri, items.get(fromUri).status);
    }
}
