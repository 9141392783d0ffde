/*
 * Downloads one video that is split into several segment URLs and joins the parts into a single
 * MP4 file. Each segment is saved in order, one at a time, into a cache directory kept for this
 * task, and its state is stored as a DownloadTaskSegment row. start() takes one of three paths: it
 * merges straight away, it resumes the first unfinished segment, or it builds the segment tasks on
 * a background thread. One shared FileDownloadListener handles events from every segment and
 * starts the next unfinished one each time a segment completes. Once all are done, the parts are
 * decrypted with an AES key file if needed, muxed off the main thread, and the result is posted to
 * a main-thread Handler that sets the final status.
 */
package me.vd.lib.download.model.task;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.vd.lib.download.BrowserDownloadTask;
import me.vd.lib.download.DownloadTaskSegment;
import me.vd.lib.download.callback.DownloadCallbacks;
import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.merge.postprocessing.Mp4FromDashMuxer;
import me.vd.lib.download.model.DownloadData;
import me.vd.lib.download.model.DownloadTaskStatus;
import me.vd.lib.download.utils.DownloadUtils;
import me.vd.lib.download.utils.FileUtils;
import me.vd.lib.download.utils.filedownloader.BaseDownloadTask;
import me.vd.lib.download.utils.filedownloader.FileDownloadListener;
import me.vd.lib.download.utils.filedownloader.FileDownloader;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.AppUtils;
import me.vd.lib.vdutils.utils.CrashReportUtils;

/**
 * M3U8 video file download task.
 * 多文件片段下载
 */
public class MultiDownloadTask extends AbstractDownloadTask {

    /**
     * Static, so it is shared by every MultiDownloadTask: the UI refresh throttle in progress()
     * counts updates from all instances together, not per task.
     */
    private static long mLastDownloadUpdateProgressTimeMillis;

    private final String  EXT_MP4            = ".mp4";
    private final String  EXT_AAC            = ".aac";
    private final String  EXT_H264           = ".h264";
    private final String  EXT_KEY            = ".key";
    private final String  FILE_TYPE_TS       = "ts";
    private final String  FILE_TYPE_MP4      = "mp4";
    /**
     * Minimum gap in milliseconds between UI list refreshes in progress(); updates that fall
     * inside the gap only refresh the notification.
     */
    private final int     TIME_INTERVAL      = 600;
    /**
     * Passed to the library as the minimum interval between progress callbacks for each segment
     * task.
     */
    private final int     TIME_INTERVAL_UPDATE_PROGRESS = 600;
    /**
     * Makes the no-Wi-Fi check in started() run until a start first happens off Wi-Fi; after that
     * the check is skipped for the life of this object.
     */
    private boolean firstStarted = true;
    private long bandwidth = 0;
    /**
     * Copied into the model by initBrowserDownloadTaskModel, so it must be assigned before that
     * call; the URL-list constructor never sets it, so it stays 0 there.
     */
    private int downloadType;
    /**
     * Timestamp and byte count from the previous progress() call; together with mLastDownloadBytes
     * below they form the baseline for the speed estimate.
     */
    private long mLastDownloadTimeMillis;
    private long mLastDownloadBytes;

    /**
     * Segment URLs used to build the sub tasks on first start; stays null for a task restored from
     * the database, which already has its segments.
     */
    private List<String>                  mDownloadUrls;
    /**
     * Parallel to mBaseDownloadTaskList and matched to it by sub_task_id, not by position.
     * CopyOnWriteArrayList iterators work on a snapshot, so the listener threads can loop over it
     * while another thread appends without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DownloadTaskSegment> mSegmentList;
    private CopyOnWriteArrayList<BaseDownloadTask> mBaseDownloadTaskList;
    /**
     * Segment whose BaseDownloadTask most recently fired started, progress or paused, or was
     * started here; completed() and error() write their results into this segment.
     */
    private DownloadTaskSegment           mCurrentDownloadingTaskSegment;

    /**
     * Set by pause() and cleared about 200 ms after the sub tasks are paused; while set,
     * progress() pauses any segment that still reports and completed() does not start the next
     * one.
     */
    private boolean mHasTriggeredPause;
    /**
     * True while files are being decrypted and merged; pause() clears it to abandon the merge, and
     * each merge stage plus the Handler check it before doing more work.
     */
    private boolean mIsmergingFiles;
    /**
     * Start mark for the active-time counter; 0 means nothing has started yet, so
     * calculateConsumedTimeInterval adds nothing.
     */
    private long    mLastConsumedTimeMillis;

    private final int MSG_MERGE_FILE_SUCCESS = 1;
    private final int MSG_MERGE_FILE_FAIL    = 2;
    /**
     * Runs on the main looper, so the final status change, database update and completion or
     * failure callbacks happen on the main thread even though the merge runs in the background.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MSG_MERGE_FILE_SUCCESS || message.what == MSG_MERGE_FILE_FAIL) {

                final boolean result;
                if (message.what == MSG_MERGE_FILE_SUCCESS) {
                    result = true;
                } else {
                    result = false;
                }
                GLog.i("Multi Download Result. IsSuccess: " + result);
                // If pause() cleared the merging flag while the merge was running, the result
                // arrives too late and is dropped, so the task keeps its paused status.
                if (!mIsmergingFiles) {
                    GLog.i("Merge Files Success, but already paused task.");
                    return false;
                }

                if (result) {
                    GLog.i("Multi Download Success!");
                    setDownloadStatus(DownloadTaskStatus.COMPLETED);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    DownloadCallbacks.onDownloadCompleteCallback(MultiDownloadTask.this);
                } else {
                    GLog.i("Multi Download Merge file failed!");
                    setDownloadStatus(DownloadTaskStatus.ERROR);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    DownloadCallbacks.onDownloadFailedCallback(MultiDownloadTask.this);
                }

            }

            // Returns false in every case, so the message is not marked as handled.
            return false;
        }
    });

    /**
     * @param downloadUrls m3u8流文件下载地址
     */
    public MultiDownloadTask(List<String> downloadUrls, String origPageUrl,
                             String fileName, String cookie, String key) {

        // With no URLs it returns before the model, lists or URL field are set, leaving each of
        // them at its default.
        if (downloadUrls == null || downloadUrls.size() == 0) {
            return;
        }

        GLog.i("MultiDownloadTask Constructor. URL size: " + downloadUrls.size()
                + ", origPageUrl: " + origPageUrl + ", fileName: " + fileName);
        String downloadUrl = null;
        long totalSize = 0;
        // This constructor has no single source URL or known length, so it passes a null source
        // URL and a total of 0; the real total is added up from the segments once all of them
        // complete.
        initBrowserDownloadTaskModel(totalSize, downloadUrl,
                origPageUrl, fileName, cookie, key);
        // Creates empty lists so that start() and the percentage getters can iterate them before
        // any segment exists.
        initBaseDownloadTaskList();

        mDownloadUrls = downloadUrls;

    }

    /**
     * Restores a task from its stored row; the model is adopted as it is, with no new row and no
     * new cache directory.
     */
    public MultiDownloadTask(BrowserDownloadTask downloadTask) {
        browserDownloadTaskModel = downloadTask;
        GLog.i("MultiDownloadTask Constructor from downloadTask. ID=" + downloadTask.getId()
                + ", status=" + downloadTask.getDownload_status()
                + ", downloadUrl=" + downloadTask.getSource_url()
                + ", origPageUrl=" + downloadTask.getOrig_page_url()
                + ", fileName=" + downloadTask.getFilename()
                + ", Time=" + downloadTask.getCreate_date());
        initBaseDownloadTaskList();
        // Rebuilds the segment list and its matching download tasks from the database when the
        // stored row says sub tasks exist.
        initDownloadTaskListFromDB(downloadTask);
    }

