/*
 * Singleton that loads video, picture and audio entries through LoaderManager loaders, keeps them
 * in per-type lists plus a combined list sorted newest first, and tracks which files the user has
 * selected. Each loader callback drops entries whose file no longer exists, sorts by creation
 * time, marks its type loaded and calls notifyLoadFinished, which rebuilds the combined list once
 * all three types have loaded. Delete, rename, add and remove operations edit the lists and then
 * call LoadListener methods so screens can refresh. Selection is kept as a set of mediaLocalPath
 * strings, and SelectChangedListener callbacks fire on most changes. The lists and listener
 * collections are plain, unsynchronized fields shared by every caller.
 */
package me.vd.lib.file.manager.manager

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import java.io.File
import java.net.URLConnection
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.localData.loader.AudioLoader
import me.vd.lib.file.manager.localData.loader.PictureLoader
import me.vd.lib.file.manager.localData.loader.VideoLoader
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.log.glog.GLog
import me.dt.util.toast.ToastUtils

class MediaManager {
    companion object {
        /**
         * The SYNCHRONIZED lazy builds a single instance even if several threads ask at once; the
         * JvmName annotation lets Java callers use instance() beside getInstance().
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MediaManager() }
        @get:JvmName("instance") val instance: MediaManager by lazyInstance
        fun getInstance() = instance

        /**
         * Joins a target path to a millisecond timestamp when renameMediaFile finds the target
         * taken.
         */
        const val REANME_MIDDLE_PART = "_"
    }

    var context: Context? = null
    var preProgressUpdateTime = 0L

    // Load data type
    val loadTypeId = arrayOf(0, 1, 2)
    /**
     * Indexed by the loadTypeId values 0..2, plus index 3, which latches true once the other three
     * are all true; onDestroy resets all four.
     */
    private val loadStates = arrayOf(
        false,// 0-video
        false,// 1-picture
        false,// 2-audio
        false,// 3-all
    )
    private val fileOperator = MediaFileOperations()
    var PROGRESS_UPDATE_TIME = 1500

    var listVideo: ArrayList<VideoModel> = arrayListOf()
    var listPicture: ArrayList<PictureModel> = arrayListOf()
    var listAudio: ArrayList<AudioModel> = arrayListOf()
    var listAll: ArrayList<MediaModel> = arrayListOf()
    /**
     * Iteration follows insertion order, so getSelectMediaFiles returns paths in the order they
     * were selected.
     */
    private val selectedPaths: MutableSet<String> = mutableSetOf<String>() // MediaModel的唯一标志是mediaLocalPath

    var listLoadListener = arrayListOf<LoadListener>()
    var onSelectMediaModelChangedListenerList = arrayListOf<SelectChangedListener>()

    fun startLoadVideo(activity: AppCompatActivity) {
        val loaderManager = LoaderManager.getInstance(activity)
        // The loader id doubles as the index into loadStates; initLoader with an existing id
        // reuses that loader instead of starting a new one.
        loaderManager.initLoader(loadTypeId[0], null, VideoLoader(activity, object : VideoLoader.VideoCallback {
            override fun onSuccess(list: List<VideoModel>) {
                // The loaded flag is set and listeners are notified for any result, so an empty
                // video library still lets the combined list be built.
                loadStates[loadTypeId[0]] = true
                // An empty result leaves listVideo as it was, so entries added earlier through
                // addMediaFile survive.
                if (list.isNotEmpty()) {
                    // Entries whose file is missing on disk are dropped before sorting, newest
                    // first.
                    listVideo = ArrayList(list.filter {
                        File(it.mediaLocalPath).exists()
                    }.sortedWith(VideoCreateTimeComparator()))
                }
                notifyLoadFinished(loadTypeId[0])
                GLog.d("video load finish size = ${listVideo.size}")
            }

            override fun onFailed(failMsg: String) {
            }
        }))
    }

