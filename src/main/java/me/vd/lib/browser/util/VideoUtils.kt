/*
 * Helpers for local videos: reading a file's duration in milliseconds through
 * MediaMetadataRetriever, and building a file name from a title plus a timestamp.
 */
package me.vd.lib.browser.util

import android.media.MediaMetadataRetriever

import me.vd.lib.vdutils.utils.TimeFormatUtils
import me.vd.lib.vdutils.utils.UrlUtils

object VideoUtils {
    fun getVideoDuration(filePath: String?): Long {
        // Null, empty or blank paths return 0 without creating a retriever.
        if (filePath.isNullOrBlank()) {
            return 0
        }
        val retriever = MediaMetadataRetriever()
        // If setDataSource throws, for example on an unreadable file, the duration text falls back
        // to "0".
        val duration: String = try {
            retriever.setDataSource(filePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } catch (e: Exception) {
            "0"
        }
        retriever.release()
        return duration.toLong()
    }

    /**
     * 视频名称：合法化后的title（最长180个字符） + _ + MMDDHHMMSS 格式的当前时间
     *
     */
    fun onNameVideo(
        title: String
    ): String {
        var outName = UrlUtils.generateValidFileName(title)
        // Names longer than 180 characters are cut to their first 180 before the suffix is added.
        if (outName.length > 180) {
            outName = outName.substring(0, 180)
        }
        val builder = StringBuilder()
        builder.append(outName)
        builder.append("_")
        builder.append(TimeFormatUtils.getTimeFormatMMDDHHMMSS(System.currentTimeMillis()))
        return builder.toString()
    }
}
