package video.downloaderbrowser.app.util

import java.util.UUID

/**
 * Signs a request: the parameters sorted by name as key=value pairs, then nonceStr, timestamp
 * and the key, hashed with MD5.
 */
object SignHelper {
    /** The signing key is not in this source; set the real one here. */
    const val SIGN_KEY = "YOUR_SIGN_KEY"

    @JvmStatic
    fun generateNonce(): String = UUID.randomUUID().toString().replace("-", "")

    @JvmStatic
    fun sign(params: Map<String, String>, key: String, nonce: String, timestamp: String): String {
        val text = params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" } +
            "&nonceStr=$nonce&timestamp=$timestamp&key=$key"
        return SignUtil.MD5(text).uppercase()
    }
}
