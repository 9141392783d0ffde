/*
 * Dialog open handler that logs a link_copy_open event with the same URL, time and memory fields
 * as the cancel handler, then asks the browser library to open the URL from the given activity.
 */
package video.downloaderbrowser.app

import android.content.DialogInterface

import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.MemoryUtil
import me.vd.lib.vdutils.utils.FileSizeUtil

internal class CopyLinkOpenClickListener (
    private val activity: MainActivity,
    private val url: String,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val tempMap = mutableMapOf<String, String>()
        tempMap["item_ID"] = url
        tempMap["time"] = System.currentTimeMillis().toString()
        tempMap["memory"] = FileSizeUtil.formatFileSizeForM(MemoryUtil.getTotalMemory())
        ServiceLoader.load(IDataTracker::class.java)?.logEvent("link_copy_open", tempMap)
        // Logging runs first, so the event is recorded even when no BrowserLibApi is loaded and
        // nothing opens.
        ServiceLoader.load(BrowserLibApi::class.java)?.gotoWebView(activity, url)
    }
}
