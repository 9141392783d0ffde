/*
 * Shows used and total memory as text, plus a low-memory warning, refreshing both each time the
 * view is attached to a window. A tap anywhere on the view flips a flag. Each flip either applies
 * a write limit on the file download manager or clears it. A toast shows the flag's value from
 * before the flip.
 */
package video.downloaderbrowser.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import me.vd.lib.download.utils.filedownloader.FileDownloadManager
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.vd.lib.vdutils.utils.MemoryUtil
import me.dt.util.toast.ToastUtils

import video.downloaderbrowser.app.R

class MemoryInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(
    context!!, attrs, defStyleAttr
) {

    private val memoryInfoText: TextView

    init {
        val view = View.inflate(context, R.layout.view_memory_info, this)

        memoryInfoText = view.findViewById(R.id.tvStorageMemoryInfo)

        // When controlEnabled is true it becomes false and the limit 500 * 1024 = 512000 is set;
        // otherwise it becomes true and the limit is cleared.
        view.setOnClickListener {
            ToastUtils.showMsg(context, "control $controlEnabled")

            if (controlEnabled) {
                controlEnabled = false
                FileDownloadManager.getImpl().setWriteContriol(500 * 1024L);
            }
            else {
                controlEnabled = true
                FileDownloadManager.getImpl().clearWriteConrol();
            }
        }
    }

    /**
     * This is initialized after the init block runs, but the click lambda reads it only at tap
     * time, so the first tap sees true and applies the limit.
     */
    private var controlEnabled = true;

    /**
     * Figures are read only here, so the text and warning keep their last values until the view is
     * detached and attached again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val total = MemoryUtil.getTotalMemory()
        val used = MemoryUtil.getUsedMemory()

        // The warning depends on available memory, not on the used figure shown in the text.
        val isLowMemory = FileSizeUtil.isLowMemory(MemoryUtil.getAvailableMemory())
        if (isLowMemory) {
            val tvNotEnoughMemoryTip =
                findViewById<TextView>(R.id.tvNotEnoughMemoryTip)
            tvNotEnoughMemoryTip.setVisibility(View.VISIBLE)
        } else {
            val tvNotEnoughMemoryTip =
                findViewById<TextView>(R.id.tvNotEnoughMemoryTip)
            tvNotEnoughMemoryTip.setVisibility(View.GONE)
        }
        val format = FileSizeUtil.formatFileSizeForM(used)
        val totalFormat = FileSizeUtil.formatFileSizeForM(total)
        // Both sizes go through formatFileSizeForM and fill the resource's two placeholders, used
        // first and then total.
        val memoryInfo = String.format(
            context.getString(R.string.formart_memory_info), format, totalFormat
        )
        memoryInfoText.text = memoryInfo
    }
}
