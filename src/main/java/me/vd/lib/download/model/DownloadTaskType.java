package me.vd.lib.download.model;

/**
 * Task type codes, 1 to 7; 0 is not used here, so getters return it when the type is unknown.
 */
public interface DownloadTaskType {

    /* 单视频下载 1 */
    int SINGLE_VIDEO = 1;
    /* 单音乐下载  2 */
    int SINGLE_MUSIC = 2;
    /* HLS 下载  3 */
    int HLS_VIDEO = 3;
    /* 单文件下载 4 */
    int SINGLE_FILE = 4;
    /* 单APK下载 5 */
    int SINGLE_APK = 5;
    /* 单图片下载 6 */
    int SINGLE_PICTURE = 6;
    /* 多文件下載 7*/
    int MULTI_FILE = 7;
}
