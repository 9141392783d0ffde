package me.vd.lib.browser.api

import android.content.Context

/**
 * 一些需要从外部回调到browser lib之外的接口回调
 */
interface NavigationCallback {
    /**
     * The host implements this; BrowserBaseHelper forwards home and download navigation here.
     */
    fun onGoHome(context: Context)
    fun onGoDownload(context: Context)
}
