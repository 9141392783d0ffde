/*
 * Shows a website-suggestion dialog, routes the site the user picks, and turns feedback-dialog
 * results into that dialog or a toast. When a site is picked, a name equal to "whatsapp" in any
 * letter case opens the WhatsApp file screen. Any other site opens in a web view through a browser
 * service looked up at run time. FeedbackCallback reads its activity out of a Ref holder, so that
 * holder must contain an AppCompatActivity before onSuccess or onError runs.
 */
package video.downloaderbrowser.app.businessmodule.feedback

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import me.vd.lib.browser.api.BrowserLibApi
import me.dt.util.toast.ToastUtils
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.model.home.HomeWebsiteModel
import video.downloaderbrowser.app.whatsapp.WhatsAppFileActivity
import video.downloaderbrowser.app.widget.dialog.FeedbackDialog
import video.downloaderbrowser.app.widget.dialog.SuggestWebsiteDialog

class AdConfig {
    companion object {
        fun showSuggestDialog(activity: AppCompatActivity, title: String?, content: String?) {
            val dialog = SuggestWebsiteDialog()
            // Null title or content is shown as empty text rather than passed on as null.
            dialog.title = title ?: ""
            dialog.content = content ?: ""
            dialog.listener = object : SuggestWebsiteDialog.OnWebsiteSelectedListener {
                override fun onWebsiteSelected(item: HomeWebsiteModel) {
                    // Lowercasing lets "WhatsApp" match as well; a null name yields null and falls
                    // through to the browser branch.
                    val lowerCase = item.name?.lowercase()
                    if ("whatsapp" == lowerCase) {
                        WhatsAppFileActivity.launch(activity)
                    } else {
                        val browserApi = me.vd.lib.service.loader.ServiceLoader.load(
                            BrowserLibApi::class.java
                        )
                        // If no browser service is found, picking a site does nothing.
                        if (browserApi != null) {
                            browserApi.gotoWebView(activity, item.url ?: "")
                        }
                    }
                }
            }
            dialog.show(activity.supportFragmentManager, "suggestWebsiteDialog")
        }

        /**
         * Both arguments are force-unwrapped only when a result arrives, so nulls fail then, not
         * at construction.
         */
        class FeedbackCallback(
            private val activityRef: Ref.ObjectRef<*>?,
            private val context: Context?
        ) : FeedbackDialog.FeedbackCallback {
            override fun onSuccess() {
                showSuggestDialog(
                    activityRef!!.element as AppCompatActivity,
                    context!!.getString(R.string.feedback_send_thanks),
                    context.getString(R.string.feedback_send_thanks_content)
                )
            }

            /**
             * The toast is posted through runOnUiThread, so onError may run off the main thread.
             */
            override fun onError(message: String) {
                (activityRef!!.element as AppCompatActivity).runOnUiThread(ToastRunnable(message))
            }

            /**
             * Uses the application context, so the toast does not depend on the activity.
             */
            internal class ToastRunnable(private val message: String?) : Runnable {
                override fun run() {
                    ToastUtils.showMsg(
                        VDApplication.get(),
                        message
                    )
                }
            }
        }
    }
}
