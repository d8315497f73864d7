package com.zalvador.songs.lasthits;

import java.util.Locale;

/**
 * Formats play times for the player controls.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss"; the minutes are not wrapped into hours.
     */
    public static String format(int ms) {
        // Parts of a second are dropped: 65000 gives "1:05", 3723000 gives "62:03", and -500 gives
        // "0:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
