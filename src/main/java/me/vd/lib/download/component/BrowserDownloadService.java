/*
 * Keeps the app's unfinished download tasks in one in-memory list inside a bound Android service,
 * and schedules them so that at most three are started by its own queueing. onCreate rebuilds the
 * list from the repository's not-completed tasks, restarts those stored as DOWNLOADING, and
 * registers a connectivity receiver. Clients reach the list through DownloadBinder, whose methods
 * create, force-start, pause, resume, delete and rename tasks. After a pause, deletion, completion
 * or failure, the binder starts the first PENDING task from the front if fewer than three tasks
 * have DOWNLOADING status. Index 0 is the front of the list, where new and force-started tasks are
 * inserted.
 */
package me.vd.lib.download.component;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.vd.lib.download.BrowserDownloadTask;
import me.vd.lib.download.callback.DownloadCallbacks;
import me.vd.lib.download.db.TaskRepository;
import me.vd.lib.download.model.DownloadData;
import me.vd.lib.download.model.DownloadTaskStatus;
import me.vd.lib.download.model.task.AbstractDownloadTask;
import me.vd.lib.download.model.task.HLSDownloadTask;
import me.vd.lib.download.model.task.MultiDownloadTask;
import me.vd.lib.download.model.task.SingleFileDownloadTask;
import me.vd.lib.download.utils.DownloadUtils;
import me.vd.lib.download.utils.FileUtils;
import me.vd.lib.download.utils.UrlInfo;
import me.vd.lib.log.glog.GLog;

// 任务状态: 0 等待中, 1 下载中, 2 已暂停, 3 无WIFI暂停
// 任务类型: 1 视频, 2 音频, 3 m3u8, 4 文件, 7 多文件
public class BrowserDownloadService extends Service {


    /**
     * Cap compared against countDownloadingTasks(), which counts tasks by DOWNLOADING status.
     * forceStartDownloadTask starts its task before checking this cap, so for a moment the count
     * can go one over it.
     */
    private final int maxConcurrentDownloads = 3;


    /**
     * Smallest create time among the tasks restored in onCreate, or 0 when none were restored.
     * forceStartDownloadTask lowers it by one for each forced task. For example, 1000 gives the
     * forced task 999 and the next forced task 998, so each one is older than every restored task.
     */
    private long earliestCreateTime;
    /**
     * Shared task list that the receiver and every binder method read and change.
     * CopyOnWriteArrayList lets the for-each loops run over a snapshot while other calls add or
     * remove entries.
     */
    CopyOnWriteArrayList<AbstractDownloadTask> downloadTasks;

    /**
     * The same binder is returned for every bind. As an inner class, it works directly on this
     * service's list and counters.
     */
    IBinder binder = new DownloadBinder();
    BrowserDownloadManager downloadManager;

    /**
     * Kept in a field so that onDestroy can unregister the exact instance registered in onCreate.
     */
    private BroadcastReceiver connectivityReceiver;

    public BrowserDownloadService() {

    }

