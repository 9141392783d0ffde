/*
 * Handles the search key in the address bar. The typed text is trimmed, formatted into a URL and
 * loaded, then the keyboard is hidden and the field loses focus.
 */
package me.vd.lib.browser.webview

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import me.vd.lib.browser.R
import me.vd.lib.browser.util.UrlUtils
import me.vd.lib.vdutils.utils.KeyboardUtil

/**
 * 搜索栏的监听
 */
internal class UrlEditorActionListener(private val activity: WebviewActivity) :
    TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val urlString =
                activity.findViewById<EditText>(R.id.etInputWebsite)!!.text.toString()
            // The trim removes every character up to and including the space, such as tabs and
            // newlines, from both ends.
            val finalUrl: String = UrlUtils.getFormatUrl(urlString.trim { it <= ' ' })
            activity.loadUrl(finalUrl)
            KeyboardUtil.hideSoftKeyboard(v)
            activity.findViewById<EditText>(R.id.etInputWebsite)!!.clearFocus()
            return true
        }
        return false
    }

}