    public MultiDownloadTask(DownloadData downloadData, int source) {
        GLog.i("MultiDownloadTask Constructor. downloadUrl: " + downloadData.getDownloadUrl()
                + ", origPageUrl: " + downloadData.getWebPageUrl()
                + ", fileName: " + downloadData.getResourceName());
        // Set before initBrowserDownloadTaskModel, which copies downloadType into the new model.
        this.downloadType = source;
        initBrowserDownloadTaskModel(downloadData.getContentLength(),
                downloadData.getDownloadUrl(), downloadData.getWebPageUrl(),
                downloadData.getResourceName(), downloadData.getCookie(), downloadData.getKey());
        initBaseDownloadTaskList();

        mDownloadUrls = new ArrayList<>();
        // Only the sub items' URLs are kept; each one becomes a segment when start() builds the
        // sub tasks.
        for (DownloadData downloadDatum : downloadData.getSubs()) {
            mDownloadUrls.add(downloadDatum.getDownloadUrl());
        }
    }

    /**
     * 初始化BrowserDownloadTask到DB
     */
    private void initBrowserDownloadTaskModel(
            long contentLength, String downloadUrl,
            String origPageUrl, String fileName, String cookie, String key) {
        GLog.i("initBrowserDownloadTaskModel. downloadUrl: " + downloadUrl
                + ", origPage: " + origPageUrl + ", fileName: " + fileName);
        browserDownloadTaskModel = new BrowserDownloadTask();
        browserDownloadTaskModel.setBytes_total(0L);
        browserDownloadTaskModel.setBytes_transferred(0L);

        browserDownloadTaskModel.setFilename(fileName);
        browserDownloadTaskModel.setBytes_total(contentLength);
        browserDownloadTaskModel.setFile_type(FILE_TYPE_MP4);
        browserDownloadTaskModel.setSource_url(downloadUrl);
        browserDownloadTaskModel.setOrig_page_url(origPageUrl);
        // The destination path is built from getFilename() with the video extension.
        String destPath = getPlanedDestPath();
        browserDownloadTaskModel.setDest_path(destPath);
        browserDownloadTaskModel.setDownload_status(DownloadTaskStatus.PENDING);
        browserDownloadTaskModel.setCreate_date(new Date(System.currentTimeMillis()));
        browserDownloadTaskModel.setHas_sub_tasks(false);
        browserDownloadTaskModel.setDownload_type(downloadType);
        browserDownloadTaskModel.setCookie(cookie);
        browserDownloadTaskModel.setKey(key);

        // The cache directory name is saved as the model's tag before addTask, so the stored row
        // carries the tag that getCachePath() needs to find the segment files later.
        initCachePath();

        mDBManager.addTask(browserDownloadTaskModel);
    }

    private void initDownloadTaskListFromDB(BrowserDownloadTask downloadTask) {
        // A finished task needs no segment tasks, so the lists keep whatever they held before this
        // call and start() finds nothing to resume.
        int taskStatus = getDownloadTaskStatus();
        // 1. 如果DB中状态为完成，则直接返回
        if (taskStatus == DownloadTaskStatus.COMPLETED) {
            return;
        }

        // 2. 查看是否有子任务
        long browserDownloadId = downloadTask.getId();
        boolean hasSubTasks = downloadTask.getHas_sub_tasks();
        // Both checks must pass, the stored flag and segment rows actually present for this id;
        // otherwise the lists are left as they are.
        if (hasSubTasks && mDBManager.hasDownloadTaskSegments(browserDownloadId)) {

            // b. 如果DB中有子任务
            initFileDownloadListener();
            // Resets both lists before refilling them, so calling this again from start() does not
            // add duplicate tasks.
            initBaseDownloadTaskList();

            // i. 从DB中获取子任务对象
            mSegmentList = new CopyOnWriteArrayList<>(
                    mDBManager.queryDownloadTaskSegmentList(browserDownloadId));

            // ii. 初始化子任务
            for (DownloadTaskSegment segment : mSegmentList) {
                GLog.d("MultiDownloadTask init from db. ID=" + segment.getBrowser_download_id()
                        + ", status=" + segment.getStatus()
                        + ", transferredBytes=" + segment.getBytes_transferred()
                        + ", downloadUrl=" + segment.getDownload_url()
                        + ", path=" + segment.getDest_path());
                // Recreates each segment task with the same URL, path and settings used when it
                // was first built. startBaseDownloadTask later finds tasks by comparing getId()
                // with the stored sub_task_id, so resuming depends on create() giving the same id
                // for the same URL and path.
                BaseDownloadTask baseDownloadTask = FileDownloader.getImpl()
                        .create(segment.getDownload_url())
                        .setPath(segment.getDest_path())
                        .setAutoRetryTimes(5)
                        .setListener(fileDownloadListener)
                        .setCallbackProgressTimes(Integer.MAX_VALUE)
                        .setCallbackProgressMinInterval(TIME_INTERVAL_UPDATE_PROGRESS)
                        .setSyncCallback(true);
                GLog.d("BaseDownloadTask created. taskId=" + baseDownloadTask.getId()
                        + ", status=" + baseDownloadTask.getStatus()
                        + ", transferredBytes=" + baseDownloadTask.getSoFarBytes()
                        + ", path=" + baseDownloadTask.getPath());

                // iii. 片段文件不存在时重置片段状态
                boolean fileExist = new File(segment.getDest_path()).exists();
                // A segment whose file has disappeared is reset in memory to 0 bytes and PENDING,
                // so it is downloaded again; this reset is not written back to the database here.
                if (!fileExist) {
                    segment.setBytes_transferred(0L);
                    segment.setStatus(DownloadTaskStatus.PENDING);
                }

                mBaseDownloadTaskList.add(baseDownloadTask);
            }
        }
    }

    /**
     * Creates this task's cache directory and records its name as the model's tag; getCachePath()
     * rebuilds the full path from that tag.
     */
    private void initCachePath() {
        String cachePath = DownloadUtils.getDownloadCacheAbsolutePath();
        // The name is the file name followed by the current epoch milliseconds, e.g. "clip" at
        // 1700000000000 gives "clip1700000000000", so repeated downloads of the same name get
        // separate directories.
        String dirName = getFilename() + System.currentTimeMillis();
        File downloadCacheDir = new File(cachePath + File.separator + dirName);
        // mkdir creates only the last level, so the cache root must already exist; the boolean
        // result is not checked.
        downloadCacheDir.mkdir();
        browserDownloadTaskModel.setTag(dirName);
        GLog.i("Multi create cache dir success: " + downloadCacheDir.getPath());
    }

