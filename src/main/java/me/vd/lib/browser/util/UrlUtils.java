/*
 * Classifies and normalizes URLs for the browser: it checks scheme and pattern validity, turns
 * typed text into a loadable URL or a search query, compares sites by host, and flags adult sites
 * by substring match against a list from BrowserManager or the built-in defaults.
 */
package me.vd.lib.browser.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.vd.lib.browser.base.BrowserManager;
import me.vd.lib.log.glog.GLog;

public final class UrlUtils {

    /**
     * These fallback domains are used by checkIsAdult only when BrowserManager's own list is
     * empty.
     */
    public static final List<String> sDefaultAdultURLs = new ArrayList<>();

    static {
        sDefaultAdultURLs.add("pornhub.com");
        sDefaultAdultURLs.add("youporn.com");
        sDefaultAdultURLs.add("redtube.com");
        sDefaultAdultURLs.add("xvideo.com");
        sDefaultAdultURLs.add("xnxx.com");
        sDefaultAdultURLs.add("porn.com");
        sDefaultAdultURLs.add("xhamster.com");
        sDefaultAdultURLs.add("desilady.mobi");
    }

    /**
     * url是否可以加载
     *
     * @return true：可以加载
     */
    public static boolean isCanLoad(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Empty or null text fails first; otherwise the scheme check in isUrlAvailable decides.
        if (!isUrlAvailable(url)) {
            return false;
        }
        return true;
    }

    /**
     * 链接是否包含 MATCHER_YOUTUBE（通过链接匹配）
     *
     * @return true: 匹配，否则为false
     */
    public static boolean isYoutubeUrl(String url) {
        if (url == null) {
            return false;
        }
        // Only the URL is lowercased before the substring test.
        return url.toLowerCase().contains(Constants.MATCHER_YOUTUBE);
    }

    /**
     * 判断是否为youtube网站，只匹配网站链接前面的域名
     */
    public static boolean isYoutubeWebsite(String url){
        if (url == null) {
            return false;
        }
        String webUrl = url;
        // Only the part before the first '?' is tested, so a site name in the query parameters
        // does not count; a '?' at index 0 leaves the whole string in place.
        int index = url.indexOf("?");
        if (index > 0) {
            webUrl = url.substring(0, index).toLowerCase();
        }
        webUrl = webUrl.toLowerCase();
        if (webUrl.contains("youtube") || webUrl.contains("instagram") || webUrl.contains("facebook")) {
            return true;
        }
        return false;
    }

    /**
     * 判断url是否有效
     *
     * @return true：url有效，否则为false
     */
    public static boolean isUrlAvailable(String url) {
        if (url == null) {
            return false;
        }
        final boolean isRelativeHttpsUrl = url.contains("https://");
        return url.startsWith("http://") || isRelativeHttpsUrl || url.startsWith("file://");
    }

    /**
     * 格式化url
     *
     * @return 格式化后的链接url
     */
    public static String getFormatUrl(String url) {
        if (isWebUrl(url)) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
        } else {
            // '&', '#', '+' and '%' are encoded so they stay part of the query; spaces are left
            // for the WebView to encode.
            url = "https://google.com/search?q=" + Uri.encode(url, " ");
        }
        return url;
    }

    /**
     * 正则匹配是否为合法的网页url链接
     *
     * @return true: 为合法的网页链接url，否则为false
     */
    public static boolean isWebUrl(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return Patterns.WEB_URL.matcher(str).matches();
    }

    /**
     * 比较两个url是否为同一个网站链接
     *
     * @return true: 为同一个网站链接
     */
    public static boolean isSameWebsiteUrl(String oldUrl, String newUrl) {
        if (TextUtils.isEmpty(oldUrl) || TextUtils.isEmpty(newUrl)) {
            return false;
        }
        try {
            String strPattern = "(?<=(http|https)://|\\.)[^.]*?\\.(com|cn|net|org|biz|info|cc|tv)";
            Pattern hostPattern = Pattern.compile(strPattern, Pattern.CASE_INSENSITIVE);
            Matcher oldMatcher = hostPattern.matcher(oldUrl);
            // If either find fails, group throws, and the catch returns false.
            oldMatcher.find();
            Matcher newMatcher = hostPattern.matcher(newUrl);
            newMatcher.find();
            String oldHost = oldMatcher.group();
            String newHost = newMatcher.group();
            GLog.d("oldHost = " + oldHost);
            GLog.d("newHost = " + newHost);
            return oldHost.equals(newHost);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否为色情站
     *
     * @param url url地址
     * @return true: 色情站，否则为false
     */
    public static boolean checkIsAdult(String url) {
        if (url == null) {
            return false;
        }
        List<String> adultURLs = BrowserManager.Companion.getInstance().getAdultURLs();
        // A non-empty list from BrowserManager fully replaces the defaults; matching is a plain
        // case-sensitive substring test over the whole URL.
        List<String> defaultURLs = adultURLs.isEmpty() ? sDefaultAdultURLs : adultURLs;
        for (String v : defaultURLs) {
            if (url.contains(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取视频类型
     */
    public static String getVideoType(String url) {
        if (checkIsAdult(url)) {
            return "adult";
        }
        return "normal";
    }
}
