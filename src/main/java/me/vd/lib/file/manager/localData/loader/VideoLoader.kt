/*
 * Loads video entries from the external media store and delivers them as VideoModel objects
 * through a VideoCallback. onCreateLoader sets up a CursorLoader over `columns`, newest first, but
 * onLoadFinished uses the delivered cursor only to check that it is open. On an IO coroutine it
 * runs its own query with the same projection and order, maps each row, and fetches a thumbnail
 * path per video with a second query. It then closes the cursors it opened and posts the list on
 * the main thread.
 */
package me.vd.lib.file.manager.localData.loader

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore

import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.vdutils.utils.TimeFormatUtils

class VideoLoader(val context: Context, val callback: VideoCallback) :
    LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Values are read by position: index 2 is the sort key, and indexes 0 to 6 feed the model
     * fields in onLoadFinished.
     */
    private val columns = arrayOf(
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.DATE_ADDED,
        MediaStore.Video.Media._ID,

        MediaStore.Video.VideoColumns.ALBUM,
        MediaStore.Video.VideoColumns.DURATION,
        MediaStore.Video.VideoColumns.SIZE,
    )

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CursorLoader(
            context,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            columns,
            null,
            null,
            columns[2] + " DESC"
        )
    }

    /**
     * 游标归位后释放资源
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        data?.let {
            if (it.isClosed)
                return

            GlobalScope.launch(Dispatchers.IO) {
                // This local `it` shadows the Loader's cursor. If the query returns null, the
                // coroutine ends without calling the callback.
                val it = context.contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    columns,
                    null,
                    null,
                    columns[2] + " DESC"
                ) ?: return@launch
                val videoList: MutableList<VideoModel> = mutableListOf()
                // With zero rows the loop is skipped, and onSuccess receives an empty list.
                if (it.count > 0) {

                    // A new cursor starts before row 0, so calling moveToNext before each read
                    // visits rows 0 to count-1, and isLast ends the loop after the final row.
                    while (!it.isLast) {
                        it.moveToNext()

                        val videoModel = VideoModel()
                        videoModel.mediaLocalPath =
                            it.getString(it.getColumnIndexOrThrow(columns[0])) // 视频路径
                        videoModel.mediaName =
                            it.getString(it.getColumnIndexOrThrow(columns[1])) // 视频名字

                        videoModel.mediaCreateTime =
                            it.getLong(it.getColumnIndexOrThrow(columns[2])) // 视频创建时间
                        videoModel.mediaCreateTime =
                            TimeFormatUtils.correctTime(videoModel.mediaCreateTime ?: 0) // 视频创建时间

                        videoModel.mediaId =
                            it.getString(it.getColumnIndexOrThrow(columns[3])) // 视频id

                        videoModel.mediaAlbum =
                            it.getString(it.getColumnIndexOrThrow(columns[4])) // 视频父级目录
                        // DURATION is read as a long; the media store records it in milliseconds.
                        videoModel.videoPlayTime =
                            it.getLong(it.getColumnIndexOrThrow(columns[5])) // 视频时长
                        videoModel.mediaSize =
                            it.getLong(it.getColumnIndexOrThrow(columns[6])) // 视频大小

                        // Each video gets its own thumbnail query matched on VIDEO_ID, so N videos
                        // cost N extra queries.
                        val selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?"
                        val selectionArgs = arrayOf(videoModel.mediaId!!.toString())
                        val projection =
                            arrayOf(MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID)
                        val cursor = context.contentResolver.query(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            projection,
                            selection,
                            selectionArgs,
                            null
                        );

                        // Stays at this default if the query returns null or no rows. Only the
                        // first matching row's DATA is used.
                        var thumbnailPath = "";
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                thumbnailPath =
                                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                            }
                            cursor.close();
                        }
                        videoModel.videoThumbPath = thumbnailPath
                        videoList.add(videoModel)
                    }
                }
                // Closes only the cursor this coroutine opened; the Loader releases its own
                // cursor.
                it.close()

                withContext(Dispatchers.Main) {
                    callback.onSuccess(videoList)
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    /**
     * onSuccess is called on the main thread with videos ordered newest first.
     */
    interface VideoCallback {
        fun onFailed(failMsg: String)
        fun onSuccess(list: List<VideoModel>)
    }
}
