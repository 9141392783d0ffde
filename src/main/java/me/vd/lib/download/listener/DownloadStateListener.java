package me.vd.lib.download.listener;

import me.vd.lib.download.model.task.AbstractDownloadTask;

/**
 * 下载状态监听器
 */
public interface DownloadStateListener {
    /**
     * 任务新建
     */
    void onDownloadCreated(AbstractDownloadTask task);

    /**
     * 任务下载中
     */
    void onDownloadStart(AbstractDownloadTask task);

    /**
     * 任务等待中
     */
    void onDownloadWaiting(AbstractDownloadTask task);

    /**
     * 任务已暂停
     */
    void onDownloadPaused(AbstractDownloadTask task);

    /**
     * 任务进度更新
     */
    void onDownloadProgressUpdate(AbstractDownloadTask task);

    /**
     * 任务已完成
     */
    void onDownloadComplete(AbstractDownloadTask task);

    /**
     * 任务已失败
     */
    void onDownloadFailed(AbstractDownloadTask task, int code, String url, Throwable e);

    /**
     * 任务已失效
     */
    void onDownloadInvalid(AbstractDownloadTask task);

    /**
     * 任务被删除
     */
    void onDownloadDeleted(AbstractDownloadTask task);
}
