/*
 * A bottom dialog that asks the user to confirm a media download, showing the item's name, its
 * source, its size when known, and a thumbnail. Callers fill the public fields and set
 * onClickListener before the content view is created, because createContentView reads the fields
 * only once. The thumbnail comes either straight from imgUrl or, when there is none, from the
 * first frame of downloadUrl, extracted off the main thread. Cancel dismisses the dialog and then
 * notifies the callback, while Download only notifies it and leaves dismissal to the caller.
 */
package me.vd.lib.browser.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dt.imageloader.ImageLoadOptions
import me.dt.imageloader.ImageLoader
import me.vd.lib.browser.R
import me.vd.lib.ui.widget.dialog.BottomFragmentDailog
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.vd.lib.vdutils.utils.VideoUrlUtils

/**
 * 下载引导弹窗
 */
class DownloadGuideDialog : BottomFragmentDailog() {

    interface ActionCallback {
        fun onClickDownload()
        fun onClickCancel()
    }

    var mediaName: String = ""
    var mediaFrom: String = ""
    var mediaType: String = ""
    var mediaSize: Long = 0L


    // 下载地址
    var downloadUrl: String = ""
    var imgUrl: String? = null
    var ivDownloadType: ImageView? = null

    var onClickListener: ActionCallback? = null

    override fun createContentView(): View {
        val rootLayout = LayoutInflater.from(context).inflate(R.layout.dialog_download_guide, null)
        rootLayout.findViewById<View>(R.id.tvDownloadCancel).setOnClickListener(CancelClickListener(this))
        rootLayout.findViewById<View>(R.id.tvDownloadStart).setOnClickListener(DownloadClickListener(this))
        rootLayout.findViewById<TextView>(R.id.tvDownloadMediaName).text = mediaName
        rootLayout.findViewById<TextView>(R.id.tvDownloadMediaFrom).text = mediaFrom

        // The size row shows only when both checks pass. For example, a size of 0, or a type of
        // "m3u8" with any size, hides the row.
        if (mediaSize > 0 && mediaType.contains("mp4")) {
            // 如果获取到下载文件大小，则显示
            rootLayout.findViewById<TextView>(R.id.tvDownloadMediaSize).visibility = View.VISIBLE
            rootLayout.findViewById<TextView>(R.id.tvDownloadMediaSize).text = FileSizeUtil.formatFileSizeForM(mediaSize)
        } else {
            rootLayout.findViewById<TextView>(R.id.tvDownloadMediaSize).visibility = View.GONE
            rootLayout.findViewById<TextView>(R.id.tvDownloadMediaSize).text = context?.getString(R.string.unknown)
        }


        ivDownloadType = rootLayout.findViewById(R.id.ivDownloadMediaType)
        // Copying the mutable property into a local val lets the compiler smart-cast it to
        // non-null for the blank check and the load call.
        val url = imgUrl
        if (url != null && url.isNotBlank()) {
            val loadingPb = rootLayout.findViewById<ProgressBar>(R.id.pbLoadingThumb)
            // The spinner is hidden at once because the loader shows the video-icon placeholder
            // until the image arrives.
            loadingPb.visibility = View.GONE
            val options =
                ImageLoadOptions.Builder().placeholder(R.mipmap.icon_media_type_video).error(R.mipmap.icon_media_type_video)
                    .build()
            ImageLoader.load(context, url, ivDownloadType, options)
        } else {
            // 没有缩略图地址时，从视频地址中取第一帧作为缩略图
            GlobalScope.launch(Dispatchers.Main) {
                val mediaPic = withContext(Dispatchers.IO) {
                    VideoUrlUtils.getFirstPicByVideoUrl(downloadUrl)
                }

                val loadingPb = rootLayout.findViewById<ProgressBar>(R.id.pbLoadingThumb)
                loadingPb.visibility = View.GONE
                val options =
                    ImageLoadOptions.Builder().placeholder(R.mipmap.icon_media_type_video).error(R.mipmap.icon_media_type_video)
                        .build()
                // The frame is loaded with the same video-icon placeholder and error images as the
                // direct imgUrl path.
                ImageLoader.load(context, mediaPic, ivDownloadType, options)
            }
        }
        return rootLayout
    }

    /**
     * Download taps only forward to the callback and do not dismiss the dialog.
     */
    private class DownloadClickListener(dialog: DownloadGuideDialog) : View.OnClickListener {

        private var mDialog: DownloadGuideDialog? = null

        init {
            mDialog = dialog
        }

        override fun onClick(v: View) {
            mDialog?.onClickListener?.onClickDownload()
        }
    }

    /**
     * Cancel taps dismiss first, then call onClickCancel. The callback is still read from the
     * dialog after dismiss returns.
     */
    private class CancelClickListener(dialog: DownloadGuideDialog) : View.OnClickListener {

        private var mDialog: DownloadGuideDialog? = null

        init {
            mDialog = dialog
        }

        override fun onClick(v: View) {
            mDialog?.dismiss()
            mDialog?.onClickListener?.onClickCancel()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
