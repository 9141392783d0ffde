/*
 * RSA-encrypts UTF-8 text and returns it as one line of standard Base64.
 */
package video.downloaderbrowser.app.util

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/** RSA encryption with a public key given as URL-safe Base64 of its X.509 form. */
object CryptoUtils {
    @JvmStatic
    fun encrypt(data: String, publicKey: String): String {
        // The key is read as URL-safe Base64, while the output uses the standard alphabet.
        val keyBytes = Base64.decode(publicKey, Base64.URL_SAFE or Base64.NO_WRAP)
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
        // PKCS#1 padding takes 11 bytes, so a 2048-bit key accepts at most 245 bytes of text;
        // longer text throws.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.encodeToString(cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
