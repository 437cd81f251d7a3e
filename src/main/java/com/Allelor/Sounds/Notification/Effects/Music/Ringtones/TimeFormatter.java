/*
 * Turns a millisecond count into a clock-style duration string.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {}

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on.
     */
    static String format(int millis) {
        // Negative values clamp to 0:00, and partial seconds are dropped: 3725999 ms gives 3725 s,
        // 1 h, 2 min and 5 s, shown as "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
