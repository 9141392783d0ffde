/*
 * Connects the shared web view's page events to the browser screen. Each page start records the
 * address, and each finished page stops the spinner and goes to the current user's history and to
 * the video finder. Every resource load is passed to the finder along with the page address.
 * onRefresh is what the toolbar's refresh button calls.
 */
package me.vd.lib.browser.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import me.vd.lib.browser.R
import me.vd.lib.browser.history.HistoryManager
import me.vd.lib.browser.user.UserManager

/**
 * The browser screen's page client: follows the page in the URL bar, stops the refresh spinner and
 * saves each loaded page to history.
 */
class WebViewHelper(private val activity: WebviewActivity) : WebViewClient() {

    fun onRefresh() {
        activity.webView!!.reload()
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        activity.pageUrl = url
        val etInputWebsite = activity.findViewById<EditText>(R.id.etInputWebsite)
        // The bar is left alone while it has focus, so a redirect does not overwrite what the user
        // is typing.
        if (!etInputWebsite.isFocused) etInputWebsite.setText(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        activity.findViewById<SwipeRefreshLayout>(R.id.sfl_web).isRefreshing = false
        HistoryManager.instance.saveHistory(UserManager.getInstance().currentUserId, url, view.title ?: "")
        // Posted to the view's queue rather than run inline.
        view.post(UpdateDownloadStateRunnable(activity))
        activity.videoUrlParsor.handlePageLoaded(view)
    }

    // every resource the page loads is checked for a video
    override fun onLoadResource(view: WebView, url: String) {
        activity.videoUrlParsor.parseUrl(activity.pageUrl ?: "", Uri.parse(url))
    }
}
