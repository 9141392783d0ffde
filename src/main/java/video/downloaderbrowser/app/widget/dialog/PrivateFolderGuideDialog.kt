/*
 * Shows a centered guide dialog with a single acknowledge button. The button logs an event and
 * closes the dialog, allowing state loss.
 */
package video.downloaderbrowser.app.widget.dialog

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import video.downloaderbrowser.app.R

class PrivateFolderGuideDialog : BottomFragmentDailog(), View.OnClickListener {

    override fun createContentView(): View? {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_private_folder_guide, null,false)
        contentView.findViewById<View>(R.id.tv_submit).setOnClickListener(this)
        return contentView
    }

    override fun onClick(v: View?) {
        // A null view ends the handler at once, and only the submit id does anything.
        val viewId = v?.id ?: return
        when (viewId) {
            R.id.tv_submit -> {

                ServiceLoader.load(IDataTracker::class.java)?.logEvent("adult_private_gotit", null)

                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * The base call is skipped while fragmentManager is null, that is, while the fragment is not
     * attached to a manager.
     */
    override fun dismissAllowingStateLoss() {
        if (fragmentManager == null) {
            return
        }
        super.dismissAllowingStateLoss()

    }

    override fun getGravity(): Int {
        return Gravity.CENTER
    }

}
