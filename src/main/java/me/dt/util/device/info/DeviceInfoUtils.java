/*
 * Reads device facts from the network interfaces and the Build fields. The two address lookups
 * return null instead of throwing on any failure.
 */
package me.dt.util.device.info;

import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DeviceInfoUtils {

    /** The first non-loopback IPv4 address of the device, or null. */
    public static String ip() {
        try {
            // Interfaces and addresses are taken in system order and the first match wins, so a
            // device with several IPv4 interfaces gives whichever is listed first.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Also reached when every address is loopback or IPv6, or when the lookup throws,
        // including on a null interface list.
        return null;
    }

    /** The Wi-Fi MAC address as "aa:bb:..", or null where the system hides it. */
    public static String mac() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0, compared ignoring case, is read; without one the
                // method returns null.
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] bytes = ni.getHardwareAddress();
                if (bytes == null || bytes.length == 0) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two lowercase hex digits, for example -1 becomes ff and 10
                    // becomes 0a, and the bytes are joined by colons.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Whether the build looks like an emulator image. */
    public static boolean isEmulator() {
        // True as soon as any one check matches; all of them are case-sensitive substring tests.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk");
    }
}
