/*
 * Shows an update prompt filled from an UpdateInfo: button text, title, optional subtitle, content
 * and a logo loaded by ImageLoader. The close icon and the action button share one click listener.
 * It logs an event through an IDataTracker service when one is found, then routes the update or
 * notifies the caller. The data's cancelable flag controls the close icon, touch-outside and back
 * cancelling, and whether confirming dismisses; with no data, all of these act as cancelable.
 */
package video.downloaderbrowser.app.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import me.dt.imageloader.ImageLoader
import me.vd.android.lib_router.Router
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import vid.videodownloader.free.R

class UpdateDialog : BaseFragmentDialog() {

    interface UpdateDialogCallback {
        fun onDetached()
        fun onCloseClicked()
        fun onConfirmClicked()
    }

    var data: UpdateInfo? = null
    var listener: UpdateDialogCallback? = null

    override fun createContentView(): View {

        val view = LayoutInflater.from(context).inflate(video.downloaderbrowser.app.R.layout.dialog_update, null)

        view.findViewById<ImageView>(video.downloaderbrowser.app.R.id.ivDialogClose).setOnClickListener(clickListener)
        view.findViewById<TextView>(video.downloaderbrowser.app.R.id.btnDialogAction).setOnClickListener(clickListener)

        // When data is null none of these views are filled, so the layout defaults stay and the
        // close icon stays visible.
        data?.run {

            view.findViewById<TextView>(video.downloaderbrowser.app.R.id.btnDialogAction).text = buttonText
            view.findViewById<TextView>(video.downloaderbrowser.app.R.id.tvDialogTitle).text = title

            // Visibility is set in both branches, so an empty subtitle hides the view and a
            // non-empty one shows it.
            if (subTitle.isEmpty()) {
                view.findViewById<TextView>(video.downloaderbrowser.app.R.id.tvDialogSubTitle).isVisible = false
            } else {
                view.findViewById<TextView>(video.downloaderbrowser.app.R.id.tvDialogSubTitle).isVisible = true
                view.findViewById<TextView>(video.downloaderbrowser.app.R.id.tvDialogSubTitle).text = subTitle
            }

            view.findViewById<TextView>(video.downloaderbrowser.app.R.id.tvDialogContent).text = content

            ImageLoader.load(
                context,
                logoUrl,
                view.findViewById<android.view.View>(video.downloaderbrowser.app.R.id.ivDialogLogo),
                null
            )

            // A non-cancelable update hides the close icon, together with the overrides below that
            // turn off back and touch-outside cancelling.
            view.findViewById<ImageView>(video.downloaderbrowser.app.R.id.ivDialogClose).isVisible = cancelable
        }

        return view
    }

    /**
     * This is initialised when the dialog object is constructed, so it is ready before
     * createContentView attaches it to the two views.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {

                R.id.btnDialogAction -> {

                    //统计
                    ServiceLoader.load(IDataTracker::class.java)?.apply {
                        logEvent("update_confirm", null)
                    }

                    // The url is passed to the router even when it is null or empty; only in that
                    // case is the caller's onConfirmClicked also run.
                    Router.task().start(data?.url)
                    // Without a router task the caller handles the update (opens the market).
                    if (data?.url.isNullOrEmpty()) listener?.onConfirmClicked()
                    // The dialog is dismissed unless cancelable is explicitly false. Null data or
                    // true both close it, while false keeps the prompt open after confirming.
                    if (data?.cancelable != false) {
                        dismiss()
                    }
                }

                R.id.ivDialogClose -> {
                    //统计
                    ServiceLoader.load(IDataTracker::class.java)?.apply {
                        logEvent("update_cancel", null)
                    }

                    listener?.onCloseClicked()
                    dismiss()
                }
            }

        }
    }

    override fun isCanceledOnTouchOutside(): Boolean {
        return data?.cancelable ?: true
    }

    override fun isCancelableOnBack(): Boolean {
        return data?.cancelable ?: true
    }

    /**
     * The listener is told before the base class handles the detach.
     */
    override fun onDetach() {
        listener?.onDetached()
        super.onDetach()
    }

}
