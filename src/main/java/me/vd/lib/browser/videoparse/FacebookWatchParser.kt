/*
 * Detects videos on Facebook watch pages and resolves their direct file URLs. injectJs loads
 * fbController.js only on pages whose URL contains facebook.com/watch, and it stores the listener
 * that onSuccess forwards tags to. handleVideoTag fetches the watch page for the tag's id and
 * finds the HD and SD source URLs in the gzip-decoded HTML. Sizes still at 0 are then filled in
 * through header requests, and each one is reported through the size listener.
 */
package me.vd.lib.browser.videoparse

import android.webkit.WebView

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream

import me.vd.lib.browser.R
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.browser.videoparse.jsbridge.FacebookJsBridge
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.browser.videoparse.urlparsor.VideoDefinitionType
import me.vd.lib.browser.videoparse.urlparsor.VideoInfo
import me.vd.lib.browser.videoparse.urlparsor.VideoTagHandler
import me.vd.lib.browser.videoparse.urlparsor.VideoTagInfo
import me.vd.lib.browser.videoparse.urlparsor.VideoTagInfoListener
import me.vd.lib.download.utils.UrlInfo
import me.vd.lib.log.glog.GLog
import me.vd.lib.vdutils.store.StorageManager

import okhttp3.Call
import okhttp3.Headers

/**
 * @Despciption	解析Facebook的watch视频
 */

class FacebookWatchParser : ParseCallback<VideoTagInfo>, VideoTagHandler {
    private var listener: VideoTagInfoListener? = null

    private val jsBridge = FacebookJsBridge(this,this)
    fun initJsBridge(webView: WebView) {
        jsBridge.inject(webView)
    }

    fun releaseBridge(webView: WebView){
        jsBridge.removeInject(webView)
    }

    /**
     * Returns whether the scripts were injected; on other pages nothing is loaded and the previous
     * listener is kept.
     */
    fun injectJs(view: WebView, listener: VideoTagInfoListener): Boolean {
        val url = view.url;
        if (url != null && url.contains("facebook.com/watch")) {
            GLog.d("inject fb watch")
            view.loadUrl("javascript: ${loadController()}")
            view.loadUrl("javascript: setCss()")
            view.loadUrl("javascript: injectControl()")
            this.listener = listener
            return true
        }
        return false
    }

    /**
     * Reads fbController.js fully in 1024-byte chunks and decodes it with the platform default
     * charset; BrowserManager's context must be set.
     */
    private fun loadController(): String {
        val inputStream = BrowserManager.instance.context!!.assets.open("fbController.js")
        val buffer = ByteArray(1024)
        val bos = ByteArrayOutputStream()
        var len = 0
        while (true) {
            len = inputStream.read(buffer)
            if (len > 0) {
                bos.write(buffer, 0, len)
            } else {
                break
            }
        }
        return bos.toString()
    }

    override fun onSuccess(tagInfo: VideoTagInfo) {
        listener?.onVideoTagInfoGet(tagInfo)
    }


    /**
     * Does blocking network I/O. On Android's main thread the request throws, the exception is
     * caught, and an empty list is returned.
     */
    override fun handleVideoTag(
        tagInfo: VideoTagInfo,
        sizeListener: VideoTagHandler.VideoSizeListener
    ): MutableList<VideoInfo> {
        return parseVideoTags(tagInfo, sizeListener)
    }

