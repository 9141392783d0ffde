/*
 * Formats byte counts in powers of 1024 with Locale.US, so the decimal mark is always a dot. It
 * also compares a size with a fixed low-space threshold; it reads file state but never creates or
 * deletes files.
 */
package me.vd.lib.vdutils.utils;

import java.io.File;
import java.util.Locale;

/**
 * Size texts (binary units) and simple file / free-space checks.
 */
public final class FileSizeUtil {
    private static final long KB = 1024L;
    private static final long MB = KB * 1024L;
    private static final long GB = MB * 1024L;

    /** Available space below this counts as low. */
    private static final long LOW_MEMORY_SIZE = 500 * MB;

    /**
     * Two decimals with the fitting unit: 0 -> "0B", 1536 -> "1.50KB", 1572864 -> "1.50MB".
     */
    public static String formatFileSize(long size) {
        // Negative sizes also print as "0B".
        if (size <= 0) {
            return "0B";
        }
        if (size < KB) {
            // Plain bytes print with no decimals, so 512 gives "512B".
            return size + "B";
        }
        if (size < MB) {
            return String.format(Locale.US, "%.2fKB", (double) size / KB);
        }
        if (size < GB) {
            return String.format(Locale.US, "%.2fMB", (double) size / MB);
        }
        // GB is the largest unit, so 2 TB, 2199023255552 bytes, prints as "2048.00GB".
        return String.format(Locale.US, "%.2fGB", (double) size / GB);
    }

    /**
     * The size in megabytes with two decimals: 0 -> "0.00M", 1572864 -> "1.50M".
     */
    public static String formatFileSizeForM(long size) {
        // Negatives clamp to 0, and large sizes stay in M, so 1073741824 gives "1024.00M".
        return String.format(Locale.US, "%.2fM", (double) Math.max(size, 0) / MB);
    }

    /**
     * The size in megabytes with one decimal: 0 -> "0.0M", 1572864 -> "1.5M".
     */
    public static String formatFileSizeForMOneLeft(long size) {
        return String.format(Locale.US, "%.1fM", (double) Math.max(size, 0) / MB);
    }

    /**
     * One decimal and a spaced unit, as shown before "/s": 0 -> "0 B", 1258291 -> "1.2 MB".
     */
    public static String formatFileSizeForN(long size) {
        // Unlike formatFileSize, a space always precedes the unit, and negatives print as "0 B".
        if (size < KB) {
            return Math.max(size, 0) + " B";
        }
        if (size < MB) {
            return String.format(Locale.US, "%.1f KB", (double) size / KB);
        }
        if (size < GB) {
            return String.format(Locale.US, "%.1f MB", (double) size / MB);
        }
        return String.format(Locale.US, "%.1f GB", (double) size / GB);
    }

    public static boolean isExist(String path) {
        // A null or empty path gives false without touching the file system.
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /**
     * Whether this much available space is too little to keep downloading.
     */
    public static boolean isLowMemory(long availableSize) {
        // The threshold is 500 * 1048576 = 524288000 bytes: 524287999 is low, 524288000 is not.
        return availableSize < LOW_MEMORY_SIZE;
    }
}
