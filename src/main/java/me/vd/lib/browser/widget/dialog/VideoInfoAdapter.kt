/*
 * Binds each VideoInfo row to its definition name and either a formatted size or a spinner, and
 * tracks one selected item that is shown highlighted. A row click goes to selectVideo, which
 * stores the item, tells selectedListener and rebinds every row so the highlight moves. onBindData
 * reads selectlocalVideoInfo on each bind, so the stored selection decides every row's selected
 * state.
 */
package me.vd.lib.browser.widget.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder
import me.vd.lib.browser.R
import me.vd.lib.browser.videoparse.urlparsor.VideoInfo
import me.vd.lib.vdutils.utils.FileSizeUtil

class VideoInfoAdapter(listData: List<VideoInfo?>?, private val context: Context) :
    BaseItemAdapter<VideoInfo>(listData) {

    /**
     * The single selected item, or null for none; rows are matched to it by equality, so rows
     * equal to it all show as selected.
     */
    var selectlocalVideoInfo: VideoInfo? = null
    interface OnItemSelectedListener {
        fun onItemSelected(videoInfo: VideoInfo)
    }

    var selectedListener: OnItemSelectedListener? = null

    override fun onBindData(
        holder: ItemViewHolder,
        item: Any,
        position: Int
    ) {
        val videoInfo: VideoInfo = item as VideoInfo
        // Set on every bind, true or false, because rows are recycled and a reused view could
        // otherwise keep the highlight of the item it showed before.
        holder.itemView.isSelected =
            selectlocalVideoInfo == videoInfo
        holder.itemView.findViewById<TextView>(R.id.tv_definition).text =
            videoInfo.videoDefinition?.definitionTypeName
        // A size of 0 means the size is not yet known, so the spinner shows instead of the text.
        // Both branches set the visibility of both views because a recycled row may still carry
        // the other state.
        if (videoInfo.videoSize != 0L) {
            holder.itemView.findViewById<TextView>(R.id.tv_size).visibility = View.VISIBLE
            holder.itemView.findViewById<ProgressBar>(R.id.pb_get_size).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_size).text =
                FileSizeUtil.formatFileSize(videoInfo.videoSize)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_size).visibility = View.GONE
            holder.itemView.findViewById<ProgressBar>(R.id.pb_get_size).visibility = View.VISIBLE
        }
        // Rebound on each bind so the click selects the item this row shows now, not one it showed
        // before recycling.
        holder.itemView.setOnClickListener {
            selectVideo(videoInfo)
        }
    }

    override fun createItemView(group: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_video_info, group, false)
    }

    fun selectVideo(videoInfo: VideoInfo) {
        // Clicking the item that is already selected does nothing: the listener is not called
        // again and no rebind happens.
        if (selectlocalVideoInfo != videoInfo) {
            selectlocalVideoInfo = videoInfo
            selectedListener?.onItemSelected(videoInfo)
            // Rebinds all rows, since both the old and the new selection must redraw their
            // selected state.
            notifyDataSetChanged()
        }
    }
}
