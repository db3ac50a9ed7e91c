/*
 * Tests AndromoActivity through Screen, a subclass that fills in each hook the base class asks for
 * and keeps what it sees in plain fields. Each test builds the screen with Robolectric's setup(),
 * which runs it through create, start and resume. The tests then read those fields, the support
 * action bar or an options menu. The screen's toolbar, content and menu hooks use the app's real
 * layout, menu and string resources, so the tests depend on R.layout.audio_main,
 * R.menu.audio_list_options_menu and R.array.activity_000_classes.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.PopupMenu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the playlist screens are written: views read right after super.onCreate. */
    public static class Screen extends AndromoActivity {
        private static final ParentChecker parentChecker = new ParentChecker();
        Object recycler;
        Object adLayout;
        int swatchColor;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The views are read at once after this call, so the base onCreate must already have
            // called the setContentView() hook below; otherwise both fields stay null.
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio445928_activity_title);
            recycler = findViewById(R.id.recycler);
            adLayout = findViewById(R.id.contentAdLayout);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            this.swatchColor = swatchColor;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The toolbar test expects no up arrow from what this array holds.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return null;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }
    }

    @Test
    public void screenFindsItsViewsRightAfterSuperOnCreate() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertNotNull(screen.recycler);
        assertNotNull(screen.adLayout);
        // Expects the swatch handed to the hook to be exactly the app's colorPrimary.
        assertEquals(ContextCompat.getColor(screen, R.color.colorPrimary), screen.swatchColor);
    }

    @Test
    public void toolbarShowsTheTitleAndNoUpArrowWithoutParentClasses() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ActionBar actionBar = screen.getSupportActionBar();

        assertEquals(screen.getString(R.string.Audio445928_activity_title), actionBar.getTitle().toString());
        // Masks the display options down to the up flag, so 0 means no up arrow whatever other
        // options are set.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void menuHookShowsTheScreensMenu() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // A PopupMenu gives a real, empty Menu to inflate into without showing any toolbar.
        Menu menu = new PopupMenu(screen, null).getMenu();

        assertTrue(screen.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.share));
    }
}
