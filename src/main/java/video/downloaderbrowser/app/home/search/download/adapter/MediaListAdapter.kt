/*
 * Binds media rows through a FileHolderHelper with its file-more control hidden and otherwise
 * keeps MediaAdapter's behaviour. Nothing is bound when the holder or the item is null.
 */
package video.downloaderbrowser.app.home.search.download.adapter

import android.content.Context
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.ui.widget.adapter.BaseViewHolder
import video.downloaderbrowser.app.file.adapter.FileHolderHelper
import video.downloaderbrowser.app.file.adapter.MediaAdapter

class MediaListAdapter(listData: List<MediaModel>, context: Context) : MediaAdapter(listData, context) {

    private val context = context


    override fun onBindData(holder: BaseViewHolder<*>?, `object`: Any?) {
        if (holder != null && `object` != null) {
            // The helper is built on the first bind and reused for later rows, so hideFileMore
            // applies to every row.
            if (helper == null) {
                helper = FileHolderHelper(context, this@MediaListAdapter)
                helper!!.hideFileMore = true
            }
            helper!!.bind(holder, `object`, false)
        }
    }
}
