/*
 * Generic video detection for any page: JavaScript loaded from app assets is run in a WebView
 * through CommonJsBridge, which is given this object as both its ParseCallback and its
 * VideoTagHandler. Results reaching onSuccess are forwarded to the listener stored by injectJs;
 * before injectJs has run, that listener is null and results are dropped. handleVideoTag turns a
 * tag into a single normal-definition VideoInfo without any network work.
 */
package me.vd.lib.browser.videoparse

import android.webkit.WebView

import me.vd.lib.browser.R
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.videoparse.jsbridge.CommonJsBridge
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.browser.videoparse.urlparsor.VideoDefinitionType
import me.vd.lib.browser.videoparse.urlparsor.VideoInfo
import me.vd.lib.browser.videoparse.urlparsor.VideoTagHandler
import me.vd.lib.browser.videoparse.urlparsor.VideoTagInfo
import me.vd.lib.browser.videoparse.urlparsor.VideoTagInfoListener
import me.vd.lib.log.glog.GLog

import java.io.ByteArrayOutputStream

class CommonVideoParser : ParseCallback<VideoTagInfo>, VideoTagHandler {

    private var listener: VideoTagInfoListener? = null

    private val jsBridge = CommonJsBridge(this,this)

    fun initJsBridge(webView: WebView) {
        jsBridge.inject(webView)
    }

    fun releaseBridge(webView: WebView){
        jsBridge.removeInject(webView)
    }

    /**
     * Scripts run as javascript: URLs in this order: the optional extra script, then
     * CommonController.js, then the injectCommonControl() call, which is issued only after the
     * controller script is loaded.
     */
    fun injectJs(view: WebView, listener: VideoTagInfoListener, forVideoError: Boolean) {
        GLog.d("inject common watch")
        if (forVideoError) {
            view.loadUrl("javascript: ${loadScript(forVideoError)}")
        }
        view.loadUrl("javascript: ${loadCommonControllerScript()}")
        view.loadUrl("javascript: injectCommonControl()")
        // Each call replaces the listener, so only the most recent caller receives onSuccess
        // results.
        this.listener = listener
    }

    /**
     * With forVideoError true it reads inject.js, otherwise injectForCannotPlay.js. The whole
     * asset is read in 1024-byte chunks until read returns 0 or -1, then decoded with the platform
     * default charset.
     */
    private fun loadScript(forVideoError: Boolean): String {
        val inputStream = BrowserManager.instance.context!!.assets.open(
            if (forVideoError) {
                "inject.js"
            } else {
                "injectForCannotPlay.js"
            }
        )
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

    /**
     * Uses the same chunked read as loadScript, fixed to CommonController.js; BrowserManager's
     * context must be set, or the !! throws.
     */
    private fun loadCommonControllerScript(): String {
        val inputStream = BrowserManager.instance.context!!.assets.open("CommonController.js")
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


    override fun getHandlerName(): String = BrowserManager.instance.context!!.getString(R.string.title_dialog_common_video)

    /**
     * The tag's own URL is returned as one NORMAL entry with an empty key and size 0, and
     * sizeListener is not called.
     */
    override fun handleVideoTag(
        tagInfo: VideoTagInfo,
        sizeListener: VideoTagHandler.VideoSizeListener
    ): MutableList<VideoInfo> {
        val videoInfos: MutableList<VideoInfo> = ArrayList()
        videoInfos.add(VideoInfo(tagInfo.videoUrl, "", VideoDefinitionType.NORMAL, 0))
        return videoInfos
    }

    override fun isByUserClick(): Boolean {
        return false
    }

}
