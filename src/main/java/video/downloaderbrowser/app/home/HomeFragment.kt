/*
 * Builds the home screen as a list of header, recommended sites and an optional diversion entry,
 * from the app config. When the view is created it uses the cached config if that config has
 * recommended apps; otherwise it fetches the config, Base64-decodes and parses it, stores it on
 * the application and renders it. The shared items list always holds the header at index 0, so
 * webview state events can update that header and re-bind the list. One click listener handles
 * every tappable view by its id.
 */
package video.downloaderbrowser.app.home

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers

import me.dt.libbase.json.JsonParser
import me.vd.lib.appintro.AppIntroActivity
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.browser.webview.event.WebviewStateEvent
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.site.center.SiteCenterManager
import me.vd.lib.vdutils.utils.DensityUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.api.LoadingTransformers.TransformerFactory
import video.downloaderbrowser.app.network.BaseObserver
import video.downloaderbrowser.app.network.RetrofitClient
import video.downloaderbrowser.app.base.BaseActivity
import video.downloaderbrowser.app.base.BaseFragment
import video.downloaderbrowser.app.businessmodule.ad.AdConfig
import video.downloaderbrowser.app.businessmodule.ad.AdModule
import video.downloaderbrowser.app.home.adapter.HomeAdapter
import video.downloaderbrowser.app.model.home.HomeDiversionModel
import video.downloaderbrowser.app.model.home.HomeGridItemModel
import video.downloaderbrowser.app.model.home.HomeHeaderModel
import video.downloaderbrowser.app.model.home.HomeWebsiteModel
import video.downloaderbrowser.app.model.vo.AppConfigVO
import video.downloaderbrowser.app.util.Base64Util
import video.downloaderbrowser.app.widget.popup.HomeMenuPopup
import video.downloaderbrowser.app.widget.dialog.DiversionDialog
import video.downloaderbrowser.app.widget.dialog.LoadingDialog

class HomeFragment : BaseFragment() {

    private val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    private val items = ArrayList<Any>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and unregistered in onDestroyView, so WebviewStateEvent arrives only while
        // the view exists and is read through view!!.
        EventBus.getDefault().register(this)
        view.findViewById<ImageView>(R.id.ivHomeMore).setOnClickListener(clickListener)
        view.findViewById<Button>(R.id.btnRetry).setOnClickListener(clickListener)

        view.findViewById<TextView>(R.id.ivHomeQuestion).setOnClickListener(clickListener)
        view.findViewById<FrameLayout>(R.id.fl_back_web_browser).setOnClickListener(clickListener)

        // A null or empty recommended list counts as "no config yet" and triggers a network load;
        // any non-empty list is rendered directly without refreshing.
        if (VDApplication.getAppConfig().listRecommendApp.isNullOrEmpty()) {
            loadAppConfig()
        } else {
            showConfig(VDApplication.getAppConfig())
        }

