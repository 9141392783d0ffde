/*
 * Binds the rows of a media list. Date header rows get their date text, and media rows get a
 * thumbnail, download state, progress, menu listeners and a click handler. bind dispatches on the
 * model's type, and bindMedia fills FileItemContentView and FileItemMenuView before calling
 * bindContentClick. In edit mode, selection changes from the menu checkbox or from a content click
 * reach onCheckStateChanged, which updates MediaAdapter's selection. The delete dialog reads the
 * model that onCloseClick stores in the mediaModel field, so that field holds whichever row last
 * asked for deletion.
 */
package video.downloaderbrowser.app.file.adapter

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import me.dt.util.toast.ToastUtils
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.model.DownloadTaskStatus
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.FileTimeModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.file.manager.widget.popupWindow.FileMenuPopup
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.ui.widget.adapter.BaseViewHolder
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.file.browse.ImageBrowseActivity
import video.downloaderbrowser.app.file.browse.player.music.MusicPlayerHelper
import video.downloaderbrowser.app.home.search.download.DownloadActivity
import video.downloaderbrowser.app.model.file.getDownloadState
import video.downloaderbrowser.app.model.file.getDownloadTask
import video.downloaderbrowser.app.model.file.getDownloadTaskModel
import video.downloaderbrowser.app.widget.FileItemContentView
import video.downloaderbrowser.app.widget.FileItemMenuView

/**
 * One helper serves every row and acts as the checkbox listener for all of them, using the context
 * and adapter given at construction.
 */
