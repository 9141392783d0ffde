/*
 * Holds shared string constants; the matcher value is built at class load by passing an encoded
 * literal through StringCipher.formatString.
 */
package me.vd.lib.browser.util;

public final class Constants {
    public static final String LOG_TAG = "Lib_WB";
    public static final String MATCHER_YOUTUBE = StringCipher.formatString("GB8FEh8LAg==");
    public static final String MEDIA_DOWNLOAD_INTENT_ACTION = "org.crosswalk-project.action.media.downloadAction";
    public static final String MEDIA_DOWNLOAD_INTENT_EXTRA_KEY = "CrosswalkMediaDownloadUrl";
}
