package video.downloaderbrowser.app

import android.os.Environment

/**
 * App-wide constants.
 */
object AppConstants {
    /**
     * The device id is also kept in this file on shared storage, so it outlives a reinstall.
     */
    @JvmStatic
    val deviceIdFilePath: String
        get() = Environment.getExternalStorageDirectory().absolutePath + "/.vdmaster/device_id"
}
