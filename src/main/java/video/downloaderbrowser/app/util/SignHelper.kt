/*
 * Builds request signatures; generateNonce supplies the per-request nonce that is passed to sign.
 */
package video.downloaderbrowser.app.util

import me.vd.lib.vdutils.utils.HashUtils
import java.util.UUID

/**
 * Signs backend requests: MD5 of the fields sorted by name as k=v joined by '&', then the nonce,
 * the timestamp and the key.
 */
object SignHelper {
    /** The maker's signing key is not part of this source (set the real one here); the backend stand-in does not check it. */
    const val SIGN_KEY = "YOUR_SIGN_KEY"

    /**
     * A random UUID without its dashes: 32 hex characters.
     */
    @JvmStatic
    fun generateNonce(): String = UUID.randomUUID().toString().replace("-", "")

    @JvmStatic
    fun sign(params: Map<String, String>, key: String, nonce: String, timestamp: String): String {
        // Keys sort in String order, so {b=2, a=1} gives "a=1&b=2&nonceStr=…"; an empty map makes
        // the text start with "&nonceStr".
        val text = params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        return HashUtils.toMD5("$text&nonceStr=$nonce&timestamp=$timestamp&key=$key")
    }
}