        // The ad tag follows its own flag and is only considered when the diversion entry itself
        // is enabled.
        if (AdConfig.isDiversionEnabled()) {
            view.findViewById<FrameLayout>(R.id.flDiversion).apply {
                visibility = View.VISIBLE
                if (AdConfig.isAdTagEnabled()) {
                    view.findViewById<ImageView>(R.id.iv_ad_tag).visibility = View.VISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.iv_ad_tag).visibility = View.GONE
                }
                setOnClickListener(clickListener)
            }
        } else {
            view.findViewById<FrameLayout>(R.id.flDiversion).visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: WebviewStateEvent) {
        // Before a config is shown the list is empty, so the event then only toggles the
        // back-to-browser button.
        if (items.isNotEmpty() && items[0] is HomeHeaderModel) {
            val header = items[0] as HomeHeaderModel
            header.isWebviewExist = event.isExists
            // A new adapter over the same items makes the header bind again with the updated flag.
            view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = HomeAdapter(items, activity!!)
        }
        view!!.findViewById<FrameLayout>(R.id.fl_back_web_browser).visibility = if (event.isExists) View.VISIBLE else View.GONE
    }

    /**
     * Clearing first keeps repeated calls, such as a retry after an error, from stacking duplicate
     * rows; the header must stay first because onMessageEvent reads items[0].
     */
    private fun showConfig(vo: AppConfigVO) {
        items.clear()
        items.add(HomeHeaderModel(vo.illustration, ""))
        // The recommended sites are passed as a copy, so the adapter holds a separate list while
        // its website objects stay shared with the config.
        items.add(HomeGridItemModel(getString(R.string.title_recommended_visit), copyWebsites(vo.listRecommendApp)))
        if (AdConfig.isDiversionEnabled()) {
            items.add(HomeDiversionModel())
        }
        view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // A new LinearLayoutManager is created each time the list is shown.
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = HomeAdapter(items, activity!!)
        }
    }

    /**
     * Returns a new ArrayList with the same elements in the same order; an empty input gives an
     * empty list.
     */
    private fun copyWebsites(list: List<HomeWebsiteModel>): ArrayList<HomeWebsiteModel> {
        val des = ArrayList<HomeWebsiteModel>()
        des.addAll(list)
        return des
    }

    /**
     * The country falls back to an empty string when no device model is available. The request
     * runs on the IO scheduler and its result is delivered on the main thread. The transformers
     * show a loading dialog and switch between the network error view and the list, and btnRetry
     * calls this method again.
     */
    private fun loadAppConfig() {
        RetrofitClient.getConfigApi()
                .getConfig(VDApplication.get().getDeviceModel()?.country ?: "", SiteCenterManager.APP_TYPE, 1)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(TransformerFactory.loadingTransformer(LoadingDialog(context!!)))
                .compose(TransformerFactory.viewToggleTransformer(view!!.findViewById(R.id.vgNetError), view!!.findViewById(R.id.recyclerView)))
                .subscribe(object : BaseObserver<String>(context!!) {
                    override fun onSuccess(encodeData: String?) {
                        super.onSuccess(encodeData)
                        encodeData?.apply {
                            // The response body is Base64 text that wraps JSON; it is decoded
                            // first and then parsed into AppConfigVO.
                            val config = JsonParser.fromJson(Base64Util.decode(encodeData), AppConfigVO::class.java)
                            // The parsed result is stored globally even when it is null, before
                            // the null check below.
                            VDApplication.appConfig = config
                            if (config != null) {
                                config.ad
                                AdModule.instance
                            }
                            // A null config ends onSuccess here, leaving the list as it was.
                            showConfig(config ?: return)
                        }
                    }
                })
    }

    private fun showMoreMenu() {
        val popup = HomeMenuPopup(activity!!)
        // The popup is anchored to the top end, offset by 10dp on each axis, converted to pixels
        // for the popup's activity.
        popup.showAtLocation(view!!.findViewById<ImageView>(R.id.ivHomeMore), Gravity.TOP or Gravity.END, DensityUtils.dip2px(popup.activity, 10f), DensityUtils.dip2px(popup.activity, 10f))
    }

    /**
     * This property is initialised when the fragment is constructed, so it already exists when
     * onViewCreated attaches it.
     */
    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.ivHomeMore -> showMoreMenu()
            R.id.flDiversion -> {
                // The event is logged before the dialog opens; the cast requires the hosting
                // context to be a BaseActivity.
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("home_ad1", null)
                DiversionDialog().show((context as BaseActivity).supportFragmentManager, "diversion_home_header")
            }
            R.id.btnRetry -> loadAppConfig()
            R.id.ivHomeQuestion -> {
                AppIntroActivity.startActivity(activity)
            }
            R.id.fl_back_web_browser -> {
                // This button is only visible after an event reports that a webview exists, so
                // this returns to that browser.
                ServiceLoader.load(BrowserLibApi::class.java)?.gotoWebView(activity!!, "")
            }
        }
    }
}
