/*
 * Builds file-manager MediaModel objects, either from a local file or from a download task. A file
 * is classified by its lowercased extension, so "CLIP.MP4" gives a video with its duration read
 * from disk, and its path, name, modification time and size are copied in. A download task is
 * classified by its download_type, and its remaining fields come from initDownloadTaskModel.
 */
package video.downloaderbrowser.app.util

import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.download.model.task.HLSDownloadTask
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import video.downloaderbrowser.app.media.MediaUtils
import video.downloaderbrowser.app.model.file.initDownloadTaskModel
import java.io.File

object MediaModelFactory {
    /** A local .mp4 as a video, a .jpg as a picture; null for any other file. */
    fun create(file: File): MediaModel? {
        val mediaModel: MediaModel = when (file.extension.lowercase()) {
            "mp4" -> VideoModel().apply { videoPlayTime = MediaUtils.getDurationMillis(file.path) }
            "jpg" -> PictureModel()
            else -> return null
        }
        mediaModel.mediaLocalPath = file.path
        mediaModel.mediaName = file.name
        mediaModel.mediaCreateTime = file.lastModified()
        mediaModel.mediaSize = file.length()
        return mediaModel
    }

    /**
     * download_type 6 gives a PictureModel, 1 a VideoModel, 2 an AudioModel, and any other value a
     * VideoModel. The HLS flag is set only when the result is a video, so an HLS task with type 6
     * stays an unflagged picture.
     */
    fun createMediaModel(task: AbstractDownloadTask): MediaModel {
        var mediaModel: MediaModel
        when (task.browserDownloadTaskModel.download_type) {
            6 -> {
                mediaModel = PictureModel()
            }
            1 -> {
                mediaModel = VideoModel()
            }
            2 -> {
                mediaModel = AudioModel()
            }
            else -> {
                mediaModel = VideoModel()
            }
        }
        if (task is HLSDownloadTask && mediaModel is VideoModel) {
            mediaModel.isHLSVideo = true
        }
        mediaModel.initDownloadTaskModel(task.browserDownloadTaskModel)
        return mediaModel
    }
}
