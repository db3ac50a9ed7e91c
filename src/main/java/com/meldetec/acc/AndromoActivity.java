package com.meldetec.acc;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. The toolbar is the theme's action bar. onCreate sets the screen's
 * layout, so a screen can look up its views right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to. The parents are the class names in the
     * screen's getParentClassNamesArray; an empty array makes it a top-level screen.
     */
    public static class ParentChecker {

        /**
         * The style names the kind of Up arrow; the theme's action bar draws the only one there is.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (name != null && name.length() > 0) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The theme's colours are known once the screen's own onCreate has built its views, so the
     * swatch goes out here: the action bar colour for the controls' background and the toolbar
     * theme's text colour for their tint.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        int tint = toolbarTheme != 0 ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary), tint);
    }

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu. The screens pass false; the base adds no items of its
     * own, and true shows the menu the screen inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the ads of the screen may be loaded again. The ads are a stand-in (AdHelper), so
     * the base has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called when the toolbar colours are known. Either colour is -1 when there is none.
     *
     * @param swatchColor The toolbar's colour.
     * @param textColor   The colour of the toolbar's text.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Names the screen for the analytics service, which this app does not have.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen colours the window itself instead of taking the theme's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
