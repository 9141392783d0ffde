/*
 * Returns the first clip item as text, which may be converted from a URI or intent; no clip, no
 * items or null text give "".
 */
package me.vd.lib.browser.util

import android.content.ClipboardManager
import android.content.Context

/**
 * Reads the text of the current clip; "" when there is none.
 */
object ClipboardUtil {

    fun getCopyString(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return ""
        if (clip.itemCount == 0) return ""
        return clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
    }
}
