/*
 * Answers whether the device has a network connection right now, based on ConnectivityManager's
 * active network.
 */
package me.dt.util.system.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    /** The active network, or null when there is none (or no context). */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // The network must be connected, not merely present, so one still connecting counts as
        // unavailable; a null context also gives false.
        return info != null && info.isConnected();
    }
}
