/*
 * Reads a preview frame from a video URL through MediaMetadataRetriever, and the retriever is
 * always released whatever the outcome.
 */
package me.vd.lib.vdutils.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public final class VideoUrlUtils {

    /**
     * The first frame of a remote video, or null when it cannot be read. Blocks: call off the
     * main thread.
     */
    public static Bitmap getFirstPicByVideoUrl(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one that accepts network URLs; here the map is
            // empty.
            retriever.setDataSource(url, new HashMap<String, String>());
            // Time 0 with OPTION_CLOSEST_SYNC gives the sync frame nearest the start.
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Guarded so an error in release cannot replace the frame or the null already
                // being returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
