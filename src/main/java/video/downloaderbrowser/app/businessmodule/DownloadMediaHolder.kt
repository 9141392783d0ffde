/*
 * Keeps a shared list of media models built from the browser download manager's tasks and moves
 * each finished download into the media manager's video, picture or audio list. Download events
 * arrive through DownloadEventListener, which edits mediaList and calls refreshAllList to rebuild
 * and re-sort the combined list. Listeners registered with the media manager are always notified
 * through a main-looper handler, so their callbacks run on the main thread. refreshDownloadList
 * runs once the download service binds; until then, getDownloadingMedia fills the list lazily.
 */
package video.downloaderbrowser.app.businessmodule

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import java.io.File
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.listener.DownloadStateListener
import me.vd.lib.download.model.DownloadTaskStatus
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.file.manager.manager.MediaFileOperations
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.media.MediaUtils
import video.downloaderbrowser.app.util.MediaModelFactory
import me.vd.lib.browser.util.UrlUtils
import video.downloaderbrowser.app.widget.dialog.PrivateFolderGuideDialog

class DownloadMediaHolder {

    /**
     * The companion object is the bind listener itself, so its synchronized methods all lock on
     * this one object.
     */
    companion object DownloadMediaManager : BrowserDownloadManager.OnServiceBindFinishListener {
        private var mainHandler: Handler = Handler(Looper.getMainLooper())

        /**
         * Holds models for tasks still tracked as downloads; finished ones are removed and handed
         * to the typed lists in onDownloadComplete.
         */
        var mediaList = java.util.ArrayList<MediaModel>()

        override fun onBindSuccess() {
            refreshDownloadList()
        }

        override fun onBindFailed() {
        }

        /**
         * Rebuilds mediaList from every current task, completed ones included, then rebuilds the
         * combined list so listeners see the new state.
         */
        @Synchronized
        fun refreshDownloadList() {
            mediaList.clear()
            val downloadTaskList = BrowserDownloadManager.getInstance().currentDownloadList
            if (downloadTaskList != null) {
                for (downloadTask in downloadTaskList) {
                    val mediaModel = MediaModelFactory.createMediaModel(downloadTask)
                    mediaList.add(mediaModel)
                }
            }
            GLog.d("listDownloadMedia size = " + mediaList.size)

            refreshAllList()
        }

        /**
         * Sorts newest first by swapping the arguments, so create times 100 and 200 give
         * compareValues(200, 100) > 0 and 200 comes first; a null time counts as lowest and sorts
         * last.
         */
        class MediaCreateTimeComparator<T : MediaModel> : Comparator<T> {
            override fun compare(o1: T, o2: T): Int {
                return compareValues(o2.mediaCreateTime, o1.mediaCreateTime)
            }
        }

        /**
         * Rebuilds listAll in place, so holders of that list see the new contents without getting
         * a new reference.
         */
        @Synchronized
        fun refreshAllList() {
            val listAll = MediaManager.getInstance().listAll
            listAll.clear()
            listAll.addAll(MediaManager.getInstance().listVideo)
            listAll.addAll(MediaManager.getInstance().listPicture)
            listAll.addAll(MediaManager.getInstance().listAudio)
            // A list with zero or one entry is already ordered, so the sort is skipped.
            if (listAll.size > 1) {
                listAll.sortWith(MediaCreateTimeComparator())
            }

            mainHandler.post(LoadFinishedNotifier)
        }

        /**
         * Returns the shared mediaList itself, not a copy; it is filled here only when empty, and
         * then only with tasks not yet COMPLETED.
         */
        @Synchronized
        fun getDownloadingMedia(): List<MediaModel>? {
            if (mediaList.isEmpty()) {
                val downloadTaskList = BrowserDownloadManager.getInstance().currentDownloadList
                downloadTaskList?.forEach {
                    if (it.downloadTaskStatus != DownloadTaskStatus.COMPLETED) {
                        val mediaModel = MediaModelFactory.createMediaModel(it)
                        mediaList.add(mediaModel)
                    }
                }
                GLog.d("listDownloadMedia size = " + mediaList.size)
            }
            return mediaList
        }

        /**
         * Builds a fresh list each call, so callers may change it without touching shared state.
         */
        @Synchronized
        fun getCompletedMedia(): ArrayList<MediaModel>? {
            val completedDownloadTaskList = BrowserDownloadManager.getInstance().getCompletedDownloadTaskList(1)
            val listMedia = ArrayList<MediaModel>()
            completedDownloadTaskList.forEach {
                val mediaModel = MediaModelFactory.createMediaModel(it)
                if (mediaModel is VideoModel) {
                    // A stored total_time that is missing or not positive falls back to reading
                    // the duration from the local file.
                    mediaModel.videoPlayTime = it.browserDownloadTaskModel?.total_time ?: 0
                    if (mediaModel.videoPlayTime <= 0) {
                        mediaModel.videoPlayTime = MediaUtils.getDurationMillis(mediaModel.mediaLocalPath)
                    }
                }

                listMedia.add(mediaModel)
            }

            // Drops entries whose file no longer exists on disk; an empty input is returned as is.
            if (listMedia.isNotEmpty()) {
                val readList = listMedia.filter { File(it.mediaLocalPath).exists() }
                return ArrayList(readList)
            }

            return listMedia
        }


        class DownloadEventListener : DownloadStateListener {
            override fun onDownloadCreated(downloadTask: AbstractDownloadTask?) {
                // A null task throws here because of the non-null assertion; new downloads go to
                // the front of mediaList.
                val mediaModel = MediaModelFactory.createMediaModel(downloadTask!!)
                mediaList.add(0, mediaModel)
                refreshAllList()
            }

            override fun onDownloadStart(downloadTask: AbstractDownloadTask?) {
                notifyFileListReset()
            }

            override fun onDownloadPaused(downloadTask: AbstractDownloadTask?) {
                notifyFileListReset()
            }

            /**
             * Moves the finished task's model out of mediaList into the front of its typed list,
             * posts an update for that type id, then rebuilds the combined list.
             */
            override fun onDownloadComplete(downloadTask: AbstractDownloadTask?) {
                val media = removeMediaForTask(downloadTask)
                if (media != null) {
                    if (media.mediaId == "") {
                    }
                    if (media is VideoModel) {
                        media.videoPlayTime = MediaUtils.getDurationMillis(media.mediaLocalPath)
                        // loadTypeId is read at index 0 for video, 1 for picture and 2 for audio,
                        // matching the list each model is added to.
                        MediaManager.getInstance().listVideo.add(0, media)
                        notifyFileListUpdate(MediaManager.getInstance().loadTypeId[0])
                        refreshAllList()
                    } else if (media is PictureModel) {
                        MediaManager.getInstance().listPicture.add(0, media)
                        notifyFileListUpdate(MediaManager.getInstance().loadTypeId[1])
                        refreshAllList()
                    } else if (media is AudioModel) {
                        MediaManager.getInstance().listAudio.add(0, media)
                        notifyFileListUpdate(MediaManager.getInstance().loadTypeId[2])
                        refreshAllList()
                    }
                    // Asks the file scanner to index the new file; a null local path throws here.
                    MediaFileOperations().scanFile(media.mediaLocalPath!!)
                }

                // The private folder guide dialog is shown only for the first download whose page
                // URL passes the adult check, based on a flag that defaults to true.
                if (downloadTask != null && UrlUtils.checkIsAdult(downloadTask.origPageUrl)) {
                    if (MmkvHelper.getInstance().getBoolean("KEY_FIREST_DOWNLOAD_ADULT_VIDEO", true)) {
                        val dialog = PrivateFolderGuideDialog()
                        val context = VDApplication.topActivity as AppCompatActivity
                        val fragmentManager = context.supportFragmentManager
                        val tag = PrivateFolderGuideDialog::class.java.simpleName
                        // Mark the dialog as shown through reflection so it can be added allowing state loss;
                        // fall back to a normal show if the fields are not accessible
                        var markedShown = true
                        try {
                            val cls = DialogFragment::class.java
                            val dismissedField = cls.getDeclaredField("mDismissed")
                            dismissedField.isAccessible = true
                            dismissedField.set(dialog, false)
                            val shownByMeField = cls.getDeclaredField("mShownByMe")
                            shownByMeField.isAccessible = true
                            shownByMeField.set(dialog, true)
                        } catch (e: Exception) {
                            dialog.show(fragmentManager, tag)
                            markedShown = false
                        }
                        if (markedShown) {
                            val transaction = fragmentManager.beginTransaction()
                            transaction.add(dialog, tag)
                            transaction.commitAllowingStateLoss()
                        }
                    }

                    // The flag is cleared after any matching download, so the dialog never appears
                    // on later ones.
                    MmkvHelper.getInstance().put("KEY_FIREST_DOWNLOAD_ADULT_VIDEO", false)
                }
            }

            /**
             * Besides the reset notice, records a failure event with the download URL, page URL
             * and video type; if no tracker service loads, nothing is logged.
             */
            override fun onDownloadFailed(downloadTask: AbstractDownloadTask?, errorCode: Int, errorMsg: String?, throwable: Throwable?) {
                notifyFileListReset()
                downloadTask?.let {
                    val params = LinkedHashMap<String, String>()
                    params["item_ID"] = it.downloadUrl
                    params["page_url"] = it.origPageUrl
                    params["video_type"] = UrlUtils.getVideoType(it.origPageUrl)
                    val logTracker = ServiceLoader.load(IDataTracker::class.java)
                    logTracker?.logEvent("video_download_fail", params)
                }
            }

            override fun onDownloadProgressUpdate(downloadTask: AbstractDownloadTask?) {
                notifyFileListReset()
            }

            /**
             * Deleted tasks leave mediaList without being added to any typed list; the combined
             * list is still rebuilt and listeners told.
             */
            override fun onDownloadDeleted(downloadTask: AbstractDownloadTask?) {
                removeMediaForTask(downloadTask)
                refreshAllList()
            }

            override fun onDownloadInvalid(downloadTask: AbstractDownloadTask?) {
                notifyFileListReset()
            }

            override fun onDownloadWaiting(downloadTask: AbstractDownloadTask?) {
                notifyFileListReset()
            }
        }

        /**
         * Runs on the main thread after each combined-list rebuild, calling onLoadAllFinished on
         * each registered listener.
         */
        private object LoadFinishedNotifier : Runnable {
            override fun run() {
                for (listener in MediaManager.getInstance().listLoadListener) {
                    listener.onLoadAllFinished()
                }
            }
        }

        /**
         * Passes -1 instead of a type id from loadTypeId, for events that change a download's
         * state but not the typed lists.
         */
        private object FileListResetNotifier : Runnable {
            override fun run() {
                for (listener in MediaManager.getInstance().listLoadListener) {
                    listener.onFileListUpdate(-1)
                }
            }
        }

        private fun notifyFileListReset() {
            mainHandler.post(FileListResetNotifier)
        }

        /**
         * The lambda captures the type id, so each call posts its own runnable, unlike the two
         * shared notifier objects.
         */
        private fun notifyFileListUpdate(type: Int) {
            mainHandler.post {
                for (listener in MediaManager.getInstance().listLoadListener) {
                    listener.onFileListUpdate(type)
                }
            }
        }

        private fun removeMediaForTask(downloadTask: AbstractDownloadTask?): MediaModel? {
            // Matches the task model's id, turned into a string, against mediaId; a null task or
            // model yields the string "null" for the comparison, and only the first match is
            // removed.
            val mediaModel = mediaList.firstOrNull { downloadTask?.browserDownloadTaskModel?.id.toString() == it.mediaId }
            if (mediaModel != null) {
                mediaList.remove(mediaModel)
            }
            return mediaModel
        }
    }


}
