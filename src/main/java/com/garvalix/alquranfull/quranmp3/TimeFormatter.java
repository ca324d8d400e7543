/*
 * Turns play positions and byte counts into display strings. Millisecond values are passed to the
 * seconds formatter. Byte values go through the platform's locale-aware file-size formatter into a
 * format string the caller supplies. toKilobytes scales bytes down for progress bars.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;
import android.text.format.Formatter;

/** Formats play times and download sizes for the screens. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative counts as 0. */
    public static String formatMillis(int millis) {
        // Integer division truncates toward zero, so 1999 ms shows as "0:01" and -999 ms becomes 0
        // before the negative check runs.
        return formatSeconds(millis / 1000);
    }

    /** A time in seconds as "m:ss", or "h:mm:ss" from one hour on; negative counts as 0. */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Example: 3725 s gives hours 1, minutes 62 % 60 = 2 and secs 5, so "1:02:05"; 125 s gives
        // hours 0 and so "2:05".
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /** Fills format (one placeholder) with the byte count as a file size. */
    public static String formatByteProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Fills format (two placeholders) with the byte count and the total as file sizes. */
    public static String formatByteProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, total));
    }

    /** Bytes as whole kilobytes, so that a progress bar's value and maximum fit in an int. */
    public static int toKilobytes(long bytes) {
        // Truncates, so 1023 bytes gives 0 and 2048 gives 2; dividing first lets byte counts far
        // past the int range still fit.
        return (int) (bytes / 1024);
    }
}
