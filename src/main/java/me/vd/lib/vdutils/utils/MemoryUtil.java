/*
 * Reads storage figures from a fresh StatFs on the data partition at every call. Values are
 * current, but totals taken in separate calls can differ slightly. The device checks look at the
 * serial, at su file paths and at network interface names, and turn errors into null or false.
 */
package me.vd.lib.vdutils.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device storage ("memory" in the callers' words) and a few device facts.
 */
public final class MemoryUtil {

    /**
     * Environment.getDataDirectory is the internal data partition, not removable storage.
     */
    private static StatFs stat() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    /** Total bytes of internal storage. */
    public static long getTotalMemory() {
        return stat().getTotalBytes();
    }

    /** Free bytes of internal storage that the app may use. */
    public static long getAvailableMemory() {
        return stat().getAvailableBytes();
    }

    public static long getUsedMemory() {
        // One StatFs serves both reads, so total and available come from the same snapshot.
        StatFs stat = stat();
        return stat.getTotalBytes() - stat.getAvailableBytes();
    }

    /**
     * Whether the free storage can hold this many bytes.
     */
    public static boolean isMemoryEnought(long size) {
        // Strictly greater: free space exactly equal to size counts as not enough.
        return getAvailableMemory() > size;
    }

    /**
     * The hardware serial, or null where the app is not allowed to read it.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerial(Context context) {
        try {
            // From API 26, getSerial throws SecurityException without the phone-state permission,
            // and the catch turns that into null; older versions read the field.
            String serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            // Build.UNKNOWN is the platform's placeholder for a hidden value, and it is returned
            // as null.
            return Build.UNKNOWN.equals(serial) ? null : serial;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether an su binary is present. */
    public static boolean isRooted() {
        // Checks presence only; the files are neither run nor inspected.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** Whether a VPN tunnel interface is up. */
    public static boolean isVpnUsed() {
        // A SocketException, or a null interface list failing in Collections.list, ends in false.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Matches by name prefix, so any interface that is up and named like tun0 or ppp0
                // counts.
                if (ni.isUp() && (ni.getName().startsWith("tun") || ni.getName().startsWith("ppp"))) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
