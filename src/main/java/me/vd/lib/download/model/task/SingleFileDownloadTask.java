/*
 * Runs one URL download through FileDownloader and keeps a BrowserDownloadTask model, its database
 * row and the DownloadCallbacks listeners in step with it. A task is either rebuilt from a stored
 * model or built from DownloadData, which also picks the file type and destination path and
 * inserts a new row. One listener turns start, progress, pause, error and completion events into
 * status, byte and speed updates. An error while not paused for lack of Wi-Fi asks
 * BrowserDownloadManager for a fresh URL on a shared thread pool and restarts with it. Completion
 * runs post-processing on a background thread, then a main-looper Handler sets COMPLETED or ERROR.
 */
package me.vd.lib.download.model.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.vd.lib.download.BrowserDownloadTask;
import me.vd.lib.download.callback.DownloadCallbacks;
import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.db.TaskRepository;
import me.vd.lib.download.model.DownloadData;
import me.vd.lib.download.model.DownloadTaskStatus;
import me.vd.lib.download.utils.DownloadUtils;
import me.vd.lib.download.utils.FileUtils;
import me.vd.lib.download.utils.UrlInfo;
import me.vd.lib.download.utils.filedownloader.BaseDownloadTask;
import me.vd.lib.download.utils.filedownloader.FileDownloadListener;
import me.vd.lib.download.utils.filedownloader.FileDownloader;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.CrashReportUtils;

public class SingleFileDownloadTask extends AbstractDownloadTask {

    /**
     * Minimum spacing in milliseconds between progress callbacks, and so between the database
     * writes and speed samples made in progress().
     */
    final private int TIME_INTERVAL_UPDATE_PROGRESS = 600;
    /**
     * Cleared only inside the no-Wi-Fi branch of onDownloadTaskStart, so starts made while Wi-Fi
     * is connected leave it set and the check runs again on a later start.
     */
    private boolean firstStarted = true;

    /**
     * Message codes sent from the background post-processing to mHandler, which applies the final
     * status on the main thread.
     */
    private final int MSG_DOWNLOAD_SUCCESS = 1;
    private final int MSG_DOWNLOAD_FAIL = 2;

    /**
     * Static, so one cached pool is shared by every task; it is used only to fetch a replacement
     * URL after an error without blocking the listener thread.
     */
    public static ExecutorService executors = Executors.newCachedThreadPool();
    /**
     * Prefix that marks a cookie string as an encoded header list rather than a real Cookie value;
     * getHeaderFormatString writes it and initBaseDownloadTask checks for it.
     */
    public static final String HEADER_START = "header::";

    /**
     * Rebuilds a task from a stored model: the model's URL and cookie set up the download, and no
     * database row is added and no status is changed here.
     */
    public SingleFileDownloadTask(BrowserDownloadTask model) {
        browserDownloadTaskModel = model;
        initBaseDownloadTask(model.getSource_url(), model.getCookie());
    }

