/*
 * Keeps one process-wide manager in front of an Android download service. Building the manager
 * binds the service, and the ServiceConnection stores the returned binder and reports bind success
 * or loss to a single optional listener. Most task operations pass through to that binder. Until
 * it is set they do nothing or return null, zero or all-false defaults. Completed tasks are read
 * straight from the task repository instead, dropping records whose file has vanished. User
 * options and an unread counter live in shared preferences, and registered page-URL matchers are
 * asked in registration order to refresh download URLs.
 */
package me.vd.lib.download.component;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.vd.lib.download.BrowserDownloadTask;
import me.vd.lib.download.callback.DownloadCallbacks;
import me.vd.lib.download.component.BrowserDownloadService.DownloadBinder;
import me.vd.lib.download.db.TaskRepository;
import me.vd.lib.download.model.DownloadData;
import me.vd.lib.download.model.DownloadTaskStatus;
import me.vd.lib.download.model.task.AbstractDownloadTask;
import me.vd.lib.download.model.task.HLSDownloadTask;
import me.vd.lib.download.model.task.SingleFileDownloadTask;
import me.vd.lib.download.utils.DownloadUtils;
import me.vd.lib.download.utils.FileUtils;
import me.vd.lib.download.utils.UrlInfo;
import me.vd.lib.log.glog.GLog;
import me.dt.libbase.util.sp.SpUtils;

/**
 * 下载管理类
 */
