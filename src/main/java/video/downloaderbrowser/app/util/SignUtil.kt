/*
 * Formats each byte as two hex digits, negative bytes included, so the result is always 32
 * characters.
 */
package video.downloaderbrowser.app.util

import java.security.MessageDigest

object SignUtil {
    /** Lower-case hex MD5 of the UTF-8 text. */
    @JvmStatic
    fun MD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
