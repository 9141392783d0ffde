/*
 * Downloads a segmented stream for one browser download record. It fetches a playlist manifest
 * and, from a master list, picks a variant and an optional audio rendition. The segment URLs
 * become FileDownloader tasks, each persisted as a DownloadTaskSegment row. A single shared
 * listener runs the segments one after another: a finished segment starts the first unfinished one
 * in list order unless a pause is in effect, and when none remain the merge runs on a background
 * thread. Merging concatenates the video and audio segments, decrypting them first when an AES key
 * was found, then converts the result to MP4 through MediaExtractor and mp4parser, or else muxes
 * or moves the merged file. Pause and merge cancellation are coordinated through the
 * mHasTriggeredPause and mIsmergingFiles flags, and merge results reach the main thread through
 * mHandler.
 */
package me.vd.lib.download.model.task;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.vd.lib.download.BrowserDownloadTask;
import me.vd.lib.download.DownloadTaskSegment;
import me.vd.lib.download.callback.DownloadCallbacks;
import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.model.DownloadData;
import me.vd.lib.download.model.DownloadTaskStatus;
import me.vd.lib.download.utils.DownloadUtils;
import me.vd.lib.download.utils.FileUtils;
import me.vd.lib.download.utils.muxer.Mp4Muxer;
import me.vd.lib.download.utils.filedownloader.BaseDownloadTask;
import me.vd.lib.download.utils.filedownloader.FileDownloadListener;
import me.vd.lib.download.utils.filedownloader.FileDownloader;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.AppUtils;
import me.vd.lib.vdutils.utils.CrashReportUtils;
import me.vd.lib.search.history.util.StringUtils;

import org.mp4parser.muxer.Movie;

/**
 * Keeps its persistent state in browserDownloadTaskModel and in one DownloadTaskSegment row per
 * segment, both written through mDBManager as the state changes, so a task rebuilt from a stored
 * record can continue with the segments it already has.
 */
public class DASHDownloadTask extends AbstractDownloadTask {

    /**
     * Segment files are named filename + index + EXT_M4S for video and filename + index +
     * EXT_M4S_AUDIO for audio. The same suffixes without an index name the merged outputs, and
     * each segment's file_type column stores its suffix so merging can tell video from audio.
     */
    private final String EXT_M3U8 = ".m3u8";
    private final String EXT_M4S = ".m4s";
    private final String EXT_M4S_AUDIO = ".m4s_audio";
    private final String EXT_AAC = ".aac";
    private final String EXT_H264 = ".h264";
    private final String EXT_KEY = ".key";
    private final String FILE_TYPE_M4S = "ts";
    private final String FILE_TYPE_MP4 = "mp4";
    /**
     * #EXT-X-KEY has ten characters, which is the 10 that resolveM3u8AESInfo adds to its index;
     * EXT_TAG_X bounds the key attributes at the next tag.
     */
    private final String EXT_TAG_X = "#EXT-X";
    private final String EXT_TAG_KEY = "#EXT-X-KEY";
    private final String ENCRIPTION_AES_128 = "AES-128";
    private final int AES_IV_LENGTH = 34; // 0x00000000000000000000000000000000 => length = 2 + 32

    /**
     * Holds the latest manifest download so pause() can stop it; when a master list launches both
     * a video and an audio sub-playlist, the second assignment replaces the first.
     */
    private BaseDownloadTask mM3u8DownloadTask;
    /**
     * Segment URLs waiting to become tasks. start() builds tasks from this list when the record
     * has no sub tasks, and clearCacheData nulls it before the manifest is read again.
     */
    private List<String> mDownloadUrls;
    /**
     * Kept in step with mSegmentList: task creation appends one task and one segment per URL in
     * the same order, and a segment's sub_task_id is matched against a task's getId() to find its
     * download. Copy-on-write lets listener callbacks iterate while other threads add to the lists
     * or swap them.
     */
    private CopyOnWriteArrayList<BaseDownloadTask> mBaseDownloadTaskList;
    private CopyOnWriteArrayList<DownloadTaskSegment> mSegmentList;
    /**
     * Segment that listener callbacks write progress and status into;
     * checkAndRecordCurrentDownloadingSegment sets it from a FileDownloader task id.
     */
    private DownloadTaskSegment mCurrentDownloadingTaskSegment;
    /**
     * Set when merging begins and cleared by pause(). The decrypt, merge and conversion steps poll
     * it to abandon their work, and mHandler ignores a merge result once it is false.
     */
    private boolean mIsmergingFiles;

    /**
     * Byte count and time of the previous progress report, the baseline for the speed computed in
     * progress().
     */
    private long mLastDownloadBytes;
    private long mLastDownloadTimeMillis;
    /**
     * Start of the current timing span. It is set when a segment starts and advanced by
     * calculateConsumedTimeInterval, so each span is added to the consumed time once.
     */
    private long mLastConsumedTimeMillis;
    /**
     * Static, so the 600 ms throttle on UI progress updates is shared by every instance of this
     * class rather than kept per task.
     */
    private static long mLastDownloadUpdateProgressTimeMillis;
    /**
     * True from pause() until its background pass has finished and slept 200 ms. While it is set,
     * progress() pauses any segment that reports, and completed() does not start the next one.
     */
    private boolean mHasTriggeredPause;

    /**
     * Defaults passed to variant selection in resolveMPDFile; getDefaultBandwidth picks one
     * according to the download quality setting.
     */
    private final long MIN_BANDWIDTH_LOW = 460560;
    private final long MIN_BANDWIDTH_HIGH = 2149280;
    /**
     * Minimum milliseconds between FileDownloader progress callbacks for a segment task.
     */
    private final int TIME_INTERVAL = 600;
    /**
     * Minimum milliseconds between progress callbacks to the UI; reports in between refresh only
     * the notification.
     */
    private final int TIME_INTERVAL_UPDATE_PROGRESS = 600;

    /**
     * Cleared only after a started() callback that finds no Wi-Fi, so the no-Wi-Fi prompt is shown
     * at most once per instance.
     */
    private boolean firstStarted = true;
    /**
     * Bit rate read from the master list for the chosen variant; it stays zero until
     * updateBandWidth runs.
     */
    private long bandwidth = 0L;

    /**
     * State for one sub-playlist from a master list. Its absolute URL is set when the download
     * begins, and the saved path and segment URLs arrive once that playlist has been resolved.
     */
    class HLSDownloadInfo {
        String m3u8Url;
        String filePath;
        List<String> downloadUrls;

        private HLSDownloadInfo() {}

        public void updateDownloadInfos(String filePath, List<String> downloadUrls) {
            this.filePath = filePath;
            this.downloadUrls = downloadUrls;
        }

        /**
         * A sub-playlist counts as done once both its file path and its segment URL list are
         * present; the URL list itself may be empty.
         */
        public boolean isComplete() {
            return this.filePath != null && this.downloadUrls != null;
        }
    }

    /**
     * Volatile because the video and audio sub-playlists may finish on different threads, and each
     * completion reads both fields in updateHLSDownloadInfo. A null video info means no master
     * list is being resolved.
     */
    private volatile HLSDownloadInfo mVideoHLSDownloadInfo;
    private volatile HLSDownloadInfo mAudioHLSDownloadInfo;

    /**
     * Builds a new record from a ready list of segment URLs; a null or empty list returns before
     * any model or list is made. The model gets no source URL, and start() goes straight to
     * creating segment tasks from mDownloadUrls.
     */
    public DASHDownloadTask(List<String> downloadUrl, String origPage, String filename, String cookie) {
        if (downloadUrl == null || downloadUrl.size() == 0) {
            return;
        }
        GLog.i("HLSDownloadTask Constructor. URL size: " + downloadUrl.size() + ", origPageUrl: " + origPage + ", fileName: " + filename);
        initBrowserDownloadTaskModel(null, origPage, filename, cookie);
        initBaseDownloadTaskList();
        mDownloadUrls = downloadUrl;

    }

    /**
     * Rebuilds a task from a stored record without inserting a new one; segment tasks are
     * recreated from the database unless the record is already completed.
     */
    public DASHDownloadTask(BrowserDownloadTask downloadTask) {
        this.browserDownloadTaskModel = downloadTask;
        GLog.i("HLSDownloadTask Constructor from downloadTask. ID=" + downloadTask.getId()
                + ", status=" + downloadTask.getDownload_status() + ", downloadUrl=" + downloadTask.getSource_url()
                + ", origPageUrl=" + downloadTask.getOrig_page_url()
                + ", fileName=" + downloadTask.getFilename() + ", Time=" + downloadTask.getCreate_date());
        initBaseDownloadTaskList();
        initDownloadTaskListFromDB(downloadTask);
    }

    /**
     * Creates a new record from a single manifest URL; the empty URL list makes start() fetch and
     * resolve that manifest.
     */
    public DASHDownloadTask(DownloadData downloadData) {
        GLog.i("HLSDownloadTask Constructor. downloadUrl: " + downloadData.getDownloadUrl() + ", origPageUrl: " + downloadData.getWebPageUrl() + ", fileName: "
                + downloadData.getResourceName());
        initBrowserDownloadTaskModel(downloadData.getDownloadUrl(), downloadData.getWebPageUrl(), downloadData.getResourceName(), downloadData.getCookie());
        initBaseDownloadTaskList();
        mDownloadUrls = new ArrayList<>();
    }

