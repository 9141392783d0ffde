/*
 * Reports the URL of the request OkHttp finally answered, not anything in the body. With OkHttp's
 * default redirect following, that is the resolved link. A non-2xx status reports its code, and a
 * network failure reports -1.
 */
package me.vd.lib.browser.videoparse.tiktok

import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class RedirectCallback(
    private val callback: ParseCallback<String>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback.onError(-1, e.message ?: "")
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val oriLink = response.request().url().toString()
            callback.onSuccess(oriLink)
        } else {
            callback.onError(response.code(), "")
        }
    }
}
