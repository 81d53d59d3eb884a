/*
 * Formats by integer division, dropping leftover milliseconds and counting negative times as zero.
 */
package com.renmevia.almuslim;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        // 3,725,000 ms is 3725 s, which gives "1:02:05"; 59,999 ms gives "0:59".
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
