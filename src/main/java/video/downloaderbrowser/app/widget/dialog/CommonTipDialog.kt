/*
 * Builds a tip dialog with a title, a message and cancel/confirm buttons from settings held in one
 * singleton object, so anything set on CommonTipSettings stays in place for every later create
 * call until it is changed. create inflates the layout, wraps it in an AlertDialog, then styles
 * and fills the text views; each button dismisses the dialog before calling its listener.
 */
package video.downloaderbrowser.app.widget.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import video.downloaderbrowser.app.R

class CommonTipDialog {

    /**
     * There is one shared set of settings for all callers, so values used for one dialog carry
     * over to the next unless they are reset.
     */
    object CommonTipSettings {

        private var titleColor: Int? = null
        private var messageColor: Int? = null
        private var confirmColor: Int? = null
        private var cancelColor: Int? = null
        private var titleTextSize: Float? = null
        private var messageTextSize: Float? = null
        var cancelListener: DialogInterface.OnClickListener? = null
        var confirmListener: DialogInterface.OnClickListener? = null

        var title: String? = ""
        var message: String? = ""
        var confirmText: String? = ""
        var cancelText: String? = ""
        var cancelable = true

        fun create(context: Context): AlertDialog {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_common_tip, null)

            // The dialog is built before the views are filled in. The inflated view is already set
            // on it, so the later text and colour changes still show.
            val dialog = AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(cancelable)
                .create()

            // Styling is applied only when a value was set; otherwise the layout's own colours and
            // sizes stay.
            if (titleColor != null) {
                view.findViewById<TextView>(R.id.tvDialogTitle).setTextColor(titleColor!!)
            }

            if (messageColor != null) {
                view.findViewById<TextView>(R.id.tvDialogMessage).setTextColor(messageColor!!)
            }

            if (confirmColor != null) {
                view.findViewById<TextView>(R.id.tvConfirm).setTextColor(confirmColor!!)
            }

            if (cancelColor != null) {
                view.findViewById<TextView>(R.id.tvCancel).setTextColor(cancelColor!!)
            }

            if (messageTextSize != null) {
                view.findViewById<TextView>(R.id.tvDialogMessage).textSize = messageTextSize!!
            }

            if (titleTextSize != null) {
                view.findViewById<TextView>(R.id.tvDialogTitle).textSize = titleTextSize!!
            }

            // Null texts are turned into empty strings before they are shown.
            view.findViewById<TextView>(R.id.tvDialogTitle).text = title ?: ""
            view.findViewById<TextView>(R.id.tvDialogMessage).text = message ?: ""
            view.findViewById<TextView>(R.id.tvCancel).text = cancelText ?: ""
            view.findViewById<TextView>(R.id.tvConfirm).text = confirmText ?: ""

            // The listeners are read when a button is clicked, not when create runs, so a listener
            // set on the object after create still applies to this dialog. Cancel passes 1 and
            // confirm passes 2 as the which value.
            view.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
                dialog.dismiss()
                cancelListener?.onClick(dialog, 1)
            }
            view.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
                dialog.dismiss()
                confirmListener?.onClick(dialog, 2)
            }

            return dialog
        }

    }

}
