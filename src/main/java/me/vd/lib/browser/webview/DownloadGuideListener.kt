/*
 * Reacts to the two buttons of the download guide dialog. Both buttons log a tracking event built
 * from the same page details: the duration as content size, the video type, the language, and the
 * page URL as item ID. Only the event name differs between them. Download also starts a task
 * through the shared download helper, using the stored headers and the activity's download URL,
 * file name and cookie URL. It then plays the file animation if the task starts, or closes the
 * guide dialog if it does not.
 */
package me.vd.lib.browser.webview

import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.browser.util.UrlUtils
import me.vd.lib.browser.widget.dialog.DownloadGuideDialog
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import okhttp3.Headers
import java.util.LinkedHashMap

/**
 * 下载指引回调监听
 *
 * @param activity 父 Activity
 * @param duration 上报的内容大小
 */
class DownloadGuideListener(private val activity: WebviewActivity, private val duration: Long, private val headers: Headers) : DownloadGuideDialog.ActionCallback {
    override fun onClickCancel() {
        val map: LinkedHashMap<String, String> = LinkedHashMap()
        map["content_form"] = "video"
        map["content_size"] = duration.toString()
        map["video_type"] = UrlUtils.getVideoType(activity.pageUrl)
        map["language"] = activity.resources.configuration.locale.language
        // A null page URL is sent as an empty item ID.
        map["item_ID"] = activity.pageUrl ?: ""

        ServiceLoader.load(IDataTracker::class.java)?.logEvent("video_download_cancel", map)
    }


    override fun onClickDownload() {
        val map: LinkedHashMap<String, String> = LinkedHashMap()
        map["content_form"] = "video"
        map["content_size"] = duration.toString()
        map["video_type"] = UrlUtils.getVideoType(activity.pageUrl)
        map["language"] = activity.resources.configuration.locale.language
        map["item_ID"] = activity.pageUrl ?: ""

        ServiceLoader.load(IDataTracker::class.java)?.logEvent("video_download", map)

        // 启动下载任务，如果成功则播放下载动画
        BrowserDownloadHelper.getInstance().setListener(activity.downloadListener)
        // The activity's downloadUrl, fileName and cookieUrl must be set before this click,
        // because each one is force-unwrapped here.
        if (BrowserDownloadHelper.getInstance().startDownloadTask(
                activity,
                activity.downloadUrl!!,
                activity.fileName!!,
                activity.cookieUrl!!,
                headers
            )
        ) {
            DownloadFileAnimActivity.playAnim(activity, activity.downloadGuideDialog)
        } else {
            activity.downloadGuideDialog?.dismissAllowingStateLoss()
        }
    }

}
