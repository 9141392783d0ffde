package me.vd.lib.file.manager.localData.loader

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.vdutils.utils.TimeFormatUtils

class AudioLoader(
    val context: Context,
    val callback: AudioLoadCallback
) : LoaderManager.LoaderCallbacks<Cursor> {
    interface AudioLoadCallback {
        fun onSuccess(list: List<AudioModel>)
        fun onFailed(failMsg: String)
    }

    private val columns = arrayOf(
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.DATE_ADDED,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.ALBUM
    )

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CursorLoader(
            context,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            columns,
            null,
            null,
            "${columns[2]} DESC"
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // A null or closed cursor produces neither onSuccess nor onFailed, so the caller gets no
        // callback at all.
        if (null != data && !data.isClosed) {
            if (data.count <= 0) {
                callback.onSuccess(emptyList())
                return
            }
            val audioModelList = mutableListOf<AudioModel>()
            // The isLast check comes before moveToNext. Starting from before the first row,
            // this visits every row exactly once and stops on the last one. It depends on the
            // cursor's starting position, so the cursor is rewound before this loop runs.
            data.moveToPosition(-1)
            while (!data.isLast) {
                data.moveToNext()
                val model = AudioModel()
                model.mediaLocalPath =
                    data.getString(data.getColumnIndexOrThrow(columns[0]))
                model.mediaName =
                    data.getString(data.getColumnIndexOrThrow(columns[1]))
                model.mediaCreateTime =
                    data.getLong(data.getColumnIndexOrThrow(columns[2]))
                // correctTime falls back to 0 when the stored value is null.
                model.mediaCreateTime =
                    TimeFormatUtils.correctTime(model.mediaCreateTime ?: 0)
                model.mediaSize =
                    data.getLong(data.getColumnIndexOrThrow(columns[3]))
                model.mediaId =
                    data.getString(data.getColumnIndexOrThrow(columns[4]))
                model.audioPlayTime =
                    data.getLong(data.getColumnIndexOrThrow(columns[5]))
                model.mediaAlbum =
                    data.getString(data.getColumnIndexOrThrow(columns[6]))
                audioModelList.add(model)
            }
            // The cursor stays open, as the loader owns it. The result is posted to the main
            // thread before onSuccess is called.
            GlobalScope.launch(Dispatchers.Main) {
                callback.onSuccess(audioModelList)
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }
}
