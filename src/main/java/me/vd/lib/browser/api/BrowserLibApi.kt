/*
 * Declares what callers use from the browser module: opening its screens, creating a TikTok link
 * parser tied to an activity, and registering the host callbacks.
 */
package me.vd.lib.browser.api

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import me.vd.lib.browser.api.tiktok.TikTokParser

interface BrowserLibApi {
    fun gotoSearch(context: Context)
    fun gotoBookMark(context: Context)
    fun gotoHistory(context: Context)
    fun createTikTokVideoParseUtil(activity: AppCompatActivity, isInputByUser: Boolean): TikTokParser
    /**
     * Callers may omit needCheckSameWebSite; it defaults to false and is handed straight to
     * WebviewActivity.
     */
    fun gotoWebView(context: Context, url: String, needCheckSameWebSite: Boolean = false)
    fun setSettingCallback(callback: BrowserSettingCallback)
    fun setNavigationCallback(callback: NavigationCallback)
    fun setWebViewCallback(callback: WebViewCallback)
}
