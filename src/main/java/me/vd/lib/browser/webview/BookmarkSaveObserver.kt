/*
 * Turns the integer result of a bookmark save into feedback for the user: a success toast, or the
 * activity's limit dialog.
 */
package me.vd.lib.browser.webview

import androidx.lifecycle.Observer
import me.vd.lib.browser.R
import me.dt.util.toast.ToastUtils

/**
 * 添加书签观测
 */
internal class BookmarkSaveObserver(private val activity: WebviewActivity) : Observer<Int> {

    override fun onChanged(t: Int?) {

        // Only 0 and -1 react; null or any other code does nothing.
        when (t) {
            // 添加成功
            0 ->
                ToastUtils.showMsg(
                    activity, activity.getString(R.string.web_browser_save_bookmark_success)
                )

            // 数量已达到上限
            -1 -> activity.showBookMarkLimitDialog()
        }

    }

}
