/*
 * Routes download-engine events to listeners through static methods. initDownloadLib must run
 * first: it stores the context and opens the database. It also starts FileDownloader, and in the
 * main process the browser download manager. Then it creates the three listener lists and sets
 * default storage paths. Most public on...Callback methods log and then hand a private dispatch
 * method to the app manager's runOnUiThread, which calls every listener of one kind. Several task
 * dispatches then raise show or dismiss notification events for the action listeners, and
 * completion and failure also reach BrowserDownloadManager.
 */
package me.vd.lib.download.callback;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.db.DbManager;
import me.vd.lib.download.listener.DownloadNotificationListener;
import me.vd.lib.download.listener.DownloadStateListener;
import me.vd.lib.download.listener.NoWifiListener;
import me.vd.lib.download.model.DownloadTaskStatus;
import me.vd.lib.download.model.task.AbstractDownloadTask;
import me.vd.lib.download.utils.DownloadUtils;
import me.vd.lib.download.utils.filedownloader.FileDownloader;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.AppUtils;

/**
 * Encapsulates async callbacks.
 */
public final class DownloadCallbacks {

    /**
     * Set by initDownloadLib and kept for the life of the process; getContext returns null until
     * then.
     */
    private static Context appContext;

    /**
     * Receives per-task lifecycle events. All three lists stay null until initDownloadLib creates
     * them.
     */
    private static List<DownloadStateListener> downloadTaskListeners;
    /**
     * Receives the no-Wi-Fi continue, pause and new-download events, none of which carry a task.
     */
    private static List<NoWifiListener> downloadStatusListeners;
    /**
     * Receives show and dismiss notification requests plus the two record events keyed by video
     * id.
     */
    private static List<DownloadNotificationListener> downloadActionListeners;

    /**
     * Defaults built by initDownloadLib end in a separator, so a file name can be appended
     * directly.
     */
    private static String videoDownloadPath;
    private static String audioDownloadPath;
    private static String fileDownloadPath;

    /**
     * The database and downloader are set up before the lists are created, so if DbManager.init or
     * FileDownloader.init throws, the lists stay null. Calling this again replaces the lists with
     * empty ones and drops every registered listener.
     */
    public static void initDownloadLib(Context context, boolean isMainProcess) {
        GLog.i("initDownloadLib. isCurrentMainProcess: " + isMainProcess);

        appContext = context;

        DbManager.init(appContext);

        FileDownloader.init(appContext);
        // Other processes still get the database and FileDownloader but never initialise
        // BrowserDownloadManager here.
        if (isMainProcess) {
            BrowserDownloadManager.init(appContext);
        }

        downloadTaskListeners = new CopyOnWriteArrayList<>();
        downloadStatusListeners = new ArrayList<>();
        downloadActionListeners = new ArrayList<>();

        try {
            // If getExternalFilesDir returns null, the NullPointerException is swallowed and the
            // three paths keep their earlier values. Example: for a files dir of /x, the video
            // path becomes /x/GDownload/video/.
            String fileDir = appContext.getExternalFilesDir(null).getAbsolutePath();
            videoDownloadPath = fileDir + File.separator + "GDownload" + File.separator + "video" + File.separator;
            audioDownloadPath = fileDir + File.separator + "GDownload" + File.separator + "audio" + File.separator;
            fileDownloadPath = fileDir + File.separator + "GDownload" + File.separator + "files" + File.separator;
        } catch (Exception ignored) {
        }
    }

    /**
     * A path set before initDownloadLib is overwritten there whenever the external files dir can
     * be read; the value is stored as given.
     */
    public static void setVideoDownloadPath(String videoDownloadPath) { DownloadCallbacks.videoDownloadPath = videoDownloadPath; }
    public static void setAudioDownloadPath(String audioDownloadPath) { DownloadCallbacks.audioDownloadPath = audioDownloadPath; }
    public static void setFileDownloadPath(String fileDownloadPath) { DownloadCallbacks.fileDownloadPath = fileDownloadPath; }

    public static String getVideoDownloadPath() { return videoDownloadPath; }
    public static String getAudioDownloadPath() { return audioDownloadPath; }
    public static String getFileDownloadPath() { return fileDownloadPath; }

    public static Context getContext() { return appContext; }

    /**
     * A null listener is ignored, and so is one registered before initDownloadLib creates the
     * list. Adding the same listener twice makes it receive each event twice.
     */
    public static void registerDownloadTaskListener(DownloadStateListener downloadListener) {
        if (downloadListener != null) {
            GLog.d("register a download listener: " + downloadListener.getClass());
            if (downloadTaskListeners != null) {
                downloadTaskListeners.add(downloadListener);
            }
        }
    }

