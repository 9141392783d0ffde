package video.downloaderbrowser.app

import android.os.Environment

/**
 * Shared-storage folders the WhatsApp status list reads.
 */
object StoragePaths {
    /** The shared storage root with a trailing "/": the configured status folders are relative to it. */
    @JvmStatic
    val prefix: String
        get() = Environment.getExternalStorageDirectory().absolutePath + "/"

    /** WhatsApp's status folder, scanned when the config names none. */
    @JvmStatic
    val root: String
        get() = prefix + "WhatsApp/Media/.Statuses/"
}