    /**
     * 通过M3U8下载连接构造多个子任务下载.
     *
     * @param downloadUrls 子任务下载地址
     */
    private void createDownloadTasksFromUrls(final List<String> downloadUrls) {

        // Builds the tasks and database rows on a background executor, then starts the first
        // segment from that thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GLog.i("Multi init sub download tasks. ID=" + browserDownloadTaskModel.getId());

                // 1. Init base download task list (also includes FileDownloadListener).
                initFileDownloadListener();
                initBaseDownloadTaskList();

                // 2. Init every sub base download task, and add it to task list.
                int index = 1;
                for (String url : downloadUrls) {
                    // Parts are numbered from 1, e.g. three URLs for "clip" give clip_part_1.mp4,
                    // clip_part_2.mp4 and clip_part_3.mp4; getSubTsFilePath() rebuilds the same
                    // names later for decryption.
                    String fileName = getFilename() + "_part_" + index + EXT_MP4;
                    BaseDownloadTask baseDownloadTask = FileDownloader.getImpl().create(url)
                            .setPath(getCachePath() + File.separator + fileName)
                            .setAutoRetryTimes(5)
                            .setListener(fileDownloadListener)
                            .setCallbackProgressTimes(Integer.MAX_VALUE)
                            .setCallbackProgressMinInterval(TIME_INTERVAL_UPDATE_PROGRESS)
                            .setSyncCallback(true);

                    GLog.i("Multi create sub task: ID=" + baseDownloadTask.getId()
                            + ", Path=" + baseDownloadTask.getPath() + ", Url=" + url);

                    // 3. Insert every sub download task element to DownloadTaskList DB.
                    DownloadTaskSegment downloadTaskSegment = new DownloadTaskSegment();
                    downloadTaskSegment.setBrowser_download_id(
                            browserDownloadTaskModel.getId());
                    // The library task id is stored with the segment; every later lookup between a
                    // segment and its task goes through this value.
                    downloadTaskSegment.setSub_task_id(baseDownloadTask.getId());
                    downloadTaskSegment.setTag(browserDownloadTaskModel.getTag());
                    downloadTaskSegment.setDownload_url(url);
                    downloadTaskSegment.setDest_path(baseDownloadTask.getPath());
                    downloadTaskSegment.setFile_name(fileName);
                    downloadTaskSegment.setFile_type(EXT_MP4);
                    downloadTaskSegment.setStatus(DownloadTaskStatus.PENDING);
                    downloadTaskSegment.setCreate_time(new Date(System.currentTimeMillis()));
                    downloadTaskSegment.setBytes_transferred(0L);
                    downloadTaskSegment.setBytes_total(0L);
                    downloadTaskSegment.setIndex(index);
                    // Each segment row is persisted before it joins the in-memory lists, so the
                    // rows exist before any download callback can update them.
                    mDBManager.addTaskSegment(downloadTaskSegment);

                    // 4. ADD to list
                    mBaseDownloadTaskList.add(baseDownloadTask);
                    // The index is 1-based; started() uses index 1 to send the start callback only
                    // for the first segment.
                    mSegmentList.add(downloadTaskSegment);
                    index++;
                }

                // 5. Start first base download task, if init base download task list success.
                int listSize = mBaseDownloadTaskList.size();
                int segmentSize = mSegmentList.size();
                // The lists are non-empty and have equal sizes only if every URL produced both a
                // task and a segment; only then is has_sub_tasks persisted, so a later restore
                // looks for segment rows.
                if (listSize > 0 && listSize == segmentSize) {
                    GLog.i("init sub tasks success. start download.");
                    browserDownloadTaskModel.setHas_sub_tasks(true);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    // Only the first segment is started; the listener's completed() starts each
                    // following one, so segments download one at a time in list order.
                    startSpecificBaseDownloadTask(mBaseDownloadTaskList.get(0));
                } else {
                    GLog.i("Multi create sub task failed. No sub tasks created.");
                    setDownloadStatus(DownloadTaskStatus.ERROR);
                    // The failure callback is posted to the UI thread because this code runs on
                    // the background executor.
                    AppUtils.getAppManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadCallbacks.onDownloadFailedCallback(MultiDownloadTask.this);
                        }
                    });
                }

            }
        });

    }

    /**
     * 通过DownloadData构造多个子任务下载.
     *
     * @param downloadData 子任务下载数据
     */
    private void createDownloadTasksFromDownloadData(final List<DownloadData> downloadData) {

        // Works like createDownloadTasksFromUrls but takes each segment URL from a DownloadData
        // item; file names, row fields and the start-first-segment rule are the same.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GLog.i("Multi init sub download tasks. ID=" + browserDownloadTaskModel.getId());

                // 1. Init base download task list (also includes FileDownloadListener).
                initFileDownloadListener();
                initBaseDownloadTaskList();

                // 2. Init every sub base download task, and add it to task list.
                int index = 1;
                // Indexes start at 1 here too, keeping the file names and the index-1 start
                // callback consistent with the URL path.
                for (DownloadData downloadDataSegment : downloadData) {
                    String fileName = getFilename() + "_part_" + index + EXT_MP4;
                    BaseDownloadTask baseDownloadTask = FileDownloader.getImpl().create(downloadDataSegment.getDownloadUrl())
                            .setPath(getCachePath() + File.separator + fileName)
                            .setAutoRetryTimes(5)
                            .setListener(fileDownloadListener)
                            .setCallbackProgressTimes(Integer.MAX_VALUE)
                            .setCallbackProgressMinInterval(TIME_INTERVAL_UPDATE_PROGRESS)
                            .setSyncCallback(true);

                    GLog.i("Multi create sub task: ID=" + baseDownloadTask.getId()
                            + ", Path=" + baseDownloadTask.getPath() + ", Url=" + downloadDataSegment.getDownloadUrl());

                    // 3. Insert every sub download task element to DownloadTaskList DB.
                    DownloadTaskSegment downloadTaskSegment = new DownloadTaskSegment();
                    downloadTaskSegment.setBrowser_download_id(
                            browserDownloadTaskModel.getId());
                    downloadTaskSegment.setSub_task_id(baseDownloadTask.getId());
                    downloadTaskSegment.setTag(browserDownloadTaskModel.getTag());
                    downloadTaskSegment.setDownload_url(downloadDataSegment.getDownloadUrl());
                    downloadTaskSegment.setDest_path(baseDownloadTask.getPath());
                    downloadTaskSegment.setFile_name(fileName);
                    downloadTaskSegment.setFile_type(EXT_MP4);
                    downloadTaskSegment.setStatus(DownloadTaskStatus.PENDING);
                    downloadTaskSegment.setCreate_time(new Date(System.currentTimeMillis()));
                    downloadTaskSegment.setBytes_transferred(0L);
                    downloadTaskSegment.setBytes_total(0L);
                    downloadTaskSegment.setIndex(index);
                    mDBManager.addTaskSegment(downloadTaskSegment);

                    // 4. ADD to list
                    mBaseDownloadTaskList.add(baseDownloadTask);
                    mSegmentList.add(downloadTaskSegment);
                    index++;
                }

                // 5. Start first base download task, if init base download task list success.
                int listSize = mBaseDownloadTaskList.size();
                int segmentSize = mSegmentList.size();
                if (listSize > 0 && listSize == segmentSize) {
                    GLog.i("init sub tasks success. start download.");
                    browserDownloadTaskModel.setHas_sub_tasks(true);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    // Only the first task is started; the shared listener moves through the rest
                    // as each one completes.
                    BaseDownloadTask baseDownloadTask = mBaseDownloadTaskList.get(0);
                    startSpecificBaseDownloadTask(baseDownloadTask);
                } else {
                    GLog.i("Multi create sub task failed. No sub tasks created.");
                    setDownloadStatus(DownloadTaskStatus.ERROR);
                    AppUtils.getAppManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadCallbacks.onDownloadFailedCallback(MultiDownloadTask.this);
                        }
                    });
                }


            }
        });

    }

    /**
     * Starts one task directly without updating the task status; the listener's started() records
     * the current segment and sets DOWNLOADING.
     */
    private void startSpecificBaseDownloadTask(BaseDownloadTask subTask) {
        if (subTask == null) {
            return;
        }

        if (subTask.isRunning()) {
            return;
        }

        // A task object that has already been used must be reuse()d before start() can run it
        // again; a task that is already running is left alone.
        if (subTask.isUsing()) {
            subTask.reuse();
        }
        subTask.start();

    }

    /**
     * Replaces both lists with new empty ones, dropping any earlier tasks and segments held in
     * memory.
     */
    private void initBaseDownloadTaskList() {
        mBaseDownloadTaskList = new CopyOnWriteArrayList<>();
        mSegmentList = new CopyOnWriteArrayList<>();
    }

    private void initFileDownloadListener() {
        if (fileDownloadListener == null) {
            // Created once and shared by every segment task. Each callback works out which segment
            // it concerns from task.getId(), so one listener serves the whole list.
            fileDownloadListener = new FileDownloadListener() {

                @Override
                public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }

                @Override
                public void started(BaseDownloadTask task) {
                    // 1. 处理状态
                    GLog.i("Multi Download Task started. ");
                    // Sets the active-time mark on every start, so time spent paused between
                    // segments or resumes is not counted.
                    mLastConsumedTimeMillis = System.currentTimeMillis();
                    checkAndRecordCurrentDownloadingSegment(task.getId());
                    setDownloadStatus(DownloadTaskStatus.DOWNLOADING);
                    mDBManager.updateTask(browserDownloadTaskModel);

                    // 2. 从第一个子任务开始回调
                    if (mCurrentDownloadingTaskSegment != null
                            && mCurrentDownloadingTaskSegment.getIndex() == 1) {
                        // Only the segment with index 1 sends the start callback here; later
                        // segments starting in turn do not announce the download again.
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadStartCallback(MultiDownloadTask.this);
                            }
                        });
                    }
                    //判断是否wifi状态，是，继续下载，否，判断是否允许数据网络下载。是，继续下载，否，通知暂停下载
                    if (firstStarted && !DownloadUtils.wifiIsConnected()) {
                        // When the first start happens off Wi-Fi and mobile-data downloads are not
                        // allowed, the whole task is paused with PAUSED_NO_WIFI, which the paused
                        // and error handlers keep instead of overwriting.
                        if (!BrowserDownloadManager.getInstance().allowDownloadWithoutWifi()) {
                            GLog.i("No-Wifi and do not allow no-wifi download. Pause new download task.");
                            BrowserDownloadManager.getInstance().pauseDownloadTask(MultiDownloadTask.this, DownloadTaskStatus.PAUSED_NO_WIFI);
                            DownloadCallbacks.onNoWifiWhenCreateNewDownloadCallback(true);
                        } else {
                            GLog.i("No-Wifi and allow no-wifi download. Continue download.");
                            DownloadCallbacks.onNoWifiWhenCreateNewDownloadCallback(false);
                        }
                        // Cleared only inside the no-Wi-Fi branch, so a start on Wi-Fi leaves the
                        // check active for later starts.
                        firstStarted = false;
                    }
                }

                @Override
                public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    GLog.v("Multi progress. ID=" + task.getId()
                            + ", triggeredPause=" + mHasTriggeredPause
                            + ", state=" + task.getStatus()
                            + ", soFarBytes=" + soFarBytes
                            + ", totalBytes=" + totalBytes
                            + ", speed=" + task.getSpeed()
                            + ", path=" + task.getPath());
                    // Progress can arrive before started() has recorded the segment, for example
                    // for a task that was already running, so the segment is looked up by task id
                    // here.
                    if (mCurrentDownloadingTaskSegment == null) {
                        checkAndRecordCurrentDownloadingSegment(task.getId());
                    }
                    // These are the sub task's 64-bit per-segment counts; the task-wide total
                    // comes only from summing the segments in updateTransferredBytesData.
                    mCurrentDownloadingTaskSegment.setBytes_transferred(task.getLargeFileSoFarBytes());
                    mCurrentDownloadingTaskSegment.setBytes_total(task.getLargeFileTotalBytes());


                    // 已触发暂停时只记录进度并暂停子任务
                    if (mHasTriggeredPause) {
                        // During the pause window the segment's bytes are still saved, but its
                        // status is not raised to DOWNLOADING and the library task is paused
                        // again.
                        GLog.i("Multi progress. Has triggered pause. Do not set DOWNLOADING state.");
                        mDBManager.updateSegment(mCurrentDownloadingTaskSegment);
                        task.pause();
                        return;
                    }

                    // Marked DOWNLOADING and saved even when the whole task is paused, so the
                    // segment row keeps its latest byte counts.
                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.DOWNLOADING);
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);

                    // While the task is paused, the byte total, speed and UI updates below are
                    // skipped.
                    if (isInPausedStatus()) {
                        GLog.i("Multi progress. In paused state. return.");
                        return;
                    }

                    // Recomputes the task total as the sum of the segment byte counts and saves it
                    // with DOWNLOADING status.
                    updateTransferredBytesData(DownloadTaskStatus.DOWNLOADING);

                    long currentTime = System.currentTimeMillis();
                    // Bytes gained since the last call, scaled to bytes per second, e.g. 300000
                    // new bytes over 600 ms gives 500000. On the first call the baseline time is
                    // 0, so the divisor is the whole epoch time and the result is close to zero.
                    float bytesPerSecond = (getDownloadedBytes() - mLastDownloadBytes) * 1000F / (currentTime - mLastDownloadTimeMillis);
                    // 速度不能为负
                    if (bytesPerSecond < 0) {
                        // The downloaded total can drop between calls, for example after a segment
                        // is reset, which would give a negative rate; it is shown as 0 instead.
                        bytesPerSecond = 0;
                    }
                    setDownloadSpeed(bytesPerSecond);
                    // 间隔足够时更新UI列表进度，否则只更新通知栏
                    if (mLastDownloadUpdateProgressTimeMillis == 0
                            || currentTime - mLastDownloadUpdateProgressTimeMillis >= TIME_INTERVAL) {
                        // The UI list is refreshed at most once per TIME_INTERVAL across all
                        // instances, e.g. calls at 1000, 1300 and 1600 ms refresh at 1000 and 1600
                        // only; a timestamp of 0 means no refresh has happened yet, so the first
                        // call always refreshes.
                        GLog.v("Multi progress() for UI. ID=" + getID()
                                + ", current=" + currentTime
                                + ", last=" + mLastDownloadUpdateProgressTimeMillis
                                + ", interval=" + (currentTime - mLastDownloadUpdateProgressTimeMillis));
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadProgressUpdateCallback(MultiDownloadTask.this);
                            }
                        });

                        mLastDownloadUpdateProgressTimeMillis = currentTime;
                    } else {
                        // Calls in between refresh only the notification, and do so on the
                        // callback thread rather than the UI thread.
                        DownloadCallbacks.showDownloadNotification(MultiDownloadTask.this);
                    }

                    // The new baseline is saved after the speed is computed, so each estimate
                    // covers only the time since the previous progress call.
                    mLastDownloadBytes = getDownloadedBytes();
                    mLastDownloadTimeMillis = currentTime;


                }

                @Override
                public void completed(BaseDownloadTask task) {
                    GLog.i("Multi completed. ID=" + task.getId() + ", path=" + task.getPath() + ", size=" + new File(task.getPath()).length() + ", averageSpeed=" + task.getSpeed());
                    // 子任务下载完成，在视频任务中记录子任务时间
                    calculateConsumedTimeInterval();

                    // The final byte count and speed are written into the segment that started()
                    // or progress() recorded, not looked up from task.
                    mCurrentDownloadingTaskSegment.setBytes_transferred(task.getLargeFileSoFarBytes());
                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.COMPLETED);
                    mCurrentDownloadingTaskSegment.setSpeed((float) task.getSpeed());
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);

                    // For encrypted video each finished segment is decrypted right away in the
                    // background, so decryptAllSubTsFilesByAES later skips segments whose
                    // decrypted file already exists.
                    if (isEncrypted()) {
                        //异步解码当前片段
                        final int completedIndex = mCurrentDownloadingTaskSegment.getIndex();
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The index is read when the runnable is queued, so it always
                                // belongs to the segment that has just completed.
                                decryptSubTsFile(completedIndex);
                            }
                        });
                    }

                    // 更新视频任务下载数据
                    updateTransferredBytesData(-1);

                    // 1. 如果已经调用了暂停方法，则后续片段都不再下载.
                    if (mHasTriggeredPause || isInPausedStatus()) {
                        // A pause that arrives while a segment finishes stops the chain; start()
                        // later resumes from the first unfinished segment.
                        GLog.i("Multi download completed. has triggered pause. return.");
                        return;
                    }

                    // Scans segments in list order and starts the first one that is not COMPLETED
                    // or whose file is missing, so a finished part that was deleted is downloaded
                    // again.
                    boolean hasUncompletedTask = false;
                    for (DownloadTaskSegment segment : mSegmentList) {
                        boolean isCompleted = segment.getStatus() == DownloadTaskStatus.COMPLETED;
                        boolean fileExists = new File(segment.getDest_path()).exists();
                        if (!isCompleted || !fileExists) {
                            GLog.i("Multi has uncompleted task. Start Next Task."
                                    + " ID=" + segment.getSub_task_id()
                                    + ", Completed=" + isCompleted
                                    + ", fileExists=" + fileExists
                                    + ", Path=" + segment.getDest_path());
                            hasUncompletedTask = true;
                            // The long sub task id is narrowed to int to match
                            // BaseDownloadTask.getId().
                            startBaseDownloadTask((int) segment.getSub_task_id());
                            break;
                        }
                    }


                    if (!hasUncompletedTask) {
                        // With every segment done, the task total becomes the sum of the segment
                        // totals recorded during progress, e.g. 1000 + 2500 + 4000 = 7500 bytes,
                        // before merging begins.
                        long bytesTotal = 0;
                        for (DownloadTaskSegment segment : mSegmentList) {
                            bytesTotal += segment.getBytes_total();
                        }
                        browserDownloadTaskModel.setBytes_total(bytesTotal);
                        GLog.i("Multi all task segment completed!! Start merge files.");
                        startMergeFilesOnComplete();
                    }
                }

                @Override
                public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    GLog.i("Multi paused. ID=" + task.getId()
                            + ", soFarBytes=" + soFarBytes
                            + ", totalBytes=" + totalBytes
                            + ", path=" + task.getPath());
                    // Adds the active time up to this pause and moves the mark; started() sets the
                    // mark again on resume.
                    calculateConsumedTimeInterval();
                    checkAndRecordCurrentDownloadingSegment(task.getId());
                    // The paused segment is looked up by task id, because the pause may concern a
                    // task other than the one last recorded.
                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.PAUSED);
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);

                    // A task paused for lack of Wi-Fi keeps PAUSED_NO_WIFI; only other pauses
                    // change the task status to PAUSED and send the pause callback.
                    if (MultiDownloadTask.this.getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
                        setDownloadStatus(DownloadTaskStatus.PAUSED);
                        mDBManager.updateTask(browserDownloadTaskModel);
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadPausedCallback(MultiDownloadTask.this);
                            }
                        });
                    }
                }

                @Override
                public void error(final BaseDownloadTask task, final Throwable e) {
                    GLog.e("Multi error. ID=" + task.getId() + ", path=" + task.getPath() + ", " + CrashReportUtils.getCrashReport(e));
                    calculateConsumedTimeInterval();
                    // The error is written into the current segment; the whole task becomes ERROR
                    // unless it is already paused for lack of Wi-Fi.
                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.ERROR);
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);

                    // The failure callback carries the segment's sub task id and file path with
                    // the cause, and reads them on the UI thread when the runnable runs.
                    if (MultiDownloadTask.this.getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
                        setDownloadStatus(DownloadTaskStatus.ERROR);
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadFailedCallback(MultiDownloadTask.this,
                                        (int) mCurrentDownloadingTaskSegment.getSub_task_id(),
                                        mCurrentDownloadingTaskSegment.getDest_path(), e);
                            }
                        });
                    }

                }

                @Override
                public void warn(BaseDownloadTask task) {

                }
            };
        }
    }

    /**
     * Adds the time since the last mark to the task's consumed time and moves the mark to now,
     * e.g. a mark at 10000 and a call at 25000 adds 15000 and sets the mark to 25000.
     */
    private void calculateConsumedTimeInterval() {
        long currentTimeMillis = System.currentTimeMillis();
        if (mLastConsumedTimeMillis > 0) {
            addConsumedTime(currentTimeMillis - mLastConsumedTimeMillis);
            mLastConsumedTimeMillis = currentTimeMillis;
        }
    }

    /**
     * 开始下载任务
     * 启动第一个未完成的子任务，没有子任务时先创建子任务
     */
    @Override
    public void start() {
        GLog.i("Multi start().");
        // Clears any leftover pause flag so the segments started below are not paused again by
        // progress().
        mHasTriggeredPause = false;

        // If every segment is already finished and present on disk, for example after a merge was
        // paused, it goes straight to merging without downloading anything.
        if (checkDownloadSuccessWithoutMerge()) {
            GLog.i("Multi start:: download success, start merge.");
            startMergeFilesOnComplete();
            return;
        }

        // 1.1 启动第一个未完成的子任务
        if (browserDownloadTaskModel.getHas_sub_tasks()) {
            GLog.i("Multi start:: already has sub tasks. Start them.");
            // A restored task may not have loaded its segments yet, or may have lost them, so they
            // are reloaded from the database before the search.
            if (mSegmentList == null || mSegmentList.size() <= 0) {
                GLog.i("Multi start:: no base download task. init.");
                initDownloadTaskListFromDB(browserDownloadTaskModel);
            }

            // Starts only the first unfinished or missing segment; completed() carries on from
            // there.
            for (DownloadTaskSegment taskSegment : mSegmentList) {
                boolean isCompleted = taskSegment.getStatus() == DownloadTaskStatus.COMPLETED;
                boolean fileExists = new File(taskSegment.getDest_path()).exists();
                if (!isCompleted || !fileExists) {
                    GLog.i("Multi Start segment:: (statusComplete=" + isCompleted + ", fileExists=" + fileExists + ")"
                            + "  Path: " + taskSegment.getDest_path());
                    startBaseDownloadTask((int) taskSegment.getSub_task_id());
                    break;
                }
            }
            return;
        }

        // 1.2 创建子任务下载
        GLog.i("Multi start:: no sub tasks created. Start analyze m3u8 file.");
        // With no stored sub tasks, the segment tasks are built from the URL list; a task restored
        // from the database has no URLs, so nothing starts here.
        if (mDownloadUrls != null && mDownloadUrls.size() > 0) {
            GLog.i("Multi start:: has download urls. start create sub tasks.");
            createDownloadTasksFromUrls(mDownloadUrls);
        }

    }

    /**
     * True only if there is at least one segment and every segment is COMPLETED with its file on
     * disk; an empty list counts as not done.
     */
    private boolean checkDownloadSuccessWithoutMerge() {
        GLog.i("Multi check download success without merge.");
        if (mSegmentList == null || mSegmentList.size() == 0) {
            GLog.i("Multi segment list is null.");
            return false;
        }

        for (DownloadTaskSegment segment : mSegmentList) {
            if (segment.getStatus() != DownloadTaskStatus.COMPLETED) {
                GLog.i("Multi segment not complete. Path=" + segment.getDest_path());
                return false;
            } else if (!new File(segment.getDest_path()).exists()) {
                GLog.i("Multi segment complete, but file not exist. filePath=" + segment.getDest_path());
                return false;
            }
        }

        GLog.i("Multi download success without merge!");
        return true;
    }

    /**
     * 暂停下载任务
     */
    @Override
    public void pause() {
        GLog.i("Multi pause().");
        // Raised before the sub tasks are paused, so a progress or completed callback that runs in
        // between already sees the pause.
        mHasTriggeredPause = true;

        // A task already paused for lack of Wi-Fi keeps that status, so it stays distinct from a
        // user pause.
        if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
            setDownloadStatus(DownloadTaskStatus.PAUSED);
        }

        AppUtils.getAppManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadCallbacks.onDownloadPausedCallback(MultiDownloadTask.this);
            }
        });

        // While merging, only the merging flag is cleared; the merge stages and the Handler check
        // it and drop their results. The segment tasks are not touched because all of them have
        // already finished.
        if (mIsmergingFiles) {
            GLog.i("Multi pause while merging files.");
            mIsmergingFiles = false;
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // With no segment list there is nothing to pause, so the flag is lowered at once.
                if (mSegmentList == null) {
                    mHasTriggeredPause = false;
                    return;
                }

                for (DownloadTaskSegment taskSegment : mSegmentList) {
                    int statusDownload = taskSegment.getStatus();
                    GLog.i("Multi pause(). Judge if pause segment task. ID=" + taskSegment.getSub_task_id()
                            + ", Status=" + statusDownload
                            + ", Path=" + taskSegment.getDest_path());
                    boolean isDownloading = statusDownload == DownloadTaskStatus.DOWNLOADING;
                    boolean isPending = statusDownload == DownloadTaskStatus.PENDING;
                    // Only segments in DOWNLOADING or PENDING state have live tasks to pause;
                    // completed, paused and failed ones are skipped.
                    if (isDownloading || isPending) {
                        GLog.i("Multi pause sub download tas. " + taskSegment.getDest_path());
                        pauseBaseDownloadTask((int) taskSegment.getSub_task_id());
                    }
                }

                try {
                    // The flag stays up for about 200 ms more, so progress callbacks already in
                    // flight still pause their task instead of marking the segment DOWNLOADING.
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }
                mHasTriggeredPause = false;
            }
        });
    }

    /**
     * 开始指定ID的子视频文件下载任务 - Base download task.
     */
    private void startBaseDownloadTask(int baseDownloadTaskId) {
        // Finds the task whose id matches; if none matches, nothing starts and the status is
        // unchanged.
        for (BaseDownloadTask baseDownloadTask : mBaseDownloadTaskList) {
            if (baseDownloadTask.getId() != baseDownloadTaskId) {
                continue;
            }

            // pending, running at first started.
            if (baseDownloadTask.isRunning()) {
                // A task that is already running is not started again; it only becomes the current
                // segment and the status is set to DOWNLOADING.
                checkAndRecordCurrentDownloadingSegment(baseDownloadTaskId);
                setDownloadStatus(DownloadTaskStatus.DOWNLOADING);
                mDBManager.updateTask(browserDownloadTaskModel);

                // These start callbacks run on the calling thread, which may be a listener or
                // background thread.
                DownloadCallbacks.onDownloadStartCallback(this);
                return;
            }

            // A used task object must be reuse()d before start() will run it again.
            if (baseDownloadTask.isUsing()) {
                baseDownloadTask.reuse();
            }
            baseDownloadTask.start();
            checkAndRecordCurrentDownloadingSegment(baseDownloadTaskId);
            setDownloadStatus(DownloadTaskStatus.DOWNLOADING);
            mDBManager.updateTask(browserDownloadTaskModel);

            DownloadCallbacks.onDownloadStartCallback(this);
            break;
        }
    }

    /**
     * 暂停指定ID的子视频文件下载任务 - Base download task.
     */
    private void pauseBaseDownloadTask(int baseDownloadTaskId) {
        // Pauses every task with the id and keeps looking after a match.
        for (BaseDownloadTask baseDownloadTask : mBaseDownloadTaskList) {
            if (baseDownloadTask.getId() == baseDownloadTaskId) {
                baseDownloadTask.pause();
            }
        }
    }

    private void checkAndRecordCurrentDownloadingSegment(int subTaskId) {
        // Synchronized on this task, because listener callbacks from different segment tasks can
        // call it at the same time.
        synchronized (this) {
            GLog.v("Multi check and record current segment. ID: " + subTaskId);
            // 已是当前片段则不重复设置
            if (mCurrentDownloadingTaskSegment != null
                    && mCurrentDownloadingTaskSegment.getSub_task_id() == subTaskId) {
                // Skips the search when the id already matches the current segment.
                return;
            }

            // If no segment has the id, the previous current segment is kept.
            for (DownloadTaskSegment segment : mSegmentList) {
                if (segment.getSub_task_id() == subTaskId) {
                    mCurrentDownloadingTaskSegment = segment;
                    break;
                }
            }
        }
    }

    /**
     * 更新某条下载任务数据.
     *
     * @param downloadStatus 为负时不更新状态
     */
    private void updateTransferredBytesData(int downloadStatus) {
        // Null byte counts are treated as 0, e.g. segments with 1000, null and 2500 bytes give a
        // total of 3500.
        long updateBytesTransferred = 0L;
        for (DownloadTaskSegment segment : mSegmentList) {
            Long bytesTransferred = segment.getBytes_transferred();
            if (bytesTransferred != null) {
                updateBytesTransferred += bytesTransferred;
            }
        }

        // 1. 更新视频任务下载数据.
        browserDownloadTaskModel.setBytes_transferred(updateBytesTransferred);
        // A negative status, as completed() passes, saves the new byte total and leaves the stored
        // status as it is.
        if (downloadStatus >= 0) {
            browserDownloadTaskModel.setDownload_status(downloadStatus);
        }
        mDBManager.updateTask(browserDownloadTaskModel);

    }

    /**
     * Merge file DONE.
     */
    private void onMergeFileSuccess() {
        // Both merge results go through the main-thread Handler instead of being handled on the
        // merge thread.
        mHandler.sendEmptyMessage(MSG_MERGE_FILE_SUCCESS);
    }

    private void onMergeFileFail() {
        mHandler.sendEmptyMessage(MSG_MERGE_FILE_FAIL);
    }

    /**
     * 全部片段下载完成，开始归并片段
     */
    private void startMergeFilesOnComplete() {
        GLog.i("startMergeFilesOnComplete.");
        // Set before the background work starts, so a pause() during any merge stage can cancel
        // it.
        mIsmergingFiles = true;

        // If no segments are in memory they are reloaded from the database, since the merge needs
        // every segment path.
        if (mSegmentList.size() <= 0) {
            mSegmentList = new CopyOnWriteArrayList<>(mDBManager.queryDownloadTaskSegmentList(getID()));
        }

        // Decryption and muxing can take long, so they run on the background executor.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                checkEncryptionBeforeMergeFiles();
            }
        });

    }

    /**
     * Encrypted video goes through key download and decryption before merging; otherwise it is
     * merged directly.
     */
    private void checkEncryptionBeforeMergeFiles() {
        GLog.i("Start merge files to dest path. First, check encryption.");
        if (isEncrypted()) {
            GLog.i("Multi video is encrypted. start decrypt all sub ts files.");
            decryptAllSubTsFiles();
        } else {
            GLog.i("Multi video is not encrypted. start merge files.");
            mergeFilesToFinalDestPath();
        }
    }

    /**
     * 将所有片段文件合并到最终目标文件
     */
    private void mergeFilesToFinalDestPath() {
        // Muxes all parts into the destination file, then deletes the cache and reports the result
        // to the main-thread Handler.
        Mp4FromDashMuxer muxer = new Mp4FromDashMuxer();

        // The muxer's temporary directory sits inside the cache directory, so deleting the cache
        // after success removes it too.
        File temp = new File(getCachePath() + "/temp");
        temp.mkdir();
        muxer.setTemporalDir(temp);

        List<File> mediaFiles = new ArrayList<>();
        // Parts are passed in segment list order; for encrypted video the decrypted copies are
        // used in place of the downloaded files.
        for (DownloadTaskSegment segment : mSegmentList) {
            mediaFiles.add(new File(isEncrypted()
                    ? getSubDecryptedTsFilePath(segment.getIndex()) : segment.getDest_path()));
        }

        File dest = new File(browserDownloadTaskModel.getDest_path());
        // The destination folder is created if it is missing, and an empty destination file is
        // created before muxing.
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }

        if (!dest.exists()) {
            try {
                dest.createNewFile();
            } catch (IOException e) {
            }
        }

        // 开始合并片段
        try {
            // Any IOException from the muxer ends the merge: the partly written destination file
            // is deleted and failure is reported.
            muxer.run(dest, mediaFiles);
        } catch (IOException e) {
            if (dest.exists()) {
                try {
                    dest.delete();
                } catch (Exception e1) {

                }
            }
            GLog.e("Multi video merge fail ", e);
            DownloadCallbacks.onRecordDownloadFailed("MERGE_FAIL");
            onMergeFileFail();
            return;
        }
        GLog.d("Multi video merge success " + dest.getAbsolutePath() + " " + dest.length());
        // handleDownloadComplete runs before the success message is posted; if a pause cleared the
        // merging flag, it keeps the cache and the Handler drops the result.
        handleDownloadComplete();
        onMergeFileSuccess();
    }

    private void decryptAllSubTsFiles() {
        // The key is read from a file in the cache directory; it is downloaded only when that file
        // is missing.
        String keyFilePath = getKeyFilePath();
        File keyFile = new File(keyFilePath);
        if (!keyFile.exists()) {
            GLog.i("AES key file not exist. Download it.");
            // The download runs with synchronous callbacks, so onComplete and onFail run on the
            // download's own callback thread.
            startDownloadAesKeyFile(true, new DownloadAesKeyFileCallback() {
                @Override
                public void onComplete() {
                    GLog.i("AES key file download success. Start decrypt all sub ts files.");
                    // A pause during the key download abandons the merge with a failure result,
                    // which the Handler then drops because the flag is off.
                    if (!mIsmergingFiles) {
                        GLog.i("Has manual stopped, while downloading AEK key file.");
                        onMergeFileFail();
                        return;
                    }
                    decryptAllSubTsFilesByAES();
                }

                @Override
                public void onFail() {
                    GLog.e("AES key file download failed.");
                    onMergeFileFail();
                }
            });
        } else {
            GLog.i("AES key file already exist. Start decrypt.");
            decryptAllSubTsFilesByAES();
        }

    }

    /**
     * Decrypts segments in order and checks the merging flag before each one, so a pause stops it
     * between segments.
     */
    private void decryptAllSubTsFilesByAES() {
        GLog.i("Start decrypt all segments by AES.");
        for (DownloadTaskSegment segment : mSegmentList) {
            if (!mIsmergingFiles) {
                GLog.i("Has manual stopped, while decrypting segments.");
                onMergeFileFail();
                return;
            }
            // Segments already decrypted, for example by completed(), are skipped; any segment
            // that fails to decrypt fails the whole merge.
            boolean decryptedFileExists = new File(getSubDecryptedTsFilePath(segment.getIndex())).exists();
            if (!decryptedFileExists && !decryptSubTsFile(segment.getIndex())) {
                GLog.i("Decrypt segment failed.");
                onMergeFileFail();
                return;
            }
        }

        GLog.i("All segment decrypted. start merge files to final dest path.");
        mergeFilesToFinalDestPath();
    }

    private boolean decryptSubTsFile(int index) {
        try {
            // Decrypts the downloaded part into its "_decrypted" copy using the key file's bytes
            // and an IV built from getIv() and the segment index, so each segment gets its own IV.
            return DownloadUtils.decryptFile(getSubTsFilePath(index),
                    getSubDecryptedTsFilePath(index), FileUtils.readBytesFromFile(getKeyFilePath()),
                    DownloadUtils.generateIvForAes(getIv(), index));
        } catch (Exception e) {
            GLog.e("Decrypt sub ts file exception. Index=" + index
                    + ", " + CrashReportUtils.getCrashReport(e));
            return false;
        }
    }

    /**
     * 下载AES解密密钥文件
     */
    private void startDownloadAesKeyFile(boolean isSync, final DownloadAesKeyFileCallback callback) {
        // Fetches the AES key from getKeyUrl() into the key file path with the task's cookie, up
        // to 5 automatic retries and progress callbacks turned off.
        FileDownloader.getImpl().create(getKeyUrl())
                .setPath(getKeyFilePath())
                .setCallbackProgressIgnored()
                .addHeader("Cookie", getCookie())
                .setListener(new FileDownloadListener() {
                    @Override
                    public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    public void completed(BaseDownloadTask task) {
                        GLog.i("AES key file download complete. FilePath: " + getKeyFilePath());
                        // Only completed and error are passed on to the callback; the pending,
                        // progress, paused and warn events are ignored.
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void error(BaseDownloadTask task, Throwable e) {
                        GLog.e("AES key file download error. " + CrashReportUtils.getCrashReport(e));
                        if (callback != null) {
                            callback.onFail();
                        }
                    }

                    @Override
                    public void warn(BaseDownloadTask task) {

                    }
                })
                .setAutoRetryTimes(5)
                .setSyncCallback(isSync)
                .start();
    }

    /**
     * Result of the key file download: onComplete once the file is saved, onFail after the
     * download errors.
     */
    interface DownloadAesKeyFileCallback {

        void onComplete();

        void onFail();

    }

    /**
     * 将merged.ts文件转移到最终真实目录
     */
    private void moveTsToFinalTs() {
        // 1. transmit file
        try {
            // Moves the merged file from the cache to the destination; on failure the merge temp
            // files are removed and failure is reported.
            FileUtils.moveFile(getMergedTsFilePath(), getDestPath());
        } catch (Exception e) {
            GLog.e("Move ts file exception. " + CrashReportUtils.getCrashReport(e));
            DownloadCallbacks.onRecordDownloadFailed("移动文件失败");
            removeMergeTempFiles();
            onMergeFileFail();
            return;
        }
        GLog.i("Move ts file success! Final Path=" + getDestPath());

        if (browserDownloadTaskModel != null) {
            // On success the stored file type becomes the transport-stream type before completion
            // is handled.
            browserDownloadTaskModel.setFile_type(FILE_TYPE_TS);
        }

        // 2. Remove cache dir and set complete status
        handleDownloadComplete();
        onMergeFileSuccess();

    }

    /**
     * 清除所有合并的临时文件
     */
    private void removeMergeTempFiles() {
        // Deletes the separate audio and video track files that a merge may leave in the cache
        // directory.
        FileUtils.deleteFile(getMergedAacFilePath());
        FileUtils.deleteFile(getMergedH264FilePath());
    }

    /**
     * 合并所有文件成功后的收尾处理
     */
    private void handleDownloadComplete() {
        GLog.i("Multi handleDownloadComplete.");

        // After a pause during merging, the cache and totals are left alone so a later start() can
        // merge again from the saved segments.
        if (!mIsmergingFiles) {
            GLog.i("Multi handleDownloadComplete, but already paused.");
            return;
        }

        // Deletes the whole cache directory: segment parts, decrypted copies, key file and muxer
        // temp files.
        removeCacheDir();
        // The final total is the size of the merged destination file on disk, which replaces the
        // sum of the segment totals.
        setTotalBytes(new File(getDestPath()).length());

        addCompleteUnreadCount();
    }

    /**
     * 获取已下载文件片段比例
     */
    @Override
    public float getPercentage() {
        // Falls back to the database when no segments are in memory, so a task that has not loaded
        // them still shows progress.
        if (mSegmentList == null || mSegmentList.size() <= 0) {
            mSegmentList = new CopyOnWriteArrayList<>(mDBManager.queryDownloadTaskSegmentList(getID()));
        }

        int totalSize = mSegmentList.size();
        // Returns 0 when there are no segments, avoiding a 0/0 float division that would give NaN.
        if (totalSize == 0) {
            return 0;
        }

        // Progress is measured in finished segments, not bytes, e.g. 3 of 8 segments gives 0.375.
        return getCompletedSegmentCount() * 1.0f / totalSize;
    }

    @Override
    public int getTotalSegmentCount() {
        // A null list counts as 0 segments.
        return mSegmentList == null ? 0 : mSegmentList.size();
    }

    @Override
    public int getCompletedSegmentCount() {
        int count = 0;

        if (mSegmentList == null) {
            return count;
        }

        for (DownloadTaskSegment segment : mSegmentList) {
            // Counts segments marked COMPLETED without checking whether their files still exist.
            if (segment.getStatus() == DownloadTaskStatus.COMPLETED) {
                count++;
            }
        }

        return count;
    }

    /**
     * 获取视频文件缓存目录
     */
    @Override
    public String getCachePath() {
        // Cache root plus the directory name stored as the tag; initCachePath chose that name.
        return DownloadUtils.getDownloadCacheAbsolutePath() + File.separator + browserDownloadTaskModel.getTag();
    }

    /**
     * 获取子ts文件缓存路径
     */
    private String getSubTsFilePath(int index) {
        // Same name pattern used when the segment tasks were created, e.g. "clip" index 2 gives
        // clip_part_2.mp4.
        return getCachePath() + File.separator + getFilename() + "_part_" + index + EXT_MP4;
    }

    /**
     * 获取解码后子ts文件缓存路径
     */
    private String getSubDecryptedTsFilePath(int index) {
        // The decrypted copy sits next to the part, e.g. "clip" index 2 gives clip2_decrypted.mp4.
        return getCachePath() + File.separator + getFilename() + index + "_decrypted" + EXT_MP4;
    }

    /**
     * 获取全量ts文件缓存路径.
     */
    private String getMergedTsFilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_MP4;
    }

    /**
     * 获取全量aac文件缓存路径.
     */
    private String getMergedAacFilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_AAC;
    }

    /**
     * 获取全量h264文件缓存路径.
     */
    private String getMergedH264FilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_H264;
    }

    /**
     * Get key file Absolute Path.
     */
    private String getKeyFilePath() {
        // One key file per task, e.g. clip.key, shared by every segment.
        return getCachePath() + File.separator + getFilename() + EXT_KEY;
    }

    /**
     * Chooses the destination by API level; apiLevelNew() marks API 18 and above.
     */
    private String getPlanedDestPath() {
        if (apiLevelNew()) {
            //api>=18
            return getMp4DestPath();
        } else {
            return getTsDestPath();
        }
    }

    /**
     * 获取视频文件路径 - api<18
     */
    private String getTsDestPath() {
        // The download folder path is joined directly to the file name, so it must already end
        // with a separator.
        return DownloadCallbacks.getVideoDownloadPath() + getFilename() + EXT_MP4;
    }

    /**
     * 获取视频文件路径 - mp4.api>=18
     */
    private String getMp4DestPath() {
        return DownloadCallbacks.getVideoDownloadPath() + getFilename() + EXT_MP4;
    }

    /**
     * api18(4.3) above.
     */
    private boolean apiLevelNew() {
        // JELLY_BEAN_MR2 is API level 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * 清除缓存目录
     */
    private void removeCacheDir() {
        GLog.i("Remove Cache Directory. " + getCachePath());
        // Deletes the cache directory named by the tag together with everything inside it.
        FileUtils.deleteDirectory(new File(getCachePath()));
    }

    private boolean isInPausedStatus() {
        int downloadTaskStatus = getDownloadTaskStatus();
        // Both the user pause and the no-Wi-Fi pause count as paused.
        return downloadTaskStatus == DownloadTaskStatus.PAUSED
                || downloadTaskStatus == DownloadTaskStatus.PAUSED_NO_WIFI;
    }

    /**
     * 获取下载平均速度
     */
    public float getAverageSpeed() {
        // Total bytes divided by total time, given in MB per second, e.g. 52428800 bytes over
        // 20000 ms is 50 MB over 20 s, which gives 2.5.
        long totalSize = getTotalBytes();
        long timeMillis = getTotalTime();
        GLog.i("Multi getAverageSpeed. TotalSize: " + DownloadUtils.generateFileSizeStr(totalSize)
                + ", TimeMillis: " + (timeMillis / 1000) + "s.");
        // A time of zero or less returns 0 instead of dividing by it.
        if (timeMillis <= 0) {
            return 0;
        }

        return (totalSize / 1024F / 1024F) / (timeMillis / 1000F);
    }

    @Override
    public int getDownloadTaskType() {
        return 3;
    }

}