    private fun parseVideoTags(
        tagInfo: VideoTagInfo,
        sizeListener: VideoTagHandler.VideoSizeListener
    ): MutableList<VideoInfo> {
        // A hyphen followed by 8 to 20 digits at the end of owner is matched, so
        // "page-name-1234567890" becomes "1234567890"; owners without such a tail stay unchanged.
        val matcher =
            Pattern.compile("(-)[0-9]{8,20}$").matcher(tagInfo.owner)
        if (matcher.find()) {
            val userId = matcher.group()
            tagInfo.owner = userId.substring(1)
            GLog.d("matcher userId ${tagInfo.owner}")
        }
        val url =
            "https://www.facebook.com/watch/?v=${tagInfo.id}/"
        try {
            val watchUrl = URL(url)
            val conn: HttpURLConnection = watchUrl.openConnection() as HttpURLConnection
            // The body is always unwrapped with GZIPInputStream below, so a reply that is not gzip
            // throws there and ends in the catch with an empty list.
            conn.addRequestProperty("host", "www.facebook.com")
            conn.addRequestProperty("cookie", "locale=en_US")
            conn.addRequestProperty(
                "user-agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.89 Safari/537.36"
            )
            conn.addRequestProperty("accept-encoding", "gzip")
            conn.requestMethod = "GET"
            // Any status other than 200 skips parsing and falls through to the empty list at the
            // end.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val gzinput = GZIPInputStream(conn.content as InputStream)
                val bos = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                var len: Int
                while (gzinput.read(buffer, 0, buffer.size).also { len = it } > 0) {
                    bos.write(buffer, 0, len)
                }
                val receivedData = bos.toByteArray()
                val responseString = String(receivedData, charset("utf-8"))
                // The no-rate-limit key is preferred, and the plain key is searched only when it
                // is absent; -1 means neither key was found.
                var hdPos = responseString.indexOf(hdNoRateLimitKey)
                if (hdPos < 0) {
                    hdPos = responseString.indexOf(hdKey)
                }
                var sdPos = responseString.indexOf(sdNoRateLimitKey)
                if (sdPos < 0) {
                    sdPos = responseString.indexOf(sdKey)
                }
                val videoInfos: MutableList<VideoInfo> =
                    ArrayList()
                // HD is added before SD, so when both are found the list is ordered HIGH, then
                // NORMAL.
                addVideoUrl(
                    hdPos,
                    responseString,
                    videoInfos,
                    VideoDefinitionType.HIGH
                )
                addVideoUrl(
                    sdPos,
                    responseString,
                    videoInfos,
                    VideoDefinitionType.NORMAL
                )
                // Sizes arrive later through callbacks, so the returned entries may still have
                // size 0.
                if (videoInfos.isNotEmpty()) {
                    requestVideoSizes(videoInfos, sizeListener)
                }
                gzinput.close()
                bos.close()
                return videoInfos
            }
        } catch (e: Exception) {
            GLog.d("get fabo watch info error = ${e.message}")
        }
        return ArrayList()
    }

    /**
     * Only entries whose size is still 0 are requested, each with the stored cookies for its URL,
     * using an empty string for a null URL.
     */
    private fun requestVideoSizes(
        videoInfos: MutableList<VideoInfo>,
        sizeListener: VideoTagHandler.VideoSizeListener
    ) {
        for (videoInfo in videoInfos) {
            if (videoInfo.videoSize == 0L) {
                UrlInfo.requestUrlHeaderInfo(
                    videoInfo.videoUrl,
                    BrowserDownloadHelper.getInstance().getCookieString(videoInfo.videoUrl ?: ""),
                    object : UrlInfo.HeaderCallback {
                        override fun onFailure(call: Call?, exception: IOException?) {
                            if (exception != null) {
                                GLog.d("error get video size = ${exception.message}")
                            }
                        }

                        // The parsed Content-Length is written into the same VideoInfo object that
                        // was already returned, and then that entry is reported. Failures are only
                        // logged, so the size stays 0.
                        override fun onResponse(call: Call?, response: Headers?) {
                            if (response != null) {
                                val contentLength: String? =
                                    response.get("Content-Length")
                                val length =
                                    StorageManager.getInstance().parseContentLength(contentLength)
                                videoInfo.videoSize = length
                                sizeListener.onVideoSizeParsed(videoInfo)
                            }
                        }

                    }
                )
            }
        }
    }

    private fun addVideoUrl(
        hdPos: Int,
        responseString: String,
        videoInfos: MutableList<VideoInfo>,
        definitionType: VideoDefinitionType
    ) {
        var urlStart = hdPos
        if (urlStart > 0) {
            // If no quote follows the key, indexOf gives -1 and urlStart becomes 0, which the
            // check below rejects.
            urlStart = responseString.indexOf("\"", urlStart) + 1
            val urlEnd = responseString.indexOf("\"", urlStart)
            if (urlStart > 0 && urlEnd > hdPos) {
                var videoUrl = responseString.substring(urlStart, urlEnd)
                GLog.d("video Url = $videoUrl")
                val key = StringBuilder("FaceBook_")
                key.append(videoUrl.substring(videoUrl.length - 8, videoUrl.length))
                videoInfos.add(VideoInfo(videoUrl, key.toString(), definitionType, 0))
            }
        }
    }

    companion object {
        private val sdNoRateLimitKey = "sd_src_no_ratelimit"
        private val hdNoRateLimitKey = "hd_src_no_ratelimit"
        private val hdKey = "hd_src"
        private val sdKey = "sd_src"
    }

    override fun isByUserClick(): Boolean = true

    override fun getHandlerName(): String = BrowserManager.instance.context!!.getString(R.string.title_dialog_facebook_watch)

}
