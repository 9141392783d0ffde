/*
 * Shows recommended websites as icon-and-name rows and attaches a click handler to each row.
 * Tapping a row logs the site and routes it the same way as the see-all callback in
 * HomeClickHelper. WhatsApp and tiktok urls get their own screens. Other sites show an instruction
 * page once per url and open in the browser after that.
 */
package video.downloaderbrowser.app.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import me.dt.imageloader.ImageLoadOptions
import me.dt.imageloader.ImageLoader
import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.model.home.HomeWebsiteModel
import video.downloaderbrowser.app.setting.SimpleWebViewActivity
import video.downloaderbrowser.app.watermark.WatermarkHandleActivity
import video.downloaderbrowser.app.whatsapp.WhatsAppFileActivity

class WebsiteAdapter : BaseItemAdapter<HomeWebsiteModel> {
    /**
     * The stored context is used both to inflate rows and to launch the screens that a click
     * opens.
     */
    constructor(listData: List<HomeWebsiteModel>, context: Context) : super(listData) {
        this.context = context
    }

    private val context: Context

    private var iconView: ImageView? = null
    private var nameView: TextView? = null


    override fun createItemView(parent: ViewGroup): View {
        // Inflated without attaching to the parent, because the recycler attaches the row itself.
        val v = LayoutInflater.from(context).inflate(R.layout.holder_home_website, parent, false)
        // These views are also kept in adapter fields; onBindData looks them up from the
        // holder's own item view.
        iconView = v.findViewById<ImageView>(vid.videodownloader.free.R.id.ivWebsiteIcon)
        nameView = v.findViewById<TextView>(vid.videodownloader.free.R.id.tvWebsiteName)
        return v
    }

    override fun onBindData(holder: ItemViewHolder?, data: Any?, position: Int) {
        val model = data as HomeWebsiteModel
        // With a null holder these lookups yield null, and the image and text are then not set.
        val iconView = holder?.itemView?.findViewById<ImageView>(vid.videodownloader.free.R.id.ivWebsiteIcon)
        val nameView = holder?.itemView?.findViewById<TextView>(vid.videodownloader.free.R.id.tvWebsiteName)
        ImageLoader.load(
            context,
            model.picUrl,
            iconView,
            ImageLoadOptions.Builder().apply {
                // The default icon shows while the picture loads and stays if loading fails.
                placeholderResId = R.mipmap.icon_website_default
                errorResId = R.mipmap.icon_website_default
            }.build()
        )
        nameView?.text = model.name
        // A new listener is set on every bind and captures this position's model, so a recycled
        // row always opens the site it currently shows.
        holder?.itemView?.setOnClickListener {
            // A null url is logged as an empty string.
            val map = mutableMapOf(
                "website" to (model.url ?: "")
            )
            ServiceLoader.load(IDataTracker::class.java)?.logEvent(
                "click_recommended_site", map
            )

            // A null url fails both of the first two checks and falls through to the web path.
            if (model.url.equals("https://www.whatsapp.com")) {
                WhatsAppFileActivity.launch(context)
            } else if (model.url?.contains("tiktok.com") == true) {
                WatermarkHandleActivity.start(context, model.clearWatermark, model.url)
            } else {
                // 打开网页
                val firstTime = MmkvHelper.getInstance()
                    .getBoolean(model.url, true)
                // The first tap on a site with instructions clears its url-keyed flag and shows
                // only the instruction page. Later taps open the site itself in the browser.
                if (model.hasInstruction && firstTime) {
                    MmkvHelper.getInstance()
                        .put(model.url, false)
                    SimpleWebViewActivity.start(context, model.containInstructionUrl ?: "", "")
                } else {
                    ServiceLoader.load(BrowserLibApi::class.java)?.gotoWebView(context, model.url ?: "")
                }
            }
        }
    }
}
