/*
 * One shared listener that closes whichever dialog reports the button click; a null dialog throws.
 */
package me.vd.lib.browser.webview

import android.content.DialogInterface

/**
 * 点击后关闭对话框的默认监听器
 */
internal object DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }

}
