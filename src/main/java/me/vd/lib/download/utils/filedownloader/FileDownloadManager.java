/*
 * Singleton whose two calls set or clear the static write-speed cap in WriteSpeedController, so
 * the cap holds for every download in the process until it is cleared.
 */
package me.vd.lib.download.utils.filedownloader;

import me.vd.lib.download.utils.WriteSpeedController;

/**
 * Write-speed limit of the engine, as {@link FileDownloadServiceProxy}.
 */
public class FileDownloadManager {

    private static final FileDownloadManager INSTANCE = new FileDownloadManager();

    public static FileDownloadManager getImpl() {
        return INSTANCE;
    }

    public void setWriteContriol(long bytesPerSecond) {
        WriteSpeedController.setWriteSpeed(bytesPerSecond);
    }

    public void clearWriteConrol() {
        WriteSpeedController.clearWriteSpeed();
    }
}
