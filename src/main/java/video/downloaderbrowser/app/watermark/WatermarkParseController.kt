/*
 * Drives the watermark-choice dialog for TikTok links. It resolves addresses for a direct video
 * link or a share link while a loading dialog is shown, then opens a dialog holding the watermark
 * address and the resolved no-watermark address. parseTikTokVideoUrl stores the link and reopens
 * the dialog without new work when the link matches the one last shown. Otherwise a
 * ParseResultCallback runs the resolver, and its ChooseDialogCallback passes the outcome to
 * dismissLoadingAndShow, which switches to the UI thread. The fields videoUrl, shareLinkUrl,
 * resolvedUrl and lastUrl carry state from one call to the next.
 */
package video.downloaderbrowser.app.watermark

import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import me.vd.lib.browser.api.tiktok.TikTokParser
import me.vd.lib.browser.base.dismissLoadingDialogFragment
import me.vd.lib.browser.base.showLoadingDialogFragment
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import me.dt.util.toast.ToastUtils
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.widget.dialog.CustomWatermarkVideoDialog

class WatermarkParseController(hostActivity: AppCompatActivity) : TikTokParser(hostActivity, true) {

    /**
     * Set only in showDialog, and compared with the newest link to decide whether the last result
     * can be reused.
     */
    private var lastUrl: String? = null
    private lateinit var urlParser: TikTokVideoResolver
    private var dialogListener: CustomWatermarkVideoDialog.CustomWatermarkListener? = null
    var videoUrl: String? = null
    var shareLinkUrl: String? = null
    private var dialog: CustomWatermarkVideoDialog? = null
    var resolvedUrl: String? = null

    /**
     * The dialog is created once and reused, and its share-link text is fixed from shareLinkUrl at
     * creation. Every show updates both ids, but refreshUi runs only once the dialog's view
     * already exists.
     */
    private fun showDialog(url: String) {
        lastUrl = url
        if (dialog == null) {
            dialog = CustomWatermarkVideoDialog(shareLinkUrl ?: "")
            dialog!!.listener = dialogListener
        }
        dialog!!.noWatermarkId = resolvedUrl
        dialog!!.watermarkId = videoUrl
        if (dialog!!.rootView != null) {
            dialog!!.refreshUi()
        }
        dialog!!.show(getContext().supportFragmentManager, "video_chose")
    }

    init {
        urlParser = TikTokVideoResolver()
    }

    override fun parseTikTokVideoUrl(url: String, isShareLink: Boolean) {
        if (url != null) {
            if (!isShareLink) {
                videoUrl = url
            } else {
                shareLinkUrl = url
            }
            // Example: on the first call for a link, lastUrl is still null, so resolution runs and
            // showDialog then records the link. A second identical call matches and reopens the
            // dialog directly.
            if (TextUtils.equals(
                    lastUrl,
                    if (isShareLink) shareLinkUrl else videoUrl
                )
            ) {
                showDialog(url)
            } else {
                // Clearing the listener only affects a dialog created later; an existing dialog
                // keeps the listener it was given at creation.
                dialogListener = null
                GLog.d("show loadingDialog")
                showLoadingDialogFragment(getContext(), getContext().getString(R.string.watermark_loading_parse), false)
                val resultCallback = ParseResultCallback(System.currentTimeMillis(), url)
                if (isShareLink) {
                    // A share link goes through the resolver first, and its result becomes
                    // videoUrl in onSuccess; a direct link skips straight to resolveVideo.
                    urlParser.parseVideoId(shareLinkUrl!!, resultCallback)
                } else {
                    resultCallback.resolveVideo(videoUrl!!)
                }
            }
        }
    }

    inner class ParseResultCallback(
        private val startTime: Long,
        private val requestUrl: String,
    ) : ParseCallback<String> {
        override fun onSuccess(result: String) {
            resolveVideo(result)
        }

        fun resolveVideo(parsedUrl: String) {
            videoUrl = parsedUrl
            // Both paths end here, running the resolver on the stored shareLinkUrl. If none is
            // stored, the empty string fails at once and the dialog still opens with resolvedUrl
            // null. For a share link, the same link is resolved a second time.
            urlParser.parseVideoId(shareLinkUrl.orEmpty(), ChooseDialogCallback())
        }

        /**
         * Reached only when the first resolution of a share link fails; videoUrl is cleared so no
         * stale address is kept.
         */
        override fun onError(errorCode: Int, errorMsg: String) {
            videoUrl = null
            val url = requestUrl
            GLog.d("dismiss loadingDialog")
            dismissLoadingDialogFragment(getContext())
            // The event and toast are posted to the UI thread because this callback can run on an
            // OkHttp thread.
            getContext().runOnUiThread(ParseErrorRunnable(this@WatermarkParseController, url))
        }

        inner class ChooseDialogCallback : ParseCallback<String> {
            override fun onSuccess(result: String) {
                resolvedUrl = result
                dismissLoadingAndShow(this@WatermarkParseController, result)
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                resolvedUrl = null
                // A failed second resolution still opens the dialog, with requestUrl and no
                // no-watermark address.
                dismissLoadingAndShow(this@WatermarkParseController, requestUrl)
            }
        }

    }

    private class ParseErrorRunnable(
        private val controller: WatermarkParseController,
        private val url: String,
    ) : Runnable {
        override fun run() {
            val eventData: MutableMap<String, String> = LinkedHashMap()
            eventData["page_url"] = url
            eventData["item_ID"] = "tiktok.com"
            eventData["video_type"] = "normal"
            ServiceLoader.load(IDataTracker::class.java)?.logEvent("analysis_fail", eventData)

            ToastUtils.showMsg(
                controller.getContext(), controller.getContext().getString(
                if (controller.isInputByUser()) R.string.watermark_parse_error else R.string.web_browser_parse_error
            ))
        }
    }

    companion object {
        /**
         * Resolver callbacks arrive on background threads, so the loading dialog is hidden and the
         * choice dialog shown together on the UI thread, in that order.
         */
        fun dismissLoadingAndShow(controller: WatermarkParseController, url: String) {
            GLog.d("dismiss loadingDialog")
            controller.getContext().runOnUiThread {
                dismissLoadingDialogFragment(controller.getContext())
                controller.showDialog(url)
            }
        }
    }
}
