/*
 * A single shared instance compares the content length with the free bytes StatFs reports for the
 * volume holding the download folder.
 */
package me.vd.lib.browser.download

import android.os.StatFs
import me.vd.lib.vdutils.store.StorageManager

/**
 * Whether the download folder's volume has room for a file of the given size.
 */
class StorageChecker private constructor() {

    fun checkStorageEnoughBool(contentLength: Long): Boolean {
        return try {
            // An unknown length of -1 always passes when the folder exists.
            StatFs(StorageManager.getInstance().downloadDirPath).availableBytes >= contentLength
        } catch (e: IllegalArgumentException) {
            // the folder does not exist (yet): its volume cannot be asked
            false
        }
    }

    companion object {
        private val instance = StorageChecker()

        fun getInstance(): StorageChecker = instance
    }
}
