/*
 * Brings the activity's download state in line with the current page. It stores the page URL as
 * the cookie URL, picks a file name, and greys out or enables the download icon.
 */
package me.vd.lib.browser.webview

import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import me.vd.lib.browser.R
import me.vd.lib.browser.util.VideoUtils
import me.vd.lib.log.glog.GLog

/**
 * 更新下载状态
 *
 * @param activity 父 Activity
 */
internal class UpdateDownloadStateRunnable(private val activity: WebviewActivity) : Runnable {

    override fun run() {

        GLog.i("downloadWebsiteUrl = ${activity.cookieUrl}")
        GLog.i("mWebView!!.url = ${activity.webView!!.url}")
        activity.cookieUrl = activity.webView!!.url
        // An explicit video name takes priority; otherwise a name is derived from the page title.
        activity.fileName = activity.videoName ?: VideoUtils.onNameVideo(activity.webView!!.title)
        Log.d("parser", "downloadTitle = ${activity.fileName}")

        // 更换下载按钮图标
        if (TextUtils.isEmpty(activity.downloadUrl) && TextUtils.isEmpty(activity.videosInfoUrl)) {
            activity.findViewById<ImageView>(R.id.ivDownLoad2)!!
                .setImageResource(R.mipmap.icon_download_unclick)
        } else {
            activity.findViewById<ImageView>(R.id.ivDownLoad2)!!.setImageResource(R.mipmap.icon_download)
        }
    }


}
