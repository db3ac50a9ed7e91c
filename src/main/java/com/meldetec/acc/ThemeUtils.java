package com.meldetec.acc;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme, and from the toolbar theme the screens tint
 * their controls with.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the style resource a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns a context themed with the given style, for reading that style's colours.
     */
    public static Context getThemeStyle(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /**
     * The theme's primary text colour, the tint of active controls.
     */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, the tint of inactive controls; fallback when unset.
     */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Returns the colour a theme attribute holds, or 0 when the theme does not set it.
     */
    public static int resolveColorAttr(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A colour state list (the text colours are one) gives its default colour.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