    /**
     * Builds a brand-new task from page data, starting at zero transferred bytes with status
     * PENDING, and stores it as a new database row.
     */
    public SingleFileDownloadTask(DownloadData data, int download_type) {
        browserDownloadTaskModel = new BrowserDownloadTask();
        browserDownloadTaskModel.setBytes_total(data.getContentLength());
        browserDownloadTaskModel.setBytes_transferred(0L);
        browserDownloadTaskModel.setFilename(data.getResourceName());
        browserDownloadTaskModel.setSource_url(data.getDownloadUrl());
        browserDownloadTaskModel.setOrig_page_url(data.getWebPageUrl());
        browserDownloadTaskModel.setSource_headers(data.getHeaderString());
        browserDownloadTaskModel.setDownload_type(download_type);
        browserDownloadTaskModel.setCreate_date(new Date(System.currentTimeMillis()));
        browserDownloadTaskModel.setKey(data.getKey());
        // Must come before the destination path is generated, because generateDownloadDestPath
        // reads the file type this sets.
        resolveDownloadFileExt(data.getDownloadUrl(), data.getHeaderString());
        browserDownloadTaskModel.setDest_path(DownloadUtils.generateDownloadDestPath(download_type, browserDownloadTaskModel.getFilename(), browserDownloadTaskModel.getFile_type()));
        String headerCookie = data.getCookie();
        // When the page gave no cookie, the request headers are packed into the cookie field
        // instead, so they survive in the stored model and are replayed on a later rebuild.
        if (headerCookie == null || headerCookie.length() == 0) {
            Map<String, String> headers = data.getDownloadHeaders();
            headerCookie = getHeaderFormatString(headers);
        }
        browserDownloadTaskModel.setCookie(headerCookie);

        initBaseDownloadTask(data.getDownloadUrl(), browserDownloadTaskModel.getCookie());

        browserDownloadTaskModel.setDownload_status(DownloadTaskStatus.PENDING);
        // The task id comes from the FileDownloader task, so the row is inserted only after
        // initBaseDownloadTask has created it.
        browserDownloadTaskModel.setTask_id(baseDownloadTask.getId());

        GLog.i("new SingleFileDownloadTask." + toString());
        mDBManager.addTask(browserDownloadTaskModel);
    }

    /**
     * Encodes headers as HEADER_START followed by key:value pairs joined with ";;"; for example
     * {A=1, B=2} gives "header::A:1;;B:2". Pair order follows the map's iteration order, and a
     * null or empty map gives "" so the caller sends no headers.
     */
    private String getHeaderFormatString(Map<String, String> headers) {
        if (headers == null || headers.size() == 0) {
            return "";
        }
        StringBuilder headerBuilder = new StringBuilder(HEADER_START);
        for (Map.Entry<String, String> headerPair : headers.entrySet()) {
            String key = headerPair.getKey();
            String value = headerPair.getValue();
            headerBuilder.append(key).append(":").append(value).append(";;");
        }
        String headerResult = headerBuilder.toString();
        // Drops the ";;" appended after the last pair; the map is known to be non-empty here, so
        // the string always ends with it.
        return headerResult.substring(0, headerResult.length() - 2);
    }

    private void initBaseDownloadTask(String url, String cookie) {

        // The destination comes from getDestPath(), so the model's dest path must already be set.
        // Progress callbacks are not limited by count but are spaced by
        // TIME_INTERVAL_UPDATE_PROGRESS.
        baseDownloadTask = FileDownloader.getImpl().create(url)
                .setPath(getDestPath())
                .setAutoRetryTimes(5)
                .setCallbackProgressTimes(Integer.MAX_VALUE)
                .setCallbackProgressMinInterval(TIME_INTERVAL_UPDATE_PROGRESS);
        // A cookie that starts with HEADER_START is really an encoded header list made by
        // getHeaderFormatString and is replayed as request headers. Any other cookie value is sent
        // as the Cookie header.
        if (cookie != null && cookie.startsWith(HEADER_START)) {
            String cleanCookie = cookie.substring(HEADER_START.length());
            String[] headerArray = cleanCookie.split(";;");
            if (headerArray.length > 0) {
                for (String header : headerArray) {
                    GLog.d("header line = " + header);
                    try {
                        // Splits at the first colon only, so "X:a:b" gives key "X" and value
                        // "a:b". A piece with no colon gives index -1, and substring then throws;
                        // the catch logs it and skips only that header.
                        int separatorIndex = header.indexOf(':');
                        String key = header.substring(0, separatorIndex);
                        String value = header.substring(separatorIndex + 1);
                        baseDownloadTask.addHeader(key, value);
                    } catch (Exception e) {
                        GLog.e(e.getMessage());
                    }
                }

            }
        } else if (!TextUtils.isEmpty(cookie)) {
            baseDownloadTask.addHeader("Cookie", cookie);
        }
        // Runs on every init so the new FileDownloader task gets the listener; the listener object
        // itself is created only once.
        initFileDownloadListener();
    }

