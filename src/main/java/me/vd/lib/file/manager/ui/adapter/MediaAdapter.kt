/*
 * Every row is bound in onBindData: the content view is filled according to the model's type, the
 * menu view shows either a checkbox or the menu, and fresh listeners are set on each bind because
 * rows are reused. Selection state lives in MediaManager, not in the rows, so selectAll and
 * unSelectAll change it there and then rebind every row.
 */
package me.vd.lib.file.manager.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.file.manager.network.api.FileApiManager
import me.vd.lib.file.manager.ui.privatefolder.selection.Selectable
import me.vd.lib.file.manager.widget.FileItemContentView
import me.vd.lib.file.manager.widget.FileItemMenuView
import me.vd.lib.file.manager.widget.popupWindow.FileMenuPopup
import me.vd.lib.ui.widget.adapter.BaseMultiItemAdapter
import me.vd.lib.ui.widget.adapter.BaseViewHolder

/**
 * The library's own file list adapter (used when the host gives none, and in select mode): one row
 * per file; in select mode the row shows a checkbox bound to MediaManager's selection, otherwise
 * the "more" icon opens the file menu.
 */
class MediaAdapter(data: List<MediaModel>, private val context: Context) : BaseMultiItemAdapter<MediaModel>(data), Selectable {

    /**
     * Changing this redraws nothing by itself; rows switch between checkbox and menu only when
     * they are bound again.
     */
    override var selectModel = false

    override fun getMultiItemViewType(position: Int, item: Any?): Int = 0

    override fun createItemView(parent: ViewGroup, viewType: Int): View =
        LayoutInflater.from(context).inflate(R.layout.lib_file_manager_holder_file, parent, false)

    override fun onBindData(holder: BaseViewHolder<*>?, item: Any?) {
        if (holder == null || item !is MediaModel) return
        val contentView: FileItemContentView = holder.convertView.findViewById(R.id.fileContentView)
        val menuView: FileItemMenuView = holder.convertView.findViewById(R.id.fileMenuView)
        when (item) {
            is VideoModel -> contentView.refreshVideoInfo(item)
            is PictureModel -> contentView.refressPictureInfo(item)
            is AudioModel -> contentView.refreshAudioInfo(item)
            else -> contentView.refreshMediaInfo(item)
        }
        menuView.mediaModel = item
        // The checkbox state is read from MediaManager on each bind, so a recycled row cannot keep
        // the check of the file it showed before.
        if (selectModel) menuView.showCheckBox(MediaManager.instance.isMediaModelSelected(item)) else menuView.showMenu()
        menuView.onCheckStateChangeListener = object : FileItemMenuView.OnCheckStateChangeListener {
            override fun onCheckChanged(v: View, mediaModel: MediaModel?, checked: Boolean) {
                // A null model leaves the selection unchanged.
                mediaModel ?: return
                if (checked) MediaManager.instance.addSelectMediaModel(mediaModel) else MediaManager.instance.removeSelectMediaModel(mediaModel)
            }
        }
        menuView.menuListener = object : FileItemMenuView.MenuListener {
            override fun onClickMore(v: View, mediaModel: MediaModel?) {
                val popup = FileMenuPopup(context)
                popup.mediaModel = mediaModel
                popup.show(v)
            }
        }
        // In select mode a tap on the content calls changeCheck on the menu view instead of
        // opening the file; otherwise the host's fileActionCallback gets the file, the whole list
        // and the row's position, and nothing happens when no callback is set.
        contentView.setOnClickListener {
            if (selectModel) {
                menuView.changeCheck()
            } else {
                FileApiManager.instance.fileActionCallback?.onFileContentClick(context, item, listData, holder.adapterPosition)
            }
        }
    }

    override fun selectAll() {
        MediaManager.instance.addAllSelectMediaModel(listData)
        notifyDataSetChanged()
    }

    override fun unSelectAll() {
        MediaManager.instance.removeAllMediaModelSelected(listData)
        notifyDataSetChanged()
    }
}
