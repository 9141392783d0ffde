package me.vd.lib.browser.base

import android.app.Activity
import android.content.Context

import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader

/**
 * Static helpers for analytics events and for forwarding browser actions to the host callbacks
 * held by BrowserManager.
 */
class BrowserBaseHelper {

    /**
     * The analytics helpers put string parameters into a map and send it with an event name to the
     * IDataTracker that ServiceLoader finds. They do nothing when no tracker is registered. The
     * handle helpers read the current callback from BrowserManager.instance on each call, so they
     * follow whichever callback was set last. With no callback, the Unit helpers do nothing,
     * handleFilterDownloadUrl returns true and handleCustomDownloadAction returns false. PageIds
     * holds page name constants and maps main tab indexes to them.
     */
    companion object {
        fun onDT_back(page_ID: String, item_ID: String) {
            // Key names are sent to the tracker exactly as written, including their casing.
            val params = HashMap<String, String>()
            params["page_ID"] = page_ID
            params["item_ID"] = item_ID
            val logger: IDataTracker? = ServiceLoader.load(IDataTracker::class.java)
            logger?.logEvent("back", params)
        }

        // 统计下载
        fun onDT_click_video_download(
            website_type: String,
            content_type: String,
            page_ID: String,
            item_ID: String,
            chanelId: String = "",// 频道id
            previousPage: String = "", // 上一级页面
            previousPageId: String = "", // 上一级页面ID
            previousVideoId: String = "" // 上一级页面的视频ID
        ) {
            // All eight keys are always sent, and omitted optional arguments go out as empty
            // strings. Note that the chanelId argument is stored under the key channelID.
            val params = HashMap<String, String>()
            params["website_type"] = website_type
            params["content_type"] = content_type
            params["page_ID"] = page_ID
            params["item_ID"] = item_ID
            params["Previouspage"] = previousPage
            params["Previouspage_id"] = previousPageId
            params["Previousvideo_id"] = previousVideoId
            params["channelID"] = chanelId

            val logger: IDataTracker? = ServiceLoader.load(IDataTracker::class.java)
            logger?.logEvent("click_video_download", params)

        }

        // 统计网页浏览器事件
        fun onDTInBrowser(eventName: String = "", item_ID: String = "") {
            // item_ID is the only parameter; calling with the defaults sends an empty event name
            // and an empty item id.
            val param = LinkedHashMap<String, String>()
            param["item_ID"] = item_ID
            val logger = ServiceLoader.load(IDataTracker::class.java)
            logger?.logEvent(eventName, param)
        }

        interface PageIds {
            companion object {
                val MAIN: String = "MAIN"
                val FILE: String = "FILE"
                val REWARD: String = "REWARD"
                val CHANNEL: String = "CHANNEL"
                val VIDEO_PLAY: String = "VIDEO_PLAY"
                val SEARCH: String = "SEARCH"
                val WEB_BROWSER: String = "WEB_BROWSER"
                /**
                 * These entries are var, so reassigning one changes the id every later caller
                 * reads.
                 */
                var DOWNLOAD: String = "DOWNLOAD"
                var SETTING: String = "SETTING"
                var FEEDBACK: String = "FEEDBACK"
                var LANGUAGE: String = "LANGUAGE"
                var PERSONINFO: String = "PERSONINFO"
                val YB_BROWSER: String = "YB_BROWSER"

                /**
                 * Maps a main tab index to its page id: 0 gives MAIN, 1 FILE and 2 REWARD; any
                 * other index, such as 3 or -1, gives an empty string.
                 */
                fun getMainPage(pageIndex: Int): String {
                    return when (pageIndex) {
                        0 -> MAIN
                        1 -> FILE
                        2 -> REWARD
                        else -> ""
                    }
                }
            }
        }

        fun handleGoHome(context: Context) {
            // Does nothing until the host has called BrowserLib.setNavigationCallback.
            BrowserManager.instance.localNavigationCallback?.onGoHome(context)
        }

        fun handleDownloadSpeed(context: Context) {
            BrowserManager.instance.localWebViewCallback?.onClickDownloadSpeed(context)
        }

        fun handleNoVideoFound(context: Context, url: String) {
            BrowserManager.instance.localWebViewCallback?.onClickDownloadNoVideoFound(
                context,
                url
            )
        }

        fun handleFilterDownloadUrl(context: Context, downloadUrl: String): Boolean {
            // true lets the download go on; with no WebViewCallback set the answer is true, so
            // nothing is filtered.
            return BrowserManager.instance.localWebViewCallback?.onFilterDownloadUrl(context, downloadUrl) ?: true
        }

        fun handleGotoDownload(context: Context) {
            BrowserManager.instance.localNavigationCallback?.onGoDownload(context)

        }

        fun handleWebViewBack(context: Context) {
            BrowserManager.instance.localWebViewCallback?.onWebViewBack(context)
        }

        // 开启新的下载任务
        fun handleNewDownloadStart() {
            BrowserManager.instance.localWebViewCallback?.onNewDownloadStart()
        }

        fun handleCustomDownloadAction(
            activity: Activity,
            pageUrl: String,
            downloadTitle: String
        ): Boolean {
            // false means not handled, both when the callback declines and when none is set.
            return BrowserManager.instance.localWebViewCallback?.
                onHandleCustomDownloadParseAction(activity, pageUrl, downloadTitle) ?: false

        }

        fun onDownloadComplete(context: Context, pageUrl: String) {
            BrowserManager.instance.localWebViewCallback?.onDownloadComplete(context, pageUrl)
        }
    }
}