    @Override
    public void onCreate() {
        GLog.i("service onCreate.");
        downloadManager = BrowserDownloadManager.getInstance();
        GLog.i("initDownloadList.");

        downloadTasks = new CopyOnWriteArrayList<>();
        // Each stored task is wrapped in a runtime task class. An m3u8 extension is tested first,
        // so such a URL becomes an HLS task whatever its stored type. Only after that does type 7
        // select a multi-file task, and everything else becomes a single-file task.
        List<BrowserDownloadTask> queryAllTasks = TaskRepository.getInstance().queryAllNotCompleteTasks();
        for (BrowserDownloadTask task : queryAllTasks) {
            long timestamp = task.getCreate_date().getTime();
            // Zero means "not yet set". For restored times 500, 300 and 800, the field ends at
            // 300.
            if (earliestCreateTime == 0 || timestamp < earliestCreateTime) {
                earliestCreateTime = timestamp;
            }
            UrlInfo urlInfo = new UrlInfo(task.getSource_url(), task.getSource_headers());

            AbstractDownloadTask newTask;
            if (urlInfo.getExt().equals("m3u8")) {
                newTask = new HLSDownloadTask(task);
            } else if (task.getDownload_type() == 7) {
                newTask = new MultiDownloadTask(task);
            } else {
                newTask = new SingleFileDownloadTask(task);
            }
            downloadTasks.add(newTask);
        }
        GLog.i("Finish init download list. List size: " + downloadTasks.size());

        // auto continue download tasks
        autoResumeDownloadTasks();

        GLog.i("init BroadcastReceiver.");
        // Reacts only to connectivity changes. Wi-Fi coming back requeues tasks paused for lack of
        // Wi-Fi, and Wi-Fi going away pauses downloads unless the manager permits mobile data.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {

                if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    return;
                }
                GLog.i("onReceive: WIFI Connection state changed.");
                if (DownloadUtils.wifiIsConnected()) {
                    GLog.i("WIFI Connected.");
                    // Counted once and then increased locally, so the cap holds across the whole
                    // loop even if start() does not change status at once. For example, with 2
                    // downloading and 3 tasks in PAUSED_NO_WIFI, all 3 become PENDING and only the
                    // first is started. The other two wait for a freed slot.
                    int currentDownloadingCount = countDownloadingTasks();
                    // 连上WIFI,则继续因无WIFI而暂停的任务
                    for (AbstractDownloadTask task : downloadTasks) {
                        if (task.getDownloadTaskStatus() == DownloadTaskStatus.PAUSED_NO_WIFI) {
                            task.setDownloadStatus(DownloadTaskStatus.PENDING);
                            DownloadCallbacks.onDownloadWaitingCallback(task);
                            if (currentDownloadingCount < maxConcurrentDownloads) {
                                task.start();
                                currentDownloadingCount++;
                            }
                        }
                    }
                } else {
                    GLog.i("WIFI Disconnected.");
                    // With mobile downloads allowed, running tasks are left alone and listeners
                    // are only told that downloading continues.
                    if (downloadManager.allowDownloadWithoutWifi()) {
                        GLog.i("allow download without wifi. do not pause download task.");
                        DownloadCallbacks.onNoWifiContinueDownloadingCallback();
                        return;
                    }
                    // 检查到没有WIFI,则暂停所有下载任务
                    GLog.i("pause downloading task by no-wifi.");
                    // The pause goes through the manager singleton, not through this service's
                    // binder, and listeners are then told that downloads were paused for lack of
                    // Wi-Fi.
                    downloadManager.pauseAllDownloadTaskByNoWifi();
                    DownloadCallbacks.onNoWifiPauseDownloadCallback();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered for the lifetime of the service and removed in onDestroy.
        registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Restarts only restored tasks whose stored status is DOWNLOADING, in list order, until three
     * have been started. Restored PENDING tasks are not started here; they wait until a pause,
     * completion, failure or deletion frees a slot.
     */
    private void autoResumeDownloadTasks() {
        GLog.i("autoResumeDownloadTasks");
        // resume download tasks
        int currentDownloadingCount = 0;
        for (AbstractDownloadTask task: downloadTasks) {
            if (currentDownloadingCount >= maxConcurrentDownloads) {
                break;
            }
            if (task.getDownloadTaskStatus() == DownloadTaskStatus.DOWNLOADING) {
                task.start();
                currentDownloadingCount++;
            }
        }
    }

    /**
     * Counts by status field alone. The result is only as accurate as the status each task
     * reports.
     */
    final int countDownloadingTasks() {
        int currentDownloadingCount = 0;
        for (AbstractDownloadTask task: downloadTasks) {
            if (task.getDownloadTaskStatus() == DownloadTaskStatus.DOWNLOADING) {
                currentDownloadingCount++;
            }
        }
        return currentDownloadingCount;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed while started.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Only empties the in-memory list and drops the receiver. The null checks cover the case where
     * onCreate did not get far enough to assign these fields.
     */
    @Override
    public void onDestroy() {
        GLog.i("onDestroy().");
        if (downloadTasks != null) {
            downloadTasks.clear();
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * Client-facing API over the service's task list. Each lookup uses equals() against the
     * entries held in that list.
     */
    public final class DownloadBinder extends Binder {
        /**
         * Picks the task class by testing, in order, m3u8, audio (type 2), video and other files
         * (type 4). A video with more than one sub entry becomes a multi-file task (type 7), while
         * zero or one sub becomes a single file (type 1). Headers and cookie are logged only as
         * present or absent.
         */
        public final AbstractDownloadTask createNewDownload(DownloadData data) {
            // 新建下载任务
            GLog.i("Create new download task. "
                    +"url: " + data.getDownloadUrl()
                    +", headers: " + (data.getHeaderString() == null ? "null" : "<hidden>")
                    +", cookie: " + (data.getCookie() == null ? "null" : "<hidden>")
                    +", originalUrl: " + data.getWebPageUrl()
                    +", title: " + data.getResourceName()
            );

            AbstractDownloadTask task;

            UrlInfo urlInfo = new UrlInfo(data.getDownloadUrl(), data.getHeaderString());

            if (urlInfo.isM3u8()) {
                // m3u8下载任务
                task = new HLSDownloadTask(data);
                GLog.i( "New m3u8 task."+ DownloadUtils.generateDownloadTaskLog(task));
            } else if (urlInfo.isAudio()) {
                task = new SingleFileDownloadTask(data, 2);
                GLog.i( "New audio task."+ DownloadUtils.generateDownloadTaskLog(task));
            } else if (urlInfo.isVideo()) {
                if (data.getSubs()!=null && data.getSubs().size()>1){
                    task = new MultiDownloadTask(data, 7);
                    GLog.i( "New video task multi ."+ DownloadUtils.generateDownloadTaskLog(task));
                }else{
                    task = new SingleFileDownloadTask(data, 1);
                    GLog.i( "New video task."+ DownloadUtils.generateDownloadTaskLog(task));
                }
            } else {
                task = new SingleFileDownloadTask(data, 4);
                GLog.i( "New file task."+ DownloadUtils.generateDownloadTaskLog(task));
            }
            // Newest tasks go to the front. This method neither starts the task nor sets its
            // status; it only lists it and fires the created callback.
            downloadTasks.add(0, task);

            // 回调
            DownloadCallbacks.onDownloadCreatedCallback(task);
            return task;

        }

        /**
         * Builds an HLS task from an explicit list of URLs. The downloadUrl parameter is not read
         * here; the task gets the page URL, title and headers.
         */
        public final AbstractDownloadTask createNewDownload(
                List<String> allUrls,
                String downloadUrl, String headers, String originalWebPageUrl, String title
        ) {
            GLog.i("createNewDownload. origPageUrl: " +originalWebPageUrl
                + ", title: " + title
            );

            HLSDownloadTask task = new HLSDownloadTask(allUrls, originalWebPageUrl, title, headers);

            downloadTasks.add(0, task);

            // 回调
            DownloadCallbacks.onDownloadCreatedCallback(task);

            return task;
        }

        /**
         * Returns the live list itself, so any change a caller makes to it alters the service's
         * own queue.
         */
        public final List<AbstractDownloadTask> getCurrentDownloadList() {
            return downloadTasks;
        }

        /**
         * Starts the chosen task regardless of the cap, moves it to the front and saves it. If
         * three tasks were already DOWNLOADING before this call, it then pauses the rearmost
         * DOWNLOADING task and sets it back to PENDING. For example, with 3 running, forcing a
         * fourth pauses the last one in list order.
         */
        public final void forceStartDownloadTask(AbstractDownloadTask task) {
            GLog.i("force start a download task."+DownloadUtils.generateDownloadTaskLog(task));
            // The size and count are read before the loop. This is harmless because the loop
            // breaks right after its single remove/add.
            int size = downloadTasks.size();
            int currentDownloadingCount = countDownloadingTasks();
            for (int i = 0; i < size; i++) {
                AbstractDownloadTask downloadTask = downloadTasks.get(i);
                if (downloadTask.equals(task)) {
                    GLog.i("found download task. force start it.");
                    downloadTask.setDownloadStatus(DownloadTaskStatus.PENDING);
                    DownloadCallbacks.onDownloadWaitingCallback(downloadTask);
                    downloadTask.start();

                    // 更新下载任务的时间,使得这个任务能排到第一位
                    if (earliestCreateTime > 0) {
                        earliestCreateTime = earliestCreateTime - 1;
                        downloadTask.setDownloadCreateTime(earliestCreateTime);
                    }
                    TaskRepository.getInstance().updateTask(downloadTask.getBrowserDownloadTaskModel());
                    // 重新排序第一位
                    downloadTasks.remove(i);
                    downloadTasks.add(0, downloadTask);
                    break;
                }
            }

            if (currentDownloadingCount < maxConcurrentDownloads) {
                return;
            }

            GLog.i("downloading count " + currentDownloadingCount + " exceed limit " + maxConcurrentDownloads
                    + ", pause a download task.");
            // The scan goes from back to front, so the task just moved to index 0 is the last one
            // it would reach.
            for (int i = downloadTasks.size() - 1; i >= 0; i--) {
                AbstractDownloadTask downloadTask = downloadTasks.get(i);

                if (downloadTask.getDownloadTaskStatus() == DownloadTaskStatus.DOWNLOADING) {
                    downloadTask.pause();
                    downloadTask.setDownloadStatus(DownloadTaskStatus.PENDING);
                    DownloadCallbacks.onDownloadWaitingCallback(downloadTask);
                    break;
                }
            }
        }

        /**
         * Stores pauseType as the task's new status, for example PAUSED or PAUSED_NO_WIFI. If
         * fewer than three are then DOWNLOADING, it starts the first PENDING task from the front.
         * No paused callback is sent from this method.
         */
        public final void pauseDownloadTask(AbstractDownloadTask task, int pauseType) {
            GLog.i("Pause downloadTask. ToStatus: " +pauseType+
                    DownloadUtils.generateDownloadTaskLog(task));
            int size = downloadTasks.size();
            for (int i = 0; i < size; i++) {
                AbstractDownloadTask downloadTask = downloadTasks.get(i);

                if (downloadTask.equals(task)) {
                    GLog.i("Pause downloadTask and start next waiting download.");
                    downloadTask.pause();
                    downloadTask.setDownloadStatus(pauseType);
                    // 暂停下载任务后,查询是否有待下载任务,有则继续
                    int currentDownloadingCount = countDownloadingTasks();
                    GLog.i("startNextWaitingDownload.");
                    if (currentDownloadingCount >= maxConcurrentDownloads) {
                        GLog.d("current downloading count has reached limit.");
                        return;
                    }
                    for (AbstractDownloadTask waitingTask : downloadTasks) {
                        if (waitingTask.getDownloadTaskStatus() == DownloadTaskStatus.PENDING) {
                            GLog.d("start another downloadTask.");
                            waitingTask.start();
                            break;
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Sets PENDING, DOWNLOADING and PAUSED_NO_WIFI tasks to PAUSED, so the pending queue is
         * emptied too. ERROR and COMPLETED tasks keep their status.
         */
        public final void pauseAllDownloadTask() {
            GLog.i("pause all download task.");
            for (AbstractDownloadTask downloadTask : downloadTasks) {
                int downloadTaskStatus = downloadTask.getDownloadTaskStatus();
                if (downloadTaskStatus == DownloadTaskStatus.PENDING
                        || downloadTaskStatus == DownloadTaskStatus.DOWNLOADING
                        || downloadTaskStatus == DownloadTaskStatus.PAUSED_NO_WIFI) {
                    downloadTask.pause();
                    downloadTask.setDownloadStatus(DownloadTaskStatus.PAUSED);
                    DownloadCallbacks.onDownloadPausedCallback(downloadTask);
                }
            }
        }

        /**
         * Affects only DOWNLOADING tasks; PENDING tasks stay queued. The status is set to
         * PAUSED_NO_WIFI before pause(), which lets the Wi-Fi receiver and startAllDownloadTask
         * find these tasks later.
         */
        public final void pauseAllDownloadTaskByNoWifi() {
            GLog.i("pauseAllDownloadTaskByNoWifi.");
            for (AbstractDownloadTask downloadTask : downloadTasks) {

                GLog.i("Try to pause task. "
                    + DownloadUtils.generateDownloadTaskLog(downloadTask));

                if (downloadTask.getDownloadTaskStatus() == DownloadTaskStatus.DOWNLOADING) {
                    downloadTask.setDownloadStatus(DownloadTaskStatus.PAUSED_NO_WIFI);
                    downloadTask.pause();

                    // 无WIFI连接时,使用通知通知用户下载已暂停
                    DownloadCallbacks.onShowNotificationCallback(downloadTask);
                }
            }
        }

        /**
         * The task always becomes PENDING, but it is started only when fewer than three are
         * DOWNLOADING. Otherwise it waits until a freed slot starts the first PENDING task.
         */
        public final void resumeDownloadTask(AbstractDownloadTask task) {
            GLog.i( "resume download task. "+DownloadUtils.generateDownloadTaskLog(task));
            for (AbstractDownloadTask downloadTask : downloadTasks) {
                // 找到要继续的任务
                if (downloadTask.equals(task)) {
                    GLog.i( "found download task. resume it.");
                    downloadTask.setDownloadStatus(DownloadTaskStatus.PENDING);
                    DownloadCallbacks.onDownloadWaitingCallback(downloadTask);

                    int currentDownloadingCount = countDownloadingTasks();
                    if (currentDownloadingCount < maxConcurrentDownloads) {
                        GLog.i( "not reach limit. start task.");
                        downloadTask.start();
                    }
                }
            }
        }

        /**
         * Requeues every PAUSED, PAUSED_NO_WIFI or ERROR task as PENDING. Tasks are started in
         * list order while the local count stays below three. With 1 running and 4 paused, for
         * example, the first 2 start and the last 2 wait.
         */
        public final void startAllDownloadTask() {
            int currentDownloadingCount = countDownloadingTasks();

            GLog.i("startAllDownloadTask. "
                + "currentDownloadingCount=" + currentDownloadingCount);
            for (AbstractDownloadTask downloadTask : downloadTasks) {
                // 找到需要开始/重新开始的任务
                int downloadTaskStatus = downloadTask.getDownloadTaskStatus();
                if (downloadTaskStatus == DownloadTaskStatus.PAUSED
                        || downloadTaskStatus == DownloadTaskStatus.PAUSED_NO_WIFI
                        || downloadTaskStatus == DownloadTaskStatus.ERROR) {
                    GLog.i("startDownloadTask: "
                        + DownloadUtils.generateDownloadTaskLog(downloadTask));

                    downloadTask.setDownloadStatus(DownloadTaskStatus.PENDING);
                    DownloadCallbacks.onDownloadWaitingCallback(downloadTask);

                    if (currentDownloadingCount < maxConcurrentDownloads) {
                        downloadTask.start();
                        currentDownloadingCount++;
                    }
                }
            }
        }

        /**
         * An active task is first paused, and the first PENDING task is started if the count
         * allows. Then the entry is removed from the list and its stored record is deleted, along
         * with its segment rows for type 3. Finally one file is deleted.
         */
        public final void deleteDownloadTask(AbstractDownloadTask task) {
            GLog.i("delete download task."+
                DownloadUtils.generateDownloadTaskLog(task));
            int size = downloadTasks.size();
            for (int i = 0; i < size; i++) {
                AbstractDownloadTask downloadTask = downloadTasks.get(i);

                if (downloadTask.equals(task)) {
                    GLog.i("found download task."
                        + DownloadUtils.generateDownloadTaskLog(task));
                    int downloadTaskStatus = downloadTask.getDownloadTaskStatus();
                    if (downloadTaskStatus == DownloadTaskStatus.DOWNLOADING
                            || downloadTaskStatus == DownloadTaskStatus.PENDING) {
                        GLog.i("download task is downloading/pending. pause it and start next task.");
                        downloadTask.pause();

                        // 暂停下载任务后,查询是否有待下载任务,有则继续
                        int currentDownloadingCount = countDownloadingTasks();
                        GLog.i("startNextWaitingDownload.");
                        if (currentDownloadingCount >= maxConcurrentDownloads) {
                            GLog.d("current downloading count has reached limit.");
                        } else {
                            for (AbstractDownloadTask waitingTask : downloadTasks) {
                                if (waitingTask.getDownloadTaskStatus() == DownloadTaskStatus.PENDING) {
                                    GLog.d("start another downloadTask.");
                                    waitingTask.start();
                                    break;
                                }
                            }
                        }
                    }

                    downloadTasks.remove(i);
                    TaskRepository.getInstance().delete(downloadTask.getBrowserDownloadTaskModel());
                    // Type 3 tasks are the ones built as m3u8 downloads. Their per-segment rows
                    // are keyed by the task ID.
                    if (task.getDownloadTaskType() == 3) {
                        TaskRepository.getInstance().deleteSegments(downloadTask.getID());
                    }
                    // File choice: a COMPLETED task loses its destination file, a type 1 video
                    // loses its current file path, and any other task loses its cache path.
                    if(task.getDownloadTaskStatus()==DownloadTaskStatus.COMPLETED){
                        GLog.i("delete file: " + task.getDestPath());
                        FileUtils.deleteFile(new File(task.getDestPath()));
                    }else if(task.getDownloadTaskType()==1){
                        GLog.i("delete file: " + task.getCurrentFilePath());
                        FileUtils.deleteFile(new File(task.getCurrentFilePath()));
                    }else{
                        GLog.i("delete file: " + task.getCachePath());
                        FileUtils.deleteFile(new File(task.getCachePath()));
                    }
                    DownloadCallbacks.onDownloadDeletedCallback(task);
                    break;
                }
            }
        }


        /**
         * True as soon as one task has DOWNLOADING status; false for an empty list.
         */
        public final boolean hasDownloadingTask() {
            for (AbstractDownloadTask downloadTask : downloadTasks) {
                if (downloadTask.getDownloadTaskStatus() == DownloadTaskStatus.DOWNLOADING) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds the reported speeds of DOWNLOADING tasks only, in whatever unit getDownloadSpeed()
         * uses.
         */
        public final float getTotalDownloadSpeed() {
            float totalSpeed = 0;
            for (AbstractDownloadTask downloadTask : downloadTasks) {
                if (downloadTask.getDownloadTaskStatus() == DownloadTaskStatus.DOWNLOADING) {
                    totalSpeed += downloadTask.getDownloadSpeed();
                }
            }
            return totalSpeed;
        }

        /**
         * Covers PENDING and DOWNLOADING tasks. Bytes are used for file tasks and segments for
         * type 3, and the two rates are weighted by task count, not size. Example: 2 file tasks
         * with 30 of 100 bytes give 0.3, and 1 HLS task with 45 of 50 segments gives 0.9. The
         * result is 2/3×0.3 + 1/3×0.9 = 0.5, which returns 50.
         */
        public final int getTotalDownloadProgress() {
            int singleFileCount = 0;
            long singleFileTotalBytes = 0;
            long singleFileDownloadedBytes = 0;

            int hlsCount = 0;
            // Segment totals are summed as int, while the file byte totals use long.
            int hlsTotalSegmentCount = 0;
            int hlsCompletedSegmentCount = 0;


            for (AbstractDownloadTask task : downloadTasks) {
                int taskStatus = task.getDownloadTaskStatus();
                if (taskStatus == DownloadTaskStatus.PENDING ||
                        taskStatus == DownloadTaskStatus.DOWNLOADING) {
                    int taskType = task.getDownloadTaskType();
                    if (taskType == 3) {
                        hlsCount += 1;
                        hlsTotalSegmentCount += task.getTotalSegmentCount();
                        hlsCompletedSegmentCount += task.getCompletedSegmentCount();
                    } else {
                        singleFileCount += 1;
                        singleFileTotalBytes += task.getTotalBytes();
                        singleFileDownloadedBytes += task.getDownloadedBytes();
                    }
                }
            }

            int taskCount = singleFileCount + hlsCount;

            // With no active tasks, 0 is returned before any division by the task count.
            if (taskCount == 0) {
                return 0;
            }

            GLog.v("GetTotalDownloadProgress. "
                + "singleFileCount=" + singleFileCount
                + ", singleFileTotalBytes=" + DownloadUtils.generateFileSizeStr(singleFileTotalBytes)
                + ", singleFileDownloadedBytes=" + DownloadUtils.generateFileSizeStr(singleFileDownloadedBytes)
                + ", hlsCount=" + hlsCount
                + ", hlsTotalSegmentCount=" + hlsTotalSegmentCount
                + ", hlsCompletedSegmentCount=" + hlsCompletedSegmentCount
            );
            // A zero total gives a rate of 0 instead of dividing by zero. This happens, for
            // example, when sizes are not yet known.
            float singleFileProgressRate = singleFileTotalBytes == 0 ? 0 :
                    (float)singleFileDownloadedBytes / singleFileTotalBytes;
            float m3u8ProgressRate = hlsTotalSegmentCount == 0 ? 0 :
                    (float)hlsCompletedSegmentCount / (hlsTotalSegmentCount);

            float progressRate = (float)singleFileCount / (taskCount) * singleFileProgressRate +
                    (float)hlsCount / (float)(taskCount) * m3u8ProgressRate;
            // The cast truncates, so a rate of 0.999 reports 99, not 100.
            int progress = (int)(progressRate * 100);

            GLog.v("GetTotalDownloadProgress. Progress: " + progress);
            return progress;
        }

        // 是否可以显示"全部暂停"/"全部开始"按钮
        public final boolean[] canShowPauseAllOrStartAllBtn() {
            // res[0] means show "pause all" and res[1] means show "start all". An empty list gives
            // {false, false}. Any PENDING or DOWNLOADING task gives {true, false}, and otherwise
            // the result is {false, true}.
            boolean[] res = new boolean[]{ false, true };
            if (downloadTasks == null || downloadTasks.size() == 0) {
                 res[1] = false;
                 return res;
            }
            for (AbstractDownloadTask task: downloadTasks) {
                int taskStatus = task.getDownloadTaskStatus();
                if (taskStatus == DownloadTaskStatus.PENDING ||
                    taskStatus == DownloadTaskStatus.DOWNLOADING) {
                    res[0] = true;
                    res[1] = false;
                }
            }
            return res;
        }

        /**
         * Drops the finished task from the list and then fills a free slot with the first PENDING
         * task. A null argument does nothing.
         */
        public final void onDownloadComplete(AbstractDownloadTask downloadTask) {
            if (downloadTask == null) {
                return;
            }
            GLog.i("onDownloadComplete."
                    + DownloadUtils.generateDownloadTaskLog(downloadTask));

            // Iterating from the end means removing an entry never shifts the indices still to be
            // visited, so every equal entry is removed.
            for (int i = downloadTasks.size() - 1; i >= 0; --i) {
                AbstractDownloadTask task = downloadTasks.get(i);
                if (downloadTask.equals(task)) {
                    downloadTasks.remove(i);
                }
            }
            // 从下载列表中查找等待中的任务,如果有则继续下载
            int currentDownloadingCount = countDownloadingTasks();
            GLog.i("startNextWaitingDownload.");
            if (currentDownloadingCount >= maxConcurrentDownloads) {
                GLog.d("current downloading count has reached limit.");
                return;
            }
            for (AbstractDownloadTask task: downloadTasks) {
                if (task.getDownloadTaskStatus() == DownloadTaskStatus.PENDING) {
                    GLog.d("start another downloadTask.");
                    task.start();
                    break;
                }
            }
        }

        /**
         * Leaves the failed task in the list and only tries to start the first PENDING task if
         * fewer than three are DOWNLOADING.
         */
        public final void onDownloadFailed(AbstractDownloadTask downloadTask) {
            GLog.i( "onDownloadFailed."
                + DownloadUtils.generateDownloadTaskLog(downloadTask));

            // 从下载列表中查找等待中的任务,如果有则继续下载
            int currentDownloadingCount = countDownloadingTasks();
            GLog.i("startNextWaitingDownload.");
            if (currentDownloadingCount >= maxConcurrentDownloads) {
                GLog.d("current downloading count has reached limit.");
                return;
            }
            for (AbstractDownloadTask task: downloadTasks) {
                if (task.getDownloadTaskStatus() == DownloadTaskStatus.PENDING) {
                    GLog.d("start another downloadTask.");
                    task.start();
                    break;
                }
            }
        }

        /**
         * Renames every entry equal to the given task. Nothing is saved to the repository here.
         */
        public final void renameDownloadFileName(AbstractDownloadTask downloadTask, String newFilename) {
            for (AbstractDownloadTask task : downloadTasks) {
                if (task.equals(downloadTask)) {
                    task.setFileName(newFilename);
                }
            }
        }

        /**
         * Sums the bytes still to be fetched by single-file tasks (types 1, 2 and 4) whose
         * destination path contains the given path, in any status. For example, 100 total and 40
         * downloaded adds 60. Non-positive remainders, such as an unknown total, add nothing, and
         * HLS and multi-file tasks are not counted.
         */
        public final long  calculateCurrentDownloadingRequiredSpace(String path) {
            long requiredSpace = 0;
            // The list is null only before onCreate has run, so this returns 0 in that case.
            if (downloadTasks == null) {
                return 0;
            }
            for (AbstractDownloadTask task: downloadTasks) {
                int taskType = task.getDownloadTaskType();
                if (taskType == 1
                    || taskType == 2
                    || taskType == 4) {
                    if (task.getDestPath().contains(path)) {
                        long remindSize = task.getTotalBytes() - task.getDownloadedBytes();
                        if (remindSize > 0) {
                            requiredSpace += remindSize;
                        }
                    }
                }
            }
            return requiredSpace;
        }
    }
}
