/*
 * Chooses the folder under which the engine saves, preferring external cache storage.
 */
package me.vd.lib.download.utils.filedownloader.util;

import android.content.Context;

import java.io.File;

import me.vd.lib.download.utils.filedownloader.FileDownloader;

public class DownloadStorage {

    /**
     * The engine's root folder: the external cache dir, or the internal one when there is no
     * external storage.
     */
    public static String getDefaultSaveRootPath() {
        // FileDownloader.init must have run first: before it this context is null and the next
        // line throws NullPointerException.
        Context context = FileDownloader.getContext();
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }
}
