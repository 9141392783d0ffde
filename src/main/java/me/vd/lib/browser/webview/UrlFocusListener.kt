/*
 * Switches the address bar's trailing icons when focus changes. While the bar is focused, the
 * refresh icon hides and the clear icon shows only if there is text. When focus is lost, the
 * refresh icon returns and the clear icon hides.
 */
package me.vd.lib.browser.webview

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import me.vd.lib.browser.R

/**
 * 搜索栏焦点的监听
 */
internal class UrlFocusListener(private val activity: WebviewActivity) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {

        // 搜索栏有焦点时隐藏刷新图标，有内容时显示删除小图标
        if (hasFocus) {
            activity.findViewById<ImageView>(R.id.ivRefresh)!!.visibility = View.GONE

            val close = activity.findViewById<ImageView>(R.id.ivClose)!!
            val etInputWebsite = activity.findViewById<EditText>(R.id.etInputWebsite)!!

            // This runs only when focus changes, so later edits made while focused need separate
            // handling.
            close.visibility = if (TextUtils.isEmpty(etInputWebsite.text)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        } else {
            activity.findViewById<ImageView>(R.id.ivRefresh)!!.visibility = View.VISIBLE
            activity.findViewById<ImageView>(R.id.ivClose)!!.visibility = View.GONE
        }
    }

}
