/*
 * Loads image entries from the external media store for a LoaderManager and turns them into
 * PictureModel objects for a PictureCallback. onCreateLoader builds a CursorLoader over `columns`,
 * newest first. onLoadFinished maps each row of the delivered cursor, rewinds the cursor and posts
 * the list on the main thread. The Loader owns the cursor, so it is never closed here.
 */
package me.vd.lib.file.manager.localData.loader

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore

import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.vdutils.utils.TimeFormatUtils

class PictureLoader(val context: Context, val callback: PictureCallback) :
    LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Values are read by position, so reordering this array changes which value fills which field:
     * index 2 is the sort key, and indexes 0 to 7 feed the model.
     */
    private val columns = arrayOf(
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media._ID,
        MediaStore.Images.Thumbnails.DATA,
        MediaStore.Images.ImageColumns.WIDTH,
        MediaStore.Images.ImageColumns.HEIGHT
    )

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CursorLoader(
            context,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            columns,
            null,
            null,
            columns[2] + " DESC"
        )
    }

    /**
     * 读取后游标归位，游标由 Loader 释放
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        data?.let {
            if (it.isClosed)
                return

            // An empty result still produces exactly one callback, with an empty list, and no
            // coroutine is started.
            if (it.count <= 0) {
                callback.onSuccess(listOf())
                return
            }
            // UNDISPATCHED runs the body on the calling thread until its first suspension, and the
            // row loop has none. Only withContext moves the delivery to Main.
            GlobalScope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
                val imageList: MutableList<PictureModel> = mutableListOf()
                // This loop relies on the cursor starting before the first row. For 3 rows it
                // reads positions 0, 1 and 2, then stops because position 2 is last.
                while (!it.isLast) {
                    it.moveToNext()

                    val pictureModel = PictureModel()
                    pictureModel.mediaLocalPath =
                        it.getString(it.getColumnIndexOrThrow(columns[0])) // 图片路径
                    pictureModel.mediaName =
                        it.getString(it.getColumnIndexOrThrow(columns[1])) // 图片名字

                    // 图片创建时间转换问题
                    pictureModel.mediaCreateTime =
                        it.getLong(it.getColumnIndexOrThrow(columns[2])) // 图片创建时间
                    pictureModel.mediaCreateTime =
                        TimeFormatUtils.correctTime(pictureModel.mediaCreateTime ?: 0) // 图片创建时间

                    pictureModel.mediaSize = it.getLong(it.getColumnIndexOrThrow(columns[3])) // 图片大小
                    pictureModel.mediaId = it.getString(it.getColumnIndexOrThrow(columns[4])) // 图片ID
                    pictureModel.thumbPath =
                        it.getString(it.getColumnIndexOrThrow(columns[5])) // 缩略图路径

                    pictureModel.width = it.getInt(it.getColumnIndexOrThrow(columns[6])) // 宽度
                    pictureModel.height = it.getInt(it.getColumnIndexOrThrow(columns[7])) // 高度

                    // The album is the name of the file's parent directory:
                    // /sdcard/DCIM/Camera/a.jpg gives Camera. A null path falls back to the other
                    // string resource.
                    pictureModel.mediaAlbum = if (pictureModel.mediaLocalPath != null) File(pictureModel.mediaLocalPath!!).parentFile.name else context.getString(R.string.other) // 所在目录名

                    imageList.add(pictureModel)
                }
                // Rewinds to before the first row, so the next reader of the shared, Loader-owned
                // cursor starts from the beginning.
                it.moveToPosition(-1)

                withContext(Dispatchers.Main) {
                    callback.onSuccess(imageList)
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    interface PictureCallback {
        fun onFailed(failMsg: String)
        fun onSuccess(list: List<PictureModel>)
    }
}
