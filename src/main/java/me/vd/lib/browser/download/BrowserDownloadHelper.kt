/*
 * Starts browser downloads and keeps a snapshot of the download manager's current tasks. A caller
 * runs init once, which registers a state listener and loads the task list now or when the
 * download service finishes binding. Every startDownloadTask overload builds a DownloadData and
 * ends in startDownload, which checks for duplicates, a set storage path and free space before
 * creating and starting the task. A download counter kept in MMKV goes up by one for each task
 * actually started. The stored application Context is shared by the toasts and the completion
 * callback.
 */
package me.vd.lib.browser.download

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BrowserBaseHelper
import me.vd.lib.download.BrowserDownloadTask
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.callback.DownloadCallbacks
import me.vd.lib.download.db.TaskRepository
import me.vd.lib.download.listener.DownloadStateListener
import me.vd.lib.download.model.DownloadData
import me.vd.lib.download.model.DownloadTaskStatus
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.log.glog.GLog
import me.vd.lib.vdutils.store.StorageManager
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.vd.lib.vdutils.utils.MemoryUtil
import me.dt.util.toast.ToastUtils
import okhttp3.Headers

class BrowserDownloadHelper private constructor() : BrowserDownloadManager.OnServiceBindFinishListener {
    companion object {

        @Suppress("PrivatePropertyName")
        private val INSTANCE by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BrowserDownloadHelper() }
        fun getInstance(): BrowserDownloadHelper {
            return INSTANCE
        }

