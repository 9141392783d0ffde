/*
 * Creates the video, picture and audio download folders.
 */
package video.downloaderbrowser.app.startup

import me.vd.lib.vdutils.store.StorageManager
import java.io.File

/**
 * Work done once when the application starts, after the settings and the language are ready.
 */
object StartupTasks {
    @JvmStatic
    fun run() {
        // The download folders the download library writes into.
        val downloadDir = StorageManager.getInstance().downloadDirPath
        // mkdirs returns false when the folder already exists, and that result is not checked; the
        // path is joined with no separator, so downloadDirPath must end in "/".
        for (sub in arrayOf("video/", "picture/", "audio/")) {
            File(downloadDir + sub).mkdirs()
        }
    }
}
