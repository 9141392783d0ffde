/*
 * Adds an AlertDialog extension that passes content, positive and negative colors to
 * AlertDialogTinter in that order.
 */
package me.vd.lib.file.manager.widget.dialog

import androidx.appcompat.app.AlertDialog

fun AlertDialog.setColors(contentColor: Int, positiveButtonColor: Int, negativeButtonColor: Int) {
    AlertDialogTinter.setAlertDialogColor(this, contentColor, positiveButtonColor, negativeButtonColor)
}
