package me.vd.lib.browser.api

import android.app.Activity
import android.content.Context

/**
 * 回调到外部的已定死的特殊处理
 */
interface WebViewCallback {

    /**
     * @return true 继续原有的逻辑往下走，false 中断原有逻辑，不下载
     */
    fun onFilterDownloadUrl(context: Context, downloadUrl: String): Boolean
    fun onNewDownloadStart()
    fun onClickDownloadSpeed(context: Context)

    // 点击网页浏览器中 下载按钮 发现无视频
    fun onClickDownloadNoVideoFound(context: Context, url: String)

    fun onDownloadComplete(context: Context, pageUrl: String)

    fun onWebViewBack(context: Context)


    /**
     * @return true 有处理，false 无处理
     */
    fun onHandleCustomDownloadParseAction(activity: Activity, pageUrl: String, downloadTitle: String): Boolean {
        // The default reports not handled, which matches what BrowserBaseHelper returns when no
        // callback is set.
        return false
    }
}
