/*
 * Shows used and total storage as one formatted line, with a low-storage tip below it. The figures
 * come from MemoryUtil and are formatted by FileSizeUtil. They are refreshed each time the view is
 * attached to a window, and callers can call updateMemoryInfo again to refresh them.
 */
package me.vd.lib.file.manager.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import me.vd.lib.file.manager.R
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.vd.lib.vdutils.utils.MemoryUtil
import me.dt.util.toast.ToastUtils

class MemoryInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var memoryInfoText: TextView
    private var control = true

    init {
        // With this view as root, inflate adds the layout's children here and returns this view,
        // so later findViewById calls in updateMemoryInfo search those children.
        val view = inflate(context, R.layout.lib_file_manager_view_memory_info, this)
        memoryInfoText = view.findViewById(R.id.tvStorageMemoryInfo)

        view.setOnClickListener {
            ToastUtils.showMsg(context, "control " + control)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateMemoryInfo()
    }

    fun updateMemoryInfo() {
        val totalInternalMemory = MemoryUtil.getTotalMemory()
        val usedInternalMemory = MemoryUtil.getUsedMemory()

        // The tip is set in both branches, so a later call hides it again once available memory is
        // no longer low.
        if (FileSizeUtil.isLowMemory(MemoryUtil.getAvailableMemory())) {
            findViewById<TextView>(R.id.tvNotEnoughMemoryTip).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvNotEnoughMemoryTip).visibility = View.GONE
        }

        // The format string receives the used size first, then the total, both formatted by
        // formatFileSizeForM.
        memoryInfoText.text = String.format(
            context.getString(R.string.formart_memory_info),
            FileSizeUtil.formatFileSizeForM(usedInternalMemory),
            FileSizeUtil.formatFileSizeForM(totalInternalMemory)
        )
    }
}