    /**
     * Creates and inserts the record. The filename is set before the destination path and cache
     * directory are derived, since both read getFilename(), and initCachePath runs before addTask
     * so the generated tag is stored with the record.
     */
    private void initBrowserDownloadTaskModel(String downloadUrl, String origPage, String filename, String cookie) {
        GLog.i("initBrowserDownloadTaskModel. downloadUrl: " + downloadUrl
                + ", origPage: " + origPage + ", fileName: " + filename);
        browserDownloadTaskModel = new BrowserDownloadTask();
        browserDownloadTaskModel.setBytes_total(0L);
        browserDownloadTaskModel.setBytes_transferred(0L);
        browserDownloadTaskModel.setFilename(filename);
        browserDownloadTaskModel.setFile_type(FILE_TYPE_MP4);
        browserDownloadTaskModel.setDownload_type(1);
        browserDownloadTaskModel.setSource_url(downloadUrl);
        browserDownloadTaskModel.setOrig_page_url(origPage);
        browserDownloadTaskModel.setDest_path(getPlanedDestPath());
        browserDownloadTaskModel.setDownload_status(DownloadTaskStatus.PENDING);
        browserDownloadTaskModel.setCreate_date(new Date(System.currentTimeMillis()));
        browserDownloadTaskModel.setHas_sub_tasks(false);
        browserDownloadTaskModel.setCookie(cookie);
        initCachePath();
        mDBManager.addTask(browserDownloadTaskModel);
    }

    /**
     * Recreates one FileDownloader task per stored segment, in stored order. A segment whose file
     * is gone is reset to PENDING with zero bytes, so start() and completed() fetch it again.
     * Nothing is built when the record has no stored segments.
     */
    private void initDownloadTaskListFromDB(BrowserDownloadTask downloadTask) {
        if (getDownloadTaskStatus() == DownloadTaskStatus.COMPLETED) {
            return;
        }
        long taskId = downloadTask.getId();
        if (downloadTask.getHas_sub_tasks() && mDBManager.hasDownloadTaskSegments(taskId)) {
            // The listener and fresh lists must exist before tasks are added; an existing listener
            // is reused.
            initFileDownloadListener();
            initBaseDownloadTaskList();
            List<DownloadTaskSegment> segmentArray = mDBManager.queryDownloadTaskSegmentList(taskId);
            mSegmentList = new CopyOnWriteArrayList<>(segmentArray);
            for (DownloadTaskSegment segment : mSegmentList) {
                GLog.d("HLSDownloadTask init from db. ID=" + segment.getBrowser_download_id()
                        + ", status=" + segment.getStatus() + ", transferredBytes=" + segment.getBytes_transferred()
                        + ", downloadUrl=" + segment.getDownload_url() + ", path=" + segment.getDest_path());
                // Same settings as in createDownloadTasksFromUrls. startBaseDownloadTask later
                // finds this task by matching its getId() against the segment's stored
                // sub_task_id.
                BaseDownloadTask baseDownloadTask = FileDownloader.getImpl()
                        .create(segment.getDownload_url())
                        .setPath(segment.getDest_path())
                        .setAutoRetryTimes(5)
                        .setListener(fileDownloadListener)
                        .setCallbackProgressTimes(Integer.MAX_VALUE)
                        .setCallbackProgressMinInterval(TIME_INTERVAL)
                        .setSyncCallback(true);
                GLog.d("BaseDownloadTask created. taskId=" + baseDownloadTask.getId()
                        + ", status=" + baseDownloadTask.getStatus() + ", transferredBytes="
                        + baseDownloadTask.getSoFarBytes() + ", path=" + baseDownloadTask.getPath());
                File segmentFile = new File(segment.getDest_path());
                if (!segmentFile.exists()) {
                    segment.setBytes_transferred(0L);
                    segment.setStatus(DownloadTaskStatus.PENDING);
                }
                mBaseDownloadTaskList.add(baseDownloadTask);
            }
        }
    }

    /**
     * 初始化各种缓存路径
     */
    private void initCachePath() {
        // 创建视频缓存目录
        String cacheDir = DownloadUtils.getDownloadCacheAbsolutePath();
        // Appending the current time keeps apart the directories of two downloads with the same
        // filename. The tag is stored on the record, so a reloaded task finds the same directory
        // through getCachePath().
        String tag = getFilename() + System.currentTimeMillis();
        File dir = new File(cacheDir + File.separator + tag);
        dir.mkdir();
        browserDownloadTaskModel.setTag(tag);
        GLog.i("HLS create cache dir success: " + dir.getPath());
    }

