package me.vd.lib.download.model;

/**
 * Status codes stored on a task; values 0 to 5, and code compares them as plain ints.
 */
public interface DownloadTaskStatus {

    /* 任务等待状态 0 */
    int PENDING = 0;
    /* 任务下载状态 1 */
    int DOWNLOADING = 1;
    /* 任务下载暂停 2 */
    int PAUSED = 2;
    /* 无WiFi网络 3 */
    int PAUSED_NO_WIFI = 3;
    /* 任务下載完成 4 */
    int COMPLETED = 4;
    /* 任务下載錯誤 5*/
    int ERROR = 5;
}
