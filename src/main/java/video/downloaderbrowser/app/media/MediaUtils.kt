/*
 * Reads a media file's duration in milliseconds with MediaMetadataRetriever, returning 0 for a
 * blank path, a missing duration key or any failure to open the file.
 */
package video.downloaderbrowser.app.media

import android.media.MediaMetadataRetriever

object MediaUtils {
    @JvmStatic
    fun getDurationMillis(filePath: String?): Long {
        if (filePath.isNullOrBlank()) return 0

        val retriever = MediaMetadataRetriever()
        val durationStr = try {
            retriever.setDataSource(filePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0"
        } catch (e: Exception) {
            "0"
        }
        // The try yields a value instead of returning, so release runs on both the success and
        // failure paths.
        retriever.release()
        return durationStr.toLong()
    }
}