    fun startLoadPicture(activity: AppCompatActivity) {
        val loaderManager = LoaderManager.getInstance(activity)
        loaderManager.initLoader(loadTypeId[1], null, PictureLoader(activity, object : PictureLoader.PictureCallback {
            override fun onSuccess(list: List<PictureModel>) {
                // Same rule as video: flag set and listeners notified on any success.
                loadStates[loadTypeId[1]] = true
                if (list.isNotEmpty()) {
                    listPicture = ArrayList(list.filter {
                        File(it.mediaLocalPath).exists()
                    }.sortedWith(PictureCreateTimeComparator()))
                }
                notifyLoadFinished(loadTypeId[1])
                GLog.d("picture load finish size = ${listPicture.size}")
            }

            override fun onFailed(failMsg: String) {
            }
        }))
    }

    fun startLoadAudio(activity: AppCompatActivity) {
        val loaderManager = LoaderManager.getInstance(activity)
        loaderManager.initLoader(loadTypeId[2], null, AudioLoader(activity, object : AudioLoader.AudioLoadCallback {
            override fun onSuccess(list: List<AudioModel>) {
                // Same rule as video: flag set and listeners notified on any success.
                loadStates[loadTypeId[2]] = true
                if (list.isNotEmpty()) {
                    listAudio = ArrayList(list.filter {
                        File(it.mediaLocalPath).exists()
                    }.sortedWith(AudioCreateTimeComparator()))
                }
                notifyLoadFinished(loadTypeId[2])
                GLog.d("audio load finish size = ${listAudio.size}")
            }

            override fun onFailed(failMsg: String) {
            }
        }))
    }

    fun addLoadListener(listener: LoadListener) {
        // Duplicates are ignored, so a listener registered twice is still called once per event.
        if (!listLoadListener.contains(listener)) listLoadListener.add(listener)
    }

    fun addOnSelectMediaModelChangedListener(listener: SelectChangedListener) {
        if (!onSelectMediaModelChangedListenerList.contains(listener)) onSelectMediaModelChangedListenerList.add(listener)
    }

    fun removeOnSelectMediaModelChangedListener(listener: SelectChangedListener) {
        onSelectMediaModelChangedListenerList.remove(listener)
    }


    fun removeLoadListener(listener: LoadListener) {
        listLoadListener.remove(listener)
    }

    /**
     * Clears only the load listeners; selection listeners stay registered.
     */
    fun removeAllListener() {
        listLoadListener.clear()
    }

    /**
     * Resets lists and load flags so the next startLoad calls begin from scratch; selectedPaths is
     * left as it is.
     */
    fun onDestroy() {
        context = null
        removeAllListener()
        listAudio.clear()
        listAll.clear()
        listVideo.clear()
        listPicture.clear()
        for (i in loadStates.indices) {
            loadStates[i] = false
        }
    }

    fun getLoadState(loadStateIndex: Int): Boolean {
        // Indices outside 0..3 return false instead of throwing.
        if (loadStateIndex !in 0..3) return false
        return loadStates[loadStateIndex]
    }

    interface LoadListener {
        fun onLoadVideoFinished()
        fun onLoadPictureFinished()
        fun onLoadAudioFinished()
        fun onLoadAllFinished()
        fun onFileListUpdate(fileType: Int);
    }

    interface SelectChangedListener {
        fun onSelectFileChanged()
    }


    /**
     * Matches list entries by mediaLocalPath, not by object identity, so an equal-path copy of a
     * model removes the stored one.
     */
    fun deleteMediaModel(model: MediaModel, removeListener: RemoveListener?) {
        val deleteFile = fileOperator.deleteFile(model)
        val file = File(model.mediaLocalPath)
        // Failure is reported only when the operator returned false and the file still exists; a
        // file already gone counts as removed.
        if (!deleteFile && file.exists()) {
            removeListener?.onRemoveFailed()
            return
        }

        // remove the file from the media lists
        when (model.mediaType) {
            "picture" -> {
                listPicture.find { it.mediaLocalPath == model.mediaLocalPath }?.let { listPicture.remove(it) }
                listLoadListener.forEach { it.onLoadPictureFinished() }
            }

            "audio" -> {
                listAudio.find { it.mediaLocalPath == model.mediaLocalPath }?.let { listAudio.remove(it) }
                listLoadListener.forEach { it.onLoadAudioFinished() }
            }

            "video" -> {
                listVideo.find { it.mediaLocalPath == model.mediaLocalPath }?.let { listVideo.remove(it) }
                listLoadListener.forEach { it.onLoadVideoFinished() }
            }
        }
        listAll.find { it.mediaLocalPath == model.mediaLocalPath }?.let { listAll.remove(it) }
        // -1 is passed as the file type on every list change made by this class.
        listLoadListener.forEach { it.onFileListUpdate(-1) }

        removeListener?.onRemoveSuccess()
    }

