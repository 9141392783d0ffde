package me.vd.lib.download.listener;

/**
 * 非WIFI回调
 */
public interface NoWifiListener {
    /**
     * 开始下载前的网络检查
     */
    void onNoWifiWhenCreateNewDownload(boolean isHlsTask);
    /**
     * 非WIFI环境下,是否继续下载
     */
    void onNoWifiStillContinue();

    /**
     * 无WIFI环境下,是否暂停下载
     */
    void onNoWifiPauseDownload();
}
