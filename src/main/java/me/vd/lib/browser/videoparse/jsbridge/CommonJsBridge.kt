/*
 * Exposes a native object named "CommonWsBrige" to page scripts so they can report video URLs,
 * blob creations and m3u8 playlist URLs. The companion holds one interface shared by every bridge
 * instance. inject creates and registers a new interface only on first use or for a different
 * WebView, and each call rebinds the handler and callback to this bridge's own. removeInject
 * clears those references so later reports are dropped, while the object stays registered. Blobs
 * and m3u8 URLs are paired in arrival order, so getM3u8FromBlob can resolve a blob to its
 * playlist.
 */
package me.vd.lib.browser.videoparse.jsbridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.browser.videoparse.urlparsor.VideoTagHandler
import me.vd.lib.browser.videoparse.urlparsor.VideoTagInfo
import me.vd.lib.log.glog.GLog

class CommonJsBridge(
    val videoTagHandler: VideoTagHandler,
    val callback: ParseCallback<VideoTagInfo>
) {

    companion object {
        /**
         * Shared by all instances; the last inject decides which WebView and which handlers are
         * active.
         */
        var jsInterface: CommonJsInterface? = null

        @Volatile
        var hasAdded = false
    }

    fun inject(webView: WebView) {
        // When hasAdded is true, jsInterface was set in the same block, so the !! holds.
        if (!hasAdded || jsInterface!!.webView != webView) {
            hasAdded = true
            jsInterface = CommonJsInterface(webView)
            webView.addJavascriptInterface(jsInterface, "CommonWsBrige")
        }
        jsInterface!!.videoTagHandler = videoTagHandler
        jsInterface!!.callback = callback
    }

    fun removeInject(webView: WebView) {
        if (hasAdded) {
            jsInterface!!.videoTagHandler = null
            jsInterface!!.callback = null
        }
    }

    class CommonJsInterface(val webView: WebView) {
        var videoTagHandler: VideoTagHandler? = null
        var callback: ParseCallback<VideoTagInfo>? = null
        var blobs = ArrayList<String>()
        var blobAndM3u8Map = HashMap<String, String>()

        /**
         * Returns null for a blob that has not been paired with a playlist yet.
         */
        fun getM3u8FromBlob(blob: String): String? {
            return blobAndM3u8Map[blob]
        }

        @JavascriptInterface
        fun downloadVideo(url: String, imgUrl: String?) {
            GLog.d("$this url = $url, imgUrl = $imgUrl")
            val videoTag = VideoTagInfo()
            videoTag.videoUrl = url
            imgUrl?.let {
                videoTag.coverUrl = it
            }
            videoTag.tagHandler = videoTagHandler
            // Null after removeInject, so the report is only logged.
            callback?.onSuccess(videoTag)
        }

        @JavascriptInterface
        fun updateScrollState(str: String?) {
            str?.let {
                GLog.d("$str")
            }
        }

        /**
         * Pairs the URL with the earliest reported blob that has no playlist yet, and ignores
         * repeated URLs. For example, with blobs [b1, b2] and b1 already mapped to m1, reporting
         * m2 maps b2 to m2; a URL reported when no blob is free is discarded.
         */
        @JavascriptInterface
        fun reportM3u8(url: String) {
            GLog.d("reportM3u8 $url")
            if (blobAndM3u8Map.containsValue(url)) {
                return
            }
            for (blob in blobs) {
                if (!blobAndM3u8Map.containsKey(blob)) {
                    blobAndM3u8Map[blob] = url
                    break
                }
            }
        }

        @JavascriptInterface
        fun reportCreatBlob(url: String) {
            GLog.d("reportCreatBlob $url")
            // Skipping duplicates keeps each blob in the list once, in report order, which
            // reportM3u8 relies on for pairing.
            if (!blobs.contains(url)) {
                blobs.add(url)
            }
        }

    }
}