    /**
     * Downloads a manifest to savePath and, on completion, hands it to resolveMPDFile with the
     * same URL; that URL later identifies which sub-playlist finished. A cookie header is added
     * only when a cookie is set.
     */
    private void downloadM3u8File(final String dUrl, final String savePath) {
        GLog.i("HLS download m3u8 file. URL: " + dUrl + ", SavePath: " + savePath);
        final String aCookie = getCookie();
        mM3u8DownloadTask = FileDownloader.getImpl()
                .create(dUrl)
                .setPath(savePath)
                .setCallbackProgressIgnored()
                .setListener(new FileDownloadListener() {
                    @Override
                    public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

                    @Override
                    public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

                    @Override
                    public void completed(BaseDownloadTask task) {
                        GLog.i("HLS m3u8 file download success. start resolve.");
                        // Sub-playlists launched from a master list come back through here into
                        // resolveMPDFile, where they take the non-master branch.
                        resolveMPDFile(savePath, dUrl);
                    }

                    @Override
                    public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

                    @Override
                    public void error(BaseDownloadTask task, Throwable e) {
                        GLog.e("HLS download m3u8 error. " + CrashReportUtils.getCrashReport(e));
                        // A task paused for lack of Wi-Fi keeps that status and gets no failure
                        // callback.
                        if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
                            setDownloadStatus(DownloadTaskStatus.ERROR);
                            setDownloadSpeed(0);
                            mDBManager.updateTask(browserDownloadTaskModel);
                            DownloadCallbacks.onDownloadFailedCallback(DASHDownloadTask.this);
                        }
                        browserDownloadTaskModel.setDownload_status(DownloadTaskStatus.ERROR);
                    }

                    @Override
                    public void warn(BaseDownloadTask task) {}
                })
                .setAutoRetryTimes(5);
        if (!StringUtils.isNull(aCookie)) {
            mM3u8DownloadTask.addHeader("Cookie", aCookie);
        }
        mM3u8DownloadTask.start();
    }

    /**
     * Reads a saved manifest as an M3U8 playlist. A master list clears earlier sub-playlist state,
     * picks a variant and an optional audio rendition, and starts downloading their playlists,
     * which come back here. A media playlist passes its segment URLs, resolved against the
     * playlist's domain, to updateHLSDownloadInfo. Any exception marks the task failed unless it
     * is paused for lack of Wi-Fi.
     */
    private void resolveMPDFile(String filePath, String m3u8Url) {
        io.lindstrom.mpd.MPDParser mpdParser = new io.lindstrom.mpd.MPDParser();
        try {
            FileInputStream in = new FileInputStream(filePath);
            mpdParser.parse(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        GLog.i("HLS start resolve m3u8 file. " + filePath);
        GLog.i("HLS start resolve m3u8DownloadUrl. " + m3u8Url);
        try {
            String contentStr = FileUtils.readFromFile(filePath);
            Playlist playList = DownloadUtils.resolvePlayListFromM3u8File(filePath);
            if (playList.getMasterPlaylist() != null) {
                clearCacheData();
                GLog.d("is master m3u8");
                // DownloadUtils makes the variant choice, given the default bandwidth from the
                // quality setting.
                PlaylistData bestVariant = DownloadUtils.resolveM3u8FileUrlFromMasterPlaylist(playList.getMasterPlaylist(),
                                                                                   getDefaultBandwidth(),
                                                                                   0,
                                                                                   0L);
                String targetUrl = bestVariant.getUri();
                GLog.d("targetVideoUri = " + targetUrl);
                String audioTargetUrl = DownloadUtils.resolveM3u8AudioFileUrlFromMasterPlaylist(playList.getMasterPlaylist(), bestVariant);
                GLog.d("targetAudioUri = " + audioTargetUrl);
                // Records the BANDWIDTH value written before the chosen variant's URI in the
                // master text.
                updateBandWidth(contentStr, targetUrl);
                // 开始下载m3u8视频文件
                mVideoHLSDownloadInfo = new HLSDownloadInfo();
                // The info objects are created before their downloads start, so each completion
                // can be matched to its info by absolute URL in updateHLSDownloadInfo.
                mVideoHLSDownloadInfo.m3u8Url = getM3u8CompleteUrl(targetUrl, m3u8Url);
                downloadM3u8File(getM3u8CompleteUrl(targetUrl, m3u8Url), getM3u8SubFilePath());
                // Without an audio rendition only the video info exists, and
                // checkHLSDownloadInfoComplete then waits on the video sub-playlist alone.
                if (!TextUtils.isEmpty(audioTargetUrl)) {
                    mAudioHLSDownloadInfo = new HLSDownloadInfo();
                    mAudioHLSDownloadInfo.m3u8Url = getM3u8CompleteUrl(audioTargetUrl, m3u8Url);
                    downloadM3u8File(getM3u8CompleteUrl(audioTargetUrl, m3u8Url), getM3u8AudioSubFilePath());
                }
            } else {
                GLog.d("not master m3u8");
                updateHLSDownloadInfo(m3u8Url, filePath,
                                      DownloadUtils.resolveUrlsFromPlayList(DownloadUtils.resolveDomainFromUrl(m3u8Url),
                                                                            playList));
            }
        } catch (Exception e) {
            GLog.w("Resolve m3u8 file exception. " + CrashReportUtils.getCrashReport(e));
            if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
                setDownloadStatus(DownloadTaskStatus.ERROR);
                setDownloadSpeed(0);
                mDBManager.updateTask(browserDownloadTaskModel);
                // The failure callback is posted to the UI thread because this method runs on
                // whichever thread delivered the manifest.
                AppUtils.getAppManager().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadCallbacks.onDownloadFailedCallback(DASHDownloadTask.this);
                    }
                });
            }
        }

    }

    /**
     * Collects a resolved media playlist. A standalone playlist has its key data read and its
     * tasks created at once. From a master list, the result is filed under the info whose URL
     * matches, audio checked first, and work goes on only when every expected sub-playlist is in;
     * mDownloadUrls then holds the video URLs first and the audio URLs after them.
     */
    private void updateHLSDownloadInfo(String m3u8Url, String filePath, List<String> downloadUrls) {
        if (mAudioHLSDownloadInfo != null && TextUtils.equals(mAudioHLSDownloadInfo.m3u8Url, m3u8Url)) {
            mAudioHLSDownloadInfo.updateDownloadInfos(filePath, downloadUrls);
        } else if (mVideoHLSDownloadInfo != null && TextUtils.equals(mVideoHLSDownloadInfo.m3u8Url, m3u8Url)) {
            mVideoHLSDownloadInfo.updateDownloadInfos(filePath, downloadUrls);
        }

        if (mVideoHLSDownloadInfo == null) {
            // 非主播放列表
            mDownloadUrls = downloadUrls;
            resolveM3u8AESInfo(filePath, m3u8Url);
            createDownloadTasksFromUrls(downloadUrls, null);
        } else {
            // 主播放列表
            if (checkHLSDownloadInfoComplete()) {
                mDownloadUrls = new ArrayList<>();
                mDownloadUrls.addAll(mVideoHLSDownloadInfo.downloadUrls);
                if (mAudioHLSDownloadInfo != null) {
                    mDownloadUrls.addAll(mAudioHLSDownloadInfo.downloadUrls);
                }
                // Key URL and IV are taken from the video sub-playlist only.
                resolveM3u8AESInfo(mVideoHLSDownloadInfo.filePath, mVideoHLSDownloadInfo.m3u8Url);
                createDownloadTasksFromUrls(mVideoHLSDownloadInfo.downloadUrls,
                        mAudioHLSDownloadInfo != null ? mAudioHLSDownloadInfo.downloadUrls : null);
            } else {
                return;
            }
        }
    }

    /**
     * A null info counts as complete, so with no audio rendition only the video result is awaited.
     */
    private boolean checkHLSDownloadInfoComplete() {
        return (mAudioHLSDownloadInfo == null || mAudioHLSDownloadInfo.isComplete())
                && (mVideoHLSDownloadInfo == null || mVideoHLSDownloadInfo.isComplete());
    }

    private void updateBandWidth(String spContent, String currentM3u8Url) {
        this.bandwidth = getBandwidth(spContent, currentM3u8Url);
    }

    /**
     * Estimates the size from bandwidth in bits per second times the playlist duration: 800000 bps
     * over 120.5 s gives 100000 * 120.5 = 12050000 bytes. The division by 8 is integer division
     * done before the multiply.
     */
    private void updateTotalLength(String spContent) {
        double durationSeconds = getDuration(spContent);
        setTotalTime((int) (durationSeconds * 1000));
        setTotalBytes((long) ((this.bandwidth / 8) * durationSeconds));
    }

    /**
     * Resolves a playlist reference. A value containing http anywhere is used as it is, one
     * starting with a slash is joined to the manifest's scheme and authority, and any other
     * replaces the manifest's last path component. For a manifest at path /v/master.m3u8,
     * low/index.m3u8 becomes the same host with path /v/low/index.m3u8.
     */
    private String getM3u8CompleteUrl(String targetUrl, String m3u8DownloadUrl) {
        String result = targetUrl;
        if (!targetUrl.contains("http")) {
            if (targetUrl.startsWith("/")) {
                Uri playlistUri = Uri.parse(m3u8DownloadUrl);
                result = playlistUri.getScheme() + "://" + playlistUri.getAuthority() + targetUrl;
            } else {
                // 拼接url
                int lastInd = m3u8DownloadUrl.lastIndexOf("/");
                result = m3u8DownloadUrl.substring(0, lastInd + 1) + targetUrl;
            }
        }
        return result;
    }

    /**
     * Reads the first EXT-X-KEY entry of a media playlist. For AES-128 it records the absolute key
     * URL, starts fetching the key file with no callback, and stores the IV when an IV attribute
     * is present. A playlist without the tag leaves the task unencrypted.
     */
    private void resolveM3u8AESInfo(String dPath, String dUrl) {
        String contentStr = FileUtils.readFromFile(dPath);
        if (!TextUtils.isEmpty(contentStr) && contentStr.contains(EXT_TAG_KEY)) {
            GLog.i("M3u8 has encryption key. Str: " + contentStr);
            String keyUrlContent = contentStr.substring(contentStr.indexOf(EXT_TAG_KEY) + 10);
            if (keyUrlContent.contains(ENCRIPTION_AES_128)) {
                GLog.i("M3u8 Encryption method: " + ENCRIPTION_AES_128 + ".");
                // The key attributes are taken from "URI=" up to the next "#EXT-X" tag after the
                // key line. If no later "#EXT-X" tag exists, indexOf returns -1 and substring
                // throws, which the caller's catch in resolveMPDFile reports as a failure,
                // before any segment task is created.
                String strKeyContent = keyUrlContent.substring(keyUrlContent.indexOf("URI="), keyUrlContent.indexOf(EXT_TAG_X));
                // The key URL is the text between the first and the last double quote in the span
                // that starts at URI=.
                String keyUrl = strKeyContent.substring(strKeyContent.indexOf("\"") + 1, strKeyContent.lastIndexOf("\""));
                GLog.i("M3u8 AES key url: " + keyUrl);
                if (!TextUtils.isEmpty(keyUrl)) {
                    setkeyUrl(getCompleteKeyUrl(dUrl, keyUrl));
                    /** 开始key文件下载 */
                    startDownloadAesKeyFile(false, null);
                }
                int ivIndex = strKeyContent.indexOf("IV=");
                if (ivIndex >= 0) {
                    // Takes AES_IV_LENGTH characters after IV=, the 0x prefix included.
                    String iv = strKeyContent.substring(ivIndex + 3, ivIndex + 3 + AES_IV_LENGTH);
                    GLog.i("M3u8 AES iv: " + iv);
                    if (!TextUtils.isEmpty(iv)) {
                        setIV(iv);
                    }
                }
            }
        }
    }

    /**
     * Same resolution rules as getM3u8CompleteUrl, applied to a key URI relative to its media
     * playlist.
     */
    private String getCompleteKeyUrl(String dUrl, String keyUrl) {
        String result = keyUrl;
        if (!keyUrl.contains("http")) {
            if (keyUrl.startsWith("/")) {
                Uri playlistUri = Uri.parse(dUrl);
                result = playlistUri.getScheme() + "://" + playlistUri.getAuthority() + keyUrl;
            } else {
                // 拼接url
                int lastInd = dUrl.lastIndexOf("/");
                result = dUrl.substring(0, lastInd + 1) + keyUrl;
            }
        }
        return result;
    }

    /**
     * On a background thread, creates and persists one task and one segment per URL, video first
     * and then audio, numbered from 1 with one shared counter. With three video and two audio URLs
     * the files are name1.m4s to name3.m4s, then name4.m4s_audio and name5.m4s_audio. Only the
     * first task is started here; the listener's completed() starts the rest.
     */
    private void createDownloadTasksFromUrls(final List<String> videoUrls, final List<String> audioUrls) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GLog.i("HLS init sub download tasks. ID=" + browserDownloadTaskModel.getId());
                int index = 1;
                initFileDownloadListener();
                // Starting from new lists keeps tasks from an earlier attempt out of memory when
                // this runs again.
                initBaseDownloadTaskList();
                for (String url : videoUrls) {
                    String fileName = getFilename() + index + EXT_M4S;
                    BaseDownloadTask baseDownloadTask = FileDownloader.getImpl()
                            .create(url)
                            .setPath(getCachePath() + File.separator + fileName)
                            .setAutoRetryTimes(5)
                            .setListener(fileDownloadListener)
                            .setCallbackProgressTimes(Integer.MAX_VALUE)
                            .setCallbackProgressMinInterval(TIME_INTERVAL)
                            .setSyncCallback(true);
                    GLog.i("HLS create sub task: ID=" + baseDownloadTask.getId() + ", Path=" + baseDownloadTask.getPath() + ", Url=" + url);
                    DownloadTaskSegment downloadTaskSegment = new DownloadTaskSegment();
                    downloadTaskSegment.setBrowser_download_id(browserDownloadTaskModel.getId());
                    downloadTaskSegment.setSub_task_id(baseDownloadTask.getId());
                    downloadTaskSegment.setTag(browserDownloadTaskModel.getTag());
                    downloadTaskSegment.setDownload_url(url);
                    downloadTaskSegment.setDest_path(baseDownloadTask.getPath());
                    downloadTaskSegment.setFile_name(fileName);
                    // file_type carries the suffix so merging can tell video segments from audio
                    // ones, and index ties the segment to its decrypted file path.
                    downloadTaskSegment.setFile_type(EXT_M4S);
                    downloadTaskSegment.setStatus(DownloadTaskStatus.PENDING);
                    downloadTaskSegment.setCreate_time(new Date(System.currentTimeMillis()));
                    downloadTaskSegment.setBytes_transferred(0L);
                    downloadTaskSegment.setBytes_total(0L);
                    downloadTaskSegment.setIndex(index);
                    mDBManager.addTaskSegment(downloadTaskSegment);
                    mBaseDownloadTaskList.add(baseDownloadTask);
                    mSegmentList.add(downloadTaskSegment);
                    index++;
                }
                if (audioUrls != null) {
                    for (String audioUrl : audioUrls) {
                        String fileName = getFilename() + index + EXT_M4S_AUDIO;
                        BaseDownloadTask baseDownloadTask = FileDownloader.getImpl()
                                .create(audioUrl)
                                .setPath(getCachePath() + File.separator + fileName)
                                .setAutoRetryTimes(5)
                                .setListener(fileDownloadListener)
                                .setCallbackProgressTimes(Integer.MAX_VALUE)
                                .setCallbackProgressMinInterval(TIME_INTERVAL)
                                .setSyncCallback(true);
                        GLog.i("HLS create sub task: ID=" + baseDownloadTask.getId() + ", Path=" + baseDownloadTask.getPath() + ", Url=" + audioUrl);
                        DownloadTaskSegment downloadTaskSegment = new DownloadTaskSegment();
                        downloadTaskSegment.setBrowser_download_id(browserDownloadTaskModel.getId());
                        downloadTaskSegment.setSub_task_id(baseDownloadTask.getId());
                        downloadTaskSegment.setTag(browserDownloadTaskModel.getTag());
                        downloadTaskSegment.setDownload_url(audioUrl);
                        downloadTaskSegment.setDest_path(baseDownloadTask.getPath());
                        downloadTaskSegment.setFile_name(fileName);
                        downloadTaskSegment.setFile_type(EXT_M4S_AUDIO);
                        downloadTaskSegment.setStatus(DownloadTaskStatus.PENDING);
                        downloadTaskSegment.setCreate_time(new Date(System.currentTimeMillis()));
                        downloadTaskSegment.setBytes_transferred(0L);
                        downloadTaskSegment.setBytes_total(0L);
                        downloadTaskSegment.setIndex(index);
                        mDBManager.addTaskSegment(downloadTaskSegment);
                        mBaseDownloadTaskList.add(baseDownloadTask);
                        mSegmentList.add(downloadTaskSegment);
                        index++;
                    }
                }

                int taskCount = mBaseDownloadTaskList.size();
                int segmentCount = mSegmentList.size();

                // Equal, nonzero counts confirm that every URL produced both a task and a segment.
                // Only then is has_sub_tasks persisted, so a later start() resumes from the stored
                // segments instead of resolving the manifest again.
                if (taskCount > 0 && taskCount == segmentCount) {
                    GLog.i("init sub tasks success. start download.");
                    browserDownloadTaskModel.setHas_sub_tasks(true);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    BaseDownloadTask fistTask = mBaseDownloadTaskList.get(0);
                    startSpecificBaseDownloadTask(fistTask);
                } else {
                    // An empty URL list lands here and fails the task.
                    GLog.i("HLS create sub task failed. No sub tasks created.");
                    setDownloadStatus(DownloadTaskStatus.ERROR);
                    AppUtils.getAppManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadCallbacks.onDownloadFailedCallback(DASHDownloadTask.this);
                        }
                    });
                }
            }
        });
    }


    /**
     * Does nothing for a null or running task; a task that has been used is reset with reuse()
     * before start(), so the same object can run again.
     */
    private void startSpecificBaseDownloadTask(BaseDownloadTask downloadTask) {
        if (downloadTask == null) {
            return;
        }
        if (downloadTask.isRunning()) {
            return;
        }

        if (downloadTask.isUsing()) {
            downloadTask.reuse();
        }
        downloadTask.start();
    }

    private void initBaseDownloadTaskList() {
        mBaseDownloadTaskList = new CopyOnWriteArrayList<>();
        mSegmentList = new CopyOnWriteArrayList<>();
    }

    /**
     * Builds the single listener shared by every segment task, once per instance; all segment
     * events go through it and act on mCurrentDownloadingTaskSegment.
     */
    private void initFileDownloadListener() {
        if (fileDownloadListener == null) {
            fileDownloadListener = new FileDownloadListener() {
                @Override
                public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }

                @Override
                public void started(BaseDownloadTask task) {
                    // Marks the start of a timing span, makes this task's segment current and
                    // stores DOWNLOADING on the record. The segment with index 1 also notifies the
                    // UI. The first start without Wi-Fi either pauses the whole task as
                    // PAUSED_NO_WIFI or only reports, depending on the manager's setting.
                    GLog.i("HLS Download Task started.");
                    mLastConsumedTimeMillis = System.currentTimeMillis();
                    checkAndRecordCurrentDownloadingSegment(task.getId());
                    setDownloadStatus(DownloadTaskStatus.DOWNLOADING);
                    mDBManager.updateTask(browserDownloadTaskModel);

                    if (mCurrentDownloadingTaskSegment != null
                            && mCurrentDownloadingTaskSegment.getIndex() == 1) {
                        // 刷新下载任务列表
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadStartCallback(DASHDownloadTask.this);
                            }
                        });
                    }

                    if (firstStarted && !DownloadUtils.wifiIsConnected()) {
                        if (!BrowserDownloadManager.getInstance().allowDownloadWithoutWifi()) {
                            GLog.i("No-Wifi and do not allow no-wifi download. Pause new download task.");
                            // 非wifi下且不允许非wifi下载
                            BrowserDownloadManager.getInstance().pauseDownloadTask(DASHDownloadTask.this, DownloadTaskStatus.PAUSED_NO_WIFI);
                            // 启动暂停任务的弹窗
                            DownloadCallbacks.onNoWifiWhenCreateNewDownloadCallback(true);
                        } else {
                            GLog.i("No-Wifi and allow no-wifi download. Continue download.");
                            // 非wifi下但允许非wifi下载
                            DownloadCallbacks.onNoWifiWhenCreateNewDownloadCallback(false);
                        }
                        firstStarted = false;
                    }

                }

                @Override
                public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // Stores the segment's byte count; while a pause is in flight it saves that
                    // and pauses this task instead of marking it DOWNLOADING. Otherwise it sums
                    // bytes over all segments into the record, computes the speed, and sends a UI
                    // update at most every 600 ms across all instances, refreshing only the
                    // notification on the reports in between.
                    GLog.v("HLS progress. ID=" + task.getId() + ", triggeredPause=" + mHasTriggeredPause
                            + ", state=" + task.getStatus() + ", soFarBytes=" + soFarBytes + ", totalBytes=" + totalBytes
                            + ", speed=" + task.getSpeed() + ", path=" + task.getPath());
                    // Looks up the segment from the task id when none is recorded yet.
                    if (mCurrentDownloadingTaskSegment == null) {
                        checkAndRecordCurrentDownloadingSegment(task.getId());
                    }

                    // 记录当前下载任务段的下载进度
                    mCurrentDownloadingTaskSegment.setBytes_transferred((long) soFarBytes);

                    if (mHasTriggeredPause) {
                        GLog.i("HLS progress. Has triggered pause. Do not set DOWNLOADING state.");
                        mDBManager.updateSegment(mCurrentDownloadingTaskSegment);
                        task.pause();
                        return;
                    }

                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.DOWNLOADING);
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);

                    // When the task is paused but the flag has already been cleared, the segment
                    // is still saved as DOWNLOADING, while the record's totals and the UI are left
                    // alone.
                    if (isInPausedStatus()) {
                        GLog.i("HLS progress. In paused state. return.");
                        return;
                    }

                    updateTransferredBytesData(DownloadTaskStatus.DOWNLOADING);

                    long current = System.currentTimeMillis();

                    // Speed in bytes per second over the record's total. 300000 more bytes than
                    // last time over 600 ms gives 300000 * 1000 / 600 = 500000. A negative result,
                    // as when the total drops, is clamped to 0.
                    float speed = ((getDownloadedBytes() - mLastDownloadBytes) * 1000f / (current - mLastDownloadTimeMillis));
                    if (speed < 0) {
                        speed = 0;
                    }
                    setDownloadSpeed(speed);
                    if (mLastDownloadUpdateProgressTimeMillis == 0
                            || (current - mLastDownloadUpdateProgressTimeMillis) >= TIME_INTERVAL_UPDATE_PROGRESS) {
                        GLog.v("HLS progress() for UI. ID=" + getID() + ", current=" + current
                                + ", last=" + mLastDownloadUpdateProgressTimeMillis
                                + ", interval=" + (current - mLastDownloadUpdateProgressTimeMillis));
                        // 更新下载任务列表
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadProgressUpdateCallback(DASHDownloadTask.this);
                            }
                        });
                        mLastDownloadUpdateProgressTimeMillis = current;
                    } else {
                        // 更新下载通知
                        DownloadCallbacks.showDownloadNotification(DASHDownloadTask.this);
                    }
                    // Baseline for the next report's speed.
                    mLastDownloadBytes = getDownloadedBytes();
                    mLastDownloadTimeMillis = current;
                }

                @Override
                public void completed(BaseDownloadTask task) {
                    // Saves the segment as COMPLETED with its final bytes and speed, queues its
                    // decryption when a key was found, and updates the record's totals without
                    // changing its status. Unless paused, it then starts the first segment in list
                    // order that is not both COMPLETED and on disk, or begins merging when there
                    // is none, so segments download one at a time.
                    GLog.i("HLS completed. ID=" + task.getId() + ", path=" + task.getPath() + ", averageSpeed=" + task.getSpeed());
                    calculateConsumedTimeInterval();

                    mCurrentDownloadingTaskSegment.setBytes_transferred((long) task.getSoFarBytes());
                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.COMPLETED);
                    mCurrentDownloadingTaskSegment.setSpeed((float) task.getSpeed());
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);
                    // Each segment is decrypted as soon as it finishes, on a background thread.
                    // The segment index is taken before that thread is queued, so a later
                    // segment cannot take its place.
                    if (isEncrypted()) {
                        // 此片段下载完成,开始解码
                        final int segmentIndex = mCurrentDownloadingTaskSegment.getIndex();
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                decryptSubTsFile(segmentIndex);
                            }
                        });
                    }

                    // -1 keeps the record's status as it is; only the byte total changes.
                    updateTransferredBytesData(-1);

                    // A pause stops the chain here; start() later picks up the first unfinished
                    // segment.
                    if (mHasTriggeredPause || isInPausedStatus()) {
                        GLog.i("HLS download completed. has triggered pause. return.");
                        return;
                    }

                    boolean hasUncompletedSegment = false;
                    for (DownloadTaskSegment segment : mSegmentList) {
                        File segmentFile = new File(segment.getDest_path());
                        boolean statusComplete = segment.getStatus() == DownloadTaskStatus.COMPLETED;
                        boolean fileExists = segmentFile.exists();
                        if (statusComplete && fileExists) {
                            continue;
                        }
                        hasUncompletedSegment = true;
                        GLog.i("HLS has uncompleted task. Start Next Task. ID=" + segment.getSub_task_id()
                                + ", Completed=" + statusComplete + ", fileExists=" + fileExists
                                + ", Path=" + segment.getDest_path());
                        startBaseDownloadTask((int) segment.getSub_task_id());
                        break;
                    }
                    if (!hasUncompletedSegment) {
                        GLog.i("HLS all task segment completed!! Start merge files.");
                        startMergeFilesOnComplete();
                    }
                }

                @Override
                public void error(BaseDownloadTask task, Throwable e) {
                    // Marks the segment ERROR and, unless the task is paused for lack of Wi-Fi,
                    // the whole task. No further segment is started, so the chain stops until
                    // start() runs again and retries the first segment that is not complete.
                    GLog.e("HLS error. ID=" + task.getId() + ", path=" + task.getPath() + ", " + CrashReportUtils.getCrashReport(e));
                    calculateConsumedTimeInterval();
                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.ERROR);
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);
                    if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
                        setDownloadStatus(DownloadTaskStatus.ERROR);
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadFailedCallback(DASHDownloadTask.this,
                                                                           (int) mCurrentDownloadingTaskSegment.getSub_task_id(),
                                                                           mCurrentDownloadingTaskSegment.getDest_path(),
                                                                           e);
                            }
                        });
                    }
                }

                @Override
                public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // Stores the segment as PAUSED and the record as PAUSED, keeping
                    // PAUSED_NO_WIFI when that is the status; the UI is notified only in the first
                    // case.
                    GLog.i("HLS paused. ID=" + task.getId() + ", soFarBytes=" + soFarBytes
                            + ", totalBytes=" + totalBytes + ", path=" + task.getPath());
                    calculateConsumedTimeInterval();

                    // The current segment is selected again from the paused task's id before its
                    // status is written.
                    checkAndRecordCurrentDownloadingSegment(task.getId());

                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.PAUSED);
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);

                    if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
                        setDownloadStatus(DownloadTaskStatus.PAUSED);
                        mDBManager.updateTask(browserDownloadTaskModel);
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadPausedCallback(DASHDownloadTask.this);
                            }
                        });
                    }
                }

                @Override
                public void warn(BaseDownloadTask task) {}
            };
        }
    }

    /**
     * Adds the time since the last mark to the consumed total and moves the mark to now; before
     * any segment has started the mark is 0 and nothing is added. With the mark at 10000 and now
     * at 25000, 15000 ms is added.
     */
    private void calculateConsumedTimeInterval() {
        long cur = System.currentTimeMillis();
        if (mLastConsumedTimeMillis > 0) {
            long consumedInterval = cur - mLastConsumedTimeMillis;
            addConsumedTime(consumedInterval);
            mLastConsumedTimeMillis = cur;
        }
    }

    @Override
    public void start() {
        // Takes the first step that applies: merge when every segment is done and present, resume
        // the first unfinished stored segment, create tasks from a known URL list, or resolve the
        // manifest, reading the saved copy when it exists and downloading it otherwise. The pause
        // flag is cleared first so callbacks from the new run are not paused.
        GLog.i("HLS start().");
        mHasTriggeredPause = false;

        if (checkDownloadSuccessWithoutMerge()) {
            GLog.i("HLS start:: download success, start merge.");
            startMergeFilesOnComplete();
            return;
        }

        if (browserDownloadTaskModel.getHas_sub_tasks()) {
            GLog.i("HLS start:: already has sub tasks. Start them.");
            // A record that has sub tasks but no segments in memory reloads them from the database
            // here.
            if (mSegmentList == null || mSegmentList.size() <= 0) {
                GLog.i("HLS start:: no base download task. init.");
                initDownloadTaskListFromDB(browserDownloadTaskModel);
            }
            // Only one segment is started; the listener continues the chain from there.
            for (DownloadTaskSegment segment : mSegmentList) {
                boolean downloadComplete = segment.getStatus() == DownloadTaskStatus.COMPLETED;
                File segmentFile = new File(segment.getDest_path());
                boolean fileExist = segmentFile.exists();
                if (!downloadComplete || !fileExist) {
                    GLog.i("HLS Start segment:: (statusComplete=" + downloadComplete + ", fileExists=" + fileExist + ") "
                            + " Path: " + segment.getDest_path());
                    startBaseDownloadTask((int) segment.getSub_task_id());
                    break;
                }
            }
            return;
        }
        if (mDownloadUrls != null && !mDownloadUrls.isEmpty()) {
            GLog.i("HLS start:: no sub tasks created. Create them from url list.");
            createDownloadTasksFromUrls(mDownloadUrls, null);
            return;
        }
        GLog.i("HLS start:: no sub tasks created. Start analyze m3u8 file.");
        File file = new File(getM3u8FilePath());

        // Old sub-playlist state and URLs are dropped so a master list is resolved from scratch.
        clearCacheData();
        if (file.exists()) {
            GLog.i("HLS start:: m3u8 file exists. Start resolve.");
            resolveMPDFile(getM3u8FilePath(), getDownloadUrl());
        } else {
            GLog.i("HLS start:: m3u8 file do not exists. Start Download from: " + getDownloadUrl());
            downloadM3u8File(getDownloadUrl(), getM3u8FilePath());
        }

    }

    private void clearCacheData() {
        mAudioHLSDownloadInfo = null;
        mVideoHLSDownloadInfo = null;
        mDownloadUrls = null;
    }

    /**
     * True only when there is at least one segment and every segment is COMPLETED with its file on
     * disk; an empty list means nothing has been created yet.
     */
    private boolean checkDownloadSuccessWithoutMerge() {
        GLog.i("HLS check download success without merge.");
        if (mSegmentList == null || mSegmentList.size() == 0) {
            GLog.i("HLS segment list is null.");
            return false;
        }
        for (DownloadTaskSegment segment : mSegmentList) {
            if (segment.getStatus() != DownloadTaskStatus.COMPLETED) {
                GLog.i("HLS segment not complete. Path=" + segment.getDest_path());
                return false;
            }
            File segmentFile = new File(segment.getDest_path());
            if (!segmentFile.exists()) {
                GLog.i("HLS segment complete, but file not exist. filePath=" + segment.getDest_path());
                return false;
            }
        }
        GLog.i("HLS download success without merge!");
        return true;
    }


    @Override
    public void pause() {
        // Sets the pause flag and the record's status at once, notifies the UI, then stops
        // whichever stage is running: an active merge is abandoned by clearing mIsmergingFiles, a
        // running manifest download is paused, and segments recorded as DOWNLOADING are paused on
        // a background thread.
        GLog.i("HLS pause().");
        mHasTriggeredPause = true;
        if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
            setDownloadStatus(DownloadTaskStatus.PAUSED);
        }
        AppUtils.getAppManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadCallbacks.onDownloadPausedCallback(DASHDownloadTask.this);
            }
        });

        // The merge starts only once all segments are complete, so there is nothing else to pause
        // here. The merge steps see the cleared flag and report failure, which mHandler then
        // ignores.
        if (mIsmergingFiles) {
            GLog.i("HLS pause while merging files.");
            mIsmergingFiles = false;
            return;
        }

        if (mM3u8DownloadTask != null && mM3u8DownloadTask.isRunning()) {
            GLog.i("HLS pause while downloading m3u8 file.");
            mM3u8DownloadTask.pause();
        }

        // 把所有状态为DOWNLOADING的下载任务全部pause
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // With no segment list the flag is dropped at once.
                if (mSegmentList == null) {
                    mHasTriggeredPause = false;
                    return;
                }
                for (DownloadTaskSegment segment : mSegmentList) {
                    int status = segment.getStatus();
                    GLog.i("HLS pause(). Judge if pause segment task. ID="
                            + segment.getSub_task_id() + ", Status=" + status + ", Path=" + segment.getDest_path());
                    if (status == DownloadTaskStatus.DOWNLOADING) {
                        GLog.i("HLS pause sub download tas. " + segment.getDest_path());
                        pauseBaseDownloadTask((int) segment.getSub_task_id());
                    }
                }
                // 暂停时在子线程sleep一下, 阻塞其它新线程入口
                try {
                    // Keeps the flag set a moment longer, so progress reports that arrive just
                    // after the loop still pause their tasks.
                    Thread.sleep(200);
                } catch (InterruptedException e) {}
                mHasTriggeredPause = false;
            }
        });
    }

    /**
     * Starts the task whose id matches, unless it is already running, and makes its segment
     * current; an id with no task does nothing.
     */
    private void startBaseDownloadTask(int subTaskId) {
        for (BaseDownloadTask downloadTask : mBaseDownloadTaskList) {
            if (downloadTask.getId() != subTaskId) {
                continue;
            }
            if (!downloadTask.isRunning()) {
                if (downloadTask.isUsing()) {
                    downloadTask.reuse();
                }
                downloadTask.start();
                checkAndRecordCurrentDownloadingSegment(subTaskId);
            }
            break;
        }
    }

    /**
     * Pauses every task with this id instead of stopping at the first match.
     */
    private void pauseBaseDownloadTask(int subTaskId) {
        for (BaseDownloadTask downloadTask : mBaseDownloadTaskList) {
            if (downloadTask.getId() != subTaskId) {
                continue;
            }
            downloadTask.pause();
        }
    }

    /**
     * Synchronized on this instance because listener callbacks and start() call it from different
     * threads. When no segment has the id, the previous current segment stays.
     */
    private void checkAndRecordCurrentDownloadingSegment(int subTaskId) {
        synchronized (this) {
            GLog.v("HLS check and record current segment. ID: " + subTaskId);
            if (mCurrentDownloadingTaskSegment == null || mCurrentDownloadingTaskSegment.getSub_task_id() != subTaskId) {
                for (DownloadTaskSegment segment : mSegmentList) {
                    if (segment.getSub_task_id() == subTaskId) {
                        mCurrentDownloadingTaskSegment = segment;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sums bytes_transferred over all segments, skipping nulls, into the record and saves it; a
     * negative status leaves the record's status unchanged.
     */
    private void updateTransferredBytesData(int status) {
        long curTotalTransferredBytes = 0L;
        for (DownloadTaskSegment segment : mSegmentList) {
            Long bytesTransferred = segment.getBytes_transferred();
            if (bytesTransferred != null) {
                curTotalTransferredBytes += bytesTransferred;
            }
        }
        browserDownloadTaskModel.setBytes_transferred(curTotalTransferredBytes);
        if (status >= 0) {
            browserDownloadTaskModel.setDownload_status(status);
        }
        mDBManager.updateTask(browserDownloadTaskModel);
    }

    private final int MSG_MERGE_FILE_SUCCESS = 1;
    private final int MSG_MERGE_FILE_FAIL = 2;
    /**
     * Runs on the main looper so the completion and failure callbacks reach the UI thread; merge
     * work posts here through onMergeFileSuccess and onMergeFileFail.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_MERGE_FILE_SUCCESS || msg.what == MSG_MERGE_FILE_FAIL) {
                boolean mergeSuccess = (msg.what == MSG_MERGE_FILE_SUCCESS);
                GLog.i("HLS Download Result. IsSuccess: " + mergeSuccess);
                // A cleared merging flag means pause() interrupted the merge, so the task stays
                // paused instead of becoming complete or failed.
                if (!mIsmergingFiles) {
                    GLog.i("Merge Files Success, but already paused task.");
                    return false;
                }
                if (mergeSuccess) {
                    GLog.i("HLS Download Success!");
                    setDownloadStatus(DownloadTaskStatus.COMPLETED);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    DownloadCallbacks.onDownloadCompleteCallback(DASHDownloadTask.this);
                } else {
                    GLog.i("HLS Download Merge file failed!");
                    setDownloadStatus(DownloadTaskStatus.ERROR);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    DownloadCallbacks.onDownloadFailedCallback(DASHDownloadTask.this);
                }
            }

            return false;
        }
    });

    private void onMergeFileSuccess() {
        mHandler.sendEmptyMessage(MSG_MERGE_FILE_SUCCESS);
    }

    private void onMergeFileFail() {
        mHandler.sendEmptyMessage(MSG_MERGE_FILE_FAIL);
    }

    /**
     * Segments are reloaded from the database when the in-memory list is empty. The flag is set
     * before the background work starts so that pause() can cancel it.
     */
    private void startMergeFilesOnComplete() {
        GLog.i("startMergeFilesOnComplete.");
        mIsmergingFiles = true;
        if (mSegmentList.size() <= 0) {
            List<DownloadTaskSegment> segmentArray = mDBManager.queryDownloadTaskSegmentList(getID());
            mSegmentList = new CopyOnWriteArrayList<>(segmentArray);
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                checkEncryptionBeforeMergeFiles();
            }

        });
    }

    /**
     * Encrypted streams are decrypted segment by segment first; that path then calls
     * mergeFilesToFinalDestPath itself.
     */
    private void checkEncryptionBeforeMergeFiles() {
        GLog.i("Start merge files to dest path. First, check encryption.");
        if (isEncrypted()) {
            GLog.i("HLS video is encrypted. start decrypt all sub ts files.");
            decryptAllSubTsFiles();
        } else {
            GLog.i("HLS video is not encrypted. start merge files.");
            mergeFilesToFinalDestPath();
        }
    }

    /**
     * Concatenates the video segments in list order into the merged video file and the audio
     * segments into the merged audio file, reading the decrypted copies when the stream is
     * encrypted. An exception deletes the extracted track files and reports failure. Otherwise the
     * result is converted to MP4 on API 18 and later, or moved into place below that.
     */
    private void mergeFilesToFinalDestPath() {
        GLog.i("Start merge files to dest path.");
        GLog.i("Start Merge files to a single TS file.");
        try {
            File destFile = new File(getMergedTsFilePath());
            FileOutputStream fos = new FileOutputStream(destFile);
            // 合并开始
            boolean hasAudio = false;
            for (DownloadTaskSegment segment : mSegmentList) {
                if (TextUtils.equals(EXT_M4S_AUDIO, segment.getFile_type())) {
                    hasAudio = true;
                    continue;
                }
                File subTsFile;
                if (isEncrypted()) {
                    subTsFile = new File(getSubDecryptedTsFilePath(segment.getIndex()));
                } else {
                    subTsFile = new File(segment.getDest_path());
                }
                GLog.i("Merge sub ts File: " + subTsFile.getPath());
                FileInputStream fileInputStream = new FileInputStream(subTsFile);
                // Each segment is read into one buffer sized by available() and written in a
                // single call.
                byte[] bs = new byte[fileInputStream.available()];
                fileInputStream.read(bs);
                fos.write(bs);
                fileInputStream.close();
            }
            fos.close();
            // 合并音频文件
            if (hasAudio) {
                // Audio segments go to a separate file, and its presence later decides in
                // moveTsToFinalTs whether audio and video are muxed.
                destFile = new File(getMergedTsAudioFilePath());
                fos = new FileOutputStream(destFile);
                for (DownloadTaskSegment segment : mSegmentList) {
                    if (TextUtils.equals(EXT_M4S, segment.getFile_type())) {
                        continue;
                    }
                    File subTsFile = isEncrypted() ? new File(getSubDecryptedTsFilePath(segment.getIndex()))
                            : new File(segment.getDest_path());
                    GLog.i("Merge sub ts File: " + subTsFile.getPath());
                    FileInputStream fileInputStream = new FileInputStream(subTsFile);
                    byte[] bs = new byte[fileInputStream.available()];
                    fileInputStream.read(bs);
                    fos.write(bs);
                    fileInputStream.close();
                }
                fos.close();
            }
            GLog.i("Successfully merge to ts file. Target File: " + destFile.getPath());
        } catch (Exception e) {
            GLog.e("Merge File Exception. " + CrashReportUtils.getCrashReport(e));
            DownloadCallbacks.onRecordDownloadFailed("合并ts文件失败");
            removeMergeTempFiles();
            onMergeFileFail();
            return;
        }

        // 转换成mp4格式, API18以上
        if (apiLevelNew()) {
            // A conversion failure inside convertTsToMp4 falls back to moveTsToFinalTs.
            GLog.i("Api Level: " + Build.VERSION.SDK_INT + ". Start convert to Mp4.");
            convertTsToMp4();
        } else {
            GLog.i("Api Level: " + Build.VERSION.SDK_INT + ". Move ts file to dest.");
            moveTsToFinalTs();
        }
    }

    /**
     * Makes sure the key file exists before decrypting. A missing key is downloaded first, and
     * decryption continues from the download callback unless pause() has cleared the merging flag
     * in the meantime.
     */
    private void decryptAllSubTsFiles() {
        File keyFile = new File(getKeyFilePath());
        if (!keyFile.exists()) {
            GLog.i("AES key file not exist. Download it.");
            startDownloadAesKeyFile(true, new DownloadAesKeyFileCallback() {
                @Override
                public void onComplete() {
                    GLog.i("AES key file download success. Start decrypt all sub ts files.");
                    if (!mIsmergingFiles) {
                        GLog.i("Has manual stopped, while downloading AEK key file.");
                        onMergeFileFail();
                        return;
                    }
                    decryptAllSubTsFilesByAES();
                }

                @Override
                public void onFail() {
                    GLog.e("AES key file download failed.");
                    onMergeFileFail();
                }
            });
        } else {
            GLog.i("AES key file already exist. Start decrypt.");
            decryptAllSubTsFilesByAES();
        }
    }

    /**
     * Decrypts each segment that has no decrypted file yet, stopping with a failure on the first
     * error or when the merge is cancelled; segments already decrypted when their download
     * finished are skipped.
     */
    private void decryptAllSubTsFilesByAES() {
        GLog.i("Start decrypt all segments by AES.");
        for (DownloadTaskSegment segment : mSegmentList) {
            if (!mIsmergingFiles) {
                GLog.i("Has manual stopped, while decrypting segments.");
                onMergeFileFail();
                return;
            }
            File subDecryptedFile = new File(getSubDecryptedTsFilePath(segment.getIndex()));
            if (subDecryptedFile.exists()) {
                continue;
            }
            boolean decryptResult = decryptSubTsFile(segment.getIndex());
            if (!decryptResult) {
                GLog.i("Decrypt segment failed.");
                onMergeFileFail();
                return;
            }
        }
        GLog.i("All segment decrypted. start merge files to final dest path.");
        mergeFilesToFinalDestPath();
    }

    /**
     * Decrypts the segment with this index into its _decrypted path, using the key file's bytes
     * and an IV built from the stored IV and the index; any exception returns false.
     */
    private boolean decryptSubTsFile(final int index) {
        try {
            boolean success = DownloadUtils.decryptFile(getSegmentSourcePath(index), getSubDecryptedTsFilePath(index),
                                                        FileUtils.readBytesFromFile(getKeyFilePath()),
                                                        DownloadUtils.generateIvForAes(getIv(), index));
            return success;
        } catch (Exception e) {
            GLog.e("Decrypt sub ts file exception. Index=" + index + ", " + CrashReportUtils.getCrashReport(e));
        }
        return false;
    }

    interface DownloadAesKeyFileCallback {
        void onComplete();

        void onFail();
    }

    /**
     * Fetches the key URL into the key file with the task's cookie. The async flag is passed to
     * setSyncCallback, and the callback, when given, hears only completion or error.
     */
    private void startDownloadAesKeyFile(boolean async, DownloadAesKeyFileCallback callback) {
        final DownloadAesKeyFileCallback finalCallback = callback;
        FileDownloader.getImpl()
                .create(getKeyUrl())
                .setPath(getKeyFilePath())
                .setCallbackProgressIgnored()
                .addHeader("Cookie", getCookie())
                .setListener(new FileDownloadListener() {
                    @Override
                    public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    public void completed(BaseDownloadTask task) {
                        GLog.i("AES key file download complete. FilePath: " + getKeyFilePath());
                        if (finalCallback != null) {
                            finalCallback.onComplete();
                        }
                    }

                    @Override
                    public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    public void error(BaseDownloadTask task, Throwable e) {
                        GLog.e("AES key file download error. " + CrashReportUtils.getCrashReport(e));
                        if (finalCallback != null) {
                            finalCallback.onFail();
                        }
                    }

                    @Override
                    public void warn(BaseDownloadTask task) {
                    }
                })
                .setAutoRetryTimes(5)
                .setSyncCallback(async)
                .start();
    }


    /**
     * Runs on older APIs and as the fallback after a failed conversion. With a merged audio file
     * the two tracks are muxed; otherwise the merged video file is moved to the destination. On
     * success it records the file type, cleans up and posts the success message.
     */
    private void moveTsToFinalTs() {
        try {
            if (new File(getMergedTsAudioFilePath()).exists()) {
                mergeAudioVideoFile();
            } else {
                FileUtils.moveFile(getMergedTsFilePath(), getDestPath());
            }
        } catch (Exception e) {
            GLog.e("Move ts file exception. " + CrashReportUtils.getCrashReport(e));
            DownloadCallbacks.onRecordDownloadFailed("移动文件失败");
            removeMergeTempFiles();
            onMergeFileFail();
            return;
        }
        GLog.i("Move ts file success! Final Path=" + getDestPath());
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setFile_type(FILE_TYPE_M4S);
        }
        handleDownloadComplete();
        onMergeFileSuccess();
    }

    /**
     * Muxes the merged video and audio into the destination; if muxing throws, the video-only
     * merged file is moved there instead. The extracted track files are deleted either way.
     */
    private void mergeAudioVideoFile() {
        try {
            String videoPath = getMergedTsFilePath();
            String audioPath = getMergedTsAudioFilePath();
            Mp4Muxer.trackMuxer(videoPath, audioPath, getDestPath());
            GLog.i("Convert Mp4 Success. ConvertTime");
            onMergeFileSuccess();
        } catch (Throwable e) {
            GLog.e("Convert mp4 Exception. " + CrashReportUtils.getCrashReport(e));
            FileUtils.moveFile(getMergedTsFilePath(), getDestPath());
        }
        removeMergeTempFiles();
    }

    /**
     * Extracts the raw samples of the video and audio tracks found in the merged file into .h264
     * and .aac files, then wraps them with mp4parser into an MP4 at the destination. The merging
     * flag is checked before extraction, between samples and before the build. Any Throwable
     * deletes the extracted files and falls back to moveTsToFinalTs.
     */
    private void convertTsToMp4() {
        try {
            final long startTime = System.currentTimeMillis();
            MediaExtractor mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(getMergedTsFilePath());
            GLog.i("Convert Mp4. TrackCount: " + mediaExtractor.getTrackCount());
            if (!mIsmergingFiles) {
                GLog.i("Convert Mp4. Has manual stopped. return false. (while start convert.)");
                removeMergeTempFiles();
                onMergeFileFail();
                return;
            }
            int videoIndex = -1;
            int audioIndex = -1;
            // When several tracks share a type the later one wins, and a missing type leaves its
            // index at -1.
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                String mime = mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    videoIndex = i;
                }
                if (mime.startsWith("audio/")) {
                    audioIndex = i;
                }
            }

            // 生成video track .h264 文件
            mediaExtractor.selectTrack(videoIndex);
            GLog.i("Convert Mp4. TrackIndex: " + mediaExtractor.getSampleTrackIndex());
            FileOutputStream fileOutputStream = new FileOutputStream(getMergedH264FilePath());
            FileChannel videoChannel = fileOutputStream.getChannel();
            // One 500 KiB buffer is reused for both tracks; readSampleData fills it from offset 0
            // and returns a negative count at the end of the selected track.
            ByteBuffer byteBuffer = ByteBuffer.allocate(500 * 1024);
            while (true) {
                int readSampleCount = mediaExtractor.readSampleData(byteBuffer, 0);
                if (readSampleCount < 0) {
                    break;
                }
                if (!mIsmergingFiles) {
                    GLog.i("Convert Mp4. Has manual stopped. return false. (while generating video track.)");
                    removeMergeTempFiles();
                    onMergeFileFail();
                    return;
                }
                videoChannel.write(byteBuffer);
                mediaExtractor.advance();
            }
            fileOutputStream.close();
            long videoEndTime = System.currentTimeMillis();
            GLog.i("Generate video track time: " + (videoEndTime - startTime) / 1000 + "s.");

            // 生成audio track .aac 文件: the video pass left the extractor at the end of the file
            mediaExtractor.unselectTrack(videoIndex);
            mediaExtractor.selectTrack(audioIndex);
            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            GLog.i("Convert Mp4. TrackIndex: " + mediaExtractor.getSampleTrackIndex());
            FileOutputStream audioOutputStream = new FileOutputStream(getMergedAacFilePath());
            FileChannel audioChannel = audioOutputStream.getChannel();
            while (true) {
                int readSampleCount = mediaExtractor.readSampleData(byteBuffer, 0);
                if (readSampleCount < 0) {
                    break;
                }
                if (!mIsmergingFiles) {
                    GLog.i("Convert Mp4. Has manual stopped. return false. (while generating aac track.)");
                    removeMergeTempFiles();
                    onMergeFileFail();
                    return;
                }
                audioChannel.write(byteBuffer);
                mediaExtractor.advance();
            }
            audioOutputStream.close();
            mediaExtractor.release();
            long endTime = System.currentTimeMillis();
            GLog.i("Generate audio track time: " + (endTime - videoEndTime) / 1000 + "s.");
            GLog.i("Successfully created aac and h264. Start merge to mp4 file.");
            // Both tracks are read back from the files just written, and the H.264 track is added
            // to the movie before the AAC track.
            org.mp4parser.muxer.tracks.AACTrackImpl aacTrack = new org.mp4parser.muxer.tracks.AACTrackImpl(new org.mp4parser.muxer.FileDataSourceImpl(getMergedAacFilePath()));
            org.mp4parser.muxer.tracks.h264.H264TrackImpl h264Track = new org.mp4parser.muxer.tracks.h264.H264TrackImpl(new org.mp4parser.muxer.FileDataSourceImpl(getMergedH264FilePath()));
            Movie movie = new Movie();
            movie.addTrack(h264Track);
            movie.addTrack(aacTrack);
            if (!mIsmergingFiles) {
                GLog.i("Convert Mp4. Has manual stopped. return false. (while start converting to mp4.)");
                removeMergeTempFiles();
                onMergeFileFail();
                return;
            }
            // DefaultMp4Builder lays out the movie, and writeContainer streams it to the
            // destination file.
            org.mp4parser.Container container = new org.mp4parser.muxer.builder.DefaultMp4Builder().build(movie);
            FileChannel perFileChannel = new FileOutputStream(new File(getDestPath())).getChannel();
            container.writeContainer(perFileChannel);
            perFileChannel.close();

            handleDownloadComplete();

            GLog.i("Convert Mp4 Success. ConvertTime: " + (System.currentTimeMillis() - endTime) / 1000 + "s, FileSize="
                    + DownloadUtils.generateFileSizeStr(getTotalBytes()) + ", Final Path=" + getDestPath());
            onMergeFileSuccess();
        } catch (Throwable e) {
            GLog.e("Convert mp4 Exception. " + CrashReportUtils.getCrashReport(e));
            removeMergeTempFiles();
            DownloadCallbacks.onRecordDownloadFailed("转换mp4文件失败");
            GLog.i("Convert Mp4 failed. Start move ts to final ts dest path.");
            moveTsToFinalTs();
        }
    }

    /**
     * Deletes only the extracted .aac and .h264 files; merged files and segments stay until
     * handleDownloadComplete removes the cache directory.
     */
    private void removeMergeTempFiles() {
        FileUtils.deleteFile(getMergedAacFilePath());
        FileUtils.deleteFile(getMergedH264FilePath());
    }

    /**
     * Skipped when the merge was cancelled. Otherwise it deletes the whole cache directory,
     * segments and key file included, and replaces the estimated total bytes with the real file
     * size.
     */
    private void handleDownloadComplete() {
        GLog.i("HLS handleDownloadComplete.");
        if (!mIsmergingFiles) {
            GLog.i("HLS handleDownloadComplete, but already paused.");
            return;
        }
        removeCacheDir();
        setTotalBytes(new File(getDestPath()).length());
        addCompleteUnreadCount();
    }

    @Override
    public float getPercentage() {
        // Progress is the share of completed segments, not bytes: 3 of 12 gives 0.25. An empty
        // in-memory list is first reloaded from the database, and zero segments give 0.
        if (mSegmentList == null || mSegmentList.size() <= 0) {
            List<DownloadTaskSegment> segmentArray = mDBManager.queryDownloadTaskSegmentList(getID());
            mSegmentList = new CopyOnWriteArrayList<>(segmentArray);
        }
        int totalTaskSize = mSegmentList.size();
        if (totalTaskSize == 0) {
            return 0.0f;
        }
        int completedTaskSize = getCompletedSegmentCount();
        return (completedTaskSize * 1.0f) / totalTaskSize;
    }

    @Override
    public int getTotalSegmentCount() {
        if (mSegmentList == null) {
            return 0;
        }
        return mSegmentList.size();
    }

    @Override
    public int getCompletedSegmentCount() {
        // Counts by status only; a COMPLETED segment whose file is missing still counts.
        if (mSegmentList == null) {
            return 0;
        }
        int completedTaskSize = 0;
        for (DownloadTaskSegment segment : mSegmentList) {
            if (segment.getStatus() == DownloadTaskStatus.COMPLETED) {
                completedTaskSize++;
            }
        }
        return completedTaskSize;
    }

    @Override
    public int getDownloadTaskType() {
        return 3;
    }

    // ==================== Dir ===========================

    @Override
    public String getCachePath() {
        // Per-task directory named by the tag that initCachePath stored on the record.
        return DownloadUtils.getDownloadCacheAbsolutePath() + File.separator + browserDownloadTaskModel.getTag();
    }

    private String getM3u8FilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_M3U8;
    }

    private String getM3u8SubFilePath() {
        // Returns the first name_i.m3u8, for i from 1 to 99, that does not exist yet, so
        // successive sub-playlists do not overwrite each other; when all exist, the _99 name is
        // returned.
        String path = getCachePath() + File.separator + getFilename() + "_1" + EXT_M3U8;
        for (int i = 1; i < 100; i++) {
            path = getCachePath() + File.separator + getFilename() + "_" + i + EXT_M3U8;
            File file = new File(path);
            if (!file.exists()) {
                break;
            }
        }
        return path;
    }

    /**
     * Same search as getM3u8SubFilePath with an audio_ infix, keeping the audio sub-playlist apart
     * from the video one.
     */
    private String getM3u8AudioSubFilePath() {
        String path = getCachePath() + File.separator + getFilename() + "audio_1" + EXT_M3U8;
        for (int i = 1; i < 100; i++) {
            path = getCachePath() + File.separator + getFilename() + "audio_" + i + EXT_M3U8;
            File file = new File(path);
            if (!file.exists()) {
                break;
            }
        }
        return path;
    }


    private String getSubTsFilePath(int index) {
        return getCachePath() + File.separator + getFilename() + index + EXT_M4S;
    }

    /**
     * Prefers the stored segment's path for the index and falls back to the name built by
     * getSubTsFilePath.
     */
    private String getSegmentSourcePath(int index) {
        for (DownloadTaskSegment segment : mSegmentList) {
            if (segment.getIndex() == index) {
                return segment.getDest_path();
            }
        }
        return getSubTsFilePath(index);
    }

    /**
     * Decrypted copy, named filename + index + _decrypted.m4s; its existence is what lets
     * decryptAllSubTsFilesByAES skip a segment.
     */
    private String getSubDecryptedTsFilePath(int index) {
        return getCachePath() + File.separator + getFilename() + index + "_decrypted" + EXT_M4S;
    }

    /**
     * Merged output, named filename + .m4s with no index, so it does not clash with segment files
     * such as filename1.m4s.
     */
    private String getMergedTsFilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_M4S;
    }

    private String getMergedTsAudioFilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_M4S_AUDIO;
    }

    private String getMergedAacFilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_AAC;
    }

    private String getMergedH264FilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_H264;
    }

    private String getKeyFilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_KEY;
    }

    /**
     * Below API 18 the destination keeps the segment suffix, since no MP4 conversion runs there.
     */
    private String getPlanedDestPath() {
        //当系统版本小于18时，采用拼接可播放文件
        if (apiLevelNew()) {
            return getMp4DestPath();
        }
        return getTsDestPath();
    }

    private String getTsDestPath() {
        return DownloadCallbacks.getVideoDownloadPath()
                + getFilename() + EXT_M4S;
    }

    private String getMp4DestPath() {
        return DownloadCallbacks.getVideoDownloadPath() + getFilename() + ".mp4";
    }

    /**
     * JELLY_BEAN_MR2 is API level 18.
     */
    private boolean apiLevelNew() {
        // API18以上
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    private boolean checkNeedAppendFromPath(String path) {
        return true;
    }

    private void removeCacheDir() {
        GLog.i("Remove Cache Directory. " + getCachePath());
        FileUtils.deleteDirectory(new File(getCachePath()));
    }

    private boolean isInPausedStatus() {
        int status = getDownloadTaskStatus();
        return status == DownloadTaskStatus.PAUSED
                || status == DownloadTaskStatus.PAUSED_NO_WIFI;
    }

    private long getDefaultBandwidth() {
        return BrowserDownloadManager.getInstance().isDownloadQualityHigh() ? MIN_BANDWIDTH_HIGH : MIN_BANDWIDTH_LOW;
    }

    /**
     * Maps a decimal digit character to its value and anything else to -1: '7' gives 7 and '.'
     * gives -1.
     */
    private long getLongNum(char c) {
        long num = c - '0';
        if (num < 0 || num >= 10) {
            return -1;
        }
        return num;
    }

    /**
     * Reads the BANDWIDTH value nearest before the first occurrence of tagIndex, taking digits up
     * to the first non-digit, so BANDWIDTH=1280000,RESOLUTION gives 1280000. Returns 0 when either
     * string is absent from the content.
     */
    private long getBandwidth(String spContent, String tagIndex) {
        if (!spContent.contains("BANDWIDTH=") || !spContent.contains(tagIndex)) {
            return 0;
        }
        String sub = spContent.substring(0, spContent.indexOf(tagIndex));
        int bwIndex = sub.lastIndexOf("BANDWIDTH=") + 10;
        long result = 0;
        for (int i = bwIndex; i < sub.length(); i++) {
            char c = sub.charAt(i);
            long digit = getLongNum(c);
            if (digit < 0) {
                break;
            }
            result = result * 10 + digit;
        }
        return result;
    }

    /**
     * Sums every #EXTINF duration in the text, reading digits and at most one dot after each tag,
     * so #EXTINF:9.009, followed by #EXTINF:4.5, adds up to 13.509. A tag followed by no digits
     * yields an empty string, which Double.valueOf rejects with a NumberFormatException.
     */
    private double getDuration(String spContent) {
        double result = 0;
        boolean hasPoit;
        if (spContent.contains("#EXTINF:")) {
            int pos = 0;
            while (true) {
                pos = spContent.indexOf("#EXTINF:", pos);
                if (pos >= 0) {
                    StringBuilder sb = new StringBuilder();
                    // Skipping the eight tag characters also moves the search start, so the next
                    // indexOf finds the following tag.
                    pos += 8;
                    hasPoit = false;
                    for (int i = pos; i < spContent.length(); i++) {
                        char c = spContent.charAt(i);
                        // && binds tighter than ||, so a dot is taken only while none has been
                        // seen, and digits are taken every time.
                        if (c == '.' && hasPoit == false || getLongNum(c) >= 0) {
                            if (c == '.') {
                                hasPoit = true;
                            }
                            sb.append(c);
                        } else {
                            break;
                        }
                    }
                    String num = sb.toString();
                    result += Double.valueOf(num);
                } else {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 平均下载速度, 单位MB/s
     */
    public float getAverageSpeed() {
        // 50 MiB over 20000 ms gives 50 / 20 = 2.5; a total time of zero or less returns 0.
        long totalSize = getTotalBytes();
        long totalTime = getTotalTime();
        GLog.i("HLS getAverageSpeed. TotalSize: " + DownloadUtils.generateFileSizeStr(totalSize) + ", TimeMillis: " + totalTime / 1000 + "s.");
        if (totalTime <= 0) {
            return 0;
        }
        double totalSecond = totalTime / 1000.0f;
        float totalMB = (totalSize * 1.0f / 1024 / 1024);
        float average = totalMB / (float) totalSecond;

        return average;
    }
}