    /**
     * No list entry is changed here; listeners are only told to refresh, and a failed rename
     * notifies no one.
     */
    fun renameMediaModel(mediaModel: MediaModel, newFileName: String) {
        val renameFile = fileOperator.renameFile(mediaModel, newFileName)

        if (renameFile) {
            when (mediaModel.mediaType) {
                "picture" -> {
                    listLoadListener.forEach { it.onLoadPictureFinished() }
                }

                "audio" -> {
                    listLoadListener.forEach { it.onLoadAudioFinished() }
                }

                "video" -> {
                    listLoadListener.forEach { it.onLoadVideoFinished() }
                }
            }
            listLoadListener.forEach { it.onFileListUpdate(-1) }

        }

    }

    fun repostFile(context: Context, mediaModel: MediaModel) {
        fileOperator.repostFile(context, mediaModel)
    }


    /**
     * Each load listener gets the callback for type i, then the combined state is checked.
     */
    private fun notifyLoadFinished(i: Int) {
        listLoadListener.forEach {
            when (i) {
                loadTypeId[0] -> {
                    it.onLoadVideoFinished()
                }

                loadTypeId[1] -> {
                    it.onLoadPictureFinished()
                }

                loadTypeId[2] -> {
                    it.onLoadAudioFinished()
                }
            }
        }
        // Once index 3 is true it stays true until onDestroy, so every later call, including those
        // from addMediaFile, rebuilds listAll.
        if (loadStates[0] && loadStates[1] && loadStates[2]) loadStates[3] = true
        if (loadStates[3]) {
            // Rebuilding from the three type lists replaces any entries prepended to listAll
            // directly, so listAll ends up sorted by creation time rather than in insertion order.
            listAll.clear()
            listAll.addAll(listVideo)
            listAll.addAll(listPicture)
            listAll.addAll(listAudio)
            if (listAll.size > 1) listAll.sortWith(CreateTimeDescComparator())
            GLog.d("all load finish size = ${listAll.size}")
            listLoadListener.forEach {
                it.onLoadAllFinished()
            }
        }
    }

    /**
     * Prepends to the type list and listAll; before all types have loaded the prepended item stays
     * first in listAll, afterwards notifyLoadFinished re-sorts it.
     */
    fun addMediaFile(mediaModel: MediaModel) {
        when {
            mediaModel is VideoModel -> {
                // Index 0 keeps the newest file first, matching the descending sort used by the
                // loaders.
                listVideo.add(0, mediaModel)
                listAll.add(0, mediaModel)
                notifyLoadFinished(loadTypeId[0])
            }

            mediaModel is AudioModel -> {
                listAudio.add(0, mediaModel)
                listAll.add(0, mediaModel)
                notifyLoadFinished(loadTypeId[2])
            }

            mediaModel is PictureModel -> {
                listPicture.add(0, mediaModel)
                listAll.add(0, mediaModel)
                notifyLoadFinished(loadTypeId[1])
            }
        }
    }

    /**
     * Each model is prepended in turn, so for input [a, b] the list starts b, a.
     */
    fun addMediaFiles(mediaModels: List<MediaModel>) {
        for (mediaModel in mediaModels) {
            when {
                mediaModel is VideoModel -> {
                    listVideo.add(0, mediaModel)
                    listAll.add(0, mediaModel)
                }

                mediaModel is AudioModel -> {
                    listAudio.add(0, mediaModel)
                    listAll.add(0, mediaModel)
                }

                mediaModel is PictureModel -> {
                    listPicture.add(0, mediaModel)
                    listAll.add(0, mediaModel)
                }
            }
        }
        // All three types are notified whatever the input held, and each call rebuilds listAll
        // when all types are loaded, so listAll is rebuilt three times.
        notifyLoadFinished(loadTypeId[0])
        notifyLoadFinished(loadTypeId[1])
        notifyLoadFinished(loadTypeId[2])
    }

