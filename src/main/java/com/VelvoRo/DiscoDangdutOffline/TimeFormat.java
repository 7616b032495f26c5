/*
 * Formats playback positions and durations as minutes and zero-padded seconds.
 */
package com.VelvoRo.DiscoDangdutOffline;

import java.util.Locale;

/**
 * Times of a track as the player shows them.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as m:ss, e.g. 83000 as 1:23. */
    public static String format(int milliseconds) {
        // Negative input shows as 0:00 and partial seconds are dropped, so 1999 ms is 0:01.
        // Minutes never roll into hours, so 3723000 ms is 62:03. Locale.US keeps the digits ASCII.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