    /**
     * List.remove drops only the first equal entry, so a listener added twice needs two calls.
     */
    public static void unregisterDownloadTaskListener(DownloadStateListener downloadListener) {
        if (downloadListener != null) {
            GLog.d("unregister a download listener: " + downloadListener.getClass());
            downloadTaskListeners.remove(downloadListener);
        }
    }

    /**
     * Unlike registerDownloadTaskListener, this does not check that the list exists, so
     * initDownloadLib must have run. Duplicates are kept.
     */
    public static void registerDownloadStatusListener(NoWifiListener downloadStatusListener) {
        if (downloadStatusListener != null) {
            GLog.d("register a download status listener: " + downloadStatusListener.getClass());
            downloadStatusListeners.add(downloadStatusListener);
        }
    }

    /**
     * Removes only the first entry equal to the argument.
     */
    public static void unregisterDownloadStatusListener(NoWifiListener downloadStatusListener) {
        if (downloadStatusListener != null) {
            GLog.d("unregister a download status listener: " + downloadStatusListener.getClass());
            downloadStatusListeners.remove(downloadStatusListener);
        }
    }

    /**
     * Needs the list from initDownloadLib; duplicates are kept and would get every notification
     * request twice.
     */
    public static void registerDownloadActionListener(DownloadNotificationListener downloadActionListener) {
        if (downloadActionListener != null) {
            GLog.d("register a download action listener: " + downloadActionListener.getClass());
            downloadActionListeners.add(downloadActionListener);
        }
    }

    /**
     * Removes only the first entry equal to the argument.
     */
    public static void unregisterDownloadActionListener(DownloadNotificationListener downloadActionListener) {
        if (downloadActionListener != null) {
            GLog.d("unregister a download action listener: " + downloadActionListener.getClass());
            downloadActionListeners.remove(downloadActionListener);
        }
    }

    /**
     * Every dispatch iterates the live list on the UI thread. The state listener list is
     * copy-on-write, so a state listener may register or unregister from inside its own callback.
     * A status or action listener that does so changes the list mid-loop and causes a
     * ConcurrentModificationException.
     */
    public static void onDownloadCreatedCallback(final AbstractDownloadTask downloadTask) {
        GLog.d("onDownloadCreatedCallback. " + DownloadUtils.generateDownloadTaskLog(downloadTask));
        // The log line is written on the caller's thread; listener delivery goes through
        // runOnUiThread and may happen after this method returns.
        AppUtils.getAppManager().runOnUiThread(() -> dispatchDownloadCreated(downloadTask));
    }

    private static void dispatchDownloadCreated(AbstractDownloadTask downloadTask) {
        for (DownloadStateListener downloadListener : downloadTaskListeners) {
            downloadListener.onDownloadCreated(downloadTask);
        }
    }

    public static void onDownloadWaitingCallback(final AbstractDownloadTask downloadTask) {
        GLog.d("onDownloadWaitingCallback." + DownloadUtils.generateDownloadTaskLog(downloadTask));
        AppUtils.getAppManager().runOnUiThread(() -> dispatchDownloadWaiting(downloadTask));
    }

    private static void dispatchDownloadWaiting(AbstractDownloadTask downloadTask) {
        for (DownloadStateListener downloadListener : downloadTaskListeners) {
            downloadListener.onDownloadWaiting(downloadTask);
        }
        // The status is read when the dispatch runs, not when the event was raised; only a task
        // still PENDING gets a notification.
        if(downloadTask.getDownloadTaskStatus() == DownloadTaskStatus.PENDING) {
            onShowNotificationCallback(downloadTask);
        }
    }

    public static void onDownloadStartCallback(final AbstractDownloadTask downloadTask) {
        GLog.d("onDownloadStartCallback." + DownloadUtils.generateDownloadTaskLog(downloadTask));
        AppUtils.getAppManager().runOnUiThread(() -> dispatchDownloadStart(downloadTask));
    }

    private static void dispatchDownloadStart(AbstractDownloadTask downloadTask) {
        for (DownloadStateListener downloadListener : downloadTaskListeners) {
            downloadListener.onDownloadStart(downloadTask);
        }
        // The show request goes through runOnUiThread again, so action listeners hear of it only
        // after every state listener has returned.
        onShowNotificationCallback(downloadTask);
    }

