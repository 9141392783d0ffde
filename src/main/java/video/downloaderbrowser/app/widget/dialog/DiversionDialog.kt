/*
 * Shows a promotional dialog built from a layout whose ad tag is shown or hidden by AdConfig and
 * whose three text rows are rendered from HTML string resources. The close icon only dismisses the
 * dialog. The get button first logs a tracking event, then opens the diversion URL from AdConfig
 * through AdLauncher, and then dismisses.
 */
package video.downloaderbrowser.app.widget.dialog

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.businessmodule.ad.AdConfig
import video.downloaderbrowser.app.launcher.AdLauncher

class DiversionDialog : BaseFragmentDialog() {

    /**
     * Returning false stops touches outside the dialog from closing it.
     */
    override fun isCanceledOnTouchOutside(): Boolean {
        return false
    }

    override fun createContentView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_diversion, null)
        val ivAdTag = view.findViewById<ImageView>(R.id.iv_ad_tag)
        ivAdTag.visibility = if (AdConfig.isAdTagVisible()) View.VISIBLE else View.GONE
        val tv1 = view.findViewById<TextView>(R.id.tv1)
        tv1.text = Html.fromHtml(context!!.resources.getString(R.string.diversion_dialog_content_item_3))
        val tv2 = view.findViewById<TextView>(R.id.tv2)
        tv2.text = Html.fromHtml(context!!.resources.getString(R.string.diversion_dialog_content_item_1))
        val tv3 = view.findViewById<TextView>(R.id.tv3)
        tv3.text = Html.fromHtml(context!!.resources.getString(R.string.diversion_dialog_content_item_2))
        val ivClose = view.findViewById<ImageView>(R.id.iv_close)
        ivClose.setOnClickListener { dismissAllowingStateLoss() }
        val getBtn = view.findViewById<Button>(R.id.btn_get)
        getBtn.setOnClickListener{
            // The safe call skips logging when ServiceLoader finds no tracker, and the URL still
            // opens.
            ServiceLoader.load(IDataTracker::class.java)?.logEvent("home_ad4", null)
            AdLauncher.openUrl(context!!, AdConfig.getDiversionUrl())
            // This variant dismisses without throwing even if the host's state has already been
            // saved.
            dismissAllowingStateLoss()
        }
        return view
    }

}
