package com.meldetec.acc;

import android.content.Context;

/**
 * Player preferences shared by the playlist screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app has one player type: tracks are played from where they are (asset or URL).
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
