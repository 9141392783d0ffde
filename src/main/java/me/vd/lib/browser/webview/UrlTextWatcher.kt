/*
 * Keeps the clear icon of the address bar in step with its text after each edit, but only while
 * the field is focused. The other two callbacks do nothing.
 */
package me.vd.lib.browser.webview

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import me.vd.lib.browser.R

/**
 * 搜索栏的监听
 */
class UrlTextWatcher(private val activity: WebviewActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {

        val editText = activity.findViewById<EditText>(R.id.etInputWebsite)!!

        // Edits made while the field is unfocused leave the icon untouched, so it stays as the
        // focus listener set it.
        if (editText.isFocused) {
            if (TextUtils.isEmpty(s.toString())) {
                activity.findViewById<ImageView>(R.id.ivClose)!!.visibility = View.GONE
            } else {
                activity.findViewById<ImageView>(R.id.ivClose)!!.visibility = View.VISIBLE
            }
        }
    }
}