    private void resolveDownloadFileExt(String url, String header) {
        UrlInfo urlInfo = new UrlInfo(url, header);
        final String ext = urlInfo.getExt();
        browserDownloadTaskModel.setFile_type(ext);
        GLog.d("BrowserDownloadTaskType: " + browserDownloadTaskModel.getFile_type());
    }


    /**
     * Creates the shared listener once per object and attaches it to the current baseDownloadTask
     * on each call, so it is re-attached after start() and after a URL replacement.
     */
    private void initFileDownloadListener() {
        if (fileDownloadListener == null) {
            fileDownloadListener = new FileDownloadListener() {
                @Override
                public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // 等待，已经进入下载队列
                    GLog.i("SingleFileDownloadTask Pending");
                }

                @Override
                public void started(BaseDownloadTask task) {
                    // 任务开始
                    GLog.i("SingleFileDownloadTask Started. totalBytes=" + task.getTotalBytes() + ", soFarBytes=" + task.getSoFarBytes());
                    onDownloadTaskStart(task);
                }

                @Override
                public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    GLog.v("SingleFileDownloadTask Progress: soFarBytes=" + soFarBytes + ", totalBytes=" + totalBytes
                            + ", speed=" + task.getSpeed() + ". Overall: " + SingleFileDownloadTask.this.toString());

                    // Each progress event rewrites the model's byte counts and saves the row, so a
                    // stored task can resume with current totals.
                    setDownloadStatus(DownloadTaskStatus.DOWNLOADING);
                    browserDownloadTaskModel.setBytes_total(task.getLargeFileTotalBytes());
                    browserDownloadTaskModel.setBytes_transferred(task.getLargeFileSoFarBytes());
                    mDBManager.updateTask(browserDownloadTaskModel);

                    long currentTimeMillis = System.currentTimeMillis();
                    // Bytes per second since the previous sample, whose baseline is set in
                    // onDownloadTaskStart; for example 300000 new bytes over 600 ms gives 500000.
                    // A drop in the byte count gives a negative value, which is clamped to 0.
                    float downloadSpeed = 1000f * (getDownloadedBytes() - mLastDownloadBytes) / (currentTimeMillis - mLastDownloadTimeMillis);
                    if (downloadSpeed < 0) {
                        downloadSpeed = 0f;
                    }
                    setDownloadSpeed(downloadSpeed);
                    DownloadCallbacks.onDownloadProgressUpdateCallback(SingleFileDownloadTask.this);

                    // Advances the baseline so the next sample measures only the bytes gained
                    // since this event.
                    mLastDownloadBytes = getDownloadedBytes();
                    mLastDownloadTimeMillis = currentTimeMillis;
                }

                @Override
                public void completed(BaseDownloadTask task) {
                    // 已下载完
                    GLog.i("SingleFileDownloadTask Completed: " + task.getUrl()
                            + ", path: " + SingleFileDownloadTask.this.getDestPath() + ", desPath: " + SingleFileDownloadTask.this.getDestPath()
                            + ", NeedModifyFileInfo: " + isNeedModifyFileInfo());

                    setDownloadSpeed(task.getSpeed());
                    // A negative total means the length was unknown, so the bytes actually
                    // received become the total.
                    if (getTotalBytes() < 0) {
                        setTotalBytes(task.getLargeFileSoFarBytes());
                    }
                    mDBManager.updateTask(browserDownloadTaskModel);

                    // Status stays as it is here; COMPLETED is set only by mHandler after
                    // post-processing succeeds.
                    startMoveFileOnComplete();
                }


                @Override
                public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // 暂停下载
                    final int status = getDownloadTaskStatus();
                    GLog.i("SingleFileDownloadTask Paused. status=" + status);
                    // Keeps PAUSED_NO_WIFI and PENDING as they are, so a pause from the Wi-Fi
                    // check or a queued task is not stored as an ordinary user pause.
                    if (status != DownloadTaskStatus.PAUSED_NO_WIFI && status != DownloadTaskStatus.PENDING) {
                        setDownloadStatus(DownloadTaskStatus.PAUSED);
                    }
                    mDBManager.updateTask(browserDownloadTaskModel);
                    DownloadCallbacks.onDownloadPausedCallback(SingleFileDownloadTask.this);
                }

