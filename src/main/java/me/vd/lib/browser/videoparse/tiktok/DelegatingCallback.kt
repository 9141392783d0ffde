/*
 * Forwards each success URL and each error code and message unchanged to the wrapped
 * ParseCallback.
 */
package me.vd.lib.browser.videoparse.tiktok

import me.vd.lib.browser.videoparse.urlparsor.ParseCallback

class DelegatingCallback(private val originalCallback: ParseCallback<String>) : ParseCallback<String> {
    override fun onSuccess(videoUrl: String) {
        originalCallback.onSuccess(videoUrl)
    }

    override fun onError(errorCode: Int, errorMsg: String) {
        originalCallback.onError(errorCode, errorMsg)
    }
}
