/*
 * Binds rows of the private-folder list for PrivateFileAdapter and reacts to their menu and
 * checkbox events. bindData writes a date header for a FileTimeModel. For a PrivateFile it
 * converts the item to a MediaModel, cached by path, and fills the content view by media type. It
 * then shows a checkbox in edit mode or the menu otherwise. Checkbox changes are copied back onto
 * the adapter's PrivateFile items. Those changes, and moves or deletions made from the popup, are
 * each announced with a PrivateFolderDataChangeEvent.
 */
package me.vd.lib.file.manager.ui.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.eventbus.event.EventType
import me.vd.lib.file.manager.eventbus.event.PrivateFolderDataChangeEvent
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.model.file.FileTimeModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import me.vd.lib.file.manager.network.api.FileApiManager
import me.vd.lib.file.manager.widget.FileItemContentView
import me.vd.lib.file.manager.widget.FileItemMenuView
import me.vd.lib.file.manager.widget.popupWindow.PrivateFileMenuPopup
import me.vd.lib.ui.widget.adapter.BaseViewHolder
import org.greenrobot.eventbus.EventBus

class PrivateFolderHelper(val context: Context, val adapter: PrivateFileAdapter) : FileItemMenuView.OnCheckStateChangeListener {
    private val logTag = "PrivateFolderHelper"

    /**
     * Copied into each menu view at bind time, so changing it takes effect only on rows bound
     * afterwards.
     */
    var hiddeMenuMore: Boolean = false
    /**
     * 是否为编辑状态
     */
    var isEdit: Boolean = false

    /**
     * Maps file path to converted model so a row is not converted again on every rebind. A failed
     * conversion is stored as null, which the lookup cannot tell from a miss, so it is retried on
     * the next bind.
     */
    var pathAndMediaModelMap: MutableMap<String, MediaModel?> = mutableMapOf()

    fun bindData(
        viewHolder: BaseViewHolder<*>,
        item: Any?,
    ) {
        when (item) {
            is FileTimeModel -> {
                viewHolder.convertView.findViewById<TextView>(R.id.tvFileDate).let {
                    it.text = item.date
                }
            }

            is PrivateFile -> {
                item.run {
                    val fileContentView: FileItemContentView = viewHolder.convertView.findViewById(R.id.fileContentView)
                    val fileMenuView: FileItemMenuView = viewHolder.convertView.findViewById(R.id.fileMenuView)
                    fileMenuView.hiddenFileMore = hiddeMenuMore

                    var mediaModel = pathAndMediaModelMap[item.filePathName]
                    if (mediaModel == null) {
                        mediaModel = PrivateFolderManager.convertToMediaFile(this)
                        pathAndMediaModelMap[item.filePathName] = mediaModel
                    }

                    // Rows whose file cannot be converted are hidden so the recycled view's earlier
                    // content and listeners are neither shown nor reachable.
                    if (mediaModel == null) {
                        viewHolder.convertView.visibility = View.INVISIBLE
                        return
                    }
                    viewHolder.convertView.visibility = View.VISIBLE
                    if (mediaModel is VideoModel) {
                        fileContentView.refreshVideoInfo(mediaModel)
                    } else if (mediaModel is PictureModel) {
                        fileContentView.refressPictureInfo(mediaModel)
                    } else {
                        fileContentView.refreshMediaInfo(mediaModel!!)
                    }
                    fileMenuView.mediaModel = mediaModel
                    // In edit mode the checkbox follows the item's stored isChecked, so selections
                    // survive view recycling; outside edit mode the menu is shown instead.
                    if (isEdit) {
                        if (isChecked){
                            fileMenuView.showCheckBox(true)
                        } else {
                            fileMenuView.showCheckBox(false)
                        }
                    } else {
                        fileMenuView.showMenu()
                    }
                    // A new listener on every bind ties the menu to the PrivateFile now held by
                    // this holder, not to one from an earlier recycled row.
                    fileMenuView.menuListener = ItemMenuListener(viewHolder, this)

                    fileContentView.setOnClickListener {
                        // In edit mode a tap on the content toggles the checkbox, which then
                        // reports back through onCheckChanged via the listener set below.
                        if (isEdit){
                            viewHolder.convertView.findViewById<FileItemMenuView>(R.id.fileMenuView).run {
                                changeCheck()
                            }
                        } else {
                            // Outside edit mode the tap goes to the app-wide callback, if one is
                            // registered, with this model as the only entry of the list.
                            FileApiManager.instance.fileActionCallback?.let {
                                it.onFileContentClick(context, mediaModel, listOf(mediaModel), viewHolder.adapterPosition)
                            }
                        }
                    }

                    fileMenuView.onCheckStateChangeListener = this@PrivateFolderHelper
                }
            }
        }
    }

    /**
     * Writes a checkbox change back onto the adapter's data by path: every item whose filePathName
     * equals the model's mediaLocalPath gets the new state. A null model returns early and posts
     * nothing.
     */
    override fun onCheckChanged(v: View, mediaModel: MediaModel?, checked: Boolean) {
        if (mediaModel == null){
            return
        }
        adapter.dataList.forEach { file ->
            if (file.filePathName == mediaModel.mediaLocalPath){
                file.isChecked = checked
            }
        }
        // UPDATE is posted even when no item matched, so listeners re-read the selection after
        // every check change.
        EventBus.getDefault().post(PrivateFolderDataChangeEvent(eventType = EventType.UPDATE))
    }

    /**
     * Opens the per-file popup for one row. The popup acts on the PrivateFile captured at bind
     * time, and this listener only turns its outcomes into events.
     */
    inner class ItemMenuListener(val viewHolder: BaseViewHolder<*>, val privateFile: PrivateFile) : FileItemMenuView.MenuListener {

        override fun onClickMore(v: View, mediaModel: MediaModel?) {
            val popupWindow = PrivateFileMenuPopup(context)
            popupWindow.onFileMoveListener = (object : PrivateFileMenuPopup.OnFileMoveListener {

                // The event carries only its type, not the file, so listeners learn that the list
                // changed but not which entry.
                override fun onFileMovedToNormal(privateFile: PrivateFile) {
                    EventBus.getDefault().post(PrivateFolderDataChangeEvent(eventType = EventType.MOVE))
                }

                override fun onFileDelete(privateFile: PrivateFile) {
                    EventBus.getDefault().post(PrivateFolderDataChangeEvent(eventType = EventType.DELETE))
                }

            })
            popupWindow.privateFile = privateFile
            popupWindow.show(v)
        }

    }
}