class FileHolderHelper(val context: Context, val adapter: MediaAdapter) :
    FileItemMenuView.OnCheckStateChangeListener {

    private val tag = "FileHolderHelper"

    /**
     * Models that are neither FileTimeModel nor MediaModel, including null, leave the holder
     * untouched.
     */
    fun bind(baseHolder: BaseViewHolder<*>, model: Any?, isEditMode: Boolean) {
        if (model is FileTimeModel) {
            bindFileTime(baseHolder, model)
        } else if (model is MediaModel) {
            bindMedia(baseHolder, model, isEditMode)
        }
    }

    // 媒体数据绑定
    private fun bindMedia(baseHolder: BaseViewHolder<*>, model: MediaModel, isEditMode: Boolean) {
        val contentView =
            baseHolder.convertView.findViewById<FileItemContentView>(R.id.fileContentView)
        val menuView =
            baseHolder.convertView.findViewById<FileItemMenuView>(vid.videodownloader.free.R.id.fileMenuView)
        val isVideoMedia = model is VideoModel
        // hideFileMore is copied into the menu view on each bind, so a change takes effect the
        // next time a row is bound.
        menuView.hiddenFileMore = hideFileMore

        // 绑定媒体缩略图
        when {
            // VideoModel is tested first through isVideoMedia, so a video never reaches the
            // picture or audio branch; any other media type falls back to bindMedia.
            isVideoMedia -> contentView.bindVideo(model as VideoModel)
            model is PictureModel -> contentView.bindPicture(model)
            model is AudioModel -> contentView.bindAudio(model)
            else -> contentView.bindMedia(model)
        }

        // 绑定下载状态，没有状态时按下载完成(4)处理
        menuView.mediaModel = model
        // A model with no download state counts as COMPLETED, so items without a task are treated
        // as finished and get the more icon or checkbox below.
        val downloadState = model.getDownloadState() ?: DownloadTaskStatus.COMPLETED
        menuView.setDownloadState(downloadState)
        // 1: 下载中，显示下载速度
        if (downloadState == DownloadTaskStatus.DOWNLOADING) {
            // Only the downloading case passes a speed, taken from the task's downloadSpeed as a
            // Long; it is null when no task is found.
            contentView.updateDownloadState(DownloadTaskStatus.DOWNLOADING, model.getDownloadTask()?.downloadSpeed?.toLong())
        } else {
            contentView.updateDownloadState(model.getDownloadState() ?: DownloadTaskStatus.COMPLETED)
        }

        // 显示下载进度
        val totalSize = model.getDownloadTaskModel()?.bytes_total?:0L
        // 如果没能计算出totalSize,则说明文件大小为0，设置为最小单位数值，从而计算进度，防止除数为0结果异常
        val progressPercentBigDecimal = if (totalSize == 0L) {
            (model.getDownloadTaskModel()?.bytes_transferred?:0L)* 100L / 1L
        } else {
            (model.getDownloadTaskModel()?.bytes_transferred?:0L)* 100L / totalSize
        }
        // Progress is a whole percent. For normal downloads it is transferred*100/total, so 512 of
        // 2048 bytes gives 25; with a total of 0 the divisor becomes 1 and the value is
        // transferred bytes times 100. HLS videos use segment counts instead, so 3 of 12 completed
        // segments gives 25.
        val finalPercentBigDecimal = if (isVideoMedia && (model as VideoModel).isHLSVideo) {
            //HLS下载特殊处理
            val totalSegmentCount = model.getDownloadTask()?.totalSegmentCount?:1
            // A reported count of 0 becomes 1 so the division cannot throw ArithmeticException; a
            // missing task also yields 1 through the elvis above.
            val totalSegmentCountSafe = if (totalSegmentCount == 0) 1 else totalSegmentCount
            val completeSegmentCount = model.getDownloadTask()?.completedSegmentCount?:0
            completeSegmentCount * 100L / totalSegmentCountSafe
        }else progressPercentBigDecimal

        // Integer division truncates, so 2047 of 2048 bytes still shows 99.
        contentView.updateProgress(finalPercentBigDecimal.toInt(), model.getDownloadState() ?: DownloadTaskStatus.COMPLETED)

        // Only COMPLETED rows get the more icon or the checkbox; for other states the menu view
        // shows what setDownloadState gave it.
        when (downloadState) {
            DownloadTaskStatus.COMPLETED -> {
                // 完成后显示"更多"图标
                if (!isEditMode) {
                    // 不是编辑状态请,设置相应的监听事件
                    menuView.updateMoreVisibility()
                    // The listener keeps the holder so that start and retry can refresh this row
                    // by its adapter position.
                    menuView.menuListener = MenuActionListener(baseHolder)
                } else {
                    // 编辑状态时，显示checkbox,根据是否被选择更新checkbox状态
                    menuView.showCheckbox(MediaManager.getInstance().isMediaModelSelected(model))
                    menuView.onCheckStateChangeListener = this
                }
            }
        }

        // 不论当前是下载一般状态,都需要更新监听事件
        menuView.menuListener = MenuActionListener(baseHolder)

        // The click handler captures the model and isEditMode at bind time, so switching modes
        // needs a rebind to take effect.
        bindContentClick(baseHolder, model, contentView, isEditMode)
    }

    // 绑定时间
    private fun bindFileTime(baseHolder: BaseViewHolder<*>, model: FileTimeModel) {
        val tvTime = baseHolder.convertView.findViewById<TextView>(R.id.tvFileDate)
        tvTime.text = model.date
    }

    // 绑定媒体数据内容区域点击事件，根据播放状态和编辑状态对点击事件进行不同处理
    private fun bindContentClick(
        baseData: BaseViewHolder<*>,
        model: MediaModel,
        contentView: FileItemContentView,
        isEditMode: Boolean
    ) {
        contentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // 编辑模式时，选中/取消选择
                if (isEditMode) {
                    // 这些状态的不可选
                    val downloadState = model.getDownloadState()
                    // In edit mode a row can be toggled only when it has no state or is not
                    // downloading, pending, paused or paused without wifi; otherwise a toast says
                    // the file cannot be operated on.
                    if (downloadState == null || (downloadState != DownloadTaskStatus.DOWNLOADING
                                && downloadState != DownloadTaskStatus.PENDING
                                && downloadState != DownloadTaskStatus.PAUSED
                                && downloadState != DownloadTaskStatus.PAUSED_NO_WIFI)
                    ) {
                        val menuView = baseData.convertView
                            .findViewById<FileItemMenuView>(R.id.fileMenuView)
                        // Flips the menu checkbox, then reports the new state to the listener set
                        // during bind, so clicks on the content area and on the checkbox update
                        // the same selection.
                        menuView.setCheckedState(!menuView.checked)
                        menuView.onCheckStateChangeListener?.run {
                            menuView.checkboxView!!
                            onCheckStateChanged(
                                menuView.mediaModel,
                                menuView.checked
                            )
                        }
                        return
                    }else
                        ToastUtils.show(context,context.getString(R.string.can_not_oprate_file))
                } else {
                    // 非编辑模式时，下载完成的文件点击开始播放
                    val state = model.getDownloadState()?:return
                    // Outside edit mode only completed items with a non-blank local path open; a
                    // row without a state or media type does nothing.
                    if (state == DownloadTaskStatus.COMPLETED) {
                        if (model.mediaLocalPath != null && !model.mediaLocalPath!!.isBlank()) {
                            val mediaType = model.mediaType ?: return
                            // The mediaType strings "video", "audio" and "picture" choose how to
                            // open the file; any other value is ignored.
                            when (mediaType) {
                                "video" -> {
                                    // Events are named with a download_ prefix when the host is
                                    // DownloadActivity and a file_ prefix elsewhere; nothing is
                                    // logged when no IDataTracker service loads.
                                    if (context is DownloadActivity) {
                                        ServiceLoader.load(IDataTracker::class.java)?.logEvent("download_video_play", null)
                                    }else {
                                        ServiceLoader.load(IDataTracker::class.java)?.logEvent("file_video_play", null)
                                    }
                                    // Video playback goes through the adapter, audio through
                                    // MusicPlayerHelper, and pictures open ImageBrowseActivity
                                    // with the local path.
                                    adapter.playMedia(model)
                                }
                                "audio" -> {
                                    if (context is DownloadActivity) {
                                        ServiceLoader.load(IDataTracker::class.java)?.logEvent("download_audio_play", null)
                                    }else {
                                        ServiceLoader.load(IDataTracker::class.java)?.logEvent("file_audio_play", null)
                                    }
                                    MusicPlayerHelper.start(context, model)
                                }
                                "picture" -> {
                                    if (context is DownloadActivity) {
                                        ServiceLoader.load(IDataTracker::class.java)?.logEvent("download_picture_play", null)
                                    }else {
                                        ServiceLoader.load(IDataTracker::class.java)?.logEvent("file_picture_play", null)
                                    }
                                    ImageBrowseActivity.Launcher.start(
                                        context,
                                        model.mediaLocalPath!!
                                    )
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * A null model is ignored. Checking adds the model to the selection and unchecking removes it,
     * both through calls on the MediaAdapter class rather than the adapter instance held here.
     */
    override fun onCheckStateChanged(model: MediaModel?, isChecked: Boolean) {
        model ?: return
        if (isChecked) {
            // 添加到选中队列中
            MediaAdapter.addToSelection(model)
        } else {
            // 从记录选中文件的队列中移除
            MediaAdapter.removeFromSelection(model)
        }
    }

    /**
     * Declared inner so it can reach the helper's context, adapter and mediaModel field.
     */
    inner class MenuActionListener(private val viewHolder: BaseViewHolder<*>) :
        FileItemMenuView.MenuListener {
        override fun onCloseClick(mediaModel: MediaModel?) {
            // Stores the model on the helper so DeleteConfirmListener can find it after the user
            // confirms; opening another delete dialog before confirming replaces it.
            this@FileHolderHelper.mediaModel = mediaModel
            val dialog = AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.tip_delete_download_task))
                .setTitle(context.getString(R.string.title_dialog_warning))
                .setNegativeButton(context.getString(R.string.cancel), DismissClickListener)
                .setPositiveButton(
                    context.getString(R.string.confirm),
                    DeleteConfirmListener(this@FileHolderHelper)
                )
                .create()
            dialog.show()
        }

        /**
         * A new popup is built on each click, and audio models hide the move-to-private entry; the
         * anchor view must be non-null.
         */
        override fun onMoreClick(view: View?, model: MediaModel?) {
            FileMenuPopup(context).apply {
                mediaModel = model
                if(mediaModel?.mediaType == "audio"){
                    contentView.findViewById<View>(R.id.vgMoveToPrivate).visibility = View.GONE
                }
                show(view!!)
            }
        }

        /**
         * Pausing does not refresh the row here, while start and retry call notifyItemChanged.
         */
        override fun onStopClick(mediaModel: MediaModel?) {
            mediaModel?.let {
                val downloadTask = it.getDownloadTask()
                downloadTask?.pause()
            }
        }

        override fun onStartClick(mediaModel: MediaModel?) {
            mediaModel?.let {
                val downloadTask = it.getDownloadTask()
                downloadTask?.start()
            }
            // Rebinding this row makes bindMedia read the task's new state and progress.
            adapter.notifyItemChanged(viewHolder.adapterPosition)
        }

        /**
         * Retry restarts the same task through start, just like onStartClick.
         */
        override fun onRetryClick(mediaModel: MediaModel?) {
            mediaModel?.let {
                val downloadTask = it.getDownloadTask()
                downloadTask?.start()
            }
            adapter.notifyItemChanged(viewHolder.adapterPosition)
        }

    }

    /**
     * Written by onCloseClick and read when deletion is confirmed.
     */
    var mediaModel: MediaModel? = null
    /**
     * Read by bindMedia for every media row.
     */
    var hideFileMore = false

    /**
     * Holds no state, so one shared object serves every dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Keeps the helper rather than a model, so it reads mediaModel at the moment of confirmation.
     */
    private class DeleteConfirmListener(private val helper: FileHolderHelper) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            helper.let {
                // Deletion runs only when a model was stored; the task passed on is still null if
                // that model has no download task.
                if (it.mediaModel != null) {
                    BrowserDownloadManager.getInstance().deleteDownloadTask(
                        it.mediaModel?.let { model ->
                            model.getDownloadTask()
                        }
                    )
                }
            }
        }
    }
}
