package video.downloaderbrowser.app.util

import java.io.File
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.download.model.task.HLSDownloadTask
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import video.downloaderbrowser.app.media.VideoDurationReader
import video.downloaderbrowser.app.model.file.initDownloadTaskModel

object DownloadTaskMapper {
    fun toMediaModel(task: AbstractDownloadTask): MediaModel {
        var mediaModel: MediaModel
        // Types 6, 1 and 2 give picture, video and audio, and any other type falls back to video.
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
        // Only a video model is flagged, so an HLS picture or audio task stays unflagged.
        if (task is HLSDownloadTask && mediaModel is VideoModel) {
            mediaModel.isHLSVideo = true
        }
        mediaModel.initDownloadTaskModel(task.browserDownloadTaskModel)
        return mediaModel
    }

    /**
     * A copied .mp4 or .jpg file as a video or picture model; null for any other name.
     */
    fun create(file: File): MediaModel? {
        val mediaModel = if (file.name.endsWith(".mp4")) {
            VideoModel().also { it.videoPlayTime = VideoDurationReader.getVideoDuration(file.path) }
        } else if (file.name.endsWith(".jpg")) {
            PictureModel()
        } else {
            return null
        }
        mediaModel.mediaId = file.path
        mediaModel.mediaName = file.name
        mediaModel.mediaLocalPath = file.path
        mediaModel.mediaSize = file.length()
        mediaModel.mediaCreateTime = file.lastModified()
        return mediaModel
    }
}
