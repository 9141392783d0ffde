/*
 * Returns the clipboard's first text item only when it differs from the last text it returned, and
 * returns "" otherwise. For example, the same text read twice gives "" the second time.
 */
package video.downloaderbrowser.app.util

import android.content.ClipboardManager
import android.content.Context
import me.dt.libbase.mmkv.MmkvHelper

object ClipboardHelper {

    /**
     * Kept in MMKV, so text already returned is not returned again after a restart.
     */
    private var lastClipboardUrl: String = MmkvHelper.getInstance().getString("KEY_CLIPBOARD_URL", "")

    fun readClipboardUrl(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (null != clip && clip.itemCount > 0) {
            val text = clip.getItemAt(0)
            if (null != text && null != text.text) {
                val clipboardUrl = clip.getItemAt(0).text.toString()
                if (clipboardUrl != lastClipboardUrl) {
                    lastClipboardUrl = clipboardUrl
                    MmkvHelper.getInstance().put("KEY_CLIPBOARD_URL", clipboardUrl)
                    return clipboardUrl
                }
            }
        }
        return ""
    }
}
