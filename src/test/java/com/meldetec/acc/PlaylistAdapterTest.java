/*
 * Shows a three-track playlist through PlaylistAdapter in a RecyclerView inside a plain activity,
 * and checks rows, taps and long presses. The adapter gets a tap callback and a context-menu
 * callback that both record positions, the playlist whose current index and player state it reads,
 * and a row layout. The looper is idled after each data change so layout runs and view holders
 * exist for row() to find.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Positions passed to the tap callback; the next list holds those passed to the context-menu
     * callback.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private RecyclerView recycler;

    @Before
    public void showList() {
        playlist = new Playlist.PlaylistExpander("test", "test/list")
                .expand(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"Alpha", "Beta", "Gamma"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"})
                .build();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The context-menu callback also checks that the adapter hands it a real menu.
        adapter = new PlaylistAdapter(activity, clicks::add, (ContextMenu menu, int position) -> {
            assertNotNull(menu);
            menus.add(position);
        }, playlist, R.layout.audio_list_row_audio445928);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // The holder is null, and this throws, if that position has not been laid out yet.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void oneRowPerTrackAndTheCurrentRowShowsThePlayerState() {
        playlist.setCurrentIndex(1);
        // Only the current row shows the player state and is activated; the other rows get empty
        // status text.
        playlist.playerState = AudioService.State.Playing;
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();

        // All three rows are laid out, so each has a child view.
        assertEquals(3, recycler.getChildCount());
        assertEquals("Gamma", text(2, R.id.row_title));
        assertEquals("Playing", text(1, R.id.row_status));
        assertTrue(row(1).isActivated());
        assertEquals("", text(0, R.id.row_status));
    }

    @Test
    public void tapCallsItemClickWithThePosition() {
        row(2).performClick();
        assertEquals(List.of(2), clicks);
    }

    @Test
    public void longPressAsksTheScreenForTheRowsContextMenu() {
        row(1).performLongClick();
        assertEquals(List.of(1), menus);
        // A long press must not also count as a tap.
        assertEquals(List.of(), clicks);
    }

    @Test
    public void getItemIsNullOutOfRange() {
        // Both -1 and the size, 3, are out of range and give null.
        assertNull(adapter.getItem(-1));
        assertNull(adapter.getItem(3));
        assertEquals("Beta", adapter.getItem(1).title);
    }
}
