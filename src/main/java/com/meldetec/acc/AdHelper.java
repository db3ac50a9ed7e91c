package com.meldetec.acc;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and shows nothing, so the screens' ad layout stays
 * empty. It keeps the calls the screens make in place.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a banner into adLayout; the stand-in leaves it empty.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would resume the ads after the screen comes back; the stand-in has none.
     */
    public static void resume() {
    }
}
