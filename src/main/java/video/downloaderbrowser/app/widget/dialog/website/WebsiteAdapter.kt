/*
 * Binds a list of HomeWebsiteModel entries to rows that show a website name and a remote icon, and
 * reports taps by row position. createItemView inflates holder_suggest_website for each row, and
 * onBindData fills in that row's text and image. Each bind attaches a new WebsiteClickListener.
 * The listener reads the adapter's listener field at click time, so that field can be set or
 * replaced after rows are bound.
 */
package video.downloaderbrowser.app.widget.dialog.website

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
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.model.home.HomeWebsiteModel

class WebsiteAdapter(private val context: Context, listWebsite: List<HomeWebsiteModel>) : BaseItemAdapter<HomeWebsiteModel>(listWebsite) {

    @JvmField
    var listener: OnWebsiteSelectedListener? = null

    interface OnWebsiteSelectedListener {
        fun onWebsiteClick(index: Int)
    }

    override fun onBindData(holder: ItemViewHolder?, itemData: Any?, index: Int) {
        // A null item leaves the row untouched, while an item of another type throws
        // ClassCastException here.
        val data = itemData as HomeWebsiteModel? ?: return
        if (holder == null) return
        holder.convertView.findViewById<TextView>(R.id.tvWebsiteName).text = data.name
        // The default icon is shown both while loading and when loading fails
        val options = ImageLoadOptions.Builder()
        options.placeholderResId = R.mipmap.icon_website_default
        options.errorResId = R.mipmap.icon_website_default
        ImageLoader.load(
                context,
                data.picUrl,
                holder.convertView.findViewById<ImageView>(R.id.ivWebsiteIcon),
                options.build())
        // Replaced on every bind, so a recycled row reports its current index rather than the one
        // it was first bound with.
        holder.convertView.setOnClickListener(WebsiteClickListener(this, index))
    }

    override fun createItemView(parent: ViewGroup?): View {
        // Passing the parent without attaching gives the row the parent's layout params and leaves
        // attaching to the recycler.
        return LayoutInflater.from(context).inflate(R.layout.holder_suggest_website, parent, false)
    }

}
