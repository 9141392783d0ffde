/*
 * Dialog cancel handler that only logs a link_copy_cancel event with the URL, the click time in
 * milliseconds and the formatted total memory.
 */
package video.downloaderbrowser.app

import android.content.DialogInterface

import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.MemoryUtil
import me.vd.lib.vdutils.utils.FileSizeUtil

internal class CopyLinkCancelClickListener(private val url: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        //取消
        val tempMap = mutableMapOf<String, String>()
        tempMap["item_ID"] = url
        tempMap["time"] = System.currentTimeMillis().toString()
        tempMap["memory"] = FileSizeUtil.formatFileSizeForM(MemoryUtil.getTotalMemory())
        // The safe call skips logging when ServiceLoader returns no IDataTracker.
        ServiceLoader.load(IDataTracker::class.java)?.logEvent("link_copy_cancel", tempMap)
    }
}
