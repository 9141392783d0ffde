/*
 * Handles a click by opening the bookmark screen from the given activity, then closing the dialog
 * it belongs to.
 */
package me.vd.lib.browser.webview

import android.view.View
import androidx.appcompat.app.AlertDialog
import me.vd.lib.browser.bookmark.BookMarkActivity

/**
 * 打开书签的点击
 */
internal class BookmarkOpenClickListener(private val activity: WebviewActivity, private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        BookMarkActivity.startActivity(activity)
        dialog.dismiss()
    }
}