    /**
     * Swapping o2 and o1 gives newest first: for times 5 and 9, compare(item5, item9) is
     * compareValues(9, 5) = 1, so item9 sorts ahead; compareValues treats null as smallest, so
     * null times go last.
     */
    internal class CreateTimeDescComparator<T : Any> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            // The cast throws ClassCastException if the list holds anything that is not a
            // MediaModel.
            return compareValues((o2 as MediaModel).mediaCreateTime, (o1 as MediaModel).mediaCreateTime)
        }
    }

    internal class VideoCreateTimeComparator<T : Any> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as VideoModel).mediaCreateTime, (o1 as VideoModel).mediaCreateTime)
        }
    }

    internal class PictureCreateTimeComparator<T : Any> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as PictureModel).mediaCreateTime, (o1 as PictureModel).mediaCreateTime)
        }
    }

    internal class AudioCreateTimeComparator<T : Any> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as AudioModel).mediaCreateTime, (o1 as AudioModel).mediaCreateTime)
        }
    }

    fun addSelectMediaModel(mediaModel: MediaModel) {
        // The !! throws NullPointerException for a model without a path, before any listener is
        // called.
        selectedPaths.add(mediaModel.mediaLocalPath!!)
        notifySelectChanged()
    }

    fun addAllSelectMediaModel(mediaModelList: List<MediaModel>) {
        mediaModelList.forEach { selectedPaths.add(it.mediaLocalPath!!) }
        notifySelectChanged()
    }

    private fun notifySelectChanged() {
        onSelectMediaModelChangedListenerList.forEach {
            it.onSelectFileChanged()
        }
    }

    fun removeSelectMediaModel(mediaModel: MediaModel) {
        // Removing a path that is not selected still notifies listeners.
        selectedPaths.remove(mediaModel.mediaLocalPath)
        notifySelectChanged()
    }

    fun isMediaModelSelected(mediaModel: MediaModel): Boolean {
        return selectedPaths.contains(mediaModel.mediaLocalPath)
    }

    /**
     * Only selected paths that are present in listAll appear, in listAll order.
     */
    fun getAllSelectedMedia(): List<MediaModel> {
        return listAll.filter {
            selectedPaths.contains(it.mediaLocalPath)
        }

    }

    fun removeAllMediaModelSelected(mediaModels: List<MediaModel>) {
        mediaModels.forEach { selectedPaths.remove(it.mediaLocalPath) }
        notifySelectChanged()
    }

    /**
     * Unlike the other selection methods, this one sends no change notification.
     */
    fun clearAllSelectMediaModel() {
        selectedPaths.clear()
    }

    fun deleteFile(path: String) {
        val file = File(path)
        // Only the file on disk is touched; the media lists keep any entry for that path.
        if (file.exists()) file.delete()
    }

    fun getSelectMediaFiles(): List<MediaModel?> {
        // Yields null for a selected path that no longer has an entry in listAll, so callers must
        // handle null elements.
        return selectedPaths.map { path ->
            listAll.find { it.mediaLocalPath == path }
        }
    }

    /**
     * Anything that is not a video MIME type, including names the map cannot identify, is reported
     * as "picture"; a map result of "video/mp4" gives "video".
     */
    fun getTypeFromFileName(fileName: String): String {
        val fileNameMap = URLConnection.getFileNameMap()
        val contentTypeFor = fileNameMap.getContentTypeFor(fileName)
        return if (contentTypeFor?.contains("video/") == true) "video" else "picture"
    }

    /**
     * Rename a media file to a new path
     * @param remove 重命名成功是否删除记录
     */
    fun renameMediaFile(filePath: String, toPath: String, remove: Boolean): String? {
        val oldFile = File(filePath)
        // A missing source yields null without touching the target.
        if (!oldFile.exists()) return null    // 源文件不存在

        var newFile = File(toPath)
        if (newFile.exists()) {    // 目标文件已经存在，使用时间戳命名
            // For example, if toPath is taken, the file is moved to toPath followed by "_" and the
            // current millisecond count.
            newFile = File(toPath + REANME_MIDDLE_PART + System.currentTimeMillis())
        }
        var result = false
        try {
            // renameTo returns false on most failures; only SecurityException is caught and
            // logged, and result stays false.
            result = oldFile.renameTo(newFile)
        } catch (e: SecurityException) {
            GLog.e(e.message)
        }
        if (result && remove) {
            // The list update is posted to the main thread, so it may not have happened yet when
            // this method returns.
            removeMediaFromLists(filePath)
        }
        // Returns the path actually used, which differs from toPath when the timestamp suffix was
        // added.
        if (result) return newFile.absolutePath// 重命名成功
        return null
    }

    private fun removeMediaFromLists(path: String) {
        // The lookup runs on the calling thread; a path absent from listAll removes nothing and
        // notifies no one.
        listAll.find { it.mediaLocalPath == path }?.let { model ->
            GlobalScope.launch {
                // List edits and callbacks run on Dispatchers.Main, so listeners are called on the
                // UI thread.
                withContext(Dispatchers.Main) {
                    when (model.mediaType) {
                        "video" -> {
                            listVideo.find { it.mediaLocalPath == model.mediaLocalPath }?.let {
                                listVideo.remove(it)
                            }
                            listLoadListener.forEach { it.onLoadVideoFinished() }
                        }

                        "audio" -> {
                            listAudio.find { it.mediaLocalPath == model.mediaLocalPath }?.let {
                                listAudio.remove(it)
                            }
                            listLoadListener.forEach { it.onLoadAudioFinished() }
                        }

                        "picture" -> {
                            listPicture.find { it.mediaLocalPath == model.mediaLocalPath }?.let {
                                listPicture.remove(it)
                            }
                            listLoadListener.forEach { it.onLoadPictureFinished() }
                        }
                    }
                    listAll.find { it.mediaLocalPath == model.mediaLocalPath }?.let {
                        listAll.remove(it)
                    }
                    listLoadListener.forEach { it.onFileListUpdate(-1) }
                }
            }
        }
    }

    fun removeAllMediaModel(mediaModelList: MutableList<MediaModel>) {
        // Returns at once; removal happens later on the main thread, using the models' equals
        // instead of path matching.
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                // Every type list is searched and every per-type callback fires, whatever types
                // the input holds.
                listVideo.removeAll(mediaModelList)
                listLoadListener.forEach { it.onLoadVideoFinished() }
                listPicture.removeAll(mediaModelList)
                listLoadListener.forEach { it.onLoadPictureFinished() }
                listAudio.removeAll(mediaModelList)
                listLoadListener.forEach { it.onLoadAudioFinished() }
                listAll.removeAll(mediaModelList)
                listLoadListener.forEach { it.onFileListUpdate(-1) }
            }
        }
    }


    /** Delete the given files and unselect them. */
    fun deleteFiles(context: Context, mediaModels: List<MediaModel>) {
        // An empty list only shows a toast, with no deletion or notification.
        if (mediaModels.size == 0) {
            ToastUtils.showMsg(context, context.getString(R.string.tip_no_files_selected))
            return
        }
        // Each model is unselected even when its deletion fails, and every step fires its own load
        // and selection callbacks.
        mediaModels.forEach { deleteMediaModel(it, null); removeSelectMediaModel(it) }
    }

    /** Repost the given files. */
    fun repostFiles(context: Context, mediaModels: List<MediaModel>) {
        // An empty list only shows a toast; otherwise the whole list is handed to the file
        // operator in one call.
        if (mediaModels.size == 0) {
            ToastUtils.showMsg(context, context.getString(R.string.tip_no_files_selected))
            return
        }
        fileOperator.repostFiles(context, mediaModels)
    }
}
