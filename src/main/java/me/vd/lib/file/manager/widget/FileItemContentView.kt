/*
 * Binds one media file entry into a row of thumbnail, type badge, name, source album, duration and
 * size. Each refresh method handles one model type: it sets which of the duration and badge views
 * show, loads a thumbnail by its own rule, then calls bindCommonInfo for the name, album and size
 * that all types share. The child views are found once at construction and reused by every call.
 * getVideoThumbnail stands apart: it extracts a Bitmap from a video path and is not called by the
 * refresh methods here.
 */
package me.vd.lib.file.manager.widget

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import java.io.File
import java.io.IOException

import me.dt.imageloader.ImageLoader
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.glide.cover.AudioCoverLoader
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.vdutils.utils.TimeFormatUtils

class FileItemContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val thumbView: ImageView
    private val typeIcon: ImageView
    private val nameView: TextView
    private val timeView: TextView
    private val sizeView: TextView

    init {
        val root = View.inflate(context, R.layout.lib_file_manager_view_file_item_content, this)
        thumbView = root.findViewById(R.id.ivMediaThumb)
        typeIcon = root.findViewById(R.id.ivMediaTypeIcon)
        nameView = root.findViewById(R.id.tvMediaName)
        timeView = root.findViewById(R.id.tvMediaTime)
        sizeView = root.findViewById(R.id.tvMediaTotalSize)
    }

    fun refreshVideoInfo(videoInfo: VideoModel) {
        // Video rows show the duration and type badge while the other refresh methods hide them,
        // so each call sets visibility explicitly for a reused view.
        timeView.visibility = View.VISIBLE
        typeIcon.visibility = View.VISIBLE
        timeView.text = TimeFormatUtils.getMediaDurationHHMMSS(videoInfo.videoPlayTime)

        val videoThumbPath = videoInfo.videoThumbPath
        // A stored thumbnail is used only when its path is non-blank and the file exists;
        // otherwise the image is loaded straight from the video file.
        if(!videoThumbPath.isNullOrBlank() && File(videoThumbPath).exists()){
            ImageLoader.instance.load(context,videoThumbPath, thumbView, null)
        }else{
            ImageLoader.instance.load(context,Uri.fromFile(File(videoInfo.mediaLocalPath)), thumbView, null)
            Glide.with(context).load(Uri.fromFile(File(videoInfo.mediaLocalPath))).into(thumbView)
        }

        bindCommonInfo(videoInfo)
    }

    /**
     * Tries three ways in turn: a frame at 80 microseconds, the closest sync frame, then a
     * MICRO_KIND thumbnail. If all return null, an IOException is thrown.
     */
    @Throws(IOException::class)
    fun getVideoThumbnail(filePath: String): Bitmap {
        // The retriever reads the file at filePath directly, and setDataSource throws if that path
        // cannot be opened.
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(filePath);
        //获得第一帧图片
        var bitmap = retriever.getFrameAtTime(80L);
        if(bitmap == null){
            bitmap = retriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }
        if(bitmap == null){
            //换个方法获取缩略图
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND);
        }
        retriever.release()
        return bitmap ?: throw IOException("No thumbnail could be extracted from $filePath")
    }

    fun refressPictureInfo(pictureInfo: PictureModel) {
        timeView.visibility = View.GONE
        typeIcon.visibility = View.GONE

        val thumbPath = pictureInfo.thumbPath
        // When neither the thumbnail nor the original file exists, no load is made for this row.
        if (!thumbPath.isNullOrEmpty() && File(thumbPath).exists()) {
            ImageLoader.instance.load(context,thumbPath,thumbView, null)
        } else {
            val file = File(pictureInfo.mediaLocalPath)
            if (file.exists()){
                ImageLoader.instance.load(context,file,thumbView, null)
            }

        }
        bindCommonInfo(pictureInfo)
    }



    fun refreshAudioInfo(audioInfo: AudioModel) {
        timeView.visibility = View.GONE
        typeIcon.visibility = View.GONE
        timeView.text = TimeFormatUtils.getMediaDurationHHMMSS(audioInfo.audioPlayTime)
        // mediaLocalPath must be non-null or the !! throws; the audio icon shows while the cover
        // loads and whenever no cover can be read.
        Glide.with(context).load(AudioCoverLoader.getAudioCoverModel(audioInfo.mediaLocalPath!!))
            .placeholder(R.mipmap.lib_file_manager_icon_file_audio)
            .error(R.mipmap.lib_file_manager_icon_file_audio)
            .into(thumbView)
        bindCommonInfo(audioInfo)
    }

    fun refreshMediaInfo(mediaInfo: MediaModel) {
        timeView.visibility = View.GONE
        typeIcon.visibility = View.GONE

        // mediaType is matched as an exact string; any value other than the three listed loads no
        // image, leaving the thumbnail as it was.
        when(mediaInfo.mediaType){
            "video" ->{
                ImageLoader.instance
                    .load(context,R.mipmap.lib_file_manager_icon_media_type_video,thumbView, null)
            }
            "audio" ->{
                ImageLoader.instance
                    .load(context,R.mipmap.lib_file_manager_icon_file_audio,thumbView, null)
            }
            "picture" ->{
                // Pictures get a plain white fill instead of a type icon.
                ImageLoader.instance.load(
                    context,
                    android.R.color.white,
                    thumbView,
                    null
                )
            }
        }
        bindCommonInfo(mediaInfo)
    }

    private fun bindCommonInfo(model: MediaModel) {
        nameView.text = model.mediaName
        // Looked up on every bind rather than cached like the other child views.
        val sourceView: TextView = findViewById(R.id.tvMediaFrom)
        sourceView.text = model.mediaAlbum
        // Bytes to mebibytes with two decimals: a mediaSize of 5,242,880 gives 5.00 MB and
        // 1,572,864 gives 1.50 MB, while a null size shows 0.00 MB.
        val mb = (model.mediaSize ?: 0L) / 1024.0 / 1024.0
        sizeView.text = "${String.format("%.2f", mb)} MB"
        sizeView.visibility = View.VISIBLE
    }
}