    public static void onDownloadProgressUpdateCallback(final AbstractDownloadTask downloadTask) {
        GLog.v("onDownloadProgressUpdateCallback." + DownloadUtils.generateDownloadTaskLog(downloadTask));
        // Logged at verbose level, since this runs for every progress tick.
        AppUtils.getAppManager().runOnUiThread(() -> dispatchDownloadProgressUpdate(downloadTask));
    }

    private static void dispatchDownloadProgressUpdate(AbstractDownloadTask downloadTask) {
        for (DownloadStateListener downloadListener : downloadTaskListeners) {
            downloadListener.onDownloadProgressUpdate(downloadTask);
        }
        // show notification again
        onShowNotificationCallback(downloadTask);
    }

    public static void onDownloadPausedCallback(final AbstractDownloadTask downloadTask) {
        GLog.i("onDownloadPausedCallback." + DownloadUtils.generateDownloadTaskLog(downloadTask));
        AppUtils.getAppManager().runOnUiThread(() -> dispatchDownloadPaused(downloadTask));
    }

    private static void dispatchDownloadPaused(final AbstractDownloadTask downloadTask) {
        for (DownloadStateListener downloadListener : downloadTaskListeners) {
            downloadListener.onDownloadPaused(downloadTask);
        }
        // Only a task actually PAUSED at dispatch time has its notification dismissed; a task
        // already in another state keeps its notification.
        if(downloadTask.getDownloadTaskStatus() == DownloadTaskStatus.PAUSED) {
            // dismiss download notification
            onDismissNotificationCallback(downloadTask);
        }
    }

    public static void onDownloadCompleteCallback(final AbstractDownloadTask downloadTask) {
        GLog.i("onDownloadCompleteCallback." + DownloadUtils.generateDownloadTaskLog(downloadTask));
        AppUtils.getAppManager().runOnUiThread(() -> dispatchDownloadComplete(downloadTask));
    }

    private static void dispatchDownloadComplete(final AbstractDownloadTask downloadTask) {
        for (DownloadStateListener downloadListener : downloadTaskListeners) {
            downloadListener.onDownloadComplete(downloadTask);
        }
        // dismiss download notification
        onDismissNotificationCallback(downloadTask);
        // show notification again
        onShowNotificationCallback(downloadTask);

        // Runs after all state listeners, on the same thread that ran them.
        BrowserDownloadManager.getInstance().onDownloadComplete(downloadTask);
    }

    /**
     * errCode, errMsg and errThrowable are passed unchanged to every state listener.
     */
    public static void onDownloadFailedCallback(final AbstractDownloadTask downloadTask, final int errCode, final String errMsg, final Throwable errThrowable) {
        GLog.i("onDownloadFailedCallback." + DownloadUtils.generateDownloadTaskLog(downloadTask));
        AppUtils.getAppManager().runOnUiThread(() -> dispatchDownloadFailed(downloadTask, errCode, errMsg, errThrowable));
    }

    /**
     * Errors from this overload reach listeners as code 0 with the task's path and a plain
     * exception.
     */
    public static void onDownloadFailedCallback(final AbstractDownloadTask downloadTask) {
        onDownloadFailedCallback(downloadTask, 0, downloadTask.getDestPath(), new Exception("download failed"));
    }

    private static void dispatchDownloadFailed(final AbstractDownloadTask downloadTask, final int errCode, final String errMsg, final Throwable errThrowable) {
        for (DownloadStateListener downloadListener : downloadTaskListeners) {
            downloadListener.onDownloadFailed(downloadTask, errCode, errMsg, errThrowable);
        }
        // dismiss download notification
        onDismissNotificationCallback(downloadTask);

        // show notification again
        onShowNotificationCallback(downloadTask);
        // Runs after all state listeners.
        BrowserDownloadManager.getInstance().onDownloadFailed(downloadTask);
    }

    public static void onDownloadDeletedCallback(final AbstractDownloadTask downloadTask) {
        GLog.i("onDownloadDeletedCallback." + DownloadUtils.generateDownloadTaskLog(downloadTask));
        AppUtils.getAppManager().runOnUiThread(() -> dispatchDownloadDeleted(downloadTask));
    }

    private static void dispatchDownloadDeleted(AbstractDownloadTask downloadTask) {
        for (DownloadStateListener downloadListener : downloadTaskListeners) {
            downloadListener.onDownloadDeleted(downloadTask);
        }
        // dismiss download notification
        onDismissNotificationCallback(downloadTask);
    }

    public static void onDownloadInvalidCallback(final AbstractDownloadTask downloadTask) {
        GLog.i("onDownloadInvalidCallback." + DownloadUtils.generateDownloadTaskLog(downloadTask));
        AppUtils.getAppManager().runOnUiThread(() -> dispatchDownloadInvalid(downloadTask));
    }

