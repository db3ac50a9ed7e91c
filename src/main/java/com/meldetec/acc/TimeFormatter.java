package com.meldetec.acc;

import java.util.Locale;

/**
 * Formats the times the seek bar shows.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", the form of the screens' "0:00" placeholder. Negative values
     * (unknown) give "0:00".
     */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
