/*
 * Performs file actions on MediaModel entries: deleting, renaming, sending files to other apps
 * through share intents, and asking the media scanner to index a path. Each method reads the
 * model's mediaLocalPath, and the share methods also read mediaType. renameFile writes mediaName
 * and mediaLocalPath back so the model follows the file on disk, then calls scanFile. The list
 * methods build on the single-file ones: deleteFiles stops at the first failed deleteFile, and
 * repostFiles hands a one-file list to repostFile. The class holds no state of its own.
 */
package me.vd.lib.file.manager.manager

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import me.vd.lib.file.manager.ContextRef
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.log.glog.GLog
import me.dt.util.toast.ToastUtils

class MediaFileOperations {

    // 删除
    fun deleteFile(mediaModel: MediaModel): Boolean {
        // A null path returns false at once; an empty path passes this check, but File("") does
        // not exist, so it also ends in false.
        mediaModel.mediaLocalPath ?: return false
        val file = File(mediaModel.mediaLocalPath!!)
        if (file.exists()) {
            // The result is that of File.delete, so a directory that still has contents is not
            // removed and gives false.
            return file.delete()
        }
        return false
    }

    // 重命名
    fun renameFile(mediaModel: MediaModel, newFileName: String?): Boolean {
        val oldFilePath = mediaModel.mediaLocalPath
        // A blank old path or blank new name is rejected before any File is built.
        if (oldFilePath.isNullOrBlank() || newFileName.isNullOrBlank()) {
            return false
        }
        val oldFile = File(oldFilePath)
        // The new path keeps the old parent directory and changes only the name, e.g.
        // /sdcard/a/x.mp4 renamed to y.mp4 gives /sdcard/a/y.mp4. The old path must have a parent,
        // or parentFile is null and the !! throws.
        val newFilePath = oldFile.parentFile!!.path + "/" + newFileName
        val newFile = File(newFilePath)
        GLog.i("oldFilePath = $oldFilePath  newFilePath = $newFilePath")
        // An existing target is refused with a toast rather than overwritten.
        if (newFile.exists()) {
            ToastUtils.showMsg(
                ContextRef.getInstance().context,
                ContextRef.getInstance().context.getString(R.string.tip_the_file_is_already_exist)
            )
            return false
        } else if (oldFile.renameTo(newFile)) {
            // 重命名可以成功，前提条件是 newFile 不存在。
            mediaModel.mediaName = newFileName
            mediaModel.mediaLocalPath = newFilePath
            // Only the new path is scanned, so the media store learns about the renamed file.
            scanFile(newFile.path)
            return true
        }
        return false
    }

    // 分享
    fun shareFile(mediaModel: MediaModel): Boolean {
        return false
    }

    // 转发单个文件
    fun repostFile(context: Context, mediaModel: MediaModel): Boolean {
        // mediaLocalPath must be non-null; a null path throws here before the existence check.
        val currFile = File(mediaModel.mediaLocalPath!!)
        if (!currFile.exists()) {
            ToastUtils.showMsg(context, context.getString(R.string.tip_file_not_exist))
            return false
        }
        val shareIntent = Intent()
        shareIntent.setAction(Intent.ACTION_SEND)
        // Any other mediaType, including the default "unknown", leaves the intent without a MIME
        // type.
        when (mediaModel.mediaType) {
            "audio" -> {
                shareIntent.setType("audio/*")
            }
            "picture" -> {
                shareIntent.setType("image/*")
            }
            "video" -> {
                shareIntent.setType("video/*")
            }
        }
        shareIntent.putExtra(
            Intent.EXTRA_STREAM,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(context, "vid.videodownloader.free.files", currFile)
            } else {
                Uri.fromFile(currFile)
            }
        )
        // Lets the receiving app read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Starts the target with no chooser; if no app handles the intent, startActivity throws
        // ActivityNotFoundException.
        context.startActivity(shareIntent)
        return false
    }

    // 刷新文件
    fun scanFile(vararg filepath: String) {
        // Scanning runs asynchronously, and its completion is only logged. The MIME types are
        // null, so the scanner infers them from each file.
        MediaScannerConnection.scanFile(
            ContextRef.getInstance().context, filepath, null,
            ScanCompletedListener
        )
    }

    // 删除 文件列表
    fun deleteFiles(files: List<MediaModel>): Boolean {
        var isDelete: Boolean
        // Deletes in list order. Files before the first failure stay deleted, and files after it
        // are not tried. An empty list returns true.
        for (f: MediaModel in files) {
            isDelete = deleteFile(f)
            if (!isDelete) {
                return false;
            }
        }
        return true;
    }

    // 分享 文件列表
    fun repostFiles(context: Context, files: List<MediaModel>): Boolean {
        var currFile: File
        // This first pass checks that every file exists, so no share starts with a missing file.
        // The toast names the first missing file.
        for (f: MediaModel in files) {
            currFile = File(f.mediaLocalPath!!)
            if (!currFile.exists()) {
                ToastUtils.showMsg(
                    context,
                    currFile.name + context.getString(R.string.tip_file_not_exist)
                )
                return false
            }
        }
        val uris = ArrayList<Uri>()
        for (f: MediaModel in files) {
            currFile = File(f.mediaLocalPath!!)
            // Every mediaType branch builds its URI in the same way.
            val uri = when (f.mediaType) {
                "audio" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(context, "vid.videodownloader.free.files", currFile)
                    } else {
                        Uri.fromFile(currFile)
                    }
                }
                "picture" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(context, "vid.videodownloader.free.files", currFile)
                    } else {
                        Uri.fromFile(currFile)
                    }
                }
                "video" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(context, "vid.videodownloader.free.files", currFile)
                    } else {
                        Uri.fromFile(currFile)
                    }
                }
                else -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(context, "vid.videodownloader.free.files", currFile)
                    } else {
                        Uri.fromFile(currFile)
                    }
                }
            }
            uris.add(uri)
        }

        val isMultiple = uris.size > 1
        val shareIntent =
            Intent(if (isMultiple) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
        if (isMultiple) {
            shareIntent.setType("*/*")
            shareIntent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, uris
            )
            context.startActivity(Intent.createChooser(shareIntent, "Share"))
            return true
        }
        // A single file goes through repostFile, which rebuilds its URI and supplies the result.
        // An empty list also reaches this line, and files[0] throws IndexOutOfBoundsException.
        return repostFile(context, files[0])
    }
}
