package com.talsaza.pirith;

import java.util.Locale;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Clock texts (m:ss, or h:mm:ss from one hour on) and download progress texts.
 */
public class TimeFormatter {

    public static String formatMillis(long millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(long seconds) {
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** "x of y": fills the two placeholders of format with the byte counts as file sizes. */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** "x", for downloads whose total size is unknown. */
    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Byte counts scaled to KiB, so that a ProgressBar's int max and progress do not overflow. */
    public static int toProgressUnits(long bytes) {
        return (int)(bytes / 1024);
    }
}
