/*
 * Renders one row of a file list: a thumbnail, a name, a source, a size, an optional duration and
 * play icon, and a download progress bar with a speed or status line. The init block inflates the
 * layout and caches the child views, so every public method must run after construction. A caller
 * binds a model through the bind method that matches its type. Each bind method sets the
 * type-specific parts and then ends in bindCommonInfo for the shared text. updateDownloadState and
 * updateProgress are called separately to switch the download widgets and move the bar, and
 * getSpeedText returns whatever the status line currently holds.
 */
package video.downloaderbrowser.app.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import java.io.File

import me.dt.imageloader.ImageLoader
import me.vd.lib.download.model.DownloadTaskStatus
import me.vd.lib.file.manager.glide.cover.AudioCoverLoader
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.vd.lib.vdutils.utils.TimeFormatUtils

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.model.file.getDownloadState

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be
 * created both from XML inflation and from code.
 */
class FileItemContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    // ivMediaTypeIcon 视频播放按钮
    private lateinit var ivMediaThumb: ImageView
    private lateinit var ivMediaTypeIcon: ImageView
    private lateinit var tvMediaName: TextView
    private lateinit var tvMediaFrom: TextView
    private lateinit var tvMediaTime: TextView

    private lateinit var tvMediaTotalSize: TextView
    private lateinit var tvDownloadSpeed: TextView
    private lateinit var downloadProgressBar: ProgressBar

    init {
        // Inflating with this as the root attaches the layout under this FrameLayout and returns
        // this, so each findViewById inside apply searches the newly added children.
        View.inflate(context, R.layout.view_file_item_content, this).apply {
            ivMediaThumb = findViewById(R.id.ivMediaThumb)
            ivMediaTypeIcon = findViewById(R.id.ivMediaTypeIcon)
            tvMediaName = findViewById(R.id.tvMediaName)
            tvMediaFrom = findViewById(R.id.tvMediaFrom)
            tvMediaTime = findViewById(R.id.tvMediaTime)
            tvMediaTotalSize = findViewById(R.id.tvMediaTotalSize)
            tvDownloadSpeed = findViewById(R.id.tvDownloadSpeed)
            downloadProgressBar = findViewById(R.id.progressBar)
        }
    }

    /**
     * The COMPLETED check comes first, so percent is ignored in that state. For example, 40 with
     * COMPLETED gives 100, 100 while DOWNLOADING gives 98, -3 gives 0, and 57 stays 57.
     */
    fun updateProgress(percent: Int, downloadState: Int) {
        // 未下载完成时 进度最多显示98
        val per = when {
            downloadState == DownloadTaskStatus.COMPLETED -> 100
            percent < 0 -> 0
            percent >= 100 -> 98
            else -> percent
        }

        downloadProgressBar.setProgress(per)
    }

    /**
     * Pending and downloading show downloadTime formatted as a size with "/s" appended, paused
     * shows the stop tip, error shows the failed tip, and completed hides both the bar and the
     * text. Any other state value matches no branch, so the views keep their previous look.
     */
    fun updateDownloadState(state: Int, downloadTime: Long? = 0L) {
        when (state) {
            DownloadTaskStatus.PENDING, DownloadTaskStatus.DOWNLOADING -> {
                downloadProgressBar.visibility = View.VISIBLE
                tvDownloadSpeed.visibility = View.VISIBLE
                if (downloadTime != null) {
                    // The trailing space is part of the text, so getSpeedText returns it as well.
                    tvDownloadSpeed.text = "${FileSizeUtil.formatFileSizeForM(downloadTime)}/s "
                } else {
                    throw NullPointerException()
                }
                tvDownloadSpeed.setTextColor(ContextCompat.getColor(context, R.color.color_4FB6FF))
            }

            DownloadTaskStatus.PAUSED, DownloadTaskStatus.PAUSED_NO_WIFI -> {
                downloadProgressBar.visibility = View.VISIBLE
                tvDownloadSpeed.visibility = View.VISIBLE
                tvDownloadSpeed.text = context.getString(R.string.tip_download_stop)
                tvDownloadSpeed.setTextColor(ContextCompat.getColor(context, R.color.color_bbbbbb))
            }

            // 下载完成
            DownloadTaskStatus.COMPLETED -> {
                // The text is hidden but not cleared, so getSpeedText still returns the last speed
                // or tip after completion.
                downloadProgressBar.visibility = View.GONE
                tvDownloadSpeed.visibility = View.GONE
                tvDownloadSpeed.setTextColor(ContextCompat.getColor(context, R.color.color_bbbbbb))
            }

            // 下载失败
            DownloadTaskStatus.ERROR -> {
                downloadProgressBar.visibility = View.VISIBLE
                tvDownloadSpeed.visibility = View.VISIBLE
                tvDownloadSpeed.text = context.getString(R.string.tip_download_failed)
                tvDownloadSpeed.setTextColor(ContextCompat.getColor(context, R.color.color_FB4E20))
            }
        }
    }

    /**
     * Always shows the duration and the play icon. A non-blank videoThumbPath is loaded directly.
     * When it is blank, a completed download loads the local file at mediaLocalPath as a file URI,
     * and any other state loads the video type icon.
     */
    fun bindVideo(videoModel: VideoModel) {
        tvMediaTime.visibility = View.VISIBLE
        ivMediaTypeIcon.visibility = View.VISIBLE
        tvMediaTime.text = TimeFormatUtils.getMediaDurationHHMMSS(videoModel.videoPlayTime)
        if (videoModel.videoThumbPath.isNullOrBlank()) {
            when (videoModel.getDownloadState()) {
                DownloadTaskStatus.COMPLETED -> {
                    // 下载完成 加载本地视频文件
                    ImageLoader.load(
                        context,
                        Uri.fromFile(File(videoModel.mediaLocalPath)),
                        ivMediaThumb,
                        null
                    )
                }

                else -> {
                    ImageLoader.load(
                        context,
                        R.mipmap.icon_media_type_video,
                        ivMediaThumb,
                        null
                    )
                }
            }
        } else {
            ImageLoader.load(
                context,
                videoModel.videoThumbPath,
                ivMediaThumb,
                null
            )
        }
        // Shared text and size visibility are set last, after the thumbnail choice.
        bindCommonInfo(videoModel)
    }

    /**
     * Hides the duration and the type icon. When there is no thumbPath, the local file is loaded
     * only if it exists; otherwise ImageLoader is not called and ivMediaThumb keeps whatever image
     * it showed before.
     */
    fun bindPicture(pictureModel: PictureModel) {
        tvMediaTime.visibility = View.GONE
        ivMediaTypeIcon.visibility = View.GONE

        if (pictureModel.thumbPath.isNullOrEmpty()) {
            val imgF = File(pictureModel.mediaLocalPath)
            if (imgF.exists()) {
                ImageLoader.load(context, imgF, ivMediaThumb, null)
            }
        } else {
            ImageLoader.load(
                context,
                pictureModel.thumbPath,
                ivMediaThumb,
                null
            )
        }

        bindCommonInfo(pictureModel)
    }

    /**
     * The cover comes from the model that AudioCoverLoader builds for mediaLocalPath and is loaded
     * by Glide. The audio file icon is shown while loading and on failure. mediaLocalPath must be
     * non-null, because !! throws otherwise.
     */
    fun bindAudio(audioModel: AudioModel) {
        tvMediaTime.visibility = View.GONE
        ivMediaTypeIcon.visibility = View.GONE
        tvMediaTime.text = TimeFormatUtils.getMediaDurationHHMMSS(audioModel.audioPlayTime)

        Glide
            .with(context)
            .load(
                AudioCoverLoader.getAudioCoverModel(
                    audioModel.mediaLocalPath!!
                )
            )
            .placeholder(R.mipmap.lib_file_manager_icon_file_audio)
            .error(R.mipmap.lib_file_manager_icon_file_audio)
            .into(ivMediaThumb)

        bindCommonInfo(audioModel)
    }

    /**
     * For a plain MediaModel, only the mediaType string picks a fixed image. "video", "audio" and
     * "picture" each load a resource, and any other value loads nothing, leaving the earlier
     * thumbnail in place.
     */
    fun bindMedia(mediaModel: MediaModel) {
        tvMediaTime.visibility = View.GONE
        ivMediaTypeIcon.visibility = View.GONE
        when (mediaModel.mediaType) {
            "video" -> {
                ImageLoader.load(
                    context,
                    R.mipmap.icon_media_type_video,
                    ivMediaThumb,
                    null
                )
            }

            "audio" -> {
                ImageLoader.load(
                    context,
                    R.mipmap.icon_file_audio,
                    ivMediaThumb,
                    null
                )
            }

            "picture" -> {
                ImageLoader.load(
                    context,
                    R.color.color_white,
                    ivMediaThumb,
                    null
                )
            }
        }

        bindCommonInfo(mediaModel)
    }

    /**
     * The size text treats mediaSize as bytes, divides by 1024 twice and keeps two decimals. For
     * example, 5,242,880 gives "5.00 MB" and null gives "0.00 MB". String.format uses the default
     * locale, so some locales print a comma as the separator.
     */
    private fun bindCommonInfo(mediaModel: MediaModel) {
        tvMediaName.text = mediaModel.mediaName
        tvMediaFrom.text = mediaModel.mediaAlbum
        tvMediaTotalSize.text =
            String.format("%.2f", (mediaModel.mediaSize ?: 0L) / 1024.0 / 1024.0) + " MB"

        // The size is hidden only for an HLS VideoModel that is not yet COMPLETED. Every other
        // case sets it visible again, because a visibility set by an earlier bind would otherwise
        // stay on the view.
        when {
            mediaModel is VideoModel && mediaModel.isHLSVideo
                && mediaModel.getDownloadState() != DownloadTaskStatus.COMPLETED -> {
                tvMediaTotalSize.visibility = View.GONE
            }

            else -> {
                tvMediaTotalSize.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returns the text exactly as last set, which may be a speed, a tip, or a value hidden by the
     * COMPLETED state.
     */
    fun getSpeedText(): String {
        return tvDownloadSpeed.text.toString()
    }
}
