package me.vd.lib.search.history.util;

import android.text.TextUtils;
import android.util.Patterns;

public final class UrlUtils {

    public static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return Patterns.WEB_URL.matcher(url).matches();
    }


    public static String getFormatUrlWithHttp(String url) {
        return (isWebUrl(url) && !url.startsWith("http://") && !url.startsWith("https://")) ? "http://" + url : url;
    }

    public static boolean isCanLoad(String url) {
        if (TextUtils.isEmpty(url)) return false;
        if (!isUrlAvailable(url)) return false;
        return true;
    }

    public static boolean isUrlAvailable(String url) {
        // https is accepted anywhere in the string, while http and file must be prefixes.
        return url != null && (url.startsWith("http://") || url.contains("https://") || url.startsWith("file://"));
    }
}
