/*
 * Singleton that forwards to WriteSpeedController's static setters. FileDownloadManager calls the
 * same two statics, so a cap set through either class is cleared by either, and the last call
 * wins.
 */
package me.vd.lib.download.utils.filedownloader;

import me.vd.lib.download.utils.WriteSpeedController;

/**
 * Limits how fast the engine writes downloads (e.g. while a video plays). The engine runs in the
 * app process, so this sets the process-wide {@link WriteSpeedController}.
 */
public class FileDownloadServiceProxy {

    private static final FileDownloadServiceProxy INSTANCE = new FileDownloadServiceProxy();

    public static FileDownloadServiceProxy getImpl() {
        return INSTANCE;
    }

    public void setWriteContriol(long bytesPerSecond) {
        WriteSpeedController.setWriteSpeed(bytesPerSecond);
    }

    public void clearWriteConrol() {
        WriteSpeedController.clearWriteSpeed();
    }
}
