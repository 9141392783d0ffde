/*
 * Extension functions that link a MediaModel to download tasks. initDownloadTaskModel copies
 * fields from a BrowserDownloadTask into the media model. The lookup helpers scan
 * BrowserDownloadManager's currentDownloadList and return the first task whose id string equals
 * mediaId.
 */
package video.downloaderbrowser.app.model.file

import me.vd.lib.download.BrowserDownloadTask
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.model.DownloadTaskStatus
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.file.manager.model.file.MediaModel

// download_type: 2 = audio, 6 = picture, anything else is treated as video
fun MediaModel.initDownloadTaskModel(downloadTaskModel: BrowserDownloadTask) {
    // Stored as a string so the lookups below can match it with it.id.toString().
    mediaId = downloadTaskModel.id.toString()
    mediaType = when (downloadTaskModel.download_type) {
        1 -> "video"
        2 -> "audio"
        6 -> "picture"
        else -> "video"
    }
    mediaCreateTime = downloadTaskModel.create_date.time
    mediaSize = downloadTaskModel.bytes_total
    mediaName = downloadTaskModel.filename
    mediaLocalPath = downloadTaskModel.dest_path
    mediaAlbum = downloadTaskModel.orig_page_url
}

/**
 * Returns null when the list is null, no task matches, or the matched task has no
 * browserDownloadTaskModel.
 */
fun MediaModel.getMediaUrl():String?{
    BrowserDownloadManager.getInstance().currentDownloadList?.firstOrNull {
        it.id.toString() == this.mediaId
    }?.browserDownloadTaskModel?.let {
        return it.source_url
    }
    return null
}

val MediaModel.downloadState: Int?
    @JvmName("downloadStateOf") get() = getDownloadState()

// Falls back to status 4 when no matching download task is found
fun MediaModel.getDownloadState(): Int? {
    // The COMPLETED fallback also covers a null list, a task without a model, and a null
    // download_status.
    return BrowserDownloadManager.getInstance().currentDownloadList?.firstOrNull {
        it.id.toString() == this.mediaId
    }?.browserDownloadTaskModel?.download_status ?: DownloadTaskStatus.COMPLETED

}

fun MediaModel.getDownloadTask(): AbstractDownloadTask? {
    return BrowserDownloadManager.getInstance().currentDownloadList?.firstOrNull {
        it.id.toString() == this.mediaId
    }
}

fun MediaModel.getDownloadTaskModel(): BrowserDownloadTask? {
    return BrowserDownloadManager.getInstance().currentDownloadList?.firstOrNull {
        it.id.toString() == this.mediaId
    }?.browserDownloadTaskModel
}
