/*
 * Drives a TikTok parse from a share link or a direct URL through to a download dialog offering
 * normal and watermark-free URLs. A share link first has its page fetched to get the normal URL; a
 * direct URL is used as the normal URL at once. Both paths then try the watermark-free lookup. The
 * resulting URLs are cached in fields. lastParsedUrl records which input last reached the dialog,
 * so repeating that input reopens the dialog without any network calls. A failure of the first
 * step dismisses the loading dialog, logs an event and shows a toast.
 */
package me.vd.lib.browser.videoparse.tiktok

import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import me.vd.lib.browser.R
import me.vd.lib.browser.api.tiktok.TikTokParser
import me.vd.lib.browser.base.dismissLoadingDialogFragment
import me.vd.lib.browser.base.showLoadingDialogFragment
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.browser.widget.dialog.WatermarkVideoDialog
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader

class TikTokParseHandler(activity: AppCompatActivity, isInputByUser: Boolean) : TikTokParser(activity, isInputByUser) {
    private var normalVideoDownloadUrl: String? = null
    private var watermarkLessVideoDownloadUrl: String? = null
    private var shareLink: String? = null
    /**
     * Set only when the dialog is shown; compared with the incoming link to detect a repeat
     * request.
     */
    private var lastParsedUrl: String? = null
    private var watermarkDialog: WatermarkVideoDialog? = null
    private var downloadClickListener: WatermarkVideoDialog.OnDownloadClickListener? = null
    /**
     * One parser, and so one OkHttpClient, is shared by every parse this handler runs.
     */
    private val waterMarkHandler = TikTokUrlParser()

    val tikTokWaterMarkHandler: TikTokUrlParser
        get() = waterMarkHandler

    fun parseTikTokVideoUrl(url: String?, isShareLink: Boolean, downloadClickListener: WatermarkVideoDialog.OnDownloadClickListener?) {
        if (url==null)return
        if (isShareLink) {
            shareLink = url
        } else {
            normalVideoDownloadUrl = url
        }
        // Example: a first call with link A finds lastParsedUrl null and starts parsing. Once the
        // dialog has shown A, a second call with A matches and reuses the cached URLs.
        val shouldShowDialog = if (isShareLink) {
            TextUtils.equals(lastParsedUrl, shareLink)
        } else {
            TextUtils.equals(lastParsedUrl, normalVideoDownloadUrl)
        }
        if (shouldShowDialog) {
            showDownloadDialog(url)
        } else {
            this.downloadClickListener = downloadClickListener
            GLog.d("show loadingDialog")
            val context = getContext()
            showLoadingDialogFragment(context, context.getString(R.string.watermark_loading_parse), false)
            val currentTimeMillis = System.currentTimeMillis()
            // Runs the second stage. It stores the normal URL and starts the watermark-free
            // lookup, and either outcome of that lookup still shows the dialog.
            val setVideoUrlCallback = object : ParseCallback<String> {
                override fun onSuccess(videoUrl: String) {
                    normalVideoDownloadUrl = videoUrl
                    // The watermark-free lookup uses shareLink only when this request is a share
                    // link; a direct URL passes an empty link.
                    tikTokWaterMarkHandler.getNoWatermarkUrlFromVideoShareUrl((if (isShareLink) shareLink else null) ?: "",
                        object : ParseCallback<String> {
                            override fun onSuccess(watermarklessVideoUrl: String) {
                                watermarkLessVideoDownloadUrl = watermarklessVideoUrl
                                onParseSuccess(currentTimeMillis, watermarklessVideoUrl)
                            }

                            // Without a watermark-free URL the dialog still opens, offering only
                            // the normal URL.
                            override fun onError(errorCode: Int, errorMsg: String) {
                                watermarkLessVideoDownloadUrl = null
                                onParseSuccess(currentTimeMillis, url)
                            }
                        })
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    normalVideoDownloadUrl = null
                    onParseError(currentTimeMillis, url)
                }
            }
            // For a direct URL, onSuccess runs synchronously with an empty link. Tracing
            // "".substring(6) in the lookup shows it throws, so watermarkLessVideoDownloadUrl ends
            // up null.
            if (isShareLink) {
                waterMarkHandler.getWatermarkVideoDownloadUrl(shareLink!!, setVideoUrlCallback)
            } else {
                setVideoUrlCallback.onSuccess(normalVideoDownloadUrl!!)
            }
        }
    }

    /**
     * The dialog is built once per handler, so it keeps the share link and listener current at its
     * first display. Later calls only refresh its two URLs.
     */
    private fun showDownloadDialog(url: String) {
        lastParsedUrl = url
        if (watermarkDialog == null) {
            watermarkDialog = WatermarkVideoDialog(shareLink ?: "")
            watermarkDialog!!.onDownloadClickListener = downloadClickListener
        }
        watermarkDialog!!.updateDownloadUrls(watermarkLessVideoDownloadUrl, normalVideoDownloadUrl)
        val fragmentManager = getContext().supportFragmentManager
        watermarkDialog!!.show(fragmentManager, "video_chose")
    }

    /**
     * The base-class entry point, which passes no download listener.
     */
    override fun parseTikTokVideoUrl(url: String, isShareLink: Boolean) {
        parseTikTokVideoUrl(url, isShareLink, null)
    }

    /**
     * Logs "analysis_fail" with fixed item and type values. Nothing is logged if ServiceLoader
     * finds no IDataTracker.
     */
    fun eventParseFail(url: String) {
        val params = LinkedHashMap<String, String>()
        params["page_url"] = url
        params["item_ID"] = "tiktok.com"
        params["video_type"] = "normal"
        ServiceLoader.load(IDataTracker::class.java)?.logEvent("analysis_fail", params)
    }

    private fun onParseSuccess(startTime: Long, url: String) {
        GLog.d("dismiss loadingDialog")
        dismissLoadingDialogFragment(getContext())
        showDownloadDialog(url)
    }

    /**
     * Only the toast is posted to the UI thread, through ParseErrorRunnable.
     */
    private fun onParseError(startTime: Long, url: String) {
        GLog.d("dismiss loadingDialog")
        dismissLoadingDialogFragment(getContext())
        getContext().runOnUiThread(ParseErrorRunnable(this, url))
    }
}
