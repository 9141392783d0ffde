/*
 * Shows WhatsApp media files as list rows and lets the user open each one, share it back to
 * WhatsApp, or copy it into the app's download folders. Binding picks a destination folder by
 * extension: .mp4 goes to the video path, .jpg to the file path, and anything else to the audio
 * path. It then disables the download button if a file with the same name is already there. All
 * clicks go through ItemClickListener, which routes by view id. A download copies the file on the
 * IO dispatcher, then on the main thread shows a toast, rebinds the row and registers the copy
 * with MediaManager.
 */
package video.downloaderbrowser.app.whatsapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.dt.imageloader.ImageLoader
import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder
import me.vd.lib.download.callback.DownloadCallbacks
import me.vd.lib.file.manager.manager.MediaFileOperations
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.dt.util.toast.ToastUtils

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.file.browse.ImageBrowseActivity
import video.downloaderbrowser.app.file.browse.VideoActivity
import video.downloaderbrowser.app.util.MediaModelFactory

class WhatsAppFileAdapter(
    listData: List<File?>?, context: Context
) : BaseItemAdapter<File?>(listData) {
    private val context: Context

    /**
     * These view fields belong to the adapter, not the holder, so every bind overwrites them and
     * they only refer to the row bound most recently.
     */
    private var itemGroup: ViewGroup? = null
    private var nameText: TextView? = null
    private var fromText: TextView? = null
    private var sizeText: TextView? = null
    private var thumbImage: ImageView? = null
    private var downloadButton: ImageView? = null
    private var sendButton: ImageView? = null

    init {
        this.context = context
    }

    override fun onBindData(holder: ItemViewHolder?, data: Any?, index: Int) {
        data as File?

        itemGroup = holder?.itemView?.findViewById(R.id.vgItem)
        nameText = holder?.itemView?.findViewById(R.id.tvFileName)
        fromText = holder?.itemView?.findViewById(R.id.tvFileFrom)
        sizeText = holder?.itemView?.findViewById(R.id.tvFileSize)
        thumbImage = holder?.itemView?.findViewById(R.id.ivFileThumb)
        downloadButton = holder?.itemView?.findViewById(R.id.ivWhatsAppDownload)
        sendButton = holder?.itemView?.findViewById(R.id.ivWhatsAppSend)


        // A null or missing file skips all binding, so no text, thumbnail or listeners are set for
        // that row.
        if (data != null && data.exists()) {
            nameText?.text = data.name
            sizeText?.text = FileSizeUtil.formatFileSizeForM(data.length())
            ImageLoader.load(context, data, thumbImage, null)
            // Destination folder depends on the file type
            val path =
                if (data.name.endsWith(".mp4")) DownloadCallbacks.getVideoDownloadPath() else if (data.name.endsWith(
                        ".jpg"
                    )
                ) DownloadCallbacks.getFileDownloadPath() else DownloadCallbacks.getAudioDownloadPath()
            // The folder path and file name are joined without adding a separator, so the download
            // path must already end with one for the copy to land inside the folder.
            val dstFilePath = "${path}${data.name}"
            val dstFile = File(dstFilePath)
            // This uses the same rule that makes copyToDownloads return null for an existing
            // destination, so the button is disabled in exactly the cases where a download would
            // only report failure.
            if (dstFile.exists()) {
                downloadButton?.setImageResource(R.mipmap.icon_has_download)
                downloadButton?.isClickable = false
                downloadButton?.isEnabled = false
            } else {
                downloadButton?.setImageResource(R.mipmap.icon_download_2)
                downloadButton?.isClickable = true
                downloadButton?.isEnabled = true
            }
            // Each view gets its own listener instance holding the file and position, and onClick
            // decides the action from the clicked view's id.
            downloadButton?.setOnClickListener(ItemClickListener(data, index))
            sendButton?.setOnClickListener(ItemClickListener(data, index))
            itemGroup?.setOnClickListener(ItemClickListener(data, index))
        }
    }

    override fun createItemView(parent: ViewGroup): View? {
        val inflater = LayoutInflater.from(context)
        return inflater.inflate(R.layout.holder_whatsapp_file, parent, false)
    }

    /**
     * The copy runs on Dispatchers.IO while the toast and row update run on Main. The coroutine is
     * launched in GlobalScope, so it is not tied to this adapter's lifetime.
     */
    fun downloadFile(file: File, pos: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            val path = withContext(Dispatchers.IO) { copyToDownloads(file) }
            // A null path covers every failure in copyToDownloads, including an existing
            // destination, so all of these show the same failure toast.
            if (path?.isNotEmpty() == true) {
                ToastUtils.showMsg(
                    context,
                    context.getString(R.string.tip_download_success)
                )
                // Rebinding this position repeats the destination check, which now finds the
                // copied file and switches the button to the downloaded icon.
                notifyItemChanged(pos)

                val mediaFile = MediaModelFactory.create(File(path))
                // If the factory returns null for the copied file, it is not added to
                // MediaManager, but the success toast has already been shown.
                mediaFile?.let {
                    MediaManager.getInstance().addMediaFile(it)
                }
            } else {
                ToastUtils.showMsg(
                    context,
                    context.getString(R.string.tip_download_failed)
                )
            }
        }
    }


    inner class ItemClickListener(private val file: File, private val pos: Int) : View.OnClickListener {

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.vgItem -> {
                    // Tapping the row opens only .mp4 and .jpg files; other extensions do nothing.
                    if (file.name.endsWith(".mp4")) {
                        VideoActivity.start(context, file.path)
                    } else if (file.name.endsWith(".jpg")) {
                        ImageBrowseActivity.start(context, file.path)
                    }
                }

                R.id.ivWhatsAppSend -> {
                    ServiceLoader.load(IDataTracker::class.java)
                        ?.logEvent("send_whatsapp", null);
                    shareToWhatsApp(context, file)
                }

                R.id.ivWhatsAppDownload -> {
                    ServiceLoader.load(IDataTracker::class.java)
                        ?.logEvent("whatsapp_download", null);
                    downloadFile(file, pos)
                }
            }
        }
    }

    companion object {
        fun shareToWhatsApp(context: Context, shareFile: File): Boolean {
            if (!shareFile.exists()) {
                ToastUtils.showMsg(context, context.getString(R.string.tip_file_not_exist))
                return false
            }
            var contentUri: Uri? = null
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            // The MIME type is set only for .mp4 and .jpg, so other files are sent without an
            // explicit type.
            if (shareFile.name.endsWith(".mp4")) intent.type = "video/*"
            else if (shareFile.name.endsWith(".jpg")) intent.type = "image/*"

            // From Android N the file is shared as a FileProvider content URI using this
            // authority; older versions pass a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentUri = FileProvider.getUriForFile(
                    context,
                    "vid.videodownloader.free.files",
                    shareFile
                )
            } else {
                contentUri = Uri.fromFile(shareFile)
            }
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)
            // This read grant is what lets the receiving app open the content URI produced by
            // FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Restricting the intent to this package sends it straight to WhatsApp without showing
            // a chooser.
            intent.setPackage("com.whatsapp")
            context.startActivity(intent)
            return false
        }

        /**
         * Returns the destination path after a full copy. It returns null if the source is
         * missing, is not a regular file or is unreadable, if the destination already exists, or
         * if any exception is thrown.
         */
        suspend fun copyToDownloads(file: File): String? {
            try {
                if (!file.exists() || !file.isFile || !file.canRead()) {
                    return null
                }
                val path = if (file.name.endsWith(".mp4")) DownloadCallbacks.getVideoDownloadPath() else if (file.name.endsWith(
                        ".jpg"
                    )
                ) DownloadCallbacks.getFileDownloadPath() else DownloadCallbacks.getAudioDownloadPath()
                val dstFilePath = "${path}${file.name}"
                val dstFile = File(dstFilePath)
                if (dstFile.exists()) {
                    return null
                }

                // Missing parent folders are created before the output stream opens, since
                // FileOutputStream does not create directories.
                if (!dstFile.parentFile.exists()) {
                    dstFile.parentFile.mkdirs()
                }

                val fis = FileInputStream(file)
                val fos = FileOutputStream(dstFile)
                val buffer = ByteArray(1024)
                var index = 0
                // The loop copies up to 1024 bytes per read and stops once read returns -1 at end
                // of stream, writing only the count actually read.
                while (-1 != index) {
                    index = fis.read(buffer)
                    if (index != -1) {
                        fos.write(buffer, 0, index)
                    }
                }
                fis.close()
                fos.flush()
                fos.close()

                // The new file is passed to a media scan so it becomes visible to other media
                // readers on the device.
                MediaFileOperations().scanFile(*arrayOf(dstFilePath))
                return dstFilePath
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}
