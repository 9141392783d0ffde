/*
 * Shows a dialog with a found video URL, a close icon and a download button, all wired in
 * createContentView to one shared click listener. Either button logs an analytics event with the
 * URL, the current time in milliseconds and the device's total memory formatted by FileSizeUtil,
 * then dismisses. Download first starts the watermark handling screen with the URL.
 */
package video.downloaderbrowser.app.widget.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.LinkedHashMap
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.vd.lib.vdutils.utils.MemoryUtil
import vid.videodownloader.free.R
import video.downloaderbrowser.app.watermark.WatermarkHandleActivity

/**
 * url is both displayed as text and sent in every tracking event, while mContext is used only to
 * start the watermark screen.
 */
class FindTikTokVideoUrlDialog(private val url: String, private val mContext: Context):BaseFragmentDialog() {

    override fun createContentView(): View {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_find_tiktok_video_url, null)
        dialogView.findViewById<TextView>(R.id.tv_download).setOnClickListener(clickListener)
        dialogView.findViewById<ImageView>(R.id.iv_close).setOnClickListener(clickListener)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_content)
        tvContent.text = url
        return dialogView
    }

    /**
     * The listener is a property set during construction, so it already exists when
     * createContentView attaches it to both views.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener { v: View ->
        when (v.id) {
            R.id.iv_close -> {
                val logParams = LinkedHashMap<String, String>()
                logParams["item_ID"] = url
                logParams["time"] = System.currentTimeMillis().toString()
                logParams["memory"] =
                    FileSizeUtil.formatFileSizeForM(MemoryUtil.getTotalMemory())
                // The tracker service may not be available, so the safe call skips logging but the
                // dialog is still dismissed.
                val tracker = ServiceLoader.load(IDataTracker::class.java)
                tracker?.logEvent("find_tiktok_cancel", logParams)
                dismiss()
            }

            R.id.tv_download -> {
                //进入水印解析的界面
                WatermarkHandleActivity.start(mContext, true, "https://www.tiktok.com/trending", url)
                val logParams = LinkedHashMap<String, String>()
                logParams["item_ID"] = url
                logParams["time"] = System.currentTimeMillis().toString()
                logParams["memory"] =
                    FileSizeUtil.formatFileSizeForM(MemoryUtil.getTotalMemory())
                val tracker = ServiceLoader.load(IDataTracker::class.java)
                tracker?.logEvent("find_tiktok_download", logParams)
                dismiss()
            }

        }
    }

}
