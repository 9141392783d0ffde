/*
 * Shows recommended websites as list rows: createItemView inflates each row, and onBindData fills
 * the title, URL and icon from a WebSiteModel. It also makes a tap on the row report its position
 * to the optional listener.
 */
package me.vd.lib.browser.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import me.dt.imageloader.ImageLoadOptions
import me.dt.imageloader.ImageLoader
import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder
import me.vd.lib.browser.R
import me.vd.lib.browser.api.WebSiteModel

class RecommendAdapter(list: MutableList<WebSiteModel>, val context: Context) :
    BaseItemAdapter<WebSiteModel>(list) {


    interface RecommendItemClickCallback {
        fun onClickItem(position: Int)
    }

    /**
     * Set by the caller; while it is null, taps on rows do nothing.
     */
    var listener: RecommendItemClickCallback? = null

    override fun createItemView(parent: ViewGroup?): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_search_item, parent, false)
    }

    override fun onBindData(holder: ItemViewHolder?, data: Any?, position: Int) {
        val recommendApp = data as WebSiteModel?
        if (holder == null || recommendApp == null) return
        holder.convertView.findViewById<TextView>(R.id.tvWebsiteTitle).text = recommendApp.name
        holder.convertView.findViewById<TextView>(R.id.tvWebsiteUrl).text = recommendApp.url
        // The same gray website icon is shown while the image loads and stays in place if loading
        // fails, for example for a missing or bad picUrl.
        ImageLoader.load(
            context,
            recommendApp.picUrl,
            holder.convertView.findViewById<ImageView>(R.id.ivWebsiteIcon),
            ImageLoadOptions.Builder()
                .error(R.mipmap.icon_website_gray)
                .placeholder(R.mipmap.icon_website_gray).build()
        )

        // Only the vgSearchItem layout takes the tap, and it reports the position captured at this
        // bind.
        holder.convertView.findViewById<RelativeLayout>(R.id.vgSearchItem).setOnClickListener {
            listener?.onClickItem(position)
        }
    }

}
