/*
 * Every callback hops onto the UI thread with runOnUiThread before touching views or the activity.
 * Results are written into WebviewActivity's public fields: downloadUrl, videosInfoUrl,
 * downloadFormatDialog and selectedMediaFileFormats. The activity's download button and later
 * callbacks read them from there. A page parse runs in order: onVideoParseStart shows
 * AnalyzeDialog, and onVideoInfoParsed closes it and opens VideoDetailDialog. onVideoSizeChanged
 * then refreshes that dialog's list.
 */
package me.vd.lib.browser.webview

import android.net.Uri
import me.vd.lib.browser.R
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.browser.model.video.MultiVideoInfo
import me.vd.lib.browser.videoparse.urlparsor.VideoInfo
import me.vd.lib.browser.videoparse.urlparsor.VideoInfoWrapper
import me.vd.lib.browser.videoparse.urlparsor.VideoUrlParsor
import me.vd.lib.browser.widget.dialog.AnalyzeDialog
import me.vd.lib.browser.widget.dialog.DownloadFormatDialog
import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.browser.widget.dialog.VideoDetailDialog
import me.vd.lib.download.utils.UrlInfo
import me.dt.util.toast.ToastUtils

/**
 * What the page's video finder reports, shown on the browser screen: a found address arms the
 * download button, a multi-format video opens DownloadFormatDialog, a video tapped in the page
 * (Facebook watch) the "parsing" dialog and then VideoDetailDialog. Reports come from worker
 * threads, so each is handled on the UI thread.
 */
class VideoParseListener(private val activity: WebviewActivity) : VideoUrlParsor.Listener {

    /**
     * Set on each parse start so the parse result can close the dialog last shown.
     */
    private var analyzeDialog: AnalyzeDialog? = null
    /**
     * The detail dialog last opened, kept so size reports can refresh its list.
     */
    private var videoDetailDialog: VideoDetailDialog? = null

    override fun onVideoUriFind(url: String, imgUrl: String?, isDownloadUrl: Boolean) {
        activity.runOnUiThread {
            // a direct file is downloaded as is; otherwise the address describes the video's formats
            if (isDownloadUrl) activity.downloadUrl = url else activity.videosInfoUrl = url
            // Called directly rather than posted, since this block already runs on the UI thread.
            UpdateDownloadStateRunnable(activity).run()
        }
    }

    override fun onMultiFormatVideoUriFind(videoInfo: MultiVideoInfo) {
        activity.runOnUiThread {
            val dialog = DownloadFormatDialog(activity, videoInfo, activity.downloadListener)
            dialog.setOnDialogButtonClickListener(object : DownloadFormatDialog.DialogButtonListener {
                override fun onMultiVideoCancelClick() {}

                override fun onMultiVideoDownloadClick() {
                    // The chosen format is stored on the activity before the header request
                    // starts.
                    activity.selectedMediaFileFormats = dialog.select
                    val loading = LoadingDialogFragment(activity)
                    loading.show(activity.supportFragmentManager, "download_headers")
                    // Cookies come from the activity's cookieUrl, or from "" when it is null.
                    UrlInfo.requestUrlHeaderInfo(
                        dialog.select.url,
                        BrowserDownloadHelper.getInstance().getCookieString(activity.cookieUrl ?: ""),
                        VideoInfoCallback(activity, loading)
                    )
                }
            })
            // Kept on the activity so onVideoInfoUpdate can push newer format data into the open
            // dialog.
            activity.downloadFormatDialog = dialog
            dialog.show(activity.supportFragmentManager, "download_format")
        }
    }

    override fun onVideosInfoParsedFailed() {
        activity.runOnUiThread {
            activity.eventParseFail()
            ToastUtils.showMsg(activity, activity.getString(R.string.web_browser_parse_error))
        }
    }

    override fun onVideoSizeChanged(video: VideoInfo) {
        activity.runOnUiThread { videoDetailDialog?.notifyListChanged() }
    }

    override fun onVideoInfoParsed(videoTagInfo: VideoInfoWrapper) {
        activity.runOnUiThread {
            // The parsing dialog closes whatever the result; a null or empty list is handled as a
            // failure, with the event and the toast.
            analyzeDialog?.dismissAllowingStateLoss()
            val videos = videoTagInfo.videoInfos.orEmpty()
            if (videos.isEmpty()) {
                onVideosInfoParsedFailed()
                return@runOnUiThread
            }
            // Only the host of the page address is shown as the source; "" when there is no page
            // address or no host.
            val website = Uri.parse(activity.pageUrl ?: "").host ?: ""
            val dialog = VideoDetailDialog(website, videos, videoTagInfo.videoImgUrl, activity)
            dialog.listener = object : VideoDetailDialog.OnDownloadClickListener {
                override fun onDownloadClick() {
                    // The adapter and its selected video must be set by the time the button is
                    // tapped; !! throws NullPointerException otherwise.
                    val video = dialog.adapter!!.selectlocalVideoInfo!!
                    BrowserDownloadHelper.getInstance().setListener(activity.downloadListener)
                    // The file name is the activity's fileName, else the video's name; the type is
                    // always video/mp4 and no extra headers are sent. A started task plays the
                    // slide-away animation; a refused one just closes the dialog.
                    if (BrowserDownloadHelper.getInstance().startDownloadTask(
                            activity, video.videoUrl!!, activity.fileName ?: video.videoName ?: "",
                            activity.pageUrl ?: "", video.videoSize, video.videoName ?: "", HashMap(), "video/mp4"
                        )
                    ) {
                        DownloadFileAnimActivity.playAnim(activity, dialog)
                    } else {
                        dialog.dismissAllowingStateLoss()
                    }
                }
            }
            videoDetailDialog = dialog
            dialog.show(activity.supportFragmentManager, "video_detail")
        }
    }

    override fun onVideoParseStart(from: String) {
        activity.runOnUiThread {
            analyzeDialog = AnalyzeDialog().also { it.show(activity.supportFragmentManager, "analyze") }
        }
    }

    override fun onVideoInfoUpdate(videoInfo: MultiVideoInfo) {
        activity.runOnUiThread { activity.downloadFormatDialog?.updateVideoInfo(videoInfo) }
    }
}