                @Override
                public void error(BaseDownloadTask task, Throwable e) {
                    // 下载异常
                    GLog.w("SingleFileDownloadTask error. status=" + getDownloadTaskStatus() + ", "
                            + CrashReportUtils.getCrashReport(e));
                    // Errors during a no-Wi-Fi pause change nothing and start no URL refresh.
                    if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
                        setDownloadStatus(DownloadTaskStatus.ERROR);
                        setDownloadSpeed(0);
                        mDBManager.updateTask(browserDownloadTaskModel);
                        DownloadCallbacks.onDownloadFailedCallback(SingleFileDownloadTask.this, task.getId(), task.getTargetFilePath(), e);
                        // start new executor thread to request the newest download url
                        executors.submit(() -> replaceDownloadUrlAndStart(BrowserDownloadManager.getInstance().updateDownloadTask(browserDownloadTaskModel.getOrig_page_url())));
                    }
                }

                @Override
                public void warn(BaseDownloadTask task) {
                }
            };
        }

        if (baseDownloadTask != null) {
            baseDownloadTask.setListener(fileDownloadListener);
        }
    }

    /**
     * Synchronized so that refreshes submitted to the pool by several errors run one at a time. It
     * does nothing for an empty URL or one equal to the current URL, which leaves the task in
     * ERROR and stops the same URL from being retried here.
     */
    private synchronized void replaceDownloadUrlAndStart(String newDownloadUrl) {
        if (!TextUtils.isEmpty(newDownloadUrl) && !newDownloadUrl.equals(browserDownloadTaskModel.getSource_url())) {
            // The replacement URL is set before super.start() so the restart uses it; the model
            // then takes the new URL and the replacement id and is saved through TaskRepository.
            baseDownloadTask.setReplaceUrl(newDownloadUrl);
            super.start();
            browserDownloadTaskModel.setSource_url(newDownloadUrl);
            browserDownloadTaskModel.setTask_id(baseDownloadTask.getReplaceId());
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
            initFileDownloadListener();
        }
    }

    /**
     * Byte count and time of the last speed sample; both are reset on each start so the first
     * progress event measures from the start.
     */
    private long mLastDownloadBytes;
    private long mLastDownloadTimeMillis;

    private void onDownloadTaskStart(BaseDownloadTask task) {
        if (task == null) {
            return;
        }
        setDownloadStatus(DownloadTaskStatus.DOWNLOADING);
        browserDownloadTaskModel.setBytes_total(task.getLargeFileTotalBytes());
        browserDownloadTaskModel.setBytes_transferred(task.getLargeFileSoFarBytes());
        mDBManager.updateTask(browserDownloadTaskModel);
        // The speed baseline is set after the start callback and before the Wi-Fi check, so even a
        // task paused at once has a valid baseline if it resumes.
        DownloadCallbacks.onDownloadStartCallback(SingleFileDownloadTask.this);

        mLastDownloadTimeMillis = System.currentTimeMillis();
        mLastDownloadBytes = task.getLargeFileSoFarBytes();

        // The wifi check runs only on the first start of this object. Without wifi, a download the
        // user has not allowed is paused with status 3 and the user is notified; resumes skip it.
        if (firstStarted && !DownloadUtils.wifiIsConnected()) {
            boolean allow = BrowserDownloadManager.getInstance().allowDownloadWithoutWifi();
            if (!allow) {
                BrowserDownloadManager.getInstance().pauseDownloadTask(this, DownloadTaskStatus.PAUSED_NO_WIFI);
            }
            // Listeners are told whether the download was held back; they are called even when
            // downloading without Wi-Fi is allowed.
            DownloadCallbacks.onNoWifiWhenCreateNewDownloadCallback(!allow);
            firstStarted = false;
        }
    }

    @Override
    public String getDownloadUrl() {
        return baseDownloadTask.getUrl();
    }

    @Override
    public int getTaskID() {
        return baseDownloadTask.getId();
    }

    @Override
    public float getPercentage() {
        // An unknown or zero total gives 0 rather than NaN or Infinity.
        long total = baseDownloadTask.getLargeFileTotalBytes();
        // A fraction rather than a percent: 250 of 1000 bytes gives 0.25.
        return total <= 0 ? 0f : (float) baseDownloadTask.getLargeFileSoFarBytes() / (float) total;
    }

    @Override
    public void start() {
        GLog.i("SingleFileDownloadTask start.");
        // A task stored as COMPLETED whose file still exists is not downloaded again.
        // Post-processing runs once more instead, which sets COMPLETED again and adds to the
        // unread count again.
        if (browserDownloadTaskModel != null && browserDownloadTaskModel.getDownload_status() == DownloadTaskStatus.COMPLETED) {
            File destFile = new File(getDestPath());
            if (destFile.exists()) {
                GLog.i("download has completed. start move file.");
                setDownloadStatus(DownloadTaskStatus.DOWNLOADING);
                DownloadCallbacks.onDownloadStartCallback(this);
                startMoveFileOnComplete();
                return;
            }
        }
        GLog.i("download not completed. start download.");
        // The listener is attached after super.start(), which covers a baseDownloadTask recreated
        // by the superclass.
        super.start();
        initFileDownloadListener();
    }

    @Override
    public void pause() {
        // The superclass pause runs first; the status, row and callback then follow whatever
        // status the task holds at that moment.
        super.pause();
        if (browserDownloadTaskModel != null) {
            // A status 3 (no-Wi-Fi) pause is not turned into an ordinary pause.
            if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
                setDownloadStatus(DownloadTaskStatus.PAUSED);
            }
            mDBManager.updateTask(browserDownloadTaskModel);
            DownloadCallbacks.onDownloadPausedCallback(SingleFileDownloadTask.this);
        }
    }


    /**
     * Bound to the main looper, so the final status change, the database write and the callbacks
     * run on the UI thread. Returning false lets Handler's own handleMessage run, and that method
     * does nothing here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_SUCCESS:
                    GLog.i("SingleFileDownloadTask Completed. Path: " + SingleFileDownloadTask.this.getDestPath());
                    // Downloads whose type maps to the "video" category are stored with file type
                    // "gdv" before COMPLETED is saved, so the stored row carries the new type.
                    if (FileUtils.getFileType(getFileType()).equals("video")) {
                        GLog.i("is video type. set file type to gdv");
                        setFileType("gdv");
                        // 需要记录视频时长
                        DownloadCallbacks.onRecordVideoDuration(getDestPath());
                    }
                    SingleFileDownloadTask.this.setDownloadStatus(DownloadTaskStatus.COMPLETED);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    DownloadCallbacks.onDownloadCompleteCallback(SingleFileDownloadTask.this);
                    break;

                case MSG_DOWNLOAD_FAIL:
                    setDownloadStatus(DownloadTaskStatus.ERROR);
                    setDownloadSpeed(0);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    DownloadCallbacks.onDownloadFailedCallback(SingleFileDownloadTask.this);
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    private void startMoveFileOnComplete() {
        // AsyncTask.execute queues the work on AsyncTask's shared serial executor, so
        // post-processing of several tasks runs one at a time off the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GLog.i("Start move file on complete. destPath: " + getDestPath());
                try {
                    // if task type is music, we have to add music artist and album
                    if (getDownloadTaskType() == 2 && isNeedModifyFileInfo()) {
                        DownloadUtils.modifyMusicInfo(SingleFileDownloadTask.this, getFilename(),
                                getAudioArtist(), getAudioAlbum()
                        );
                    }
                    GLog.i("Move file success!!");
                    // The unread count is raised before the success message is posted, so it is
                    // already counted when COMPLETED is set. Any exception in this block skips it
                    // and posts MSG_DOWNLOAD_FAIL.
                    addCompleteUnreadCount();
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
                } catch (Exception e) {
                    GLog.e("SingleFileDownloadTask moveFileOnComplete exception. " + CrashReportUtils.getCrashReport(e));
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                }
            }
        });
    }
}
