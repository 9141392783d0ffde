/*
 * A frame layout holding the download-tip layout, whose icon and text applyStyle switches between
 * success and failure. applyStyle returns the view itself, so its result can be handed straight to
 * code that takes a View. Child views are looked up by id once and kept in a map created on first
 * use, so repeated restyling skips further findViewById calls.
 */
package video.downloaderbrowser.app.widget.toast

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import video.downloaderbrowser.app.R

class FileTipView(context: Context) : FrameLayout(context) {

    /**
     * Maps view ids to the views found under this layout.
     */
    private var viewCache: MutableMap<Int, View?>? = null

    init {
        // Passing this as the root attaches the inflated children directly to this frame.
        View.inflate(context, R.layout.toast_file_download_tip, this as ViewGroup)
    }

    fun applyStyle(style: TipStyle): View {
        when (style) {
            TipStyle.SUCCESS -> {
                findCachedView<ImageView>(R.id.ivDownloadState)
                        .setImageResource(R.mipmap.icon_download_success)

                findCachedView<TextView>(R.id.tvDownloadStateText).apply {
                    text = this@FileTipView.context.getString(R.string.download_completed)
                }
            }
            TipStyle.FAILED -> {
                findCachedView<ImageView>(R.id.ivDownloadState)
                        .setImageResource(R.mipmap.icon_download_failed)

                findCachedView<TextView>(R.id.tvDownloadStateText).apply {
                    text = this@FileTipView.context.getString(R.string.download_failed)
                }
            }
        }

        return this
    }

    private fun <T : View> findCachedView(id: Int): T {
        if (null == viewCache)
            viewCache = HashMap()

        // A missing entry and a cached null look the same, so an id not found in the layout is
        // searched again on every call.
        var view = viewCache!![id]
        if (null == view) {
            view = findViewById<T>(id)
            viewCache!![id] = view
        }

        // The cast is unchecked under erasure, so a wrong type argument fails where the caller
        // uses the view, not here.
        return view as T
    }

    enum class TipStyle {
        FAILED, SUCCESS
    }

}
