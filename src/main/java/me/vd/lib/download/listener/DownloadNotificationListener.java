package me.vd.lib.download.listener;

import me.vd.lib.download.model.task.AbstractDownloadTask;

/**
 * 下载通知回调
 */
public interface DownloadNotificationListener {
    /**
     * 显示下载通知
     * @param task 下载任务
     */
    void showDownloadNotification(AbstractDownloadTask task);

    /**
     * 取消下载通知
     * @param task 下载任务
     */
    void dismissDownloadNotification(AbstractDownloadTask task);

    /**
     * 记录视频时长
     */
    void recordVideoDuration(String source_url);

    /**
     * 记录下载失败原因
     */
    void recordDownloadFailedWithReason(String ext);
}
