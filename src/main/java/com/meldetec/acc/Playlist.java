package com.meldetec.acc;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen, the track being played and the order they play in.
 *
 * A screen builds it from its four resource arrays (files, titles, descriptions, track types).
 * An entry whose url names an ".m3u" playlist makes the list expandable: a PlaylistManager then
 * fetches it on its worker thread, adds the tracks it lists, and saves the result as JSON.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a user's skip; COMPLETED is the end of a track, which repeats it under ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String EXPANDABLE_SUFFIX = ".m3u";

    /** The class name of the screen that owns the list. */
    public String id;
    /** The key the screen gives its list, e.g. "Audio445928/playlist_…". */
    public String name;
    /** Asset sub-folder of the ASSET tracks; null or "" opens the url as given. */
    public String folder;
    public String title;
    public String subtitle;
    public String description;
    public String notes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
    private List<Integer> shuffleOrder = new ArrayList<Integer>();
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * True when one of the entries must be fetched before it can be played (see the class
     * comment), so the screen goes through its PlaylistManager rather than building the list.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (isExpandableEntry(parseType(types[i]), files[i]))
                return true;
        }
        return false;
    }

    private static boolean isExpandableEntry(AudioItem.TrackType type, String file) {
        return type != AudioItem.TrackType.ASSET && file.toLowerCase().endsWith(EXPANDABLE_SUFFIX);
    }

    static AudioItem.TrackType parseType(String type) {
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase());
    }

    /**
     * Called before a screen compares its list with the service's. Lists hold no per-sync state,
     * so there is nothing to reset.
     */
    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves the current index as it is. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. Returns false, keeping the current index, at the end
     * of the list unless repeatMode is ALL_TRACKS, which wraps to the first.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = currentIndex == -1 ? -1 : playPosition(currentIndex);
        if (position + 1 < items.size()) {
            currentIndex = itemAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(0);
        } else {
            return false;
        }
        return true;
    }

    /** The mirror of next(MANUAL): at the first track it wraps only under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int position = currentIndex == -1 ? 0 : playPosition(currentIndex);
        if (position > 0) {
            currentIndex = itemAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /** A SHUFFLE mode set on the field, with no order that fits the items, draws one here. */
    private boolean isShuffled() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() != items.size())
            shuffle();
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int playPosition(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int itemAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Draws a new play order. The current track goes first, so next() plays every other track
     * once before the end of the list.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /** The same screen's list, in any version (template, expanded, loaded). */
    public boolean matches(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameContent(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        }
        return true;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist: a screen fills in key, modes and id and may add its resource arrays; a
     * manager creates it with the template's id and name and expands the arrays on its worker
     * thread, where cancel() may arrive from the main thread.
     */
    public static class PlaylistExpander {
        public String key;
        public String id;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String subtitle;
        public String description;
        public String notes;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistFileIo.LoaderState state = PlaylistFileIo.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.key = name;
        }

        /** Adds the entries as they are, without fetching any; for a list that is not expandable. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(titles[i], descriptions[i], files[i], parseType(types[i])));
            return this;
        }

        /**
         * Adds the entries, replacing each expandable one by the tracks its playlist lists (same
         * type, title and description). A failed fetch fails the expansion: build() then returns
         * null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistFileIo.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = parseType(types[i]);
                    if (isExpandableEntry(type, files[i])) {
                        for (String url : fetchPlaylist(files[i]))
                            items.add(new AudioItem(titles[i], descriptions[i], url, type));
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                finish(PlaylistFileIo.LoaderState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                finish(PlaylistFileIo.LoaderState.FAILED);
            }
            return this;
        }

        /** Each line of an m3u file that is not blank or a "#" comment is a track url. */
        private static List<String> fetchPlaylist(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                List<String> urls = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#"))
                        urls.add(line);
                }
                return urls;
            } finally {
                connection.disconnect();
            }
        }

        /** A cancel set meanwhile on the main thread is kept. */
        private synchronized void finish(PlaylistFileIo.LoaderState end) {
            if (state != PlaylistFileIo.LoaderState.CANCELLED)
                state = end;
        }

        public Playlist build() {
            if (state == PlaylistFileIo.LoaderState.FAILED || isCancelled())
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = key;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.notes = notes;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistFileIo.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileIo.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistFileIo.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFileIo.LoaderState.PENDING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory. The header (the
     * save time) is read first, so a manager can reject a stale file before building the list.
     * A manager sets state to CANCELLED from the main thread.
     */
    public static class PlaylistFileIo {

        public enum LoaderState { PENDING, RUNNING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFileIo() {
        }

        public PlaylistFileIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is no playlist JSON leaves
         * isFailed() true.
         */
        public void readHeader(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        /** Builds the playlist from the JSON that readHeader read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject p = json.getJSONObject("playlist");
                Playlist playlist = new Playlist();
                playlist.id = p.optString("id", null);
                playlist.name = p.optString("name", null);
                playlist.folder = p.optString("folder", null);
                playlist.title = p.optString("title", null);
                playlist.subtitle = p.optString("subtitle", null);
                playlist.description = p.optString("description", null);
                playlist.notes = p.optString("notes", null);
                playlist.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                JSONArray items = p.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.getString("url"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    playlist.items.add(item);
                }
                JSONArray order = p.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++)
                    playlist.shuffleOrder.add(order.getInt(i));
                playlist.currentIndex = p.getInt("currentIndex");
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                JSONObject p = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("description", playlist.description)
                        .put("notes", playlist.notes).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", items)
                        .put("shuffleOrder", new JSONArray(playlist.shuffleOrder))
                        .put("currentIndex", playlist.currentIndex);
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", p).toString();
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }
}
