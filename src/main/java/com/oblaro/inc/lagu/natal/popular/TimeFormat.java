package com.oblaro.inc.lagu.natal.popular;

import java.util.Locale;

/** Formats playback times for the screens' elapsed and total time views. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", such as "1:05"; minutes are not wrapped into hours. */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
