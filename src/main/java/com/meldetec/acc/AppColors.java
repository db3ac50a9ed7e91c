package com.meldetec.acc;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * The app's default colour and the label the share text uses for it.
 */
public final class AppColors {

    private AppColors() {
    }

    public static int getDefaultColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorAccent);
    }

    /**
     * Returns the colour's label, or its #RRGGBB form for a colour that has none.
     */
    public static String getName(Context context, int color) {
        if (color == getDefaultColor(context)) {
            return context.getString(R.string.accent_color_name);
        }
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