        // 文件名最多保留 80 个字符
        private fun truncateFileName(fileName: String): String {
            // Example: a 120-character name comes back as its first 80 characters, and any
            // extension at its end is cut away with the rest.
            if (fileName.length <= 80) {
                return fileName
            }
            return fileName.substring(0, 80)
        }
    }

    private var listener: OnStartDownloadListener? = null

    fun setListener(listener: OnStartDownloadListener?) {
        this.listener = listener
    }

    /**
     * Every startDownloadTask call overwrites this, so toasts and the completion callback use the
     * application Context of the last Context passed in. It is null until the first call.
     */
    var context: Context? = null


    /**
     * Refilled from the download manager by loadCurrentDownloads, which clears it first, so it
     * holds the manager's list as of the last bind or init rather than growing over time.
     */
    val listDownloadTask = ArrayList<AbstractDownloadTask>()

    /**
     * Of all these callbacks, only completion does anything. It reports the task's original page
     * URL to BrowserBaseHelper, and only when the task, that URL and the stored context are all
     * non-null.
     */
    private val downloadListener = object : DownloadStateListener {
        override fun onDownloadCreated(downloadTask: AbstractDownloadTask) {}
        override fun onDownloadStart(downloadTask: AbstractDownloadTask) {}
        override fun onDownloadProgressUpdate(downloadTask: AbstractDownloadTask) {}
        override fun onDownloadComplete(downloadTask: AbstractDownloadTask?) {
            Log.e("DownloadTaskListener", "onDownloadComplete")

            if (null != downloadTask) {
                downloadTask.origPageUrl?.let {
                    context?.let { it1 -> BrowserBaseHelper.onDownloadComplete(it1, it) }
                }
            }
        }
        override fun onDownloadFailed(
            downloadTask: AbstractDownloadTask,
            taskIdToClear: Int,
            taskPathToClear: String,
            throwable: Throwable
        ) {
        }
        override fun onDownloadWaiting(downloadTask: AbstractDownloadTask) {}
        override fun onDownloadPaused(downloadTask: AbstractDownloadTask) {}
        override fun onDownloadInvalid(downloadTask: AbstractDownloadTask) {}
        override fun onDownloadDeleted(downloadTask: AbstractDownloadTask) {}
    }


    /**
     * If the service is not bound yet, this object becomes the bind listener, and onBindSuccess
     * loads the list later. The state listener is registered in both cases.
     */
    fun init() {

        if (BrowserDownloadManager.getInstance().isBindSuccess) {
            loadCurrentDownloads()
        } else {
            BrowserDownloadManager.getInstance().setOnServiceBindFinishListener(this)
        }

        initDownloadListener(downloadListener)

    }

    /**
     * Synchronized on this instance, so a load from init and one from the bind callback cannot
     * clear and fill the list at the same time.
     */
    @Synchronized
    private fun loadCurrentDownloads() {
        listDownloadTask.clear()
        // the manager answers null while its service is not bound
        listDownloadTask.addAll(BrowserDownloadManager.getInstance().getCurrentDownloadList() ?: emptyList())
        GLog.d("listDownloadMedia size = ${listDownloadTask.size}")
    }



    /**
     *
     * @param context Context
     * @param downloadUrl String
     * @param fileName String
     * @param websiteUrl String
     * @param contentLength Long
     * @param key String
     * @param headers Map<String, String>
     * @param contentType String
     * @return Boolean 是否立即开始下载
     */
    fun startDownloadTask(
        context: Context,
        downloadUrl: String,
        fileName: String,
        websiteUrl: String,
        contentLength: Long,
        key: String,
        headers: Map<String, String>,
        contentType: String
    ): Boolean {
        this.context = context.applicationContext
        // Fails fast, before any DownloadData is built, when the device reports too little memory
        // for contentLength.
        if (!MemoryUtil.isMemoryEnought(contentLength)) {
            ToastUtils.showMsg(context, context.getString(R.string.tip_not_enough_storage))
            return false
        }
        val downloadData = DownloadData(
            contentLength,
            truncateFileName(fileName),
            downloadUrl,
            contentType,
            "",
            websiteUrl,
            key
        )

        // The headers map is attached after construction because this constructor form takes the
        // key but not the headers.
        downloadData.downloadHeaders = headers
        return startDownload(downloadData)
    }




    /**
     *
     * @param context Context
     * @param downloadUrl String
     * @param fileName String
     * @param currentUrl String
     * @param headers Headers
     * @return Boolean
     */
    fun startDownloadTask(
        context: Context,
        downloadUrl: String,
        fileName: String,
        currentUrl: String,
        headers: Headers
    ): Boolean {
        this.context = context.applicationContext
        // Either header may be missing, so both values are nullable. The length text goes to
        // StorageManager for parsing.
        val contentLengthStr = headers.get("Content-Length")
        val contentType = headers.get("Content-Type")
        val contentLength = StorageManager.getInstance().parseContentLength(contentLengthStr)
        if (!MemoryUtil.isMemoryEnought(contentLength)) {
            ToastUtils.showMsg(context, context.getString(R.string.tip_not_enough_storage))
            return false
        }
        // The whole header block, rendered as text, is passed as the header string of the
        // seven-argument overload.
        val userAgent: String = headers.toString()
        // With seven arguments this resolves to the overload taking a header string, so the
        // cookies for currentUrl are added there. Example: a URL containing ".m3u8" gets an empty
        // content type even when the header says "video/mp2t".
        return startDownloadTask(
            context,
            fileName,
            downloadUrl,
            userAgent,
            currentUrl,
            contentLength,
            if (downloadUrl.contains(".m3u8") || contentType == null) "" else contentType
        )
    }

    /**
     *
     * @param context Context
     * @param fileName String
     * @param downloadUrl String
     * @param headerString String
     * @param websiteUrl String
     * @param contentLength Long
     * @param contentType String
     * @return Boolean
     */
    fun startDownloadTask(
        context: Context,
        fileName: String,
        downloadUrl: String,
        headerString: String,
        websiteUrl: String,
        contentLength: Long,
        contentType: String
    ): Boolean {
        this.context = context.applicationContext
        // Cookies are read from the WebView cookie store for websiteUrl at this moment and stored
        // with the task. The content type is set afterwards because this constructor form takes no
        // content type.
        val downloadData = DownloadData(
            contentLength,
            truncateFileName(fileName),
            downloadUrl,
            headerString,
            getCookieString(websiteUrl),
            websiteUrl
        )
        downloadData.contentType = contentType
        return startDownload(downloadData)
    }

    /**
     * Order matters: the listener hears onStartDownload before the task starts, and the counter
     * changes only after a successful start. A rejected download returns false and leaves the
     * count unchanged.
     */
    private fun startDownload(downloadData: DownloadData): Boolean {
        if (!checkDownloadAllowed(downloadData)) return false
        val downloadTask = BrowserDownloadManager.getInstance().createNewDownload(downloadData)
        listener?.onStartDownload()
        downloadTask.start()

        BrowserBaseHelper.handleNewDownloadStart()
        // Read, add one, write back. Example: a stored 4 becomes 5.
        val count = MmkvHelper.getInstance().getInt("KEY_DOWNLOAD_COUNT")
                .plus(1)
        MmkvHelper.getInstance().putInt("KEY_DOWNLOAD_COUNT", count)
        return true
    }

    /**
     * 获取下载次数
     * @return Int
     */
    fun getDownloadCount(): Int {
        return MmkvHelper.getInstance().getInt("KEY_DOWNLOAD_COUNT")
    }

    /**
     * Checks run in a fixed order: duplicate, then storage path, then free space. Only the first
     * failure shows its toast. Free space is measured even when the path is missing. Any code
     * reaching the final return has passed both checks, so it returns true.
     */
    private fun checkDownloadAllowed(downloadData: DownloadData): Boolean {
        val url = downloadData.downloadUrl
        if (isDuplicateDownload(url)) return false
        val hasDownloadPath = StorageManager.getInstance().hasSetStorageLocation()
        val storageEnough = StorageChecker.getInstance()
                .checkStorageEnoughBool(downloadData.contentLength)
        if (!hasDownloadPath) {
            ToastUtils.showMsg(context, context?.getString(R.string.tip_download_path_error))
            return false
        } else if (!storageEnough) {
            ToastUtils.showMsg(context, context?.getString(R.string.tip_not_enough_storage))
            return false
        }
        return hasDownloadPath && storageEnough
    }

    private fun isDuplicateDownload(url: String): Boolean {
        val tasks = TaskRepository.getInstance()
        if (tasks.isSourceUrlExist(url)) {
            // Only the first task stored for this URL is looked at, and it must be a
            // BrowserDownloadTask, or the cast throws.
            val task = tasks.getTasksWithSourceUrl(url)[0] as BrowserDownloadTask
            val isFinished = task.download_status == DownloadTaskStatus.COMPLETED
            // 已完成但文件已被删除时允许重新下载
            if (!(isFinished && !FileSizeUtil.isExist(task.dest_path))) {
                if (isFinished) {
                    ToastUtils.showMsg(context, context?.getString(R.string.tip_download_file_is_already))
                } else {
                    ToastUtils.showMsg(context, context?.getString(R.string.tip_download_task_is_already))
                }
                return true
            }
        }
        return false
    }

    /**
     * 获取 Cookie
     * @param websiteUrl String
     * @return String
     */
    fun getCookieString(websiteUrl: String): String {
        val cookies = CookieManager.getInstance().getCookie(websiteUrl)
        // The cookie store returns null when it holds no cookies for the URL, and an empty string
        // is used then.
        return cookies ?: ""
    }


    fun initDownloadListener(
        downloadTaskListener: DownloadStateListener
    ) {

        // Each call adds a registration, and init makes one per call.
        DownloadCallbacks.registerDownloadTaskListener(downloadTaskListener)

    }


    override fun onBindSuccess() {
        // Runs when the service binds after init registered this object, filling listDownloadTask
        // for the first time.
        loadCurrentDownloads()
    }

    override fun onBindFailed() {
    }

    /**
     * Called just before each accepted download task starts. It is not called for rejected
     * requests.
     */
    interface OnStartDownloadListener {
        fun onStartDownload()
    }
}
