/*
 * Fills a PrivateFile's media fields in place from the file at its filePathName and returns
 * nothing. Videos get album and duration through MediaMetadataRetriever, and pictures get width
 * and height from EXIF. Both get the name, the size and a corrected last-modified time. A missing
 * file, or any other mediaType, leaves the object unchanged.
 */
package me.vd.lib.file.manager.media

import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import java.io.File
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import me.vd.lib.vdutils.utils.TimeFormatUtils

class MediaInfoExtractor {
    companion object {
        fun getMediaModelFromPrivateFile(privateFile: PrivateFile) {
            val fileEncActualAbsolutePath = privateFile.filePathName
            val file = File(fileEncActualAbsolutePath)
            // Returns without touching privateFile when the path does not exist.
            if (!file.exists()) return
            if (privateFile.mediaType == "video") {
                val videoRetriever = MediaMetadataRetriever()
                videoRetriever.setDataSource(file.absolutePath)
                privateFile.mediaName = file.name
                privateFile.mediaCreateTime = file.lastModified()
                privateFile.mediaCreateTime =
                    TimeFormatUtils.correctTime(privateFile.mediaCreateTime)
                // A missing album tag becomes an empty string rather than null.
                privateFile.mediaAlbum =
                    videoRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                        ?: ""
                // The duration string is milliseconds; a missing or non-numeric value gives 0.
                privateFile.videoPlayTime =
                    videoRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                privateFile.mediaSize = file.length()
                videoRetriever.release()
            } else if (privateFile.mediaType == "picture") {
                val imageExif = ExifInterface(file.absolutePath)
                privateFile.mediaName = file.name
                privateFile.mediaCreateTime = file.lastModified()
                privateFile.mediaCreateTime =
                    TimeFormatUtils.correctTime(privateFile.mediaCreateTime)
                privateFile.mediaSize = file.length()
                // The width and height come from EXIF tags; a missing tag gives 0.
                privateFile.width =
                    imageExif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                // TAG_IMAGE_LENGTH is the EXIF tag for the image height.
                privateFile.height =
                    imageExif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
            }
        }
    }
}
