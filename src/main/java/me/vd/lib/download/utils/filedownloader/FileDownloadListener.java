/*
 * Abstract callback set for one download task: subclasses must implement every callback except
 * started, whose empty body makes it optional. Byte counts are int, so they hold at most
 * Integer.MAX_VALUE bytes, just under 2 GiB.
 */
package me.vd.lib.download.utils.filedownloader;

/**
 * Callbacks of one {@link BaseDownloadTask}: pending -> started -> progress... -> completed, or
 * paused / error. They run on the main thread unless the task was set to sync callbacks, in which
 * case they run on the download thread.
 */
public abstract class FileDownloadListener {

    protected abstract void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected void started(BaseDownloadTask task) {
    }

    protected abstract void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void completed(BaseDownloadTask task);

    protected abstract void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void error(BaseDownloadTask task, Throwable e);

    protected abstract void warn(BaseDownloadTask task);
}