public class BrowserDownloadManager {
    /**
     * Volatile so that the double-checked read in getInstance sees a fully built instance when it
     * runs on another thread.
     */
    private static volatile BrowserDownloadManager instance = null;
    /**
     * A copy-on-write list lets updateDownloadTask iterate while matchers are registered or
     * removed from other threads.
     */
    private List<PageUrlMatcher> urlUpdaters = new CopyOnWriteArrayList<>();
    /**
     * Null before the connection callback arrives and again after a disconnect; every forwarding
     * method checks it before use.
     */
    private DownloadBinder binder;
    /**
     * Only one listener is held, so each call to the setter replaces the previous one.
     */
    private OnServiceBindFinishListener bindListener;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GLog.d("BrowserDownloadService connected. is right binder? " + (service instanceof DownloadBinder));
            // The cast throws ClassCastException if the service returns any other binder type; the
            // log line above records which case happened.
            binder = (DownloadBinder) service;
            if (bindListener != null)
                bindListener.onBindSuccess();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            GLog.d("BrowserDownloadService disconnected.");
            // Clearing the binder makes every later call fall back to its unbound default until
            // the service connects again.
            binder = null;
            if (bindListener != null)
                bindListener.onBindFailed();
        }
    };

    /**
     * Creates the instance with the caller's context if none exists yet; later calls and
     * getInstance return that same object.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new BrowserDownloadManager(context);
    }


    private BrowserDownloadManager(Context context) {
        GLog.d("Start bind BrowserDownloadService.");
        // Binding is asynchronous, so binder stays null until onServiceConnected runs;
        // BIND_AUTO_CREATE starts the service if it is not already running.
        context.bindService(new Intent(context, BrowserDownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * If init was never called, this builds the manager lazily and binds with the context supplied
     * by DownloadCallbacks.
     */
    public static BrowserDownloadManager getInstance() {
        if (instance == null) {
            synchronized (BrowserDownloadManager.class) {
                if (instance == null)
                    instance = new BrowserDownloadManager(DownloadCallbacks.getContext());
            }
        }
        return instance;
    }

    public interface OnServiceBindFinishListener {
        void onBindSuccess();

        void onBindFailed();
    }

    public void setOnServiceBindFinishListener(OnServiceBindFinishListener listener) {
        this.bindListener = listener;
    }

    public void registerBrowserDownloadDownloadUrlUpdate(PageUrlMatcher updater) {
        // Ignores null and any matcher already present by equals, so each one is consulted at most
        // once.
        if (updater == null || urlUpdaters.contains(updater))
            return;
        urlUpdaters.add(updater);
    }

    public void unRegisterBrowserDownloadDownloadUrlUpdate(PageUrlMatcher updater) {
        if (updater == null || !urlUpdaters.contains(updater))
            return;
        urlUpdaters.remove(updater);
    }

    /**
     * 获取当前下载的任务列表
     */
    public List<AbstractDownloadTask> getCurrentDownloadList() {
        // Returns null rather than an empty list while unbound, so callers must handle null.
        if (binder == null) {
            return null;
        }
        return binder.getCurrentDownloadList();
    }

    /**
     * 获取当前下载完成的任务列表
     */
    public List<AbstractDownloadTask> getCompletedDownloadTaskList(int tabInfo) {
        // Builds fresh task objects from repository records on every call; it does not depend on
        // the service being bound.
        List<AbstractDownloadTask> completeTaskList = new ArrayList<>();
        List<BrowserDownloadTask> completedTaskList = TaskRepository.getInstance().queryAllCompletedTasks(tabInfo);
        for (BrowserDownloadTask browserTask : completedTaskList) {
            //确保文件存在
            if (!new File(browserTask.getDest_path()).exists()) {
                //文件不存在要删除该任务
                TaskRepository.getInstance().delete(browserTask.getDest_path());
                // The stale record has already been deleted, so it is left out of the result.
                continue;
            }
            // Records tagged with this fixed source string become generic tasks. Otherwise the
            // source URL's extension picks the type: an extension of m3u8 gives an HLS task, and
            // anything else gives a single-file task.
            if (browserTask.getSource_url().equals("DOWNLOAD_TASK_SOURCE_OTHER_MODULE")) {
                completeTaskList.add(new AbstractDownloadTask(browserTask));
            } else if (new UrlInfo(browserTask.getSource_url()).getExt().equals("m3u8")) {
                completeTaskList.add(new HLSDownloadTask(browserTask));
            } else {
                completeTaskList.add(new SingleFileDownloadTask(browserTask));
            }
        }
        return completeTaskList;
    }

    /**
     * 强制下载某个任务
     */
    public void forceStartDownloadTask(AbstractDownloadTask downloadTask) {
        GLog.i("force start a download task." + DownloadUtils.generateDownloadTaskLog(downloadTask));
        if (binder != null) {
            binder.forceStartDownloadTask(downloadTask);
        }
    }

    /**
     * 创建下载
     */
    public AbstractDownloadTask createNewDownload(DownloadData data) {
        // The cookie value is masked in the log; only whether it is null is shown.
        GLog.i("Create new download task. url: " + data.getDownloadUrl() + ", headers: " + data.getHeaderString() + ", cookie: " + (data.getCookie() == null ? "null" : "***") + ", originalUrl: " + data.getWebPageUrl() + ", title: " + data.getResourceName());
        if (binder != null) {
            return binder.createNewDownload(data);
        }
        return null;
    }

    public AbstractDownloadTask createNewDownload(List<String> downloadUrlList, String originCookie, String originalUrl, String title, String headerString) {
        if (binder != null) {
            return binder.createNewDownload(downloadUrlList, null, originCookie, originalUrl, title);
        }
        return null;
    }

    /**
     * 暂停某个任务
     *
     * @param downloadTask 下载任务
     * @param pauseToState 暂停到的目标状态，3 表示删除，此时同时移除通知
     */
    public void pauseDownloadTask(AbstractDownloadTask downloadTask, int pauseToState) {
        GLog.i("pause a download task. ToStatus:" + pauseToState + DownloadUtils.generateDownloadTaskLog(downloadTask));
        if (binder != null) {
            binder.pauseDownloadTask(downloadTask, pauseToState);
            // The task's notification is dismissed only when the target state equals
            // PAUSED_NO_WIFI, and only while bound.
            if (pauseToState == DownloadTaskStatus.PAUSED_NO_WIFI) {
                DownloadCallbacks.onDismissNotificationCallback(downloadTask);
            }
        }
    }

    /**
     * 暂停所有任务
     */
    public void pauseAllDownloadTask() {
        GLog.i("pause all download task.");
        if (binder != null) {
            binder.pauseAllDownloadTask();
        }
    }

    /**
     * 无Wifi时暂停所有任务
     */
    public void pauseAllDownloadTaskByNoWifi() {
        GLog.i("pause all download task by no wifi.");
        if (binder != null) {
            binder.pauseAllDownloadTaskByNoWifi();
        }

    }

    /**
     * 恢复某个任务
     */
    public void resumeDownloadTask(AbstractDownloadTask resumeTask) {
        GLog.i("resume download task. " + DownloadUtils.generateDownloadTaskLog(resumeTask));
        if (binder != null) {
            binder.resumeDownloadTask(resumeTask);
        }
    }

    /**
     * 开始所有下载
     */
    public void startAllDownloadTask() {
        GLog.i("start all download task.");
        if (binder != null) {
            binder.startAllDownloadTask();
        }
    }

    /**
     * 用于删除下载任务
     *
     * @param task 待删除的任务
     */
    public void deleteDownloadTask(AbstractDownloadTask task) {
        GLog.i("delete a download task." + DownloadUtils.generateDownloadTaskLog(task));
        if (task == null)
            return;
        // 状态 4 为已完成
        if (task.getDownloadTaskStatus() == DownloadTaskStatus.COMPLETED) {
            GLog.i("download task is completed.");
            GLog.i("delete a completed download task.");
            if (task.getDownloadTaskStatus() != DownloadTaskStatus.COMPLETED) {
                GLog.w("downloadTask status not completed! Should not delete it!");
                return;
            }
            // Completed tasks are removed here directly from the repository and disk without the
            // service, so this branch works even while unbound.
            TaskRepository.getInstance().delete(task.getBrowserDownloadTaskModel());
            // 类型 3 的任务还需删除分片记录
            if (task.getDownloadTaskType() == 3) {
                TaskRepository.getInstance().deleteSegments(task.getID());
            }
            // The file on disk is removed after its database records.
            FileUtils.deleteFile(new File(task.getDestPath()));
            return;
        }
        GLog.i("download task is not completed.");
        // Unfinished tasks go to the service, which owns running downloads; while unbound the
        // delete does nothing.
        if (binder != null) {
            binder.deleteDownloadTask(task);
        }
    }

    /**
     * 是否有正在下载任务
     */
    public boolean hasDownloadingTask() {
        if (binder == null)
            return false;
        return binder.hasDownloadingTask();
    }

    /**
     * 获取当前下载速度
     */
    public float getTotalDownloadSpeed() {
        // Reports zero speed while unbound.
        if (binder == null)
            return 0;
        return binder.getTotalDownloadSpeed();
    }

    /**
     * 用于获取进度信息
     */
    public int getTotalDownloadPregress() {
        if (binder == null)
            return 0;
        return binder.getTotalDownloadProgress();
    }

    /**
     * 用于界面中是否展示 全部暂停/开始全部
     */
    public boolean[] canShowPauseAllOrStartAllBtn() {
        // While unbound both flags are false, so neither button is shown.
        if (binder == null)
            return new boolean[2];
        return binder.canShowPauseAllOrStartAllBtn();
    }

    public boolean needAutoOpenCompletePage() {
        TaskRepository tasks = TaskRepository.getInstance();
        // True only when no unfinished task remains and at least one completed task exists; an
        // empty repository yields false.
        return !tasks.hasNotCompleteTask() && tasks.hasCompletedTask();
    }

    /**
     * 设置全部完成任务列表需要提示多少下载完成任务没有提示
     */
    public void setUnreadCompleteDownloadCount(int unreadCount) {
        SpUtils.put(DownloadCallbacks.getContext(), "key_complete_download_unread_count", unreadCount);
    }

    // 获取未读的下载完成数量
    public int getUnreadCompleteDownloadCount() {
        // Yields 0 when the key has never been written.
        return (int) SpUtils.get(DownloadCallbacks.getContext(), "key_complete_download_unread_count", 0);
    }

    //设置是否允许后台下载
    public void setAllowDownloadInBackground(boolean allow) {
        SpUtils.put(DownloadCallbacks.getContext(), "key_download_option_background", allow);
    }

    public boolean allowDownloadInBackground() {
        // Background downloading counts as allowed when the key has never been written.
        return (boolean) SpUtils.get(DownloadCallbacks.getContext(), "key_download_option_background", true);
    }

    //默认配置在后台启动下载。
    public void setDefaultAllowDownloadInBackground() {
        // Writes only when the key is absent, so an explicit false chosen earlier is never
        // overwritten.
        if (SpUtils.contains(DownloadCallbacks.getContext(), "key_download_option_background"))
            return;
        setAllowDownloadInBackground(true);
    }

    //设置是否允许无Wifi下载
    public void setAllowDownloadWithoutWifi(boolean allow) {
        SpUtils.put(DownloadCallbacks.getContext(), "key_download_option_allow_no_wifi", allow);
    }

    public boolean allowDownloadWithoutWifi() {
        // Downloading without Wi-Fi counts as disallowed when the key has never been written.
        return (boolean) SpUtils.get(DownloadCallbacks.getContext(), "key_download_option_allow_no_wifi", false);
    }

    //设置是否使用最高质量下载
    public void setDownloadQualityHigh(boolean allow) {
        SpUtils.put(DownloadCallbacks.getContext(), "key_download_option_quality_high", allow);
    }

    public boolean isDownloadQualityHigh() {
        // High quality defaults to off when the key is absent.
        return (boolean) SpUtils.get(DownloadCallbacks.getContext(), "key_download_option_quality_high", false);
    }

    /**
     * 用于计算当前正在下载的任务需要占用的剩余空间
     */
    public long calculateCurrentDownloadingRequiredSpace(String destPath) {
        if (binder != null) {
            return binder.calculateCurrentDownloadingRequiredSpace(destPath);
        }
        // Reports zero required space while unbound.
        return 0;
    }

    /**
     * 通知服务下载失败
     */
    public void onDownloadFailed(AbstractDownloadTask task) {
        if (binder != null) {
            binder.onDownloadFailed(task);
        }
    }

    /**
     * 通知服务下载完成
     */
    public void onDownloadComplete(AbstractDownloadTask task) {
        if (binder != null) {
            binder.onDownloadComplete(task);
        }
    }

    /**
     * 绑定是否成功
     */
    public boolean isBindSuccess() {
        // Reflects the current connection, so it turns false again after onServiceDisconnected.
        return binder != null;
    }

    public String updateDownloadTask(String url) {
        // With no registered matchers there is nothing to update, so null is returned.
        if (urlUpdaters.size() == 0)
            return null;
        for (PageUrlMatcher updater : urlUpdaters) {
            // The first matcher that claims the URL decides the result, even if its update returns
            // null; later matchers are not asked.
            if (updater.checkIsMyPageUrl(url)) {
                return updater.updateDownloadUrl(url);
            }
        }
        return null;
    }
}
