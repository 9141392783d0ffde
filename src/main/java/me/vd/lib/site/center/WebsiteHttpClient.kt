/*
 * Performs asynchronous GET requests with a fixed mobile User-Agent and turns each outcome into
 * exactly one ResultCallback call: the body text on a successful non-empty response, otherwise an
 * error code.
 */
package me.vd.lib.site.center

import android.content.Context
import me.vd.lib.site.center.api.ResultCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

object WebsiteHttpClient {
    /**
     * Shared by every get call; being a var, it can be replaced with another configured client.
     */
    var client: OkHttpClient = OkHttpClient()

    fun get(context: Context, url: String, callback: ResultCallback<String>) {
        val request = Request.Builder().url(url)
        request.header(
            "User-Agent",
            " Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.122 Mobile Safari/537.36"
        )
        val build = request.build()
        // enqueue returns at once; HttpCallback later runs on an OkHttp worker thread, not the
        // main thread.
        client.newCall(build).enqueue(HttpCallback(callback))
    }

    class HttpCallback(private val callback: ResultCallback<String>) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            callback.onError(-1, e.message ?: "")
        }

        /**
         * Network failures and empty bodies both report -1, while HTTP errors report the status,
         * such as 404, with an empty message.
         */
        override fun onResponse(call: Call, response: Response) {
            if (response.isSuccessful) {
                var string = response.body()!!.string()
                if (string.isNotEmpty()) {
                    callback.onSuccess(string)
                } else {
                    callback.onError(-1, "")
                }
            } else {
                callback.onError(response.code(), "")
            }
        }

    }

}
