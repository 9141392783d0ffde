/*
 * Implements BrowserLibApi as a stateless entry point. The goto methods only pass the context to
 * each screen's startActivity, along with the URL and same-site flag for the web view. The setters
 * write to BrowserManager.instance, where the screens and BrowserBaseHelper read the callbacks at
 * the moment they need them. Nothing is kept on the BrowserLib object itself, so separate
 * instances behave the same.
 */
package me.vd.lib.browser

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.browser.api.BrowserSettingCallback
import me.vd.lib.browser.api.NavigationCallback
import me.vd.lib.browser.api.WebViewCallback
import me.vd.lib.browser.api.tiktok.TikTokParser
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.bookmark.BookMarkActivity
import me.vd.lib.browser.history.HistoryActivity
import me.vd.lib.browser.search.SearchActivity
import me.vd.lib.browser.videoparse.tiktok.TikTokParseHandler
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.log.glog.GLog

/**
 * Opens the browser screens and stores the host's callbacks on the shared BrowserManager instance.
 */
class BrowserLib: BrowserLibApi {
    override fun gotoSearch(context: Context) {
        SearchActivity.startActivity(context)
    }

    override fun gotoBookMark(context: Context) {
        BookMarkActivity.startActivity(context)
    }

    override fun gotoHistory(context: Context) {
        HistoryActivity.startActivity(context)
    }

    override fun gotoWebView(context: Context, url: String, needCheckSameWebSite: Boolean) {
        WebviewActivity.startActivity(context, url, needCheckSameWebSite)
    }

    override fun createTikTokVideoParseUtil(
        activity: AppCompatActivity,
        isInputByUser: Boolean
    ): TikTokParser {
        // A new handler is built on every call, bound to the given activity and input flag.
        return TikTokParseHandler(activity, isInputByUser)
    }

    /**
     * BrowserManager.instance holds one callback of each kind. Each setter replaces the previous
     * callback for every browser screen, so set it before a screen needs it.
     */
    override fun setSettingCallback(callback: BrowserSettingCallback) {
        // Logs the shared manager instance before storing the callback.
        GLog.d("BrowserManager = ${BrowserManager.instance}")
        BrowserManager.instance.localSettingCallback = callback
    }

    override fun setNavigationCallback(callback: NavigationCallback) {
        // BrowserBaseHelper.handleGoHome and handleGotoDownload read this; until it is set, those
        // calls do nothing.
        BrowserManager.instance.localNavigationCallback = callback
    }

    override fun setWebViewCallback(callback: WebViewCallback) {
        // Until this is set, BrowserBaseHelper lets every download URL through and reports custom
        // download parsing as not handled.
        BrowserManager.instance.localWebViewCallback = callback
    }

}
