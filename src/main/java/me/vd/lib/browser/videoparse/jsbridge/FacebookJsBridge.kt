/*
 * Gives Facebook page scripts a native object named "WsBrige" for reporting videos, shared through
 * the companion exactly like the other bridges. A report carries a video id, owner name and cover
 * URL. These are packed into a VideoTagInfo whose handler is the FacebookWatchParser and then
 * passed to the callback. The page can also hand back script text for the same WebView to run.
 */
package me.vd.lib.browser.videoparse.jsbridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import me.vd.lib.browser.videoparse.FacebookWatchParser
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.browser.videoparse.urlparsor.VideoTagInfo
import me.vd.lib.log.glog.GLog

class FacebookJsBridge(
    val facebookVideoParser: FacebookWatchParser,
    val callback: ParseCallback<VideoTagInfo>
) {

    companion object {
        var jsInterface: FacebookJsInterface? = null

        @Volatile
        var hasAdded = false
    }

    fun inject(webView: WebView) {
        // When hasAdded is true, jsInterface was set in the same block, so the !! holds.
        if (!hasAdded || jsInterface!!.webView != webView) {
            hasAdded = true
            jsInterface = FacebookJsInterface(webView)
            webView.addJavascriptInterface(jsInterface, "WsBrige")
        }
        jsInterface!!.facebookVideoParser = facebookVideoParser
        jsInterface!!.callback = callback
    }

    fun removeInject(webView: WebView) {
        if (hasAdded) {
            jsInterface!!.facebookVideoParser = null
            jsInterface!!.callback = null
        }
    }

    class FacebookJsInterface(val webView: WebView) {
        var facebookVideoParser: FacebookWatchParser? = null
        var callback: ParseCallback<VideoTagInfo>? = null

        @JavascriptInterface
        fun downloadVideo(faceBookVideoId: String, name: String, videoImgUrl: String) {
            GLog.d("downloadVideo $faceBookVideoId, $name, $videoImgUrl")
            val videoTag = VideoTagInfo()
            videoTag.id = faceBookVideoId
            videoTag.coverUrl = videoImgUrl
            videoTag.owner = name
            videoTag.tagHandler = facebookVideoParser
            // Null after removeInject, so the report is only logged.
            callback?.onSuccess(videoTag)
        }

        @JavascriptInterface
        fun loadUrl(jsCode: String) {
            if (jsCode.trimStart().startsWith("javascript:", ignoreCase = true)) {
                webView.loadUrl(jsCode)
            }
        }

    }
}
