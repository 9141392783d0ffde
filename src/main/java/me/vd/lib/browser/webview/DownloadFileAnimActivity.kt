/*
 * Animates a dialog's root view away and then dismisses it. With no view, or a finishing activity,
 * it is dismissed at once.
 */
package me.vd.lib.browser.webview

import android.app.Activity
import androidx.fragment.app.DialogFragment

/**
 * The "download started" animation: the download dialog slides down and fades out, then closes.
 */
object DownloadFileAnimActivity {

    fun playAnim(activity: Activity, dialog: DialogFragment?) {
        val view = dialog?.view
        if (view == null || activity.isFinishing) {
            dialog?.dismissAllowingStateLoss()
            return
        }
        // Slides down by its own height over 300 ms; dismissAllowingStateLoss still works if this
        // ends after the activity saved its state.
        view.animate().translationY(view.height.toFloat()).alpha(0f).setDuration(300)
            .withEndAction { dialog.dismissAllowingStateLoss() }.start()
    }
}
