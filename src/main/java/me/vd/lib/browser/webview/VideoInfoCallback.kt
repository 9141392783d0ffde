/*
 * Finishes the download of the chosen media format after a header request. On success it starts a
 * task through the shared download helper with the received headers, or an empty set if none came.
 * It then plays the file animation if the task starts, or closes the format dialog if it does not.
 * On failure it logs the error, records a parse failure and shows a toast. UI work runs on the
 * main thread, and the loading dialog closes on both paths.
 */
package me.vd.lib.browser.webview

import me.vd.lib.browser.R
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.download.utils.UrlInfo
import me.vd.lib.log.glog.GLog
import me.dt.util.toast.ToastUtils
import okhttp3.Call
import okhttp3.Headers
import java.io.IOException

/**
 * 下载回调
 *
 * @param activity 父 Activity
 * @param fragment loading 对话框
 */
class VideoInfoCallback(
    private val activity: WebviewActivity, private val fragment: LoadingDialogFragment
) : UrlInfo.HeaderCallback {

    override fun onResponse(call: Call, headers: Headers?) {

        activity.runOnUiThread {

            // 启动下载任务，如果成功则播放下载动画
            BrowserDownloadHelper.getInstance().setListener(activity.downloadListener)
            // selectedMediaFileFormats and its url, fileName and cookieUrl must be set before the
            // response arrives, because each one is force-unwrapped here.
            if (BrowserDownloadHelper.getInstance().startDownloadTask(
                    activity,
                    activity.selectedMediaFileFormats!!.url!!,
                    activity.fileName!!,
                    activity.cookieUrl!!,
                    headers ?: Headers.Builder().build()
                )
            ) {
                DownloadFileAnimActivity.playAnim(
                    activity, activity.downloadFormatDialog
                )
            } else {
                activity.downloadFormatDialog?.dismissAllowingStateLoss()
            }

            fragment.dismissAllowingStateLoss()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        GLog.e("get error", e)

        activity.runOnUiThread {

            activity.eventParseFail()

            ToastUtils.showMsg(activity, activity.getString(R.string.tip_download_failed))

            fragment.dismissAllowingStateLoss()
        }

    }

}
