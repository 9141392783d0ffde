/*
 * Gives the TikTok controller script a native object named "TikTokWsBrige", shared through the
 * companion like the other bridges. Each reported URL becomes a VideoTagInfo whose handler is the
 * TikTokVideoParser, which also acts as the callback. The page can hand back javascript: code to
 * run in the same WebView.
 */
package me.vd.lib.browser.videoparse.jsbridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import me.vd.lib.browser.videoparse.TikTokVideoParser
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.browser.videoparse.urlparsor.VideoTagInfo
import me.vd.lib.log.glog.GLog

class TikTokJsBridge(
    val tikTokVideoParser: TikTokVideoParser,
    val callback: ParseCallback<VideoTagInfo>
) {

    companion object {
        var jsInterface: TikTokJsInterface? = null

        @Volatile
        var hasAdded = false
    }

    fun inject(webView: WebView) {
        // When hasAdded is true, jsInterface was set in the same block, so the !! holds.
        if (!hasAdded || jsInterface!!.webView != webView) {
            hasAdded = true
            jsInterface = TikTokJsInterface(webView)
            webView.addJavascriptInterface(jsInterface, "TikTokWsBrige")
        }
        jsInterface!!.tikTokVideoParser = tikTokVideoParser
        jsInterface!!.callback = callback
    }

    fun removeInject(webView: WebView) {
        if (hasAdded) {
            jsInterface!!.tikTokVideoParser = null
            jsInterface!!.callback = null
        }
    }

    class TikTokJsInterface(val webView: WebView) {
        var tikTokVideoParser: TikTokVideoParser? = null
        var callback: ParseCallback<VideoTagInfo>? = null
        /**
         * Only videoUrl is filled in. The attached parser later turns it into a single NORMAL
         * entry, and a null callback after removeInject drops the report.
         */
        @JavascriptInterface
        fun downloadVideo(url: String) {
            GLog.d("downloadVideo $url")
            val videoTag = VideoTagInfo()
            videoTag.videoUrl = url
            videoTag.tagHandler = tikTokVideoParser
            callback?.onSuccess(videoTag)
        }

        @JavascriptInterface
        fun loadUrl(jsCode: String) {
            // Same filter as the Facebook bridge: only text that starts with "javascript:" after
            // leading whitespace, in any letter case, is loaded.
            if (jsCode.trimStart().startsWith("javascript:", ignoreCase = true)) {
                webView.loadUrl(jsCode)
            }
        }

        @JavascriptInterface
        fun updateScrollState(str: String?, eventType: String?) {
            // Scroll state reports are ignored here.
        }
    }
}
