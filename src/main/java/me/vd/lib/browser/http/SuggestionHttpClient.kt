/*
 * Sends an asynchronous GET through the shared OkHttpClient and reports the result to
 * SuggestionResponseCallback on OkHttp's dispatcher thread, not the main thread. A successful
 * response passes its body text, or an empty string when there is no body. A response outside 2xx
 * passes its HTTP code with an empty message. Network errors pass -1 with the exception message.
 */
package me.vd.lib.browser.http

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
定义OkHttp，输出HttpClient请求类，提供get
 */
object SuggestionHttpClient {
    /**
     * Because this is a var, it can be replaced, and each request uses whichever client is set
     * when request is called.
     */
    var okHttpClient: OkHttpClient = OkHttpClient()
    fun request(url: String, callback: SuggestionResponseCallback<String>) {
        okHttpClient.newBuilder().connectTimeout(10, TimeUnit.SECONDS)
        okHttpClient.newBuilder().readTimeout(10, TimeUnit.SECONDS)

        val request: Request = Request.Builder().url(url).build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // If the exception carries no message, onFail is not called at all and the caller
                // hears nothing.
                e.message?.let { callback.onFail(-1, it) }

            }

            override fun onResponse(call: Call, response: Response) {
                // isSuccessful covers codes 200 to 299; a 404, for example, becomes onFail(404,
                // "").
                if(response.isSuccessful){
                    val body = response.body()?.string() ?: ""
                    callback.onSuccess(body)
                }else{
                    callback.onFail(response.code(), "")
                }
            }

        })
    }

    interface SuggestionResponseCallback<T> {
        fun onSuccess(res: T?)
        fun onFail(code: Int, msg: String?)
    }
}
