package com.belvelix;

import java.util.Locale;

/**
 * Formats a playing position.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss" for a position in ms, e.g. 75000 gives "1:15". */
    public static String format(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
