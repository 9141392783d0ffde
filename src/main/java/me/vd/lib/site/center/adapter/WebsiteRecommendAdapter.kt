/*
 * Shows each HomeWebsiteModel as a row built from holder_home_recommend_website, with its icon
 * loaded from picUrl and its name as the label. Tapping a row first hands the model to the
 * site-center callback, if one is set. It then logs a click_webcenter_web event with the row
 * position, the model's url and the current tab title. The context given at construction is used
 * both to inflate rows and to load images.
 */
package me.vd.lib.site.center.adapter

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
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.site.center.R
import me.vd.lib.site.center.SiteCenterManager
import me.vd.lib.site.center.model.HomeWebsiteModel

/**
 * 网站
 */
class WebsiteRecommendAdapter(listData: List<HomeWebsiteModel?>?, tabTitle: String?, context: Context) :
    BaseItemAdapter<HomeWebsiteModel?>(listData) {

    /**
     * Mutable and read when a row is tapped, not when it is bound, so a change applies to rows
     * already on screen; null is logged as an empty type.
     */
    var tabTitle: String? = tabTitle

    private val context: Context = context

    override fun onBindData(holder: ItemViewHolder?, data: Any?, position: Int) {
        // Throws if data is null or not a HomeWebsiteModel; after this line data is smart-cast for
        // the rest of the method.
        data as HomeWebsiteModel
        val ivWebsiteIcon = holder?.itemView?.findViewById<ImageView>(R.id.ivWebsiteIcon)
        val tvWebsiteName = holder?.itemView?.findViewById<TextView>(R.id.tvWebsiteName)

        ivWebsiteIcon?.visibility = View.VISIBLE
        // The same default icon is used as placeholder and error image, so a failed load still
        // shows an icon.
        ImageLoader.load(context, data.picUrl, ivWebsiteIcon, ImageLoadOptions.Builder().placeholder(R.mipmap.icon_website_default)
            .error(R.mipmap.icon_website_default).build())
        tvWebsiteName?.text = data.name

        // Each bind sets a new listener holding this row's model and position, replacing the
        // listener from any earlier bind of the same view.
        holder?.containerView?.setOnClickListener(WebsiteClickListener(data, position))
    }

    override fun createItemView(group: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_home_recommend_website, group, false)
    }

    private inner class WebsiteClickListener(val model: HomeWebsiteModel, val position: Int) : View.OnClickListener {

        override fun onClick(v: View) {
            if (SiteCenterManager.getInstance().siteCenterCallback != null) {
                SiteCenterManager.getInstance().siteCenterCallback?.openUrl(model)
            }
            // Runs whether or not a callback was set, so every tap is tracked.
            onDT(position, model.url, tabTitle ?: "")
        }
    }

    /**
     * The value given as webname is sent under the "webname" key, and null becomes an empty
     * string; if no IDataTracker is found, the event only reaches the debug log.
     */
    fun onDT(count: Int, webname: String?, type: String) {
        val map = HashMap<String, String>()
        map["count"] = count.toString()
        map["webname"] = webname ?: ""
        map["type"] = type
        GLog.d("dt event = click_webcenter_web, count =$count, webname=$webname, type=$type")
        val tracker = ServiceLoader.load(IDataTracker::class.java)
        tracker?.logEvent("click_webcenter_web", map)
    }
}
