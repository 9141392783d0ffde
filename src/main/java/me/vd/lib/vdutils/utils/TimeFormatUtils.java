/*
 * Normalises file times to milliseconds before formatting, so a time in seconds and the same time
 * in milliseconds give the same day label. It also formats media durations as clock text.
 */
package me.vd.lib.vdutils.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeFormatUtils {

    /**
     * Times stored in seconds (as MediaStore and some file dates give them) become milliseconds;
     * milliseconds stay as they are.
     */
    public static long correctTime(long time) {
        // 1700000000 is below the bound and becomes 1700000000000. A millisecond value such as
        // 1700000000000 is above it and kept, and zero and negatives are kept too.
        if (time > 0 && time < 100000000000L) {
            return time * 1000;
        }
        return time;
    }

    /**
     * The day of a file time in the device's date format, used as a group label.
     */
    public static String getFileTimeFormat(Context context, long time) {
        // Uses the device's short date format, so labels differ by locale.
        return DateFormat.getDateFormat(context).format(new Date(correctTime(time)));
    }

    /**
     * A duration in milliseconds as "HH:MM:SS": 0 -> "00:00:00", 3725000 -> "01:02:05".
     */
    public static String getMediaDurationHHMMSS(long durationMs) {
        long totalSeconds = Math.max(durationMs, 0) / 1000;
        // Hours do not wrap at 24, so 90000000 ms gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d",
                totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60);
    }

    public static String getMediaDurationHHMMSS(int durationMs) {
        // Widens the int so both overloads share one formatter.
        return getMediaDurationHHMMSS((long) durationMs);
    }

    /**
     * Ten digits month, day, hour, minute, second of a time in milliseconds.
     */
    public static String getTimeFormatMMDDHHMMSS(long timeMs) {
        // Uses the default time zone, and with no year, times a year apart give the same text.
        return new SimpleDateFormat("MMddHHmmss", Locale.US).format(new Date(timeMs));
    }
}
