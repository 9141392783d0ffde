/*
 * Bottom dialog that offers two downloads of one shared video, from a watermarkless URL and from a
 * regular URL, and shows a cover loaded from the regular URL. URLs arrive through
 * updateDownloadUrls, before or after the view exists, and refreshDownloadViews then enables or
 * greys out the watermarkless button and reloads the cover. Each button logs a tracking event and
 * calls requestDownload. That method shows a loading dialog and fetches the response headers to
 * learn Content-Length. It then hands off to onDownloadClickListener or, with none set, to the
 * BrowserDownloadHelper singleton, which calls back onStartDownload. onAttach must run before
 * createContentView, because every view step reads mContext.
 */
package me.vd.lib.browser.widget.dialog

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import java.io.IOException
import java.util.LinkedHashMap
import me.dt.imageloader.ImageLoadCallback
import me.dt.imageloader.ImageLoader
import me.vd.lib.browser.R
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.browser.util.VideoUtils
import me.vd.lib.download.utils.UrlInfo
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.ui.widget.dialog.BottomFragmentDailog
import me.vd.lib.vdutils.utils.MemoryUtil
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.dt.util.toast.ToastUtils
import okhttp3.Call
import okhttp3.Headers

class WatermarkVideoDialog(var shareUrl: String) : BottomFragmentDailog(), View.OnClickListener,
    BrowserDownloadHelper.OnStartDownloadListener {

    /**
     * Set in onAttach by a cast that throws ClassCastException if the host is not an
     * AppCompatActivity; used for inflation, colors, toasts and the fragment manager.
     */
    var mContext: AppCompatActivity? = null
    /**
     * Null or empty disables the watermarkless button in refreshDownloadViews.
     */
    private var watermarklessUrl: String? = null
    /**
     * Serves both as the cover image source and as the with-watermark download URL.
     */
    private var url: String? = null
    private var tvDownloadWatermarkless: TextView? = null
    private var ivCover: ImageView? = null
    private var vAvailableWatermarkless: View? = null
    private var vNotAvailableWatermarkless: View? = null
    private var pbLoadingThumb: ProgressBar? = null
    /**
     * Both values are used only on the fallback path of requestDownload, when no
     * onDownloadClickListener is set.
     */
    private val siteName = "tiktok"
    private val siteUrl = "http://www.tiktok.com"

    /**
     * When set, a download click leaves the dialog open and the listener gets the request; when
     * null, onClick dismisses the dialog itself.
     */
    var onDownloadClickListener: OnDownloadClickListener? = null

    interface OnDownloadClickListener {
        /**
         * contentLength is 0 when the header probe gave none; this class always passes autoStart
         * false and passes itself so the listener can dismiss it.
         */
        fun onWatermarkDialogDownloadClick(
            url: String?,
            headers: Headers,
            contentLength: Long,
            autoStart: Boolean,
            dialog: WatermarkVideoDialog
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as AppCompatActivity
    }

    private var contentView: View? = null

    override fun createContentView(): View {
        // Inflated with no parent, so the bottom dialog base class owns how the view is attached.
        contentView = LayoutInflater.from(mContext!!).inflate(
            R.layout.dialog_download_watermark_video, null
        )
        contentView?.apply {
            this.findViewById<TextView>(R.id.tv_download_no_watermark).setOnClickListener(this@WatermarkVideoDialog)
            this.findViewById<TextView>(R.id.tv_download_watermark).setOnClickListener(this@WatermarkVideoDialog)

            tvDownloadWatermarkless = this.findViewById(R.id.tv_download_no_watermark)
            ivCover = this.findViewById(R.id.ivDownloadMediaType)
            vAvailableWatermarkless = this.findViewById(R.id.iv_available)
            vNotAvailableWatermarkless = this.findViewById(R.id.tv_not_available)
            pbLoadingThumb = this.findViewById(R.id.pbLoadingThumb)

            // The ad container is always hidden here.
            val vgAd = this.findViewById<LinearLayout>(R.id.vgAd)
            vgAd.isVisible = false
        }
        // Refreshing here shows URLs that were set before the view existed; the work is posted, so
        // it runs after this method has returned the view.
        refreshDownloadViews()
        return contentView!!
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_download_no_watermark -> {

                // The two branches differ only in the event name and the URL. item_ID falls back
                // to an empty string when the URL is null, and memory is total device memory
                // formatted by FileSizeUtil.
                val params = mutableMapOf<String, String>()
                params["item_ID"] = watermarklessUrl ?: ""
                params["time"] = System.currentTimeMillis().toString()
                params["memory"] =
                    FileSizeUtil.formatFileSizeForM(MemoryUtil.getTotalMemory())
                ServiceLoader.load(IDataTracker::class.java)
                    ?.logEvent("tiktok_download_withoutwatermark", params)

                requestDownload(watermarklessUrl)
                // With a listener set the dialog stays open, since the listener gets a reference
                // to it.
                if (onDownloadClickListener == null) dismiss()
            }
            R.id.tv_download_watermark -> {

                val params = mutableMapOf<String, String>()
                params["item_ID"] = url ?: ""
                params["time"] = System.currentTimeMillis().toString()
                params["memory"] =
                    FileSizeUtil.formatFileSizeForM(MemoryUtil.getTotalMemory())
                ServiceLoader.load(IDataTracker::class.java)
                    ?.logEvent("tiktok_download_withwatermark", params)

                requestDownload(url)
                if (onDownloadClickListener == null) dismiss()
            }
        }
    }

    fun updateDownloadUrls(watermarklessUrl: String?, url: String?) {
        this.watermarklessUrl = watermarklessUrl
        this.url = url
        // The refresh runs only once the views have been found; before that, createContentView
        // does the refresh.
        tvDownloadWatermarkless?.apply {
            refreshDownloadViews()
        }
    }

    private fun refreshDownloadViews() {
        // Posted to the main looper so the view changes run on the UI thread whichever thread
        // calls updateDownloadUrls.
        Handler(Looper.getMainLooper()).post {
            if (!watermarklessUrl.isNullOrEmpty()) {
                tvDownloadWatermarkless!!.setBackgroundResource(R.drawable.bg_corner_3adaaf)
                tvDownloadWatermarkless!!.setTextColor(
                    ContextCompat.getColor(
                        mContext!!,
                        R.color.white
                    )
                )
                tvDownloadWatermarkless!!.isEnabled = true
                vAvailableWatermarkless!!.isVisible = true
                vNotAvailableWatermarkless!!.isVisible = false
            } else {
                tvDownloadWatermarkless!!.setBackgroundResource(R.drawable.bg_corner_f2f2f4)
                tvDownloadWatermarkless!!.setTextColor(
                    ContextCompat.getColor(
                        mContext!!,
                        R.color.color_666666
                    )
                )
                tvDownloadWatermarkless!!.isEnabled = false
                vAvailableWatermarkless!!.isVisible = false
                vNotAvailableWatermarkless!!.isVisible = true
            }

            // Runs on every refresh, so each URL update reloads the cover; the spinner hides on
            // success and on failure, and failure falls back to a generic video icon.
            ImageLoader.load(
                mContext!!,
                url,
                object : ImageLoadCallback<Bitmap> {
                    override fun onLoadFailed(e: Exception) {
                        pbLoadingThumb?.isVisible = false
                        ivCover?.setImageResource(R.mipmap.icon_media_type_video)
                    }

                    override fun onLoadSuccess(resource: Bitmap?) {
                        ivCover?.setImageBitmap(resource)
                        pbLoadingThumb?.isVisible = false
                    }
                }, null
            )
        }
    }

    /**
     * Set when the header response arrives and before the listener is called, so the listener can
     * read it; true only if the requested URL equals watermarklessUrl at that moment.
     */
    var isDownloadWatermarkLessVideo = false

    /**
     * Shows a loading dialog, fetches only the response headers for url, then hands the download to
     * the listener or, with none set, to BrowserDownloadHelper.
     */
    private fun requestDownload(url: String?) {
        val loadingStyle = LoadingDialogFragment.LoadingStyle.STYLE_LOADING
        val dialog = LoadingDialogFragment(mContext!!, loadingStyle)
        dialog.show(mContext!!.supportFragmentManager, "loading")
        // The same headers serve the probe and are passed on for the download itself, with
        // shareUrl as Referer.
        val headers: Headers =
            Headers.Builder().add("accept-encoding", "gzip,deflate")
                .add("accept-Language", "en-US,en;q=0.9")
                .add(
                    "Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8"
                )
                .add("user-agent", "okhttp/3.12.2")
                .add("Referer", shareUrl).build()

        // Fetch the response headers first to learn the content length before downloading
        UrlInfo.requestUrlHeaderInfo(url, headers, object : UrlInfo.HeaderCallback {
            override fun onResponse(call: Call, response: Headers?) {
                // A missing header or a null response gives 0; for example a Content-Length of
                // "5242880" becomes 5242880L.
                val contentLength = response?.get("Content-Length")?.toLong() ?: 0L
                isDownloadWatermarkLessVideo = url == watermarklessUrl

                // apply returns the listener itself, so the run branch executes only when
                // onDownloadClickListener is null.
                onDownloadClickListener?.apply {
                    onWatermarkDialogDownloadClick(
                        url,
                        headers,
                        contentLength,
                        autoStart = false,
                        this@WatermarkVideoDialog
                    )
                } ?: kotlin.run {
                    // Copies the headers into an order-keeping map; names() lists each name once,
                    // and get returns the last value for a repeated name.
                    val requestHeaders: MutableMap<String, String> =
                        LinkedHashMap()
                    for (name in headers.names()) {
                        requestHeaders[name] = headers.get(name) ?: ""
                    }

                    // Registering this dialog before starting the task lets onStartDownload show
                    // its toast; onDetach clears this registration.
                    BrowserDownloadHelper.getInstance()
                        .setListener(this@WatermarkVideoDialog)
                    BrowserDownloadHelper.getInstance().startDownloadTask(
                        mContext!!,
                        url!!,
                        VideoUtils.onNameVideo(siteName),
                        siteUrl,
                        contentLength,
                        "",
                        requestHeaders,
                        "video/mp4"
                    )
                }
                dialog.dismiss()
            }

            override fun onFailure(call: Call, exception: IOException) {
                // The toast and the dismissal are posted to the main looper so that they run on
                // the UI thread.
                Handler(Looper.getMainLooper()).post {
                    ToastUtils.showMsg(mContext!!, mContext!!.getString(R.string.tip_download_failed))
                    dialog.dismiss()
                }
            }
        })
    }

    override fun onStartDownload() {
        // runOnUiThread shows the toast on the UI thread whichever thread the helper calls from.
        mContext!!.runOnUiThread {
            ToastUtils.showMsg(mContext!!, mContext!!.getString(R.string.download_start))
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // An IllegalStateException from showing, such as after the host saved its state, is
        // swallowed, so the dialog simply does not appear.
        try {
            super.show(manager, tag)
        } catch (e: IllegalStateException) {
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the singleton helper's listener so it stops referring to this detached dialog.
        BrowserDownloadHelper.getInstance().setListener(null)
    }
}
