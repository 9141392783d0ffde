/*
 * Shows a full-height bottom menu built around an animated circle menu button, with entries for
 * feedback, history, bookmarks, rating and settings. Tapping an entry opens its screen and then
 * dismisses the menu, and tapping the background also dismisses it. Dismissal happens in two
 * steps: dismiss() only starts the button's hide animation and registers this dialog as its finish
 * listener. The real close happens in onDismiss when the button calls back. isDismissing stops
 * repeated calls from restarting the animation while it runs.
 */
package video.downloaderbrowser.app.widget.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.service.loader.ServiceLoader
import vid.videodownloader.free.R
import video.downloaderbrowser.app.launcher.AdLauncher
import video.downloaderbrowser.app.setting.SettingActivity
import video.downloaderbrowser.app.setting.feedback.FeedbackActivity
import video.downloaderbrowser.app.widget.CircleMenuButton

class HomeMenuDialog(private val mContext: Context) : BottomFragmentDailog(),
    View.OnClickListener, CircleMenuButton.OnDismissFinishListener {
    private var circleMenuButton: CircleMenuButton? = null
    /**
     * True from the moment the hide animation starts until onDismiss closes the dialog, and
     * dismiss calls in that window return at once.
     */
    private var isDismissing = false
    override fun createContentView(): View? {
        val contentView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_home_circle_menu, null)
        circleMenuButton = contentView.findViewById<CircleMenuButton>(R.id.circleMenuButton)
        contentView.findViewById<View>(R.id.ll_feedback).setOnClickListener(this)
        contentView.findViewById<View>(R.id.ll_history).setOnClickListener(this)
        contentView.findViewById<View>(R.id.ll_setting).setOnClickListener(this)
        contentView.findViewById<View>(R.id.ll_bookmark).setOnClickListener(this)
        contentView.findViewById<View>(R.id.ll_rate_us).setOnClickListener(this)
        // A tap on the root view rather than a menu item goes through the same animated dismiss.
        contentView.setOnClickListener{
            dismiss()
        }
        return contentView
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_feedback -> FeedbackActivity.Launcher.start(v.context)
            // History and bookmarks go through the browser library service, and if it is not
            // loaded nothing opens, though the menu still closes.
            R.id.ll_history -> {
                val api = ServiceLoader.load(BrowserLibApi::class.java)
                api?.gotoHistory(v.context)
            }
            R.id.ll_bookmark -> {
                val api = ServiceLoader.load(BrowserLibApi::class.java)
                api?.gotoBookMark(v.context)
            }
            R.id.ll_rate_us -> AdLauncher.rateUs(v.context)
            R.id.ll_setting -> SettingActivity.start(v.context)
        }
        dismiss()
    }

    override fun getWindowHeight(): Int {
            return ViewGroup.LayoutParams.MATCH_PARENT
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        // Dimming is turned off and a translucent black window background is set instead, since
        // 0x33000000 is ARGB black at 51/255 alpha, about 20%.
        dlg.window?.setDimAmount(0f)
        dlg.window?.setBackgroundDrawable(ColorDrawable(0x33000000))
        return dlg
    }

    /**
     * Nothing is closed here directly, and the dialog goes away only when the button's hide
     * animation calls back onDismiss.
     */
    override fun dismiss() {
        if(isDismissing){
            return
        }
        isDismissing = true
        circleMenuButton?.let {
            it.onDismissFinishListener = this
            it.hideAnimator.start()
        }
    }

    /**
     * Calls the base dismiss to actually close, then clears the flag so a later showing can be
     * dismissed again.
     */
    override fun onDismiss() {
        super.dismiss()
        isDismissing = false
    }

    /**
     * With no window animations, the circle button's hide animator is the only exit motion.
     */
    override fun getWindowAnimations(): Int {
            return 0
        }
}
