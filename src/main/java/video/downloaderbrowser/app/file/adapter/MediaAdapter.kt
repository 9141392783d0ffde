/*
 * Lists media items using a file row for each MediaModel and a date-header row for any other item.
 * Row binding goes to a FileHolderHelper that is created once. Selection state lives in the shared
 * MediaManager instance, not in the adapter: selectAll and unSelectAll push whole lists there and
 * then redraw, and the companion helpers change one model. playMedia builds a playlist of finished
 * video downloads from the current data.
 */
package video.downloaderbrowser.app.file.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import me.vd.lib.download.model.DownloadTaskStatus
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.ui.privatefolder.selection.Selectable
import me.vd.lib.ui.widget.adapter.BaseMultiItemAdapter
import me.vd.lib.ui.widget.adapter.BaseViewHolder
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.file.browse.VideoActivity
import video.downloaderbrowser.app.model.file.downloadState

open class MediaAdapter(data: List<MediaModel>, private val context: Context) : BaseMultiItemAdapter<MediaModel>(data) , Selectable {

    protected var helper: FileHolderHelper? = null
    var multiSelect = false
    override var selectModel = false

    /**
     * Type 1 marks MediaModel rows, and every other item gets 0, which createItemView renders with
     * the date layout.
     */
    override fun getMultiItemViewType(position: Int, item: Any?): Int {
        if (item is MediaModel) {
            return 1
        }
        return 0
    }

    override fun createItemView(parent: ViewGroup, viewType: Int): View {
        when (viewType) {
            0 -> {
                return LayoutInflater.from(context).inflate(R.layout.holder_file_date, parent, false)
            }
            1 -> {
                return LayoutInflater.from(context).inflate(R.layout.holder_file, parent, false)
            }
            else -> {
                // Unknown view types fall back to the date-header layout rather than failing.
                return LayoutInflater.from(context).inflate(R.layout.holder_file_date, parent, false)
            }
        }
    }

    override fun onBindData(holder: BaseViewHolder<*>?, item: Any?) {
        if (holder == null || item == null) return

        // Built on first bind because it needs this adapter. Every later row reuses it.
        if (helper == null) {
            helper = FileHolderHelper(context, this)
        }

        // The helper's "more" control is hidden while multiSelect is on. selectModel goes through
        // to bind for each row.
        helper?.hideFileMore = multiSelect
        helper?.bind(holder, item, selectModel)
    }

    fun playMedia(model: MediaModel) {
        // With no list data only the tapped path plays, and a null path becomes an empty string.
        if (listData.isNullOrEmpty()) {
            VideoActivity.Launcher.start(context, model.mediaLocalPath ?: "")
        } else {

            // Only completed videos enter the playlist, and pos is the tapped model's index in it.
            // For example, data [A video done, B picture, C video downloading, D video done] with
            // D tapped gives list [A, D] and pos 1. If the tapped item is not a completed video,
            // pos stays -1 and nothing launches.
            var pos = -1;
            val list = ArrayList<String>();
            listData.forEach {
                if (it.mediaType == "video" && it.downloadState == DownloadTaskStatus.COMPLETED) {
                    list.add(it.mediaLocalPath ?: "")
                    if (it.mediaId == model.mediaId) {
                        pos = list.size - 1;
                    }
                }
            }

            if (pos >= 0) {
                VideoActivity.Launcher.startPlaylist(context, list.toTypedArray(), pos)
            }
        }
    }

    override fun selectAll() {
        mutableListOf<MediaModel>().apply {
            listData.forEach {
                // Downloads that are running, pending or paused are skipped, so only items in
                // other states, such as COMPLETED, become selected.
                if (it.downloadState != DownloadTaskStatus.DOWNLOADING && it.downloadState != DownloadTaskStatus.PENDING && it.downloadState != DownloadTaskStatus.PAUSED && it.downloadState != DownloadTaskStatus.PAUSED_NO_WIFI) {
                    add(it)
                }
            }
            MediaManager.instance.addAllSelectMediaModel(this)
            notifyDataSetChanged()
        }
    }

    override fun unSelectAll() {
        // Removes every current item, including those selectAll skipped.
        MediaManager.instance.removeAllMediaModelSelected(listData)
        notifyDataSetChanged()
    }

    companion object {
        /**
         * These helpers change MediaManager's selection without redrawing, so the caller must
         * refresh rows.
         */
        fun addToSelection(mediaModel: MediaModel) {
            MediaManager.instance.addSelectMediaModel(mediaModel)
        }

        fun removeFromSelection(mediaModel: MediaModel) {
            MediaManager.instance.removeSelectMediaModel(mediaModel)
        }
    }
}
