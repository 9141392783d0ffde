/*
 * Provides the control area at the right end of a file list row: close, start/stop/retry, more,
 * and a selection checkbox. Clicks on all four views go through one listener, which forwards them
 * with the bound mediaModel to menuListener or onCheckStateChangeListener. setDownloadState stores
 * the state that the control button acts on and sets the icons and visibility. showCheckbox and
 * updateMoreVisibility switch the row between selection mode and normal mode. hiddenFileMore and
 * mediaModel must be set before these calls for them to take effect.
 */
package video.downloaderbrowser.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import me.dt.util.toast.ToastUtils
import me.vd.lib.download.model.DownloadTaskStatus
import me.vd.lib.file.manager.model.file.MediaModel

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.model.file.getDownloadState

/**
 * 文件列表item 右侧控制view
 *
 * 下载完成的任务隐藏 ivMenuDownloadControl
 * 下载失败的任务 ivMenuDownloadControl显示重新下载icon
 */
class FileItemMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var ivMenuClose: ImageView? = null;
    private var ivMenuDownloadControl: ImageView? = null;
    private var ivMenuMore: ImageView? = null;
    /**
     * Null until setDownloadState is first called; a control click before then matches no case and
     * does nothing.
     */
    private var downloadState: Int? = null;
    /**
     * Read only when setDownloadState(COMPLETED) or updateMoreVisibility runs, so changing it
     * later has no visible effect until one of those is called again.
     */
    var hiddenFileMore: Boolean = false
    var checkboxView: ImageView? = null
    var checked: Boolean = false
    var mediaModel: MediaModel? = null
    var onCheckStateChangeListener: OnCheckStateChangeListener? = null
    var menuListener: MenuListener? = null;

    /**
     * A single listener serves all four views and dispatches on the clicked view's id.
     */
    private val clickListener = OnClickListener { v ->
        when (v.id) {
            R.id.iv_checkbox -> {
                // Selection checks the model's own download state, not the stored downloadState.
                // Pending, downloading or paused tasks cannot be toggled, and a toast is shown
                // instead. A null mediaModel makes every comparison false, so that row can be
                // toggled.
                if (
                    mediaModel?.getDownloadState() == DownloadTaskStatus.DOWNLOADING
                    || mediaModel?.getDownloadState() == DownloadTaskStatus.PENDING
                    || mediaModel?.getDownloadState() == DownloadTaskStatus.PAUSED
                    || mediaModel?.getDownloadState() == DownloadTaskStatus.PAUSED_NO_WIFI
                ) {
                    ToastUtils.show(context, context.getString(R.string.can_not_oprate_file))
                } else {
                    // The flag is flipped before notifying, so the listener receives the new
                    // value.
                    setCheckedState(!checked)
                    onCheckStateChangeListener?.let { listener ->
                        if (checkboxView == null) {
                            throw NullPointerException()
                        }
                        listener.onCheckStateChanged(mediaModel, checked)
                    }
                }
            }
            R.id.ivMenuClose -> {
                menuListener?.onCloseClick(mediaModel)
            }
            R.id.ivMenuDownloadControl -> {
                // Dispatches on the stored state: active states stop, paused states start, and
                // error retries. COMPLETED has no case, and the button is hidden in that state
                // anyway.
                when (downloadState) {
                    DownloadTaskStatus.DOWNLOADING, DownloadTaskStatus.PENDING -> {
                        menuListener?.onStopClick(mediaModel)
                    }

                    DownloadTaskStatus.PAUSED, DownloadTaskStatus.PAUSED_NO_WIFI -> {
                        menuListener?.onStartClick(mediaModel)
                    }

                    DownloadTaskStatus.ERROR -> {
                        menuListener?.onRetryClick(mediaModel)
                    }
                }
            }
            R.id.ivMenuMore -> {
                menuListener?.onMoreClick(v, mediaModel)
            }
        }
    }

    init {
        View.inflate(context, R.layout.view_file_item_menu, this).apply {
            ivMenuClose = findViewById(R.id.ivMenuClose)
            ivMenuDownloadControl = findViewById(R.id.ivMenuDownloadControl)
            ivMenuMore = findViewById(R.id.ivMenuMore)
            checkboxView = findViewById(R.id.iv_checkbox)
            ivMenuDownloadControl?.setOnClickListener(clickListener)
            ivMenuClose?.setOnClickListener(clickListener)
            ivMenuMore?.setOnClickListener(clickListener)
            checkboxView?.setOnClickListener(clickListener)
        }
    }

    fun setDownloadState(state: Int) {
        downloadState = state
        // Any state update leaves selection mode by hiding the checkbox.
        checkboxView?.visibility = View.GONE
        updateVisibility(state)
        updateDownloadIcon(state)
    }

    /**
     * COMPLETED has no case, so the icon stays as it was; updateVisibility hides the button for
     * that state.
     */
    private fun updateDownloadIcon(state: Int) {
        when (state) {
            DownloadTaskStatus.PENDING, DownloadTaskStatus.DOWNLOADING -> {
                ivMenuDownloadControl?.setImageResource(R.mipmap.icon_menu_stop)
            }

            DownloadTaskStatus.PAUSED, DownloadTaskStatus.PAUSED_NO_WIFI -> {
                ivMenuDownloadControl?.setImageResource(R.mipmap.icon_menu_download)
            }

            DownloadTaskStatus.ERROR -> {
                ivMenuDownloadControl?.setImageResource(R.mipmap.icon_menu_restart)
            }
        }
    }

    /**
     * Unfinished and failed states show close and control and hide more. Completed hides close and
     * control and shows more unless hiddenFileMore is set. Any other value changes nothing.
     */
    private fun updateVisibility(state: Int) {
        when (state) {
            DownloadTaskStatus.PENDING, DownloadTaskStatus.DOWNLOADING, DownloadTaskStatus.PAUSED, DownloadTaskStatus.PAUSED_NO_WIFI -> {
                ivMenuMore?.visibility = View.GONE
                ivMenuClose?.visibility = View.VISIBLE
                ivMenuDownloadControl?.visibility = View.VISIBLE
            }

            DownloadTaskStatus.ERROR -> {
                ivMenuMore?.visibility = View.GONE
                ivMenuClose?.visibility = View.VISIBLE
                ivMenuDownloadControl?.visibility = View.VISIBLE
            }


            DownloadTaskStatus.COMPLETED -> {
                if (hiddenFileMore) {
                    ivMenuMore?.visibility = View.GONE
                } else {
                    ivMenuMore?.visibility = View.VISIBLE
                }
                ivMenuClose?.visibility = View.GONE
                ivMenuDownloadControl?.visibility = View.GONE
            }
        }
    }

    /**
     * Returns the row to normal mode; the close and control buttons are not touched.
     */
    fun updateMoreVisibility() {
        if (hiddenFileMore) {
            ivMenuMore?.visibility = View.GONE
        } else {
            ivMenuMore?.visibility = View.VISIBLE
        }
        checkboxView?.visibility = View.GONE
    }

    /**
     * Enters selection mode; the close and control buttons are left as they were.
     */
    fun showCheckbox(checked: Boolean) {
        ivMenuMore?.visibility = View.GONE
        checkboxView?.visibility = View.VISIBLE

        setCheckedState(checked)
    }

    /**
     * Stores the flag and swaps the icon without notifying any listener; only the click path
     * notifies. checkboxView must be non-null, because !! throws otherwise.
     */
    fun setCheckedState(checked: Boolean) {
        this.checked = checked
        checkboxView!!.setImageResource(
            if (this.checked)
                R.mipmap.lib_file_manager_icon_checked
            else
                R.mipmap.lib_file_manager_icon_uncheck)
    }

    /**
     * Each callback receives the mediaModel bound at click time, which may be null.
     */
    interface MenuListener {
        fun onMoreClick(v: View?, mediaModel: MediaModel?)
        fun onCloseClick(mediaModel: MediaModel?)
        fun onStopClick(mediaModel: MediaModel?)
        fun onStartClick(mediaModel: MediaModel?)
        fun onRetryClick(mediaModel: MediaModel?)
    }

    interface OnCheckStateChangeListener {
        fun onCheckStateChanged(mediaModel: MediaModel?, checked: Boolean)
    }
}
