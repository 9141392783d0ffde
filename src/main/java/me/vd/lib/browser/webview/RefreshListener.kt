/*
 * Passes a swipe-to-refresh gesture to the activity's web view helper, which must already be set.
 */
package me.vd.lib.browser.webview

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * 刷新监听
 */
internal class RefreshListener(private val activity: WebviewActivity) :
    SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {

        // 刷新数据
        activity.webViewHelper!!.onRefresh()
    }

}
