/*
 * Click handler that takes the user to the activity's search screen.
 */
package me.vd.lib.browser.webview

import android.view.View

/**
 * 搜索的点击监听
 */
internal class SearchClickListener(private val activity: WebviewActivity) : View.OnClickListener {

    override fun onClick(v: View?) {

        // 跳转到搜索界面
        activity.gotoSearch()
    }

}
