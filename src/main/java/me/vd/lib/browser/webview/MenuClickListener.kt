/*
 * Dispatches taps on the browser menu popup by view id: reload, home, add bookmark, bookmarks,
 * history and downloads. Each branch runs its action on the activity and sends a tracking event
 * named after the entry, with the page URL or an empty string. The reload event is sent even when
 * a refresh is already running. For any id, including one that matches no branch, the popup is
 * closed afterwards.
 */
package me.vd.lib.browser.webview

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BrowserBaseHelper
import me.vd.lib.browser.widget.menu.WebViewMenuPopup

/**
 * 菜单点击回调
 *
 * @param activity 父 Activity
 * @param popup 菜单对象
 */
internal class MenuClickListener(private val activity: WebviewActivity, private val popup: WebViewMenuPopup) :
    View.OnClickListener {

    override fun onClick(v: View) {

        if (v.id == R.id.vgWebviewReload) {

            // 刷新当前网页
            if (!activity.findViewById<SwipeRefreshLayout>(R.id.sfl_web)!!.isRefreshing) {
                activity.findViewById<SwipeRefreshLayout>(R.id.sfl_web)!!.isRefreshing = true
                activity.webViewHelper!!.onRefresh()
            }

            // 上报
            BrowserBaseHelper.onDTInBrowser("browser_settings_reload", activity.pageUrl ?: "")
        } else if (v.id == R.id.vgWebviewGoHome) {

            // 打开主页面
            BrowserBaseHelper.handleGoHome(activity)

            // 上报
            BrowserBaseHelper.onDTInBrowser("browser_settings_homepage", activity.pageUrl ?: "")
        } else if (v.id == R.id.vgWebviewAddBM) {

            // 保存书签
            activity.saveBookMark()

            // 上报
            BrowserBaseHelper.onDTInBrowser("browser_settings_add", activity.pageUrl ?: "")
        }

        // 打开书签列表
        else if (v.id == R.id.vgWebviewBookmarks) {
            activity.gotoBookMarks()

            // 上报
            BrowserBaseHelper.onDTInBrowser("browser_settings_bookmarks", activity.pageUrl ?: "")
        }

        // 打开历史记录列表
        else if (v.id == R.id.vgWebviewHistory) {
            activity.gotoHistory()

            // 上报
            BrowserBaseHelper.onDTInBrowser("browser_settings_history", activity.pageUrl ?: "")
        }

        // 跳转到下载列表
        else if (v.id == R.id.vgWebviewDownload) {
            BrowserBaseHelper.handleGotoDownload(activity)

            // 上报
            BrowserBaseHelper.onDTInBrowser("browser_settings_download", activity.pageUrl ?: "")
        }

        // 隐藏菜单
        popup.dismiss()
    }

}
