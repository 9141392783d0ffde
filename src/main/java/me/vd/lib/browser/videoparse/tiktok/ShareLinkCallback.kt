/*
 * Reads a fetched share page and hands its body to TikTokUrlParser.parseVideoUrl. The extracted
 * address goes to the callback. A non-2xx status reports its code, and a network failure reports
 * -1 with the message.
 */
package me.vd.lib.browser.videoparse.tiktok

import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 视频分享链接响应回调
 */
class ShareLinkCallback(
    private val parser: TikTokUrlParser,
    private val callback: ParseCallback<String>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback.onError(-1, e.message ?: "")
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val body = response.body()!!.string()
            val videoUrl = parser.parseVideoUrl(body)
            
            // parseVideoUrl turns every extraction failure into an empty string, so emptiness is
            // the only failure signal here.
            if (videoUrl.isNotEmpty()) {
                callback.onSuccess(videoUrl)
            } else {
                callback.onError(-1, "")
            }
        } else {
            callback.onError(response.code(), "")
        }
    }
}
