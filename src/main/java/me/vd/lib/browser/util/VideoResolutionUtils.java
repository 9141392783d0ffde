/*
 * Orders video quality labels by the number inside them.
 */
package me.vd.lib.browser.util;

public final class VideoResolutionUtils {

    /**
     * 比较两个视频清晰度的高低
     *
     * @return 正数，resolution_2>resolution_1
     * <p>
     * 负数 resolution_2<resolution_1
     * <p>
     * 0 resolution_1==resolution_2
     */
    public static int compareVideoResolution(String resolution_1, String resolution_2) {
        // A trailing frame rate becomes a one-step bump: "1080p60" becomes 1081 and "720p" stays
        // 720, so comparing "720p" with "1080p60" returns 361.
        resolution_1 = resolution_1.toUpperCase().replaceAll("0P\\d+$", "1");
        Integer value1 = Integer.parseInt(resolution_1.replaceAll("[^\\d.]", ""));
        resolution_2 = resolution_2.toUpperCase().replaceAll("0P\\d+$", "1");
        Integer value2 = Integer.parseInt(resolution_2.replaceAll("[^\\d.]", ""));

        return value2 - value1;
    }
}
