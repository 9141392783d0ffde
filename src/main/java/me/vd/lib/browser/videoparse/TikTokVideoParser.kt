/*
 * Detects TikTok pages in a WebView, injects a controller script from the app's assets, and turns
 * the video URLs that script reports back into download entries. The bridge's native interface
 * calls onSuccess, which passes each VideoTagInfo to the listener stored by the last matching
 * injectJs call. The same object is also the tag handler attached to each report, so
 * handleVideoTag later turns the tag into download options. initJsBridge registers the native
 * interface that these reports arrive through, and releaseBridge detaches this parser from it.
 */
package me.vd.lib.browser.videoparse

import android.webkit.WebView
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.videoparse.jsbridge.TikTokJsBridge
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.browser.videoparse.urlparsor.VideoDefinitionType
import me.vd.lib.browser.videoparse.urlparsor.VideoInfo
import me.vd.lib.browser.videoparse.urlparsor.VideoTagHandler
import me.vd.lib.browser.videoparse.urlparsor.VideoTagInfo
import me.vd.lib.browser.videoparse.urlparsor.VideoTagInfoListener
import me.vd.lib.log.glog.GLog
import java.io.ByteArrayOutputStream

class TikTokVideoParser : ParseCallback<VideoTagInfo>, VideoTagHandler {

    companion object {
        private const val SD_SRC_NO_RATELIMIT = "sd_src_no_ratelimit"
        private const val HD_SRC_NO_RATELIMIT = "hd_src_no_ratelimit"
        private const val HD_SRC = "hd_src"
        private const val SD_SRC = "sd_src"
    }

    /**
     * This object is passed as both parser and callback, so reports from the page come back to
     * onSuccess here.
     */
    private val jsBridge = TikTokJsBridge(this, this)
    /**
     * Stays null until injectJs matches a TikTok URL; reports that arrive earlier are dropped by
     * the safe call in onSuccess.
     */
    private var resultListener: VideoTagInfoListener? = null

    fun initJsBridge(webView: WebView) {
        jsBridge.inject(webView)
    }

    fun releaseBridge(webView: WebView) {
        jsBridge.removeInject(webView)
    }

    /**
     * Returns true only when the current URL contains "tiktok.com". A null URL or any other host
     * returns false and leaves the stored listener unchanged.
     */
    fun injectJs(view: WebView, listener: VideoTagInfoListener): Boolean {
        val url = view.url
        url?.let {
            if (it.contains("tiktok.com")) {
                GLog.d("inject tiktok")
                // The whole asset file is evaluated first, so whatever it defines exists before
                // injectTikTokControl is called on the next line.
                view.loadUrl("javascript: ${loadTikTokScript()}")
                view.loadUrl("javascript: injectTikTokControl()")
                resultListener = listener
                return true
            }
        }
        return false
    }

    /**
     * Needs BrowserManager's context to be set, otherwise the !! throws. Reads in 1024-byte chunks
     * until read returns 0 or -1; for example, 2500 bytes are copied as 1024, 1024 and 452.
     */
    private fun loadTikTokScript(): String {
        val context = BrowserManager.instance.context!!

        val input = context.assets.open("tiktokController.js")
        var readLength = 0
        val buffer = ByteArray(1024)
        val bos = ByteArrayOutputStream()


        while (input.read(buffer).also {
                readLength = it
            } > 0) {
            bos.write(buffer, 0, readLength)
        }
        return bos.toString()
    }

    override fun onSuccess(result: VideoTagInfo) {
        resultListener?.onVideoTagInfoGet(result)
    }

    override fun onError(code: Int, message: String) {
        super<ParseCallback>.onError(code, message)
    }

    override fun getHandlerName(): String {
        // Same context precondition as loadTikTokScript.
        return BrowserManager.instance.context!!.getString(R.string.title_dialog_tiktok_video)
    }

    /**
     * Always returns a one-element list built from tagInfo.videoUrl with NORMAL definition,
     * whatever the tag holds.
     */
    override fun handleVideoTag(
        tagInfo: VideoTagInfo,
        sizeListener: VideoTagHandler.VideoSizeListener
    ): List<VideoInfo>? {
        val result = mutableListOf<VideoInfo>()
        result.add(
            VideoInfo(
                tagInfo.videoUrl,
                "",
                VideoDefinitionType.NORMAL,
                0
            )
        )
        return result
    }

    override fun isByUserClick(): Boolean {
        return false
    }

}
