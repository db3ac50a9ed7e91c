/*
 * Checks Playlist's rules through its public API under Robolectric: which resource lists are
 * expandable, the shape of a list built from arrays, play order under shuffle and repeat, matching
 * between lists, and the JSON round trip through PlaylistFileIo. Most tests start from screenList,
 * which builds Audio445948's four-track list with a chosen id. Because the content stays the same
 * across calls, only the id differs between lists in the matching test.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the playlist model: expandability, play order, matching and the JSON file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Audio445948's list, built as a screen builds a list that is not expandable. */
    private Playlist screenList(String id) {
        // Unlike the manager test's expander, no expandMode is set, and the list is built straight
        // from the arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio445948/playlist_871009_739462_445948";
        expander.id = id;
        return expander.fromResources(app, R.array.Audio445948_track_files, R.array.Audio445948_track_titles,
                R.array.Audio445948_track_descriptions, R.array.Audio445948_track_types).build();
    }

    @Test
    public void onlyAListWithAnM3uUrlIsExpandableAndOtherListsAreBuiltFromTheArrays() {
        // Audio445928's arrays count as expandable and Audio445948's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio445928_track_types, R.array.Audio445928_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio445948_track_types, R.array.Audio445948_track_files));

        Playlist playlist = screenList("a");
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable() && playlist.getItem(2).hasLink());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        // Index 4 is one past the last track and yields null, not an exception.
        assertNull(playlist.getItem(4));
    }

    @Test
    public void expansionFailsWhenTheM3uCannotBeFetched() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer(0)) {
            // A 404 means the m3u cannot be fetched, so build must return null, not a partial
            // list.
            server.serve("/gone.m3u", 404, "text/plain", new byte[0]);
            // The two-argument constructor takes an id and a key and needs no Context.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a", "key");
            assertNull(expander.expand(new String[] {server.url("/gone.m3u")}, new String[] {"t"},
                    new String[] {"d"}, new String[] {"stream"}).build());
        }
    }

    @Test
    public void shufflePlaysEveryOtherTrackOnceFromTheCurrentOne() {
        Playlist playlist = screenList("a");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Current index 2 is set before shuffling. next must then visit 0, 1 and 3 once each and
        // return false, and with ALL_TRACKS it wraps back to 2.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        while (playlist.next(Playlist.AdvanceReason.MANUAL))
            played.add(playlist.getCurrentIndex());
        assertEquals(Set.of(0, 1, 3), played);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeSetOnTheFieldPlaysTheOrderItWrites() throws Exception {
        // shuffleMode is set without calling shuffle. next must still play all four tracks once,
        // and the written shuffleOrder must list that same sequence.
        Playlist playlist = screenList("a");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        while (playlist.next(Playlist.AdvanceReason.MANUAL))
            played.add(playlist.getCurrentIndex());
        new Playlist.PlaylistFileIo(playlist).write(app, "p.json");

        JSONArray written = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("p.json").toPath()),
                "UTF-8")).getJSONObject("playlist").getJSONArray("shuffleOrder");
        assertEquals(new HashSet<>(List.of(0, 1, 2, 3)), new HashSet<>(played));
        assertEquals(4, played.size());
        assertEquals(written.toString(), new JSONArray(played).toString());
    }

    @Test
    public void repeatDecidesWhatHappensAtTheEnds() {
        Playlist playlist = screenList("a");
        // At the last index with repeat off, next returns false and the index stays at 3.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK with a COMPLETED advance replays track 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 3 to 0, and previous wraps back from 0 to 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off at index 0, previous returns false and stays at 0.
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void matchesTheSameScreensListInAnyVersion() {
        Playlist playlist = screenList("a");
        Playlist copy = screenList("a");
        // Two separate builds with the same id match but are not identical. A different id ("b")
        // or null does not match.
        assertTrue(playlist.matches(copy));
        assertFalse(playlist.isIdentical(copy));
        assertFalse(playlist.matches(screenList("b")));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void jsonFileKeepsTracksModesAndOrder() throws Exception {
        Playlist playlist = screenList("a");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        new Playlist.PlaylistFileIo(playlist).write(app, "p.json");

        // Reading takes two steps: readHeader loads the file, then readPlaylist builds the list
        // from it.
        Playlist.PlaylistFileIo io = new Playlist.PlaylistFileIo();
        io.readHeader(app, "p.json");
        Playlist read = io.readPlaylist(app);
        assertTrue(read.matches(playlist) && read.hasSameContent(playlist));
        assertEquals(AudioItem.TrackType.STREAM, read.getItem(3).type);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        // Repeat is turned off on both lists so the loop ends. The read list must step through the
        // same indices, which shows the shuffle order survived the file.
        playlist.repeatMode = read.repeatMode = Playlist.RepeatMode.OFF;
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(read.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(playlist.getCurrentIndex(), read.getCurrentIndex());
        }
    }
}
