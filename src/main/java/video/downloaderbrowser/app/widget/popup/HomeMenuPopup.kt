/*
 * Builds the home screen's overflow menu as a 240dp-wide, focusable popup that inflates its layout
 * in the constructor, wires the rows to one shared click listener, and sets the version label and
 * the optional diversion row from ad flags. A click dispatches on the view id to open a screen,
 * log an event, share the app or start a version check, and the popup is then dismissed. The
 * version check hands the popup to VersionCallback, which Base64-decodes the response, parses it
 * as VersionVo and shows the update dialog on the popup's activity when
 * UpdateDialogHelper.isCurVersionNewer accepts it.
 */
package video.downloaderbrowser.app.widget.popup

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import me.dt.libbase.json.JsonParser
import me.vd.lib.appintro.AppIntroActivity
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.DensityUtils
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.network.BaseObserver
import video.downloaderbrowser.app.businessmodule.ad.AdConfig
import video.downloaderbrowser.app.launcher.AdLauncher
import video.downloaderbrowser.app.language.LanguagesActivity
import video.downloaderbrowser.app.model.vo.VersionVo
import video.downloaderbrowser.app.setting.SettingActivity
import video.downloaderbrowser.app.setting.feedback.FeedbackActivity
import video.downloaderbrowser.app.update.UpdateDialogHelper
import video.downloaderbrowser.app.update.VersionChecker
import video.downloaderbrowser.app.util.Base64Util

class HomeMenuPopup(val activity: FragmentActivity) : PopupWindow(activity) {

    /**
     * One listener serves every row, and dismiss() runs after the when, so any click closes the
     * menu, including one whose id matches no branch.
     */
    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.vgLanguages -> {
                v.context.startActivity(Intent(v.context, LanguagesActivity::class.java))
            }

            R.id.vgBookMark -> {
                ServiceLoader.load(BrowserLibApi::class.java)?.apply {
                    gotoBookMark(v.context)
                }
            }
            R.id.vgHistory -> {
                ServiceLoader.load(BrowserLibApi::class.java)?.apply {
                    gotoHistory(v.context)
                }
            }
            R.id.vgInstructions -> {
                ServiceLoader.load(IDataTracker::class.java)?.apply {
                    logEvent("home_setting_how", null)
                }
                AppIntroActivity.startActivity(activity)
            }

            R.id.vgSettings -> {
                SettingActivity.start(v.context)
            }
            R.id.vgFeedBack -> {
                FeedbackActivity.start(v.context)
            }
            R.id.vgRateUs -> {
                AdLauncher.openRateUs(activity)
            }
            vid.videodownloader.free.R.id.vgDiversion -> {
                ServiceLoader.load(IDataTracker::class.java)?.apply {
                    logEvent("home_ad7", null)
                }
                // The event is logged before launching, and the current diversion flag from
                // AdConfig is passed along to the launcher.
                AdLauncher.openDiversion(activity, AdConfig.AdFlags.diversionFlag())
            }
            R.id.vgShareUs -> {
                // Prefers the configured apk share text and falls back to the share_text string
                // resource when the config, its shareTxt or its apk value is null.
                val shareTxt =
                    VDApplication.getTextConfig()?.shareTxt?.apk
                        ?: activity.getString(R.string.share_text)
                AdLauncher.shareApp(activity, shareTxt)
            }
            R.id.vgVersion -> {
                // Inside this lambda this is the HomeMenuPopup itself; the request starts before
                // dismiss() runs, and the callback reaches the activity through the popup it is
                // given.
                checkLatestVersion(this)
            }
        }
        dismiss()
    }

    init {
        // Inflated with a null parent, so the layout's root params are not applied; the popup's
        // width and height are set explicitly at the end instead.
        val view = LayoutInflater.from(activity).inflate(R.layout.popup_window_home_menu, null)
        contentView = view

        // vgDiversion is not wired here; it gets the listener only in the enabled branch below, so
        // a hidden row never has one.
        view.findViewById<View>(R.id.vgBookMark).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.vgLanguages).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.vgHistory).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.vgSettings).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.vgFeedBack).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.vgVersion).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.vgRateUs).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.vgInstructions).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.vgShareUs).setOnClickListener(clickListener)

        val tvVersion = view.findViewById<TextView>(R.id.tvVersion)
        view.findViewById<TextView>(R.id.tvLanguage)

        // the build number is appended to the version name when present
        if ("5111".isNotEmpty()) {
            tvVersion.text = "1.0.2.5111"
        } else {
            tvVersion.text = "1.0.2"
        }

        // When diversion is enabled the row is shown with HTML-formatted text and the ad tag's
        // visibility follows its own flag; otherwise the whole row is hidden.
        if (AdConfig.AdFlags.isDiversionEnabled()) {
            view.findViewById<LinearLayout>(R.id.vgDiversion).visibility = View.VISIBLE
            val tvDiversion = view.findViewById<TextView>(R.id.tvDiversion)
            tvDiversion.text =
                Html.fromHtml(activity.resources.getString(R.string.video_download_pro))
            if (AdConfig.AdFlags.isAdTagEnabled()) {
                view.findViewById<ImageView>(R.id.iv_ad_tag).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.iv_ad_tag).visibility = View.GONE
            }
            view.findViewById<LinearLayout>(R.id.vgDiversion).setOnClickListener(clickListener)
        } else {
            view.findViewById<LinearLayout>(R.id.vgDiversion).visibility = View.GONE
        }

        // Width is fixed at 240dp converted to pixels for this device's density, while height
        // wraps the content.
        width = DensityUtils.dip2px(activity, 240f);
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Outside-touchable and focusable together let a tap outside the menu or the back key
        // dismiss it; a background drawable is set as well, since PopupWindow needs one to handle
        // outside touches on older Android versions.
        isOutsideTouchable = true
        isFocusable = true
        setAnimationStyle(R.style.AnimPopupWindow)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    companion object{
        /***
         * 检查最新版本
         */
        fun checkLatestVersion(popup: HomeMenuPopup) {
            // Starts the request; results arrive through VersionCallback, built with the popup's
            // activity as the observer context.
            VersionChecker.fetchVersion(
                VersionCallback(
                    popup,
                    popup.activity
                )
            )
        }

    }
    /**
     * Observer for the version request that keeps the popup only to reach its activity when
     * showing the update dialog.
     */
    class VersionCallback(private val popup :HomeMenuPopup,context: Context) :
        BaseObserver<String>(context) {
        override fun onSuccess(jsonString: String?) {
            super.onSuccess(jsonString)
            // A null body, or a decoded payload that JsonParser cannot turn into VersionVo, ends
            // the callback with no dialog.
            val jsonStringx = jsonString ?: return
            val json = Base64Util.decode(jsonStringx)
            val info = JsonParser.fromJson(
                json,
                VersionVo::class.java
            ) ?: return
         val activity = popup.activity
            // The dialog is shown only when the helper judges the fetched info to be newer;
            // otherwise nothing happens.
            if (UpdateDialogHelper.isCurVersionNewer(info)) {
                UpdateDialogHelper.showUpdateDialog(info,activity, null)
            }
        }
    }
}
