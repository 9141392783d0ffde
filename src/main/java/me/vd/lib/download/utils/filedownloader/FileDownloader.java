/*
 * Process-wide singleton: init stores the application context, and create hands each new task this
 * engine, whose client and thread pool all tasks then share.
 */
package me.vd.lib.download.utils.filedownloader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * The download engine: creates {@link BaseDownloadTask}s that transfer over one OkHttp client on
 * a shared thread pool.
 */
public class FileDownloader {

    private static final FileDownloader INSTANCE = new FileDownloader();
    private static Context appContext;

    final OkHttpClient client = new OkHttpClient();
    /**
     * A cached pool starts a new thread when no idle one is free and reuses idle ones, so the pool
     * size puts no limit on concurrent downloads.
     */
    final ExecutorService executor = Executors.newCachedThreadPool();

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return appContext;
    }

    public static FileDownloader getImpl() {
        return INSTANCE;
    }

    public BaseDownloadTask create(String url) {
        return new BaseDownloadTask(this, url);
    }
}
