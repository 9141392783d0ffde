/*
 * Decodes with the DEFAULT flags, then reads the bytes as UTF-8; malformed Base64 throws
 * IllegalArgumentException.
 */
package video.downloaderbrowser.app.util

import android.util.Base64

/**
 * The backend sends its config data as Base64 text of UTF-8 JSON.
 */
object Base64Util {
    @JvmStatic
    fun decode(encoded: String): String = String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
}
