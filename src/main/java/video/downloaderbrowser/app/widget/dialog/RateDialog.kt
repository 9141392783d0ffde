/*
 * Shows a star rating dialog whose submit button stays greyed and disabled until a score above
 * zero is picked. The star view's change callback refreshes the button. Submit logs the score,
 * then opens the rating flow for four or more stars or shows a thank-you toast otherwise. It then
 * stores a flag that rating happened and dismisses. The close icon logs a cancel event and
 * dismisses, and outside taps do not cancel. The listeners are nested classes that hold the dialog
 * so they can call its private methods.
 */
package video.downloaderbrowser.app.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.LinkedHashMap
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.dt.util.toast.ToastUtils
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.launcher.AdLauncher
import video.downloaderbrowser.app.widget.ScoreStarView

class RateDialog : BaseFragmentDialog() {

    private var submitButton: TextView? = null
    internal var starView: ScoreStarView? = null

    override fun createContentView(): View {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_rate, null)

        starView = contentView?.findViewById(R.id.scoreStarView)
        submitButton = contentView?.findViewById(R.id.tvSubmit)

        starView?.setOnScoreChangeListener(ScoreChangeListener(this))
        // Runs once at creation so the button state matches the star view's starting score before
        // any change callback fires.
        refreshSubmit()
        submitButton?.setOnClickListener (RateSubmitListener(this))
        contentView?.findViewById<View>(vid.videodownloader.free.R.id.ivClose)?.setOnClickListener (RateCancelListener(this))

        return contentView
    }

    private fun refreshSubmit() {
        // A missing star view counts as score 0, which keeps the button disabled.
        val score = starView?.score ?: 0

        if (score <= 0) {
            submitButton?.apply {
                setTextColor(ContextCompat.getColor(this@RateDialog.context!!, R.color.color_bbbbbb))
                setBackgroundResource(R.drawable.bg_btn_retry_unclick)
                setEnabled(false)
            }
        } else {
            submitButton?.apply {
                setTextColor(ContextCompat.getColor(this@RateDialog.context!!, R.color.color_white))
                setBackgroundResource(R.drawable.bg_btn_retry)
                setEnabled(true)
            }
        }
    }


    private fun submit() {
        val score = starView?.score ?: 0
        // For example, 4 stars goes to AdLauncher.rateUs, while 3 stars only shows the toast.
        if (score >= 4) {
            AdLauncher.rateUs(context!!)
        } else {
            ToastUtils.showMsg(context,getString(R.string.tip_thanks_for_your_feedback))
        }

        //记录一个弹窗状态
        val mmKvAgent = MmkvHelper.getInstance()
        // Stored after either branch, so even a low score marks the prompt as answered under
        // KEY_HAS_RATE_US.
        mmKvAgent.putBoolean("KEY_HAS_RATE_US",true)
    }

    override fun isCanceledOnTouchOutside(): Boolean = false

    companion object

    private class ScoreChangeListener(private val dialog: RateDialog) : ScoreStarView.OnScoreChangeListener {
        override fun onScoreChanged() {
            dialog.refreshSubmit()
        }
    }

    private class RateSubmitListener(private val dialog: RateDialog) : View.OnClickListener {
        override fun onClick(view: View) {
            val param = LinkedHashMap<String, String>()
            // The score is read for the event before submit runs, and a missing star view logs
            // "0".
            param["star_rating"] = "${dialog.starView?.score ?:0}"
            ServiceLoader.load(IDataTracker::class.java)?.logEvent("rate_us", param)

            // submit runs before dismiss so that the rating launch and the toast use the dialog's
            // context.
            dialog.submit()
            dialog.dismiss()
        }
    }

    private class RateCancelListener(private val dialog: RateDialog) : View.OnClickListener {
        override fun onClick(view: View) {
            ServiceLoader.load(IDataTracker::class.java)?.logEvent("rate_us_cancel", null)

            dialog.dismiss()
        }
    }
}
