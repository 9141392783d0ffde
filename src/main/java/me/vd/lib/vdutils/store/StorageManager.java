/*
 * One shared instance holds two path strings that stay empty until the static init runs, so
 * earlier getter calls return an empty string. hasSetStorageLocation then checks and, if needed,
 * creates the download folder on disk. parseContentLength is a standalone helper on the same
 * instance.
 */
package me.vd.lib.vdutils.store;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Where the app keeps its files: the root folder (logs go to root + "log/") and the download
 * folder under it (callers append "video/", "picture/", "audio/"). Both paths end with "/".
 */
public final class StorageManager {
    private static final StorageManager INSTANCE = new StorageManager();

    /**
     * Empty until init; hasSetStorageLocation treats empty as not set.
     */
    private String currentGodapRootPath = "";
    private String downloadDirPath = "";

    private StorageManager() {
    }

    public static StorageManager getInstance() {
        return INSTANCE;
    }

    /**
     * The root is the app's external files folder, or its internal files folder when there is no
     * external storage.
     */
    public static void init(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, which triggers the
        // fallback.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        // Example: a root of /x/files gives /x/files/ and /x/files/GDownload/.
        INSTANCE.currentGodapRootPath = root.getAbsolutePath() + "/";
        INSTANCE.downloadDirPath = INSTANCE.currentGodapRootPath + "GDownload/";
    }

    public String getCurrentGodapRootPath() {
        return currentGodapRootPath;
    }

    public String getDownloadDirPath() {
        return downloadDirPath;
    }

    /**
     * True once init has set a download folder that exists or can be created.
     */
    public boolean hasSetStorageLocation() {
        if (TextUtils.isEmpty(downloadDirPath)) {
            return false;
        }
        File dir = new File(downloadDirPath);
        // mkdirs also creates missing parents; a failed creation returns false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * A Content-Length header value in bytes; missing or unparsable gives 0.
     */
    public long parseContentLength(String contentLength) {
        if (TextUtils.isEmpty(contentLength)) {
            return 0;
        }
        try {
            // Trim accepts surrounding blanks, so " 123 " gives 123. A negative value such as "-5"
            // parses and is returned as -5.
            return Long.parseLong(contentLength.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
