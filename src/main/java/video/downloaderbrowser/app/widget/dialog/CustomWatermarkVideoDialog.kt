/*
 * Lets the user download one video from either of two caller-set URLs, watermarkId or
 * noWatermarkId. refreshUi enables or disables the no-watermark button and loads a thumbnail from
 * watermarkId. A button click logs an event and calls prepareDownload, which fetches the URL's
 * response headers and passes the Content-Length to startDownload, which hands the task to
 * BrowserDownloadHelper. A non-null listener keeps the dialog open and stops startDownload before
 * any task starts. onAttach must run first, because activity is dereferenced with !! throughout.
 */
package video.downloaderbrowser.app.widget.dialog

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import me.dt.imageloader.ImageLoadCallback
import me.dt.imageloader.ImageLoader
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.browser.util.VideoUtils
import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.download.utils.UrlInfo
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.vd.lib.vdutils.utils.MemoryUtil
import me.dt.util.toast.ToastUtils
import okhttp3.Call
import okhttp3.Headers
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.businessmodule.ad.AdConfig
import video.downloaderbrowser.app.launcher.AdLauncher
import java.io.IOException

class CustomWatermarkVideoDialog(private val shareUrl: String) : me.vd.lib.ui.widget.dialog.BottomFragmentDailog(),
    View.OnClickListener,
    BrowserDownloadHelper.OnStartDownloadListener {
    /**
     * Set in onAttach and used with !! by createContentView, refreshUi, prepareDownload and
     * startDownload, so those need the dialog to be attached.
     */
    internal var activity: AppCompatActivity? = null
    internal var rootView: View? = null

    /**
     * When null or empty, refreshUi disables the no-watermark button; otherwise it is the URL that
     * button downloads and the item_ID it logs.
     */
    var noWatermarkId: String? = null
    var watermarkId: String? = null
    var noWatermarkButton: TextView? = null
    private var mediaTypeIcon: ImageView? = null
    private var availableIcon: View? = null
    private var notAvailableView: View? = null
    private var loadingThumb: ProgressBar? = null
    /**
     * Set by startDownload to whether the URL being fetched equals noWatermarkId; after a
     * no-watermark click it is true, and after a watermark click it is false unless both ids are
     * equal.
     */
    private var matchesNoWatermark = false
    /**
     * Passed to startDownloadTask as it is, while siteName goes through VideoUtils.onNameVideo
     * first.
     */
    private val baseUrl = "http://www.tiktok.com"
    private val siteName = "tiktok"

    /**
     * When non-null, clicks leave the dialog open and startDownload returns before starting a
     * task; the interface declares no members.
     */
    var listener: CustomWatermarkListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as AppCompatActivity
    }

    override fun createContentView(): View {
        rootView = LayoutInflater.from(activity!!).inflate(R.layout.dialog_download_watermark_video, null)
        rootView?.let {
            val tvNoWatermark: TextView = it.findViewById(R.id.tv_download_no_watermark)
            tvNoWatermark.setOnClickListener(this)
            it.findViewById<TextView>(R.id.tv_download_watermark).setOnClickListener(this)
            noWatermarkButton = it.findViewById<TextView>(R.id.tv_download_no_watermark)
            mediaTypeIcon = it.findViewById(R.id.ivDownloadMediaType)
            availableIcon = it.findViewById(vid.videodownloader.free.R.id.iv_available)
            notAvailableView = it.findViewById(R.id.tv_not_available)
            loadingThumb = it.findViewById(R.id.pbLoadingThumb)


            // The diversion row appears only when its flag is on, and the ad tag follows a
            // separate flag; a tap on the row logs home_ad6 and opens the diversion URL through
            // AdLauncher.
            if (AdConfig.AdFlags.isDiversionEnabled()) {
                val diversionRootView = it.findViewById<ConstraintLayout>(R.id.cl_diversion_root)
                diversionRootView.visibility = View.VISIBLE
                val adTagImageView = it.findViewById<ImageView>(R.id.iv_ad_tag)
                adTagImageView.visibility = if (AdConfig.AdFlags.isAdTagVisible()) View.VISIBLE else View.GONE
                it.findViewById<ConstraintLayout>(R.id.cl_diversion_root).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        ServiceLoader.load(IDataTracker::class.java)?.logEvent("home_ad6", null)
                        AdLauncher.launchAd(context!!, AdConfig.AdFlags.getDiversionUrl())
                    }
                })
            }
        }

        // Runs after every view field is bound, since refreshUi dereferences them with !!; because
        // refreshUi posts its work, the restyle happens after this method returns.
        refreshUi()

        return rootView!!
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_download_no_watermark -> {
                // Event data kept in insertion order: the item id (empty when null), the current
                // time in milliseconds and the total memory as formatted by FileSizeUtil.
                val itemEventMap: MutableMap<String, String> = LinkedHashMap()
                itemEventMap["item_ID"] = noWatermarkId ?: ""
                itemEventMap["time"] = System.currentTimeMillis().toString()
                itemEventMap["memory"] = FileSizeUtil.formatFileSizeForM(MemoryUtil.getTotalMemory())
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("tiktok_download_withoutwatermark", itemEventMap)

                prepareDownload(noWatermarkId)
                // Closes at once while the header request is still pending; the loading dialog is
                // shown on the activity's fragment manager, separately from this dialog.
                if (listener == null) {
                    dismiss()
                }
            }
            R.id.tv_download_watermark -> {
                val itemEventMap: MutableMap<String, String> = LinkedHashMap()
                itemEventMap["item_ID"] = watermarkId ?: ""
                itemEventMap["time"] = System.currentTimeMillis().toString()
                itemEventMap["memory"] = FileSizeUtil.formatFileSizeForM(MemoryUtil.getTotalMemory())
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("tiktok_download_withwatermark", itemEventMap)

                prepareDownload(watermarkId)
                if (listener == null) {
                    dismiss()
                }
            }
        }
    }

    interface CustomWatermarkListener {

    }

    /**
     * Public so a caller can run it again after setting the ids; posting to the main looper lets
     * it be called from any thread, but the views must already be bound.
     */
    fun refreshUi() {
        Handler(Looper.getMainLooper()).post {
            // Example: a null or "" noWatermarkId takes the else branch, so the button is
            // disabled, the available icon is hidden and the not-available label is shown.
            if (noWatermarkId?.isNotEmpty() == true) {
                noWatermarkButton!!.setBackgroundResource(R.drawable.bg_corner_3adaaf)
                noWatermarkButton!!.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
                noWatermarkButton!!.setEnabled(true)
                availableIcon!!.setVisibility(View.VISIBLE)
                notAvailableView!!.setVisibility(View.GONE)
            } else {
                noWatermarkButton!!.setBackgroundResource(R.drawable.bg_corner_f2f2f4)
                noWatermarkButton!!.setTextColor(ContextCompat.getColor(activity!!, R.color.color_666666))
                noWatermarkButton!!.setEnabled(false)
                availableIcon!!.setVisibility(View.GONE)
                notAvailableView!!.setVisibility(View.VISIBLE)
            }

            ImageLoader.load(
                activity!!,
                watermarkId,
                object : ImageLoadCallback<Bitmap> {
                    override fun onLoadSuccess(resource: Bitmap?) {
                        val cover = resource as Bitmap
                        if (mediaTypeIcon != null) {
                            mediaTypeIcon!!.setImageBitmap(cover)
                        }
                        if (loadingThumb != null) {
                            loadingThumb!!.setVisibility(View.GONE)
                        }
                    }

                },
                null
            )
        }
    }



    private fun prepareDownload(url: String?) {
        val progressDlg = LoadingDialogFragment(activity!!, LoadingDialogFragment.LoadingStyle.STYLE_LOADING)
        progressDlg.show(activity!!.supportFragmentManager, "loading")

        // The Referer is the shared page URL, and these same headers are later copied into the
        // download task.
        val headers = Headers.Builder()
            .add("accept-encoding", "gzip,deflate")
            .add("accept-Language", "en-US,en;q=0.9")
            .add("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
            .add("user-agent", "okhttp/3.12.2")
            .add("Referer", shareUrl)
            .build()

        UrlInfo.requestUrlHeaderInfo(
            url, headers,
            object : UrlInfo.HeaderCallback {
                override fun onResponse(call: Call, responseHeaders: Headers?) {
                    // A missing header gives 0; for example "1048576" gives 1048576L.
                    val contentLength = responseHeaders?.get("Content-Length")?.toLong() ?: 0L
                    startDownload(
                        this@CustomWatermarkVideoDialog,
                        url,
                        headers,
                        contentLength
                    )

                    progressDlg.dismiss()
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Posted to the main looper so the toast and the dismissal run on the UI
                    // thread, whichever thread delivers the callback.
                    Handler(Looper.getMainLooper()).post {
                        ToastUtils.showMsg(activity!!, activity!!.getString(R.string.tip_download_failed))
                        progressDlg.dismiss()
                    }
                }
            })
    }

    override fun onStartDownload() {
        activity!!.runOnUiThread { ToastUtils.showMsg(activity!!, activity!!.getString(R.string.download_start)) }
    }

    companion object {
        private fun startDownload(
            dialog: CustomWatermarkVideoDialog,
            url: String?,
            urlHeaders: Headers,
            contentLength: Long
        ) {
            // Recorded before the listener check, so it is set even when no task starts.
            dialog.matchesNoWatermark = url == dialog.noWatermarkId
            if (dialog.listener != null) {
                return
            }

            // Flattens the OkHttp headers into a map; for a name sent more than once, Headers.get
            // keeps only the last value.
            val headers: MutableMap<String, String> = LinkedHashMap()
            for (name in urlHeaders.names()) {
                headers[name] = urlHeaders[name] ?: ""
            }
            // Registered before the task starts so that onStartDownload reaches this dialog;
            // onDetach clears it again.
            BrowserDownloadHelper.getInstance().setListener(dialog)
            BrowserDownloadHelper.getInstance().startDownloadTask(
                dialog.activity!!,
                url!!,
                VideoUtils.onNameVideo(dialog.siteName),
                dialog.baseUrl,
                contentLength,
                "",
                headers,
                "video/mp4"
            )
        }
    }

    /**
     * A show after the host has saved its state throws IllegalStateException; catching it means
     * the dialog simply doesn't appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (exception: IllegalStateException) {

        }
    }

    override fun onDetach() {
        super.onDetach()
        // Unhooks the dialog so the helper stops calling back into a detached dialog.
        BrowserDownloadHelper.getInstance().setListener(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
