/*
 * Handles the result of a header request made while a loading dialog is shown. On success it opens
 * the activity's download dialog with the received headers, or with an empty set if none came. On
 * failure it logs the error, records a parse failure and shows a toast. Both paths run on the UI
 * thread.
 */
package me.vd.lib.browser.webview

import me.vd.lib.browser.R
import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.download.utils.UrlInfo
import me.vd.lib.log.glog.GLog
import me.dt.util.toast.ToastUtils
import okhttp3.Call
import okhttp3.Headers
import java.io.IOException

/**
 * 获取请求头回调，成功后显示下载对话框
 * @param activity 父 Activity
 * @param fragment loading 对话框
 */
class DownloadHeadersCallback(
    private val activity: WebviewActivity,
    private val fragment: LoadingDialogFragment
) : UrlInfo.HeaderCallback {

    override fun onResponse(call: Call, headers: Headers?) {

        activity.runOnUiThread {

            activity.showDownloadDialog(headers ?: Headers.Builder().build())

            // The loading dialog is closed on both paths, allowing state loss.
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
