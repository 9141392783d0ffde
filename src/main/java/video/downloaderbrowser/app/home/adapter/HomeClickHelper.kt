/*
 * Routes taps on the home screen to site lists, search, a help page, a dialog and an ad launcher,
 * logging a tracking event before most of these actions. The single clickListener is shared by
 * several views and picks the action from the tapped view's id. Its see-all branch opens
 * AllWebsiteActivity with a callback that picks a destination from the chosen site's url, using a
 * per-url MMKV flag so an instruction page is shown only on the first visit. labelView is shared
 * state that the caller must assign for the question label to be hidden after it is tapped.
 */
package video.downloaderbrowser.app.home.adapter

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.site.center.AllWebsiteActivity
import me.vd.lib.site.center.callback.SiteCenterCallback
import me.vd.lib.site.center.model.HomeWebsiteModel
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.base.BaseActivity
import video.downloaderbrowser.app.businessmodule.ad.AdConfig
import video.downloaderbrowser.app.launcher.AdLauncher
import video.downloaderbrowser.app.setting.SimpleWebViewActivity
import video.downloaderbrowser.app.watermark.WatermarkHandleActivity
import video.downloaderbrowser.app.whatsapp.WhatsAppFileActivity
import video.downloaderbrowser.app.widget.dialog.DiversionDialog
import vid.videodownloader.free.R

/**
 * Holds the Context that every listener uses to start activities and to pass to loaded services.
 * HomeAdClickListener reaches it through its helper reference.
 */
class HomeClickHelper(val context: Context) {

    /**
     * Hidden one second after the question label is tapped. If it is never assigned, that tap only
     * writes the preference flag and opens the page.
     */
    var labelView: ViewGroup? = null
    private val tag = "HomeHolderHelper"

    /**
     * Ids not matched below are ignored, so this one instance can be attached to any number of
     * home views.
     */
    var clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.seeAllLl -> {
                    ServiceLoader.load(IDataTracker::class.java)?.logEvent(
                        "Recommended_web_all", null
                    )
                    VDApplication.get()
                    // 点击展示更多网站
                    AllWebsiteActivity.startActivity(context,
                        false, object : SiteCenterCallback {
                            // Checks run in order: an exact url match first, then a tiktok
                            // substring, then the generic web path. A null model does nothing.
                            override fun openUrl(data: HomeWebsiteModel?) {
                                data?.let { model ->
                                    if (model.url.equals("https://www.whatsapp.com")) {
                                        WhatsAppFileActivity.launch(context)
                                    } else if (model.url.contains("tiktok.com")) {
                                        WatermarkHandleActivity.start(context, model.clearWatermark, model.url)
                                    } else {
                                        // 打开网页
                                        val firstTime = MmkvHelper.getInstance()
                                            .getBoolean(model.url, true)
                                        // The flag is keyed by the url itself and defaults to
                                        // true. The first tap on a site with instructions stores
                                        // false and opens only the instruction page, so the second
                                        // tap goes straight to the web view.
                                        if (model.hasInstruction && firstTime) {
                                            MmkvHelper.getInstance()
                                                .put(model.url, false)
                                            // A null instruction url is passed on as an empty
                                            // string.
                                            SimpleWebViewActivity.start(context, model.containInstructionUrl ?: "", "")
                                        } else {
                                            ServiceLoader.load(BrowserLibApi::class.java)?.gotoWebView(context, model.url)
                                        }
                                    }
                                }
                            }

                            override fun gotoSettingPage(activity: Activity?) {

                            }
                        }
                    )
                }

                R.id.tvHomeSearch -> {
                    ServiceLoader.load(IDataTracker::class.java)?.logEvent(
                        "home_search", null
                    )
                    ServiceLoader.load(BrowserLibApi::class.java)?.gotoSearch(context)
                }

                R.id.vgLabelQuestion -> {
                    SimpleWebViewActivity.start(
                        context,
                        "https://docs.example/guide/Introduction",
                        ""
                    )
                    MmkvHelper.getInstance()
                        .put("KEY_HOME_QUESTION_VISIBILITY", false)
                    // The label stays on screen for 1000 ms while the page opens. labelView is
                    // read only when the delayed block runs.
                    Handler(Looper.getMainLooper()).postDelayed({
                        labelView?.visibility = View.GONE
                    }, 1000L)
                }

                R.id.ivDiversionHomeHeader -> {
                    ServiceLoader.load(IDataTracker::class.java)?.logEvent("home_ad2", null)
                    val dialog = DiversionDialog()
                    // The context is cast to BaseActivity to reach its fragment manager, so this
                    // branch expects the helper to be built with such an activity.
                    dialog.show((context as BaseActivity).supportFragmentManager, "diversion_holder")
                }
            }
        }
    }

    /**
     * 首页第三个广告位点击
     */
    class HomeAdClickListener(private val helper: HomeClickHelper) : View.OnClickListener {

        override fun onClick(v: View?) {
            ServiceLoader.load(IDataTracker::class.java)?.logEvent("home_ad3", null)
            // The helper is used only for its context. The launch target comes from
            // AdConfig.config().
            AdLauncher.launch(helper.context, AdConfig.config())
        }
    }


    /**
     * 自定义lottie click事件
     */
    class LottieToggleClickListener(private val lottieView: LottieAnimationView) : View.OnClickListener {

        override fun onClick(v: View) {
            // Taps during a running animation are ignored rather than restarting it.
            if (!lottieView.isAnimating) {
                lottieView.playAnimation()
            }
        }

    }


    class LottieResizeRunnable(private val lottieView: LottieAnimationView) : Runnable {

        override fun run() {
            // 按宽高比2.05重新调整高度
            lottieView.layoutParams.height = (lottieView.width.div(2.05)).toInt()
            lottieView.requestLayout()
        }
    }
}
