package video.downloaderbrowser.app.util

import android.util.Base64

/**
 * The backend sends config data as Base64 of UTF-8 JSON.
 */
object Base64Util {
    @JvmStatic
    fun decode(data: String): String = String(Base64.decode(data, Base64.DEFAULT), Charsets.UTF_8)
}