    /**
     * Invalid tasks reach the state listeners only: no notification event and no
     * BrowserDownloadManager call.
     */
    private static void dispatchDownloadInvalid(AbstractDownloadTask downloadTask) {
        for (DownloadStateListener downloadListener : downloadTaskListeners) {
            downloadListener.onDownloadInvalid(downloadTask);
        }
    }

    public static void onNoWifiContinueDownloadingCallback() {
        GLog.i("onNoWifiContinueDownloadingCallback.");
        AppUtils.getAppManager().runOnUiThread(DownloadCallbacks::dispatchNoWifiStillContinue);
    }

    private static void dispatchNoWifiStillContinue() {
        for (NoWifiListener downloadStatusListener : downloadStatusListeners) {
            downloadStatusListener.onNoWifiStillContinue();
        }
    }

    public static void onNoWifiPauseDownloadCallback() {
        GLog.i("onNoWifiPauseDownloadCallback.");
        AppUtils.getAppManager().runOnUiThread(DownloadCallbacks::dispatchNoWifiPauseDownload);
    }

    private static void dispatchNoWifiPauseDownload() {
        for (NoWifiListener downloadStatusListener : downloadStatusListeners) {
            downloadStatusListener.onNoWifiPauseDownload();
        }
    }

    public static void onNoWifiWhenCreateNewDownloadCallback(final boolean isCalledWhenProcess) {
        GLog.i("onNoWifiPauseNewDownloadCallback.");
        // isCalledWhenProcess is forwarded unchanged to every status listener.
        AppUtils.getAppManager().runOnUiThread(() -> dispatchNoWifiWhenCreateNewDownload(isCalledWhenProcess));
    }

    private static void dispatchNoWifiWhenCreateNewDownload(boolean isCalledWhenProcess) {
        for (NoWifiListener downloadStatusListener : downloadStatusListeners) {
            downloadStatusListener.onNoWifiWhenCreateNewDownload(isCalledWhenProcess);
        }
    }


    /**
     * Called from the dispatchers above and from outside. Logged at verbose level because progress
     * updates reach it on every tick.
     */
    public static void onShowNotificationCallback(final AbstractDownloadTask downloadTask) {
        GLog.v("onShowNotificationCallback.");
        AppUtils.getAppManager().runOnUiThread(() -> dispatchShowNotification(downloadTask));
    }

    /**
     * Each action listener gets the task as it is when the dispatch runs.
     */
    private static void dispatchShowNotification(AbstractDownloadTask downloadTask) {
        for (DownloadNotificationListener downloadActionListener : downloadActionListeners) {
            downloadActionListener.showDownloadNotification(downloadTask);
        }
    }

    /**
     * Used by the paused, complete, failed and deleted dispatches.
     */
    public static void onDismissNotificationCallback(final AbstractDownloadTask downloadTask) {
        GLog.v("onDismissNotificationCallback.");
        AppUtils.getAppManager().runOnUiThread(() -> dispatchDismissNotification(downloadTask));
    }

    private static void dispatchDismissNotification(AbstractDownloadTask downloadTask) {
        for (DownloadNotificationListener downloadActionListener : downloadActionListeners) {
            downloadActionListener.dismissDownloadNotification(downloadTask);
        }
    }

    public static void onRecordVideoDuration(final String videoId) {
        GLog.i("onRecordVideoDuration.");
        // Record events carry only a video id and go to the action listeners, the same list that
        // handles notifications.
        AppUtils.getAppManager().runOnUiThread(() -> dispatchRecordVideoDuration(videoId));
    }

    private static void dispatchRecordVideoDuration(String videoId) {
        for (DownloadNotificationListener downloadActionListener : downloadActionListeners) {
            downloadActionListener.recordVideoDuration(videoId);
        }
    }

    public static void onRecordDownloadFailed(final String videoId) {
        GLog.i("onRecordDownloadFailed.");
        AppUtils.getAppManager().runOnUiThread(() -> dispatchRecordDownloadFailed(videoId));
    }

    private static void dispatchRecordDownloadFailed(String videoId) {
        for (DownloadNotificationListener downloadActionListener : downloadActionListeners) {
            // Only the video id is passed to each listener.
            downloadActionListener.recordDownloadFailedWithReason(videoId);
        }
    }

    public static void showDownloadNotification(AbstractDownloadTask downloadTask) {
        // Same as calling onShowNotificationCallback directly: it logs and goes through
        // runOnUiThread.
        onShowNotificationCallback(downloadTask);
    }
}
