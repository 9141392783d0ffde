/*
 * Downloads an HLS stream as one local video file. start() picks one of four paths: merge files
 * that are already complete, resume stored segments, build segments from a known URL list, or
 * fetch and parse the m3u8 playlist. Parsing a master playlist picks one video variant and an
 * optional audio rendition, then fetches their media playlists. Once every expected media playlist
 * is parsed, each segment URL gets its own sub-download and a row in the database. Segments
 * download in sequence through one shared listener; after the last one completes, the segments are
 * decrypted if AES-128 applies, joined into TS files, then rebuilt as MP4 or moved as TS. The
 * merge runs on a background thread, and its outcome reaches the main thread through mHandler,
 * guarded by mIsmergingFiles so that pause() can cancel it.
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

import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

import org.mp4parser.Container;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

/**
 * Builds on the inherited browserDownloadTaskModel, mDBManager and fileDownloadListener. The model
 * is the persisted parent row, and each DownloadTaskSegment is a child row keyed by its id.
 */
public class HLSDownloadTask extends AbstractDownloadTask {

    private final String EXT_M3U8 = ".m3u8";
    private final String EXT_TS = ".ts";
    /**
     * Serves both as the file extension of audio segment files and as the file_type marker that
     * the merge step uses to separate audio segments from video segments.
     */
    private final String EXT_TS_AUDIO = ".ts_audio";
    private final String EXT_AAC = ".aac";
    private final String EXT_H264 = ".h264";
    private final String EXT_KEY = ".key";

    /**
     * Stored as the model's file type only when the output stays TS (moveTsToFinalTs). Otherwise
     * FILE_TYPE_MP4, set at creation, remains.
     */
    private final String FILE_TYPE_TS = "ts";
    private final String FILE_TYPE_MP4 = "mp4";

    /**
     * Plain-text tags searched by resolveM3u8AESInfo, which scans the raw playlist text directly
     * instead of using the parsed Playlist.
     */
    private final String EXT_TAG_X = "#EXT-X";
    private final String EXT_TAG_KEY = "#EXT-X-KEY";
    private final String ENCRIPTION_AES_128 = "AES-128";

    /**
     * Number of characters copied after "IV=" when the IV is read from a key tag.
     */
    private final int AES_IV_LENGTH = 34;

    // 带宽参数
    private final long MIN_BANDWIDTH_LOW = 460560;
    /**
     * Passed as the bandwidth preference to the master-playlist resolver. getDefaultBandwidth
     * picks between the two according to the manager's download-quality setting.
     */
    private final long MIN_BANDWIDTH_HIGH = 2149280;

    /**
     * TIME_INTERVAL is the minimum gap between progress callbacks from each segment sub-download.
     * TIME_INTERVAL_UPDATE_PROGRESS throttles the progress callback sent to the UI.
     */
    private final int TIME_INTERVAL = 600;
    private final int TIME_INTERVAL_UPDATE_PROGRESS = 600;
    /**
     * Static, so a single UI progress throttle is shared by every HLSDownloadTask instance, not
     * kept per task.
     */
    private static long mLastDownloadUpdateProgressTimeMillis;

    /**
     * Baseline for the speed computed in progress(): the aggregate byte count and the time at the
     * previous progress callback.
     */
    private long mLastDownloadTimeMillis;
    private long mLastDownloadBytes;

    /**
     * Kept parallel to mSegmentList. Entries are appended together in createDownloadTasksFromUrls
     * and initDownloadTaskListFromDB, and lookups go by the sub-download id stored in each
     * segment.
     */
    private CopyOnWriteArrayList<BaseDownloadTask> mBaseDownloadTaskList;
    // #EXTM3U文件, m3u8格式 及 m3u8文件列表
    private volatile HLSDownloadInfo mVideoHLSDownloadInfo;
    /**
     * Holds per-playlist state while a master playlist is being resolved. Either one is null when
     * that stream is absent, and the audio one is null when the master names no audio rendition.
     */
    private volatile HLSDownloadInfo mAudioHLSDownloadInfo;

    /**
     * Makes the no-Wi-Fi check in the listener's started() run only once per instance.
     */
    private boolean firstStarted = true;

    /**
     * Bits per second of the chosen variant, set only from a master playlist. updateTotalLength
     * uses it to estimate total bytes, so it stays 0 for a bare media playlist.
     */
    private long bandwidth = 0;
    /**
     * Set true when merging starts and cleared by pause(). Every merge stage polls it to abort,
     * and the handler drops a merge result that arrives after it was cleared.
     */
    private boolean mIsmergingFiles;

    /**
     * Set by pause() and cleared again 200 ms after the pause loop runs. While set, progress
     * callbacks pause their own sub-download, and completed() does not chain to the next segment.
     */
    private boolean mHasTriggeredPause;
    private BaseDownloadTask mM3u8DownloadTask;
    private CopyOnWriteArrayList<DownloadTaskSegment> mSegmentList;
    /**
     * Segment whose sub-download last reported started, progress, paused or completed. Listener
     * callbacks carry no segment, so they update this one.
     */
    private DownloadTaskSegment mCurrentDownloadingTaskSegment;
    /**
     * Start mark for the consumed-time accounting in calculateConsumedTimeInterval. It stays 0
     * until the first started() callback.
     */
    private long mLastConsumedTimeMillis;
    private final int MSG_MERGE_FILE_SUCCESS = 1;
    private final int MSG_MERGE_FILE_FAIL = 2;

    // 缓存当前任务的下载地址及当前任务的分辨率, 用于重新解析M3u8
    private String mOriginDownloadUrl;
    private int mWidth;
    private int mHeight;
    /**
     * Flat list of segment URLs. It holds video URLs followed by audio URLs after a two-playlist
     * resolve, and is read by start() when no sub-tasks exist yet.
     */
    private List<String> mDownloadUrls;

    /**
     * With a null or empty URL list this returns before anything is initialised, leaving the model
     * and both lists null. Otherwise the model gets a null source URL and start() goes straight to
     * createDownloadTasksFromUrls with the given list.
     */
    public HLSDownloadTask(List<String> downloadUrls, String origPageUrl, String fileName, String cookie) {
        if (downloadUrls == null || downloadUrls.size() == 0) {
            return;
        }
        GLog.i("HLSDownloadTask Constructor. URL size: " + downloadUrls.size() + ", origPageUrl: " + origPageUrl + ", fileName: " + fileName);
        initBrowserDownloadTaskModel(0, 0, null, origPageUrl, fileName, cookie);
        initBaseDownloadTaskList();
        mDownloadUrls = downloadUrls;
    }

    /**
     * Rebuilds a task from a stored row. The segment rows and their sub-downloads are reloaded
     * unless the task is already COMPLETED.
     */
    public HLSDownloadTask(BrowserDownloadTask downloadTask) {
        this.browserDownloadTaskModel = downloadTask;
        GLog.i("HLSDownloadTask Constructor from downloadTask. ID=" + downloadTask.getId() + ", status=" + downloadTask.getDownload_status() + ", downloadUrl=" + downloadTask.getSource_url() + ", origPageUrl=" + downloadTask.getOrig_page_url()
                + ", fileName=" + downloadTask.getFilename() + ", Time=" + downloadTask.getCreate_date());

        initBaseDownloadTaskList();
        initDownloadTaskListFromDB(downloadTask);
    }

    /**
     * Starts from a page-level download request. mDownloadUrls is empty, so start() falls through
     * to fetching and resolving the m3u8 at the original URL.
     */
    public HLSDownloadTask(DownloadData downloadData) {
        GLog.i("HLSDownloadTask Constructor. downloadUrl: " + downloadData.getDownloadUrl() + ", origPageUrl: " + downloadData.getWebPageUrl() + ", fileName: " + downloadData.getResourceName());
        initBrowserDownloadTaskModel(downloadData.getWidth(), downloadData.getHeight(),
                downloadData.getDownloadUrl(), downloadData.getWebPageUrl(), downloadData.getResourceName(), downloadData.getCookie());
        initBaseDownloadTaskList();
        mDownloadUrls = new ArrayList<>();
        mOriginDownloadUrl = downloadData.getDownloadUrl();
        mWidth = downloadData.getWidth();
        mHeight = downloadData.getHeight();
    }

    /**
     * Creates and stores a new parent row. initCachePath runs before addTask, so the stored row
     * already carries the tag that names this task's cache directory.
     */
    private void initBrowserDownloadTaskModel(int width, int height, String downloadUrl, String origPageUrl, String fileName, String cookie) {
        GLog.i("initBrowserDownloadTaskModel. downloadUrl: " + downloadUrl + ", origPage: " + origPageUrl + ", fileName: " + fileName);
        this.browserDownloadTaskModel = new BrowserDownloadTask();
        browserDownloadTaskModel.setBytes_total(0L);
        browserDownloadTaskModel.setBytes_transferred(0L);
        browserDownloadTaskModel.setFilename(fileName);
        browserDownloadTaskModel.setFile_type(FILE_TYPE_MP4);
        browserDownloadTaskModel.setDownload_type(1);
        browserDownloadTaskModel.setSource_url(formatDownloadUrl(width, height, downloadUrl));
        browserDownloadTaskModel.setOrig_page_url(origPageUrl);
        browserDownloadTaskModel.setDest_path(getPlanedDestPath());
        browserDownloadTaskModel.setDownload_status(DownloadTaskStatus.PENDING);
        browserDownloadTaskModel.setCreate_date(new Date(System.currentTimeMillis()));
        browserDownloadTaskModel.setHas_sub_tasks(false);
        browserDownloadTaskModel.setCookie(cookie);

        initCachePath();
        mDBManager.addTask(browserDownloadTaskModel);
    }

    /**
     * Packs the requested resolution into the stored URL. For example, URL u with 1280 and 720
     * becomes u + "$#$1280$#$720". If either size is 0, u is returned unchanged. parseDownloadUrl
     * splits it apart again.
     */
    private String formatDownloadUrl(int width, int height, String downloadUrl) {
        if (width != 0 && height != 0) {
            return downloadUrl + "$#$" + width + "$#$" + height;
        }
        return downloadUrl;
    }

    /**
     * Reloads the segment rows and creates one sub-download per row, using the stored URL and
     * path. It stops early when the task is complete, has no sub-tasks, or has no segment rows.
     */
    private void initDownloadTaskListFromDB(BrowserDownloadTask downloadTask) {
        if (getDownloadTaskStatus() == DownloadTaskStatus.COMPLETED) {
            return;
        }
        parseDownloadUrl(downloadTask);
        long downloadTaskId = downloadTask.getId();
        if (!downloadTask.getHas_sub_tasks() || !mDBManager.hasDownloadTaskSegments(downloadTaskId)) {
            return;
        }

        // Both lists are replaced before filling, so a second call does not duplicate entries.
        initFileDownloadListener();
        initBaseDownloadTaskList();
        mSegmentList = new CopyOnWriteArrayList<>(mDBManager.queryDownloadTaskSegmentList(downloadTaskId));
        for (DownloadTaskSegment segment : mSegmentList) {
            GLog.d("HLSDownloadTask init from db. ID=" + segment.getBrowser_download_id() + ", status=" + segment.getStatus()
                    + ", transferredBytes=" + segment.getBytes_transferred() + ", downloadUrl=" + segment.getDownload_url() + ", path=" + segment.getDest_path());

            BaseDownloadTask task = FileDownloader.getImpl().create(segment.getDownload_url())
                    .setPath(segment.getDest_path())
                    .setAutoRetryTimes(5) // 网络切换或其他异常时自动重试的次数
                    .addHeader("Cookie", getCookie())
                    .setListener(fileDownloadListener)
                    .setCallbackProgressTimes(Integer.MAX_VALUE)
                    .setCallbackProgressMinInterval(TIME_INTERVAL)
                    .setSyncCallback(true);

            GLog.d("BaseDownloadTask created. taskId=" + task.getId() + ", status=" + task.getStatus() + ", transferredBytes=" + task.getSoFarBytes() + ", path=" + task.getPath());
            // 如果已经有子任务, 则需要验证任务描述和实际情况是否一致
            if (!new File(segment.getDest_path()).exists()) {
                segment.setBytes_transferred(0L);
                segment.setStatus(DownloadTaskStatus.PENDING);
            }
            mBaseDownloadTaskList.add(task);
        }
    }

    /**
     * Splits on the literal "$#$" (escaped, because split takes a regex). Only a three-part string
     * is used: "u$#$1280$#$720" gives URL u, width 1280 and height 720. If a number fails to
     * parse, the URL is still taken and the sizes keep their previous values.
     */
    private void parseDownloadUrl(BrowserDownloadTask downloadTask) {
        String[] strs = downloadTask.getSource_url().split("\\$#\\$");
        if (strs.length == 3) {
            mOriginDownloadUrl = strs[0];
            try {
                mWidth = Integer.parseInt(strs[1]);
                mHeight = Integer.parseInt(strs[2]);
            } catch (Exception e) {
                GLog.d("parse width error = " + e.getMessage());
            }
        }
    }

    /**
     * The directory name is the file name followed by the current milliseconds, so repeated
     * downloads of one name get separate directories. The name is stored as the model's tag, which
     * getCachePath uses to rebuild the path later.
     */
    private void initCachePath() {
        String cachePath = DownloadUtils.getDownloadCacheAbsolutePath();
        String dataStr = getFilename() + System.currentTimeMillis();
        File file = new File(cachePath + File.separator + dataStr);
        file.mkdir();
        browserDownloadTaskModel.setTag(dataStr);
        GLog.i("HLS create cache dir success: " + file.getPath());
    }

    /**
     * Fetches a playlist file without progress reporting. On completion it parses the file, which
     * can call back into this method for the media playlists of a master. mM3u8DownloadTask holds
     * only the most recently started fetch.
     */
    private void downloadM3u8File(String url, final String savePath) {
        GLog.i("HLS download m3u8 file. URL: " + url + ", SavePath: " + savePath);
        String cookie = getCookie();
        mM3u8DownloadTask = FileDownloader.getImpl().create(url)
                .setPath(savePath)
                .setCallbackProgressIgnored()
                .setListener(new FileDownloadListener() {
                    @Override
                    public void pending(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    public void progress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    public void completed(BaseDownloadTask baseDownloadTask) {
                        GLog.i("HLS m3u8 file download success. start resolve.");
                        resolveM3u8File(savePath, url);
                    }

                    @Override
                    public void paused(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    public void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
                        GLog.e("HLS download m3u8 error. " + CrashReportUtils.getCrashReport(throwable));
                        // While the task is paused for lack of Wi-Fi, no failure callback or
                        // database update is made here.
                        if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
                            setDownloadStatus(DownloadTaskStatus.ERROR);
                            setDownloadSpeed(0f);
                            mDBManager.updateTask(browserDownloadTaskModel);
                            /** 回调下载错误 */
                            DownloadCallbacks.onDownloadFailedCallback(HLSDownloadTask.this);
                        }
                        browserDownloadTaskModel.setDownload_status(DownloadTaskStatus.ERROR);
                    }

                    @Override
                    public void warn(BaseDownloadTask baseDownloadTask) {

                    }
                }).setAutoRetryTimes(5);
        // The Cookie header is added only when a cookie is present, whereas segment sub-downloads
        // always add it.
        if (!StringUtils.isNull(cookie)) {
            mM3u8DownloadTask.addHeader("Cookie", cookie);
        }
        mM3u8DownloadTask.start();
    }

    /**
     * Parses a downloaded playlist. A master playlist leads to fetching the chosen media
     * playlists, and a media playlist yields segment URLs. Any exception marks the task ERROR,
     * stores it, and fires the failure callback.
     */
    private void resolveM3u8File(String filePath, String m3u8Url) {
        GLog.i("HLS start resolve m3u8 file. " + filePath);
        GLog.i("HLS start resolve m3u8DownloadUrl. " + m3u8Url);
        try {
            FileUtils.readFromFile(filePath);
            /** 解析Playlist播放列表 */
            Playlist playlist = DownloadUtils.resolvePlayListFromM3u8File(filePath);
            /** 是否是主播放列表(多码率), 还是子播放列表(单码率) */
            if (playlist.getMasterPlaylist() != null) {
                // Clears earlier video/audio state so that only the playlists chosen here can
                // match in updateHLSDownloadInfo.
                clearCacheData();
                GLog.d("is master m3u8");
                PlaylistData targetVideo = DownloadUtils.resolveM3u8FileUrlFromMasterPlaylist(playlist.getMasterPlaylist(), getDefaultBandwidth(), mWidth, mHeight);
                long averageBandwidth = targetVideo.getStreamInfo().getAverageBandwidth();
                // Uses AVERAGE-BANDWIDTH when it is positive and falls back to the peak BANDWIDTH
                // value. For example, an average of 0 with a peak of 2000000 gives 2000000.
                bandwidth = averageBandwidth <= 0 ? targetVideo.getStreamInfo().getBandwidth() : averageBandwidth; //设置下载带宽
                String targetVideoUri = targetVideo.getUri();
                GLog.d("targetVideoUri = " + targetVideoUri);
                // 音频
                String targetAudioUri = DownloadUtils.resolveM3u8AudioFileUrlFromMasterPlaylist(playlist.getMasterPlaylist(), targetVideo);
                GLog.d("targetAudioUri = " + targetAudioUri);
                mVideoHLSDownloadInfo = new HLSDownloadInfo();
                // The info's m3u8Url is assigned before the fetch starts because
                // updateHLSDownloadInfo identifies the finished playlist by comparing this exact
                // string.
                mVideoHLSDownloadInfo.m3u8Url = getM3u8CompleteUrl(targetVideoUri, m3u8Url);
                downloadM3u8File(getM3u8CompleteUrl(targetVideoUri, m3u8Url), getM3u8SubFilePath());
                // 有时候没有音频
                if (!TextUtils.isEmpty(targetAudioUri)) {
                    mAudioHLSDownloadInfo = new HLSDownloadInfo();
                    mAudioHLSDownloadInfo.m3u8Url = getM3u8CompleteUrl(targetAudioUri, m3u8Url);
                    downloadM3u8File(getM3u8CompleteUrl(targetAudioUri, m3u8Url), getM3u8AudioSubFilePath());
                }
            } else { // 说明是子播放列表, 马上开始下载
                GLog.d("not master m3u8");
                /** 解析个部小Ts文件 url*/
                List<String> downloadUrlList = DownloadUtils.resolveUrlsFromPlayList(
                        DownloadUtils.resolveDomainFromUrl(m3u8Url), playlist);
                updateTotalLength(playlist.getMediaPlaylist());
                updateHLSDownloadInfo(m3u8Url, filePath, downloadUrlList);
            }
        } catch (Exception e) {
            GLog.w("Resolve m3u8 file exception. " + CrashReportUtils.getCrashReport(e));
            setDownloadStatus(DownloadTaskStatus.ERROR);
            setDownloadSpeed(0f);
            mDBManager.updateTask(browserDownloadTaskModel);
            /** 回调下载错误 */
            DownloadCallbacks.onDownloadFailedCallback(HLSDownloadTask.this);
        }
    }

    /**
     * Records a parsed media playlist and decides whether downloading can begin. It matches the
     * URL against audio first, then video.
     */
    private void updateHLSDownloadInfo(String m3u8Url, String filePath, List<String> downloadUrlList) {
        // 更新下载列表的相关参数
        if (mAudioHLSDownloadInfo != null && TextUtils.equals(mAudioHLSDownloadInfo.m3u8Url, m3u8Url)) {
            mAudioHLSDownloadInfo.updateDownloadInfos(filePath, downloadUrlList);
        } else if (mVideoHLSDownloadInfo != null && TextUtils.equals(mVideoHLSDownloadInfo.m3u8Url, m3u8Url)) {
            mVideoHLSDownloadInfo.updateDownloadInfos(filePath, downloadUrlList);
        }

        // 单音道的话, 直接开始下载
        if (mVideoHLSDownloadInfo == null) {
            mDownloadUrls = downloadUrlList;
            resolveM3u8AESInfo(filePath, m3u8Url);
            createDownloadTasksFromUrls(downloadUrlList, null);
        }
        // 双音道并且已经获得了视频和音频的下载url列表, 则开始下载
        else if (checkHLSDownloadInfoComplete()) {
            mDownloadUrls = new ArrayList<>();
            mDownloadUrls.addAll(mVideoHLSDownloadInfo.downloadUrls);
            if (mAudioHLSDownloadInfo != null) {
                mDownloadUrls.addAll(mAudioHLSDownloadInfo.downloadUrls);
            }
            resolveM3u8AESInfo(mVideoHLSDownloadInfo.filePath, mVideoHLSDownloadInfo.m3u8Url);
            createDownloadTasksFromUrls(
                    mVideoHLSDownloadInfo.downloadUrls,
                    mAudioHLSDownloadInfo != null ? mAudioHLSDownloadInfo.downloadUrls : null);
        }
    }

    /**
     * A null info counts as complete. Video complete with audio null gives true, but video
     * complete with audio still missing its URL list gives false.
     */
    private boolean checkHLSDownloadInfoComplete() {
        return (mAudioHLSDownloadInfo == null || mAudioHLSDownloadInfo.isComplete()) &&
                (mVideoHLSDownloadInfo == null || mVideoHLSDownloadInfo.isComplete());
    }

    /**
     * Sums the durations of all tracks in seconds and estimates bytes as bandwidth / 8 × seconds.
     * For example, 2000000 bits/s with ten 6-second tracks gives 250000 × 60 = 15000000 bytes. The
     * division by 8 is integer division on a long.
     */
    private void updateTotalLength(MediaPlaylist playlistData) {
        if (playlistData == null) {
            return;
        }

        float totalTime = 0;
        for (TrackData segment : playlistData.getTracks()) {
            totalTime += segment.getTrackInfo().duration;
        }

        setTotalTime((long) totalTime);
        setTotalBytes((long) (bandwidth / 8 * totalTime));
    }

    /**
     * A uri containing "http" anywhere is returned as is. A uri starting with "/" keeps the scheme
     * and authority of domainOrigin and swaps in its own path. Any other uri replaces the text
     * after the last "/" of domainOrigin, so "v1/index.m3u8" against a playlist at
     * "/live/master.m3u8" resolves to "/live/v1/index.m3u8".
     */
    private String getM3u8CompleteUrl(String uri, String domainOrigin) {
        if (uri.contains("http")) {
            return uri;
        } else if (uri.startsWith("/")) {
            Uri originUri = Uri.parse(domainOrigin);
            return originUri.getScheme() + "://" + originUri.getAuthority() + uri;
        } else {
            return domainOrigin.substring(0, domainOrigin.lastIndexOf("/") + 1) + uri;
        }
    }

    /**
     * Scans the raw text for the first EXT-X-KEY tag and, when AES-128 appears after it, records
     * the key URL and IV and starts fetching the key with no callback. The text after the tag must
     * contain "URI=" followed later by another "#EXT-X" tag, or substring throws. From
     * updateHLSDownloadInfo that exception lands in resolveM3u8File's catch.
     */
    private void resolveM3u8AESInfo(String filePath, String url) {
        // 判断playlistData中是否含有key信息
        String playListContent = FileUtils.readFromFile(filePath);
        if (!TextUtils.isEmpty(playListContent)) {
            if (playListContent.contains(EXT_TAG_KEY)) {
                GLog.i("M3u8 has encryption key. Str: " + playListContent);
                // Adds 10, the length of "#EXT-X-KEY", to skip past the tag name.
                int keyIndex = playListContent.indexOf(EXT_TAG_KEY) + 10;
                String method = playListContent.substring(keyIndex);
                // 加密方式
                if (method.contains(ENCRIPTION_AES_128)) {
                    GLog.i("M3u8 Encryption method: " + ENCRIPTION_AES_128 + ".");
                    String uriSubStr = method.substring(method.indexOf("URI="), method.indexOf(EXT_TAG_X));
                    // The key URL is the text between the first and last double quote in the URI
                    // span. For 'URI="k.key",IV=…' it is k.key.
                    String keyUrl = uriSubStr.substring(uriSubStr.indexOf("\"") + 1, uriSubStr.lastIndexOf("\""));
                    GLog.i("M3u8 AES key url: " + keyUrl);
                    if (!TextUtils.isEmpty(keyUrl)) {
                        setkeyUrl(getCompleteKeyUrl(url, keyUrl));
                        startDownloadAesKeyFile(false, null);
                    }
                    int ivIndex = uriSubStr.indexOf("IV=");
                    if (ivIndex >= 0) {
                        // Takes AES_IV_LENGTH characters after "IV=". If fewer characters remain
                        // in the span, substring throws.
                        String ivSubStr = uriSubStr.substring(ivIndex + 3, ivIndex + 3 + AES_IV_LENGTH);
                        GLog.i("M3u8 AES iv: " + ivSubStr);
                        if (!TextUtils.isEmpty(ivSubStr)) {
                            setIV(ivSubStr);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the key URI against the playlist URL with the same three rules as
     * getM3u8CompleteUrl.
     */
    private String getCompleteKeyUrl(String m3u8Domain, String keyUrl) {
        if (keyUrl.contains("http")) {
            return keyUrl;
        } else if (keyUrl.startsWith("/")) {
            return Uri.parse(m3u8Domain).getScheme() + "://" + Uri.parse(m3u8Domain).getAuthority() + keyUrl;
        } else {
            return m3u8Domain.substring(0, m3u8Domain.lastIndexOf("/") + 1) + keyUrl;
        }
    }

    /**
     * Runs on a background thread and builds one sub-download and one stored segment per URL,
     * video first, then audio. A single index runs across both lists, so three video URLs give
     * indices 1–3 and the first audio URL gets 4. Decrypted file names and IV generation depend on
     * that index.
     */
    private void createDownloadTasksFromUrls(List<String> downloadUrlList, List<String> audioUrlList) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GLog.i("HLS init sub download tasks. ID=" + browserDownloadTaskModel.getId());
                // The listener must exist before the tasks are built, because each task captures
                // the fileDownloadListener reference when setListener is called.
                initFileDownloadListener();
                initBaseDownloadTaskList();
                int index = 1;
                for (String downloadUrl : downloadUrlList) {
                    String tsFileName = getFilename() + index + EXT_TS;
                    BaseDownloadTask task = FileDownloader.getImpl().create(downloadUrl)
                            .setPath(getCachePath() + File.separator + tsFileName)
                            .setAutoRetryTimes(5) // 网络切换或其他异常时自动重试的次数
                            .addHeader("Cookie", getCookie())
                            .setListener(fileDownloadListener)
                            .setCallbackProgressTimes(Integer.MAX_VALUE)
                            .setCallbackProgressMinInterval(TIME_INTERVAL)
                            .setSyncCallback(true);
                    GLog.i("HLS create sub task: ID=" + task.getId() + ", Path=" + task.getPath() + ", Url=" + downloadUrl);
                    DownloadTaskSegment segment = new DownloadTaskSegment();
                    segment.setBrowser_download_id(browserDownloadTaskModel.getId());
                    segment.setSub_task_id(task.getId());
                    segment.setTag(browserDownloadTaskModel.getTag());
                    segment.setDownload_url(downloadUrl);
                    segment.setDest_path(task.getPath());
                    segment.setFile_name(tsFileName);
                    segment.setFile_type(EXT_TS);
                    segment.setStatus(DownloadTaskStatus.PENDING);
                    segment.setCreate_time(new Date(System.currentTimeMillis()));
                    segment.setBytes_transferred(0L);
                    segment.setBytes_total(0L);
                    segment.setIndex(index);
                    index++;
                    // Each segment row is stored as soon as it is built, so its index and path
                    // survive a restart.
                    mDBManager.addTaskSegment(segment);
                    mBaseDownloadTaskList.add(task);
                    mSegmentList.add(segment);
                }

                if (audioUrlList != null) {
                    for (String downloadUrl : audioUrlList) {
                        String tsFileName = getFilename() + index + EXT_TS_AUDIO;
                        BaseDownloadTask task = FileDownloader.getImpl().create(downloadUrl)
                                .setPath(getCachePath() + File.separator + tsFileName)
                                .setAutoRetryTimes(5) // 网络切换或其他异常时自动重试的次数
                                .addHeader("Cookie", getCookie())
                                .setListener(fileDownloadListener)
                                .setCallbackProgressTimes(Integer.MAX_VALUE)
                                .setCallbackProgressMinInterval(TIME_INTERVAL)
                                .setSyncCallback(true);
                        GLog.i("HLS create sub task: ID=" + task.getId() + ", Path=" + task.getPath() + ", Url=" + downloadUrl);
                        DownloadTaskSegment segment = new DownloadTaskSegment();
                        segment.setBrowser_download_id(browserDownloadTaskModel.getId());
                        segment.setSub_task_id(task.getId());
                        segment.setTag(browserDownloadTaskModel.getTag());
                        segment.setDownload_url(downloadUrl);
                        segment.setDest_path(task.getPath());
                        segment.setFile_name(tsFileName);
                        segment.setFile_type(EXT_TS_AUDIO);
                        segment.setStatus(DownloadTaskStatus.PENDING);
                        segment.setCreate_time(new Date(System.currentTimeMillis()));
                        segment.setBytes_transferred(0L);
                        segment.setBytes_total(0L);
                        segment.setIndex(index);
                        index++;
                        mDBManager.addTaskSegment(segment);
                        mBaseDownloadTaskList.add(task);
                        mSegmentList.add(segment);
                    }
                }

                int subTaskSize = mBaseDownloadTaskList.size();
                int segmentSize = mSegmentList.size();
                // Starts only when at least one sub-download exists and both lists have the same
                // length. Only the first task is started; the listener's completed() chains the
                // rest.
                if (subTaskSize > 0 && subTaskSize == segmentSize) {
                    GLog.i("init sub tasks success. start download.");
                    browserDownloadTaskModel.setHas_sub_tasks(true);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    /** 开始下载任务 */
                    BaseDownloadTask task = mBaseDownloadTaskList.get(0);
                    startSpecificBaseDownloadTask(task);
                } else {
                    GLog.i("HLS create sub task failed. No sub tasks created.");
                    setDownloadStatus(DownloadTaskStatus.ERROR);
                    AppUtils.getAppManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadCallbacks.onDownloadFailedCallback(HLSDownloadTask.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Does nothing for null or running tasks. A used task must be reused before start() can run it
     * again. Status and the current segment are left to the listener's started().
     */
    private void startSpecificBaseDownloadTask(BaseDownloadTask task) {
        if (task == null) {
            return;
        }
        if (task.isRunning()) {
            return;
        }
        if (task.isUsing()) {
            task.reuse();
        }
        task.start();
    }

    private void initBaseDownloadTaskList() {
        mBaseDownloadTaskList = new CopyOnWriteArrayList<>();
        mSegmentList = new CopyOnWriteArrayList<>();
    }

    /**
     * Created once per instance and shared by every segment sub-download. Callbacks work on
     * mCurrentDownloadingTaskSegment, found by the calling task's id.
     */
    private void initFileDownloadListener() {
        if (fileDownloadListener == null) {
            fileDownloadListener = new FileDownloadListener() {
                @Override
                public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                }

                @Override
                public void started(BaseDownloadTask task) {
                    GLog.i("HLS Download Task started.");
                    mLastConsumedTimeMillis = System.currentTimeMillis();
                    checkAndRecordCurrentDownloadingSegment(task.getId());
                    setDownloadStatus(DownloadTaskStatus.DOWNLOADING);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    // The UI start callback fires only when the started segment has index 1, not
                    // again for each later segment.
                    if (mCurrentDownloadingTaskSegment != null && mCurrentDownloadingTaskSegment.getIndex() == 1) {
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadStartCallback(HLSDownloadTask.this);
                            }
                        });
                    }
                    // The first start on a connection other than Wi-Fi either pauses the task with
                    // PAUSED_NO_WIFI or lets it continue, depending on the manager's setting. The
                    // listener fires its no-Wi-Fi callback with true when it pauses and false when
                    // it continues.
                    if (firstStarted && !DownloadUtils.wifiIsConnected()) {
                        if (!BrowserDownloadManager.getInstance().allowDownloadWithoutWifi()) {
                            GLog.i("No-Wifi and do not allow no-wifi download. Pause new download task.");
                            BrowserDownloadManager.getInstance().pauseDownloadTask(HLSDownloadTask.this, DownloadTaskStatus.PAUSED_NO_WIFI);
                            DownloadCallbacks.onNoWifiWhenCreateNewDownloadCallback(true);
                        } else {
                            GLog.i("No-Wifi and allow no-wifi download. Continue download.");
                            DownloadCallbacks.onNoWifiWhenCreateNewDownloadCallback(false);
                        }
                        firstStarted = false;
                    }
                }

                @Override
                public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    GLog.v("HLS progress. ID=" + task.getId() + ", triggeredPause=" + mHasTriggeredPause + ", state=" + task.getStatus() + ", soFarBytes=" + soFarBytes + ", totalBytes=" + totalBytes + ", speed=" + task.getSpeed() + ", path=" + task.getPath());
                    // 更新当前子任务下载情况
                    if (mCurrentDownloadingTaskSegment == null) {
                        checkAndRecordCurrentDownloadingSegment(task.getId());
                    }
                    mCurrentDownloadingTaskSegment.setBytes_transferred((long) soFarBytes);

                    // A pause requested through pause() is enforced here: the bytes are saved and
                    // this sub-download is paused, without marking the segment DOWNLOADING.
                    if (mHasTriggeredPause) {
                        GLog.i("HLS progress. Has triggered pause. Do not set DOWNLOADING state.");
                        mDBManager.updateSegment(mCurrentDownloadingTaskSegment);
                        task.pause();
                        return;
                    }
                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.DOWNLOADING);
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);

                    // While the whole task is paused, the segment row is still saved, but the
                    // aggregate bytes, speed and UI update are skipped.
                    if (isInPausedStatus()) {
                        GLog.i("HLS progress. In paused state. return.");
                        return;
                    }
                    updateTransferredBytesData(DownloadTaskStatus.DOWNLOADING);
                    // 此处顺便更新下载的speed
                    long currentTimeMillis = System.currentTimeMillis();
                    // Speed is aggregate bytes per second since the previous call. For example,
                    // 300000 new bytes over 600 ms gives 500000. On the first call the previous
                    // time is 0, so the result is close to 0. A negative value, from a drop in the
                    // total, is clamped to 0.
                    float speed = ((getDownloadedBytes() - mLastDownloadBytes) * 1000f / (currentTimeMillis - mLastDownloadTimeMillis));
                    speed = speed < 0f ? 0f : speed;
                    setDownloadSpeed(speed);

                    // 每隔一段时间回调一次进度信息
                    if (mLastDownloadUpdateProgressTimeMillis == 0 || currentTimeMillis - mLastDownloadUpdateProgressTimeMillis >= TIME_INTERVAL_UPDATE_PROGRESS) {
                        GLog.v("HLS progress() for UI. ID=" + getID() + ", current=" + currentTimeMillis +
                                ", last=" + mLastDownloadUpdateProgressTimeMillis +
                                ", interval=" + (currentTimeMillis - mLastDownloadUpdateProgressTimeMillis));
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadProgressUpdateCallback(HLSDownloadTask.this);
                            }
                        });
                        mLastDownloadUpdateProgressTimeMillis = currentTimeMillis;
                    } else {
                        DownloadCallbacks.showDownloadNotification(HLSDownloadTask.this);
                    }
                    mLastDownloadBytes = getDownloadedBytes();
                    mLastDownloadTimeMillis = currentTimeMillis;
                }

                @Override
                public void completed(BaseDownloadTask task) {
                    GLog.i("HLS completed. ID=" + task.getId() + ", path=" + task.getPath() + ", averageSpeed=" + task.getSpeed());
                    calculateConsumedTimeInterval();
                    // Records the final byte count and speed and marks the segment COMPLETED
                    // before the scan below, so the scan does not pick this segment again.
                    mCurrentDownloadingTaskSegment.setBytes_transferred((long) task.getSoFarBytes());
                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.COMPLETED);
                    mCurrentDownloadingTaskSegment.setSpeed((float) task.getSpeed());
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);

                    // Each encrypted segment is decrypted in the background as soon as it
                    // finishes, once the key file is on disk. The merge step then skips segments
                    // whose decrypted file already exists.
                    if (isEncrypted() && new File(getKeyFilePath()).exists()) {
                        final DownloadTaskSegment completedSegment = mCurrentDownloadingTaskSegment;
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                decryptSubTsFile(completedSegment);
                            }
                        });
                    }
                    // Passing -1 refreshes the aggregate byte count and leaves the task's status
                    // unchanged.
                    updateTransferredBytesData(-1);
                    if (!mHasTriggeredPause && !isInPausedStatus()) {
                        boolean hasUncompletedTaskSegment = false;

                        // Starts the first segment in list order that is not COMPLETED or whose
                        // file is missing, which keeps downloads sequential. When none remains,
                        // the merge begins.
                        for (DownloadTaskSegment segment : mSegmentList) {
                            File segmentFile = new File(segment.getDest_path());
                            boolean statusComplete = segment.getStatus() == DownloadTaskStatus.COMPLETED;
                            boolean fileExists = segmentFile.exists();
                            if (!statusComplete || !fileExists) {
                                GLog.i("HLS has uncompleted task. Start Next Task. ID=" + segment.getSub_task_id() + ", Completed=" + statusComplete + ", fileExists=" + fileExists + ", Path=" + segment.getDest_path());
                                startBaseDownloadTask((int) segment.getSub_task_id());
                                hasUncompletedTaskSegment = true;
                                break;
                            }
                        }

                        // 所有的下载任务均完成, 开始合并文件
                        if (!hasUncompletedTaskSegment) {
                            GLog.i("HLS all task segment completed!! Start merge files.");
                            startMergeFilesOnComplete();
                        }
                        return;
                    } else {
                        GLog.i("HLS download completed. has triggered pause. return.");
                    }
                }

                @Override
                public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    GLog.i("HLS paused. ID=" + task.getId() + ", soFarBytes=" + soFarBytes + ", totalBytes=" + totalBytes + ", path=" + task.getPath());
                    // Consumed time is closed off, and the segment is found by id before it is
                    // marked PAUSED. A task paused for lack of Wi-Fi keeps that status and does
                    // not fire the paused callback.
                    calculateConsumedTimeInterval();
                    checkAndRecordCurrentDownloadingSegment(task.getId());
                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.PAUSED);
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);
                    if (getDownloadTaskStatus() == DownloadTaskStatus.PAUSED_NO_WIFI) {
                        return;
                    }
                    setDownloadStatus(DownloadTaskStatus.PAUSED);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    AppUtils.getAppManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadCallbacks.onDownloadPausedCallback(HLSDownloadTask.this);
                        }
                    });
                }

                @Override
                public void error(BaseDownloadTask task, Throwable e) {
                    GLog.e("HLS error. ID=" + task.getId() + ", path=" + task.getPath() + ", " + CrashReportUtils.getCrashReport(e));
                    calculateConsumedTimeInterval();
                    mCurrentDownloadingTaskSegment.setStatus(DownloadTaskStatus.ERROR);
                    mDBManager.updateSegment(mCurrentDownloadingTaskSegment);

                    // Unless paused for lack of Wi-Fi, the whole task becomes ERROR, and the UI is
                    // told the failing sub-download's id and path along with the throwable.
                    if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
                        setDownloadStatus(DownloadTaskStatus.ERROR);
                        AppUtils.getAppManager().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadCallbacks.onDownloadFailedCallback(HLSDownloadTask.this, (int) mCurrentDownloadingTaskSegment.getSub_task_id(), mCurrentDownloadingTaskSegment.getDest_path(), e);
                            }
                        });
                    }
                }

                @Override
                public void warn(BaseDownloadTask task) {

                }
            };
        }
    }

    /**
     * Adds the time since the last mark to consumed time and moves the mark forward. A start at t
     * and a completion at t+4000 add 4000 ms, and a pause soon after adds only the time since
     * t+4000. Nothing is added before the first started() sets a mark.
     */
    private void calculateConsumedTimeInterval() {
        long currentTimeMillis = System.currentTimeMillis();
        if (mLastConsumedTimeMillis > 0) {
            addConsumedTime(currentTimeMillis - mLastConsumedTimeMillis);
            mLastConsumedTimeMillis = currentTimeMillis;
        }
    }

    /**
     * Chooses by priority: merge if every segment is already done, resume stored segments, build
     * segments from a known URL list, or fetch and parse the playlist. The pause flag is cleared
     * first, so progress callbacks from restarted sub-downloads do not pause them again.
     */
    @Override
    public void start() {
        GLog.i("HLS start().");
        mHasTriggeredPause = false;
        if (checkDownloadSuccessWithoutMerge()) {
            GLog.i("HLS start:: download success, start merge.");
            startMergeFilesOnComplete();
        } else if (browserDownloadTaskModel.getHas_sub_tasks()) {
            GLog.i("HLS start:: already has sub tasks. Start them.");
            // Segments are reloaded from the database when the in-memory list is empty, for
            // example after a restart.
            if (mSegmentList == null || mSegmentList.size() <= 0) {
                GLog.i("HLS start:: no base download task. init.");
                initDownloadTaskListFromDB(browserDownloadTaskModel);
            }

            // 从第一个未下载完成的任务开始下载
            for (DownloadTaskSegment segment : mSegmentList) {
                boolean statusComplete = segment.getStatus() == DownloadTaskStatus.COMPLETED;
                File segmentFile = new File(segment.getDest_path());
                boolean fileExists = segmentFile.exists();
                if (!statusComplete || !fileExists) {
                    GLog.i("HLS Start segment:: (statusComplete=" + statusComplete + ", fileExists=" + fileExists + ")  Path: " + segment.getDest_path());
                    startBaseDownloadTask((int) segment.getSub_task_id());
                    break;
                }
            }
        } else if (mDownloadUrls != null && !mDownloadUrls.isEmpty()) {
            GLog.i("HLS start:: no sub tasks created. Create them from url list.");
            createDownloadTasksFromUrls(mDownloadUrls, null);
        } else {
            GLog.i("HLS start:: no sub tasks created. Start analyze m3u8 file.");
            File m3u8File = new File(getM3u8FilePath());

            // Clears stale playlist state so that a fresh resolve is not matched against infos
            // from an earlier attempt.
            clearCacheData();

            // An m3u8 already in the cache directory is parsed again instead of being downloaded a
            // second time.
            if (m3u8File.exists()) {
                GLog.i("HLS start:: m3u8 file exists. Start resolve.");
                resolveM3u8File(getM3u8FilePath(), getDownloadUrl());
            } else {
                GLog.i("HLS start:: m3u8 file do not exists. Start Download from: " + getDownloadUrl());
                downloadM3u8File(getDownloadUrl(), getM3u8FilePath());
            }
        }
    }

    /**
     * Returns the bare URL kept apart from the "$#$"-suffixed source_url, and falls back to the
     * inherited value when none is cached.
     */
    @Override
    public String getDownloadUrl() {
        if (mOriginDownloadUrl != null) {
            return mOriginDownloadUrl;
        }
        return super.getDownloadUrl();
    }

    private void clearCacheData() {
        mAudioHLSDownloadInfo = null;
        mVideoHLSDownloadInfo = null;
        mDownloadUrls = null;
    }

    /**
     * True only when the list is non-empty and every segment is COMPLETED with its file still on
     * disk. An empty list gives false.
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

    /**
     * Marks the task paused, tells the UI, and stops whichever stage is active. During a merge,
     * clearing mIsmergingFiles makes the merge stages abort and the handler drop their result.
     */
    @Override
    public void pause() {
        GLog.i("HLS pause().");
        mHasTriggeredPause = true;
        if (getDownloadTaskStatus() != DownloadTaskStatus.PAUSED_NO_WIFI) {
            setDownloadStatus(DownloadTaskStatus.PAUSED);
        }
        AppUtils.getAppManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadCallbacks.onDownloadPausedCallback(HLSDownloadTask.this);
            }
        });
        if (mIsmergingFiles) {
            GLog.i("HLS pause while merging files.");
            mIsmergingFiles = false;
            return;
        }
        if (mM3u8DownloadTask != null && mM3u8DownloadTask.isRunning()) {
            GLog.i("HLS pause while downloading m3u8 file.");
            mM3u8DownloadTask.pause();
        }

        // Pauses each segment that is DOWNLOADING or PENDING on a background thread. The 200 ms
        // sleep keeps mHasTriggeredPause set a little longer, so progress callbacks arriving in
        // that window pause their own sub-download.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (mSegmentList == null) {
                    mHasTriggeredPause = false;
                    return;
                }
                for (DownloadTaskSegment segment : mSegmentList) {
                    int status = segment.getStatus();
                    GLog.i("HLS pause(). Judge if pause segment task. ID=" + segment.getSub_task_id() + ", Status=" + status + ", Path=" + segment.getDest_path());
                    if (status == DownloadTaskStatus.DOWNLOADING || status == DownloadTaskStatus.PENDING) {
                        GLog.i("HLS pause sub download tas. " + segment.getDest_path());
                        pauseBaseDownloadTask((int) segment.getSub_task_id());
                    }
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }

                mHasTriggeredPause = false;
            }
        });
    }

    /**
     * Finds the sub-download by id and starts it, reusing it first if needed. If it is already
     * running, only the current segment, status and start callback are updated.
     */
    private void startBaseDownloadTask(int taskId) {
        for (BaseDownloadTask task : mBaseDownloadTaskList) {
            if (task.getId() == taskId) {
                if (task.isRunning()) {
                    checkAndRecordCurrentDownloadingSegment(taskId);
                    setDownloadStatus(DownloadTaskStatus.DOWNLOADING);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    DownloadCallbacks.onDownloadStartCallback(this);
                    return;
                }
                if (task.isUsing()) {
                    task.reuse();
                }
                task.start();
                checkAndRecordCurrentDownloadingSegment(taskId);
                setDownloadStatus(DownloadTaskStatus.DOWNLOADING);
                mDBManager.updateTask(browserDownloadTaskModel);
                DownloadCallbacks.onDownloadStartCallback(this);
                break;
            }
        }
    }

    /**
     * Pauses every listed sub-download with this id.
     */
    private void pauseBaseDownloadTask(int taskId) {
        for (BaseDownloadTask task : mBaseDownloadTaskList) {
            if (task.getId() == taskId) {
                task.pause();
            }
        }
    }

    /**
     * Synchronized because listener callbacks and start paths can run on different threads. If no
     * segment has this id, the previous current segment stays.
     */
    private void checkAndRecordCurrentDownloadingSegment(int taskId) {
        synchronized (this) {
            GLog.v("HLS check and record current segment. ID: " + taskId);
            if (mCurrentDownloadingTaskSegment != null && mCurrentDownloadingTaskSegment.getSub_task_id() == taskId) {
                return;
            }
            for (DownloadTaskSegment segment : mSegmentList) {
                if (segment.getSub_task_id() == taskId) {
                    mCurrentDownloadingTaskSegment = segment;
                    break;
                }
            }
        }
    }

    /**
     * Sums bytes_transferred over all segments, skipping nulls, into the parent row. Segments with
     * 1000, null and 2500 give 3500. A negative status leaves the stored status unchanged.
     */
    private void updateTransferredBytesData(int status) {
        long transferredSize = 0;
        Long bytesTransferred;
        for (DownloadTaskSegment segment : mSegmentList) {
            bytesTransferred = segment.getBytes_transferred();
            if (bytesTransferred != null) {
                transferredSize += bytesTransferred;
            }
        }
        browserDownloadTaskModel.setBytes_transferred(transferredSize);
        if (status >= 0) {
            browserDownloadTaskModel.setDownload_status(status);
        }
        mDBManager.updateTask(browserDownloadTaskModel);
    }

    /**
     * The merge runs on a background thread, so its result is posted to the main-thread handler.
     */
    private void onMergeFileSuccess() {
        mHandler.sendEmptyMessage(MSG_MERGE_FILE_SUCCESS);
    }

    private void onMergeFileFail() {
        mHandler.sendEmptyMessage(MSG_MERGE_FILE_FAIL);
    }

    /**
     * Runs on the main looper, so the status change and the completion or failure callbacks happen
     * on the UI thread. A result that arrives after pause() cleared mIsmergingFiles is ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MSG_MERGE_FILE_SUCCESS || message.what == MSG_MERGE_FILE_FAIL) {
                boolean success = message.what == MSG_MERGE_FILE_SUCCESS;
                GLog.i("HLS Download Result. IsSuccess: " + success);
                if (!mIsmergingFiles) {
                    GLog.i("Merge Files Success, but already paused task.");
                    return false;
                }
                if (success) {
                    GLog.i("HLS Download Success!");
                    setDownloadStatus(DownloadTaskStatus.COMPLETED);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    DownloadCallbacks.onDownloadCompleteCallback(HLSDownloadTask.this);
                } else {
                    GLog.i("HLS Download Merge file failed!");
                    setDownloadStatus(DownloadTaskStatus.ERROR);
                    mDBManager.updateTask(browserDownloadTaskModel);
                    /** 回调下载错误 */
                    DownloadCallbacks.onDownloadFailedCallback(HLSDownloadTask.this);
                }
            }
            return false;
        }
    });

    /**
     * Sets mIsmergingFiles before the background work starts so that pause() can cancel it.
     * Segments are reloaded from the database if the list is empty, because the merge reads their
     * paths and indices.
     */
    private void startMergeFilesOnComplete() {
        GLog.i("startMergeFilesOnComplete.");
        mIsmergingFiles = true;
        if (mSegmentList.size() <= 0) {
            mSegmentList = new CopyOnWriteArrayList<>(mDBManager.queryDownloadTaskSegmentList(getID()));
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                checkEncryptionBeforeMergeFiles();
            }
        });
    }

    /**
     * Encrypted downloads go through decryption, which then calls the merge. Others go straight to
     * the merge.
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
     * Concatenates video segment bytes, in list order, into one TS file, and audio segment bytes
     * into a separate audio TS file. Decrypted copies are read when the download is encrypted.
     * Then it either converts to MP4 (API 18 and up) or moves the TS. Any exception deletes the
     * temporary AAC/H264 files and reports failure.
     */
    private void mergeFilesToFinalDestPath() {
        GLog.i("Start merge files to dest path.");
        GLog.i("Start Merge files to a single TS file.");
        try {
            File mergedTsVideoFile = new File(getMergedTsFilePath());
            FileOutputStream mergedTsVideoStream = new FileOutputStream(mergedTsVideoFile);
            boolean hasAudio = false;
            for (DownloadTaskSegment segment : mSegmentList) {
                if (TextUtils.equals(EXT_TS_AUDIO, segment.getFile_type())) {
                    hasAudio = true;
                    continue;
                }

                File targetFile;
                if (isEncrypted()) {
                    targetFile = new File(getSubDecryptedTsFilePath(segment.getIndex()));
                } else {
                    targetFile = new File(segment.getDest_path());
                }

                GLog.i("Merge sub ts File: " + targetFile.getPath());
                FileInputStream tsVideoStream = new FileInputStream(targetFile);
                // Reads each segment whole into a buffer sized by available().
                byte[] videoBytes = new byte[tsVideoStream.available()];
                tsVideoStream.read(videoBytes);
                mergedTsVideoStream.write(videoBytes);
                tsVideoStream.close();
            }
            mergedTsVideoStream.close();

            // 合并音频ts文件
            if (hasAudio) {
                // The variable is reassigned to the audio file, so the success log names the audio
                // TS when audio exists.
                mergedTsVideoFile = new File(getMergedTsAudioFilePath());
                FileOutputStream mergedTsAudioStream = new FileOutputStream(mergedTsVideoFile);
                for (DownloadTaskSegment segment : mSegmentList) {
                    // Every segment whose type is not EXT_TS goes into the audio file, read from the
                    // decrypted copy for encrypted downloads as the video parts are.
                    if (!TextUtils.equals(EXT_TS, segment.getFile_type())) {
                        File targetFile = new File(isEncrypted() ? getSubDecryptedTsFilePath(segment.getIndex()) : segment.getDest_path());
                        GLog.i("Merge sub ts File: " + targetFile.getPath());
                        FileInputStream tsAudioStream = new FileInputStream(targetFile);
                        byte[] audioBytes = new byte[tsAudioStream.available()];
                        tsAudioStream.read(audioBytes);
                        mergedTsAudioStream.write(audioBytes);
                        tsAudioStream.close();
                    }
                }
                mergedTsAudioStream.close();
            }

            GLog.i("Successfully merge to ts file. Target File: " + mergedTsVideoFile.getPath());
        } catch (Exception e) {
            GLog.e("Merge File Exception. " + CrashReportUtils.getCrashReport(e));
            DownloadCallbacks.onRecordDownloadFailed("合并ts文件失败");
            removeMergeTempFiles();
            onMergeFileFail();
            return;
        }

        // MediaExtractor-based conversion runs only on API 18 and up. Older devices keep TS
        // output.
        if (apiLevelNew()) {
            GLog.i("Api Level: " + Build.VERSION.SDK_INT + ". Start convert to Mp4.");
            convertTsToMp4();
        } else {
            GLog.i("Api Level: " + Build.VERSION.SDK_INT + ". Move ts file to dest.");
            moveTsToFinalTs();
        }
    }

    /**
     * If the key file is missing, it is fetched with synchronous callbacks before decrypting. A
     * pause during that fetch ends the merge as a failure.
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
     * Decrypts each segment whose decrypted copy does not exist yet; copies made earlier by the
     * listener's completed() are skipped. A pause or the first failed segment ends the merge as a
     * failure.
     */
    private void decryptAllSubTsFilesByAES() {
        GLog.i("Start decrypt all segments by AES.");
        for (DownloadTaskSegment segment : mSegmentList) {
            if (!mIsmergingFiles) {
                GLog.i("Has manual stopped, while decrypting segments.");
                onMergeFileFail();
                return;
            }
            File decryptedFile = new File(getSubDecryptedTsFilePath(segment.getIndex()));
            if (decryptedFile.exists()) {
                continue;
            }
            boolean decryptSuccess = decryptSubTsFile(segment);
            if (!decryptSuccess) {
                GLog.i("Decrypt segment failed.");
                onMergeFileFail();
                return;
            }
        }
        GLog.i("All segment decrypted. start merge files to final dest path.");
        mergeFilesToFinalDestPath();
    }

    /**
     * Reads the key bytes from the key file on every call and derives the IV from the stored IV
     * and the segment index. Audio segments use the same key file and IV. An exception is logged
     * and returned as false.
     */
    private boolean decryptSubTsFile(DownloadTaskSegment segment) {
        int segmentIndex = segment.getIndex();
        try {
            return DownloadUtils.decryptFile(
                    segment.getDest_path(),
                    getSubDecryptedTsFilePath(segmentIndex),
                    FileUtils.readBytesFromFile(getKeyFilePath()),
                    DownloadUtils.generateIvForAes(getIv(), segmentIndex)
            );
        } catch (Exception e) {
            GLog.e("Decrypt sub ts file exception. Index=" + segmentIndex + ", " + CrashReportUtils.getCrashReport(e));
            return false;
        }
    }

    /**
     * Reports the outcome of a key-file download to decryptAllSubTsFiles.
     */
    interface DownloadAesKeyFileCallback {
        void onComplete();

        void onFail();
    }

    /**
     * callback may be null; resolveM3u8AESInfo starts the fetch without waiting for it.
     * syncDownload controls the downloader's synchronous-callback setting.
     */
    private void startDownloadAesKeyFile(boolean syncDownload, DownloadAesKeyFileCallback callback) {
        FileDownloader.getImpl().create(getKeyUrl())
                .setPath(getKeyFilePath())
                .setCallbackProgressIgnored()
                .addHeader("Cookie", getCookie())
                .setListener(new FileDownloadListener() {
                    @Override
                    public void pending(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    public void progress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    public void completed(BaseDownloadTask baseDownloadTask) {
                        GLog.i("AES key file download complete. FilePath: " + getKeyFilePath());
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void paused(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    public void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
                        GLog.e("AES key file download error. " + CrashReportUtils.getCrashReport(throwable));
                        if (callback != null) {
                            callback.onFail();
                        }
                    }

                    @Override
                    public void warn(BaseDownloadTask baseDownloadTask) {

                    }
                })
                .setAutoRetryTimes(5)
                .setSyncCallback(syncDownload)
                .start();
    }

    /**
     * With an audio TS present, audio and video are muxed into the destination. Otherwise the
     * video TS is moved there. Afterwards the file type is recorded as TS, the cache is cleared,
     * and success is posted.
     */
    private void moveTsToFinalTs() {
        try {
            File mergedTsAudioFile = new File(getMergedTsAudioFilePath());
            if (mergedTsAudioFile.exists()) {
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
            browserDownloadTaskModel.setFile_type(FILE_TYPE_TS);
        }
        handleDownloadComplete();
        onMergeFileSuccess();
    }

    /**
     * Muxes the merged video and audio TS files into the destination. On any Throwable it moves
     * the video-only TS there instead, so the output then has no separate audio. The temporary
     * AAC/H264 files are deleted either way.
     */
    private void mergeAudioVideoFile() {
        try {
            Mp4Muxer.trackMuxer(getMergedTsFilePath(), getMergedTsAudioFilePath(), getDestPath());
            GLog.i("Convert Mp4 Success. ConvertTime");
        } catch (Throwable e) {
            GLog.e("Convert mp4 Exception. " + CrashReportUtils.getCrashReport(e));
            FileUtils.moveFile(getMergedTsFilePath(), getDestPath());
        }
        removeMergeTempFiles();
    }

    /**
     * Splits the merged TS into a raw H.264 file and a raw AAC file with MediaExtractor, then
     * builds an MP4 from them with mp4parser's H264TrackImpl and AACTrackImpl. Any Throwable
     * deletes the temporary files, records the failure, and falls back to moveTsToFinalTs.
     */
    private void convertTsToMp4() {
        try {
            long startConvertTime = System.currentTimeMillis();
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(getMergedTsFilePath());
            GLog.i("Convert Mp4. TrackCount: " + extractor.getTrackCount());
            if (!mIsmergingFiles) {
                GLog.i("Convert Mp4. Has manual stopped. return false. (while start convert.)");
                removeMergeTempFiles();
                onMergeFileFail();
                return;
            }
            // 视频轨
            int videoTrackIndex = -1;
            // 音轨
            int audioTrackIndex = -1;

            // When several tracks share a type, the last one wins. An index stays -1 when no track
            // of that type exists.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String MIME = format.getString(MediaFormat.KEY_MIME);
                if (MIME.startsWith("video/")) {
                    videoTrackIndex = i;
                }
                if (MIME.startsWith("audio/")) {
                    audioTrackIndex = i;
                }
            }

            extractor.selectTrack(videoTrackIndex);
            GLog.i("Convert Mp4. TrackIndex: " + extractor.getSampleTrackIndex());
            FileOutputStream fileOStream = new FileOutputStream(getMergedH264FilePath());
            // One 500 KiB buffer is reused for every sample of both tracks.
            ByteBuffer videoBuffer = ByteBuffer.allocate(500 * 1024);
            while (extractor.readSampleData(videoBuffer, 0) >= 0) {
                if (!mIsmergingFiles) {
                    GLog.i("Convert Mp4. Has manual stopped. return false. (while generating video track.)");
                    removeMergeTempFiles();
                    onMergeFileFail();
                    return;
                }
                FileChannel channel = fileOStream.getChannel();
                channel.write(videoBuffer);
                extractor.advance();
            }

            fileOStream.close();
            long h264ConvertTime = System.currentTimeMillis();
            GLog.i("Generate video track time: " + (h264ConvertTime - startConvertTime) / 1000 + "s.");

            // The audio track is read from the start, as the video pass left the extractor at
            // the end of the file.
            extractor.unselectTrack(videoTrackIndex);
            extractor.selectTrack(audioTrackIndex);
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            GLog.i("Convert Mp4. TrackIndex: " + extractor.getSampleTrackIndex());
            fileOStream = new FileOutputStream(getMergedAacFilePath());
            while (extractor.readSampleData(videoBuffer, 0) >= 0) {
                if (!mIsmergingFiles) {
                    GLog.i("Convert Mp4. Has manual stopped. return false. (while generating aac track.)");
                    removeMergeTempFiles();
                    onMergeFileFail();
                    return;
                }
                FileChannel channel = fileOStream.getChannel();
                channel.write(videoBuffer);
                extractor.advance();
            }
            fileOStream.close();
            extractor.release();
            long aacConvertTime = System.currentTimeMillis();
            GLog.i("Generate audio track time: " + (aacConvertTime - h264ConvertTime) / 1000 + "s.");

            GLog.i("Successfully created aac and h264. Start merge to mp4 file.");

            // The raw H.264 and AAC files written above are read back as tracks and combined into
            // a single Movie. DefaultMp4Builder then writes it to the destination.
            AACTrackImpl aac = new AACTrackImpl(new FileDataSourceImpl(getMergedAacFilePath()));
            H264TrackImpl h264 = new H264TrackImpl(new FileDataSourceImpl(getMergedH264FilePath()));

            Movie video = new Movie();
            video.addTrack(h264);
            video.addTrack(aac);
            if (!mIsmergingFiles) {
                GLog.i("Convert Mp4. Has manual stopped. return false. (while start converting to mp4.)");
                removeMergeTempFiles();
                onMergeFileFail();
                return;
            }
            DefaultMp4Builder mp4Builder = new DefaultMp4Builder();
            Container out = mp4Builder.build(video);
            FileOutputStream fos = new FileOutputStream(new File(getDestPath()));
            FileChannel mp4Channel = fos.getChannel();
            out.writeContainer(mp4Channel);
            mp4Channel.close();
            handleDownloadComplete();
            long endConvertTime = System.currentTimeMillis();
            GLog.i("Convert Mp4 Success. ConvertTime: " + (endConvertTime - aacConvertTime) / 1000 +
                    "s, FileSize=" + DownloadUtils.generateFileSizeStr(getTotalBytes()) + ", Final Path=" + getDestPath());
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
     * Deletes only the raw AAC and H.264 files; the merged TS files stay in the cache directory
     * until removeCacheDir.
     */
    private void removeMergeTempFiles() {
        FileUtils.deleteFile(getMergedAacFilePath());
        FileUtils.deleteFile(getMergedH264FilePath());
    }

    /**
     * Does nothing if the task was paused mid-merge. Otherwise it deletes the whole cache
     * directory, including segments and key, and replaces the estimated total bytes with the real
     * size of the output file.
     */
    private void handleDownloadComplete() {
        GLog.i("HLS handleDownloadComplete.");
        if (!mIsmergingFiles) {
            GLog.i("HLS handleDownloadComplete, but already paused.");
            return;
        }
        removeCacheDir();
        File destFile = new File(getDestPath());
        setTotalBytes(destFile.length());
        addCompleteUnreadCount();
    }

    /**
     * Progress counts completed segments, not bytes: 3 of 12 segments gives 0.25. Segments are
     * loaded from the database when the list is empty, and an empty result gives 0.
     */
    @Override
    public float getPercentage() {
        if (mSegmentList == null || mSegmentList.size() <= 0) {
            mSegmentList = new CopyOnWriteArrayList<>(mDBManager.queryDownloadTaskSegmentList(getID()));
        }
        int totalSegmentCount = mSegmentList.size();
        if (totalSegmentCount == 0) {
            return 0f;
        }
        int completeSegmentCount = getCompletedSegmentCount();
        return completeSegmentCount * 1f / totalSegmentCount;
    }

    @Override
    public int getTotalSegmentCount() {
        return mSegmentList == null ? 0 : mSegmentList.size();
    }

    @Override
    public int getCompletedSegmentCount() {
        int count = 0;
        if (mSegmentList == null) {
            return 0;
        }
        for (DownloadTaskSegment segment : mSegmentList) {
            if (segment.getStatus() == DownloadTaskStatus.COMPLETED) {
                ++count;
            }
        }
        return count;
    }

    @Override
    public int getDownloadTaskType() {
        return 3;
    }

    /**
     * The per-task directory is named by the model's tag, which initCachePath set.
     */
    @Override
    public String getCachePath() {
        return DownloadUtils.getDownloadCacheAbsolutePath() + File.separator + browserDownloadTaskModel.getTag();
    }

    private String getM3u8FilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_M3U8;
    }

    /**
     * Returns the first of name_1.m3u8 … name_99.m3u8 that does not exist yet. If _1 exists, _2 is
     * returned. If all exist, the _99 path is returned.
     */
    private String getM3u8SubFilePath() {
        String path = getCachePath() + File.separator + getFilename() + "_1" + EXT_M3U8;
        for (int index = 1; index < 100; index++) {
            path = getCachePath() + File.separator + getFilename() + "_" + index + EXT_M3U8;
            File file = new File(path);
            if (!file.exists()) {
                return path;
            }
        }
        return path;
    }

    /**
     * Same search as getM3u8SubFilePath, with "audio_" in the name, so audio playlists never
     * collide with video ones.
     */
    private String getM3u8AudioSubFilePath() {
        String path = getCachePath() + File.separator + getFilename() + "audio_1" + EXT_M3U8;
        for (int index = 1; index < 100; index++) {
            path = getCachePath() + File.separator + getFilename() + "audio_" + index + EXT_M3U8;
            File file = new File(path);
            if (!file.exists()) {
                return path;
            }
        }
        return path;
    }

    /**
     * Matches the names given to video segments in createDownloadTasksFromUrls: file name, index,
     * then ".ts".
     */
    private String getSubTsFilePath(int index) {
        return getCachePath() + File.separator + getFilename() + index + EXT_TS;
    }

    /**
     * Decrypted copies are keyed by segment index alone, so audio segments also get
     * "_decrypted.ts" names, with indices that continue after the video ones.
     */
    private String getSubDecryptedTsFilePath(int index) {
        return getCachePath() + File.separator + getFilename() + index + "_decrypted" + EXT_TS;
    }

    private String getMergedTsFilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_TS;
    }

    private String getMergedTsAudioFilePath() {
        return getCachePath() + File.separator + getFilename() + EXT_TS_AUDIO;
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
     * Chooses MP4 or TS at creation time, using the same API-level test that later picks the
     * conversion path.
     */
    private String getPlanedDestPath() {
        if (apiLevelNew()) {
            return getMp4DestPath();
        }
        return getTsDestPath();
    }

    private String getTsDestPath() {
        return DownloadCallbacks.getVideoDownloadPath() + getFilename() + EXT_TS;
    }

    private String getMp4DestPath() {
        return DownloadCallbacks.getVideoDownloadPath() + getFilename() + ".mp4";
    }

    /**
     * JELLY_BEAN_MR2 is API level 18.
     */
    private boolean apiLevelNew() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    private void removeCacheDir() {
        GLog.i("Remove Cache Directory. " + getCachePath());
        FileUtils.deleteDirectory(new File(getCachePath()));
    }

    /**
     * Both the ordinary pause and the no-Wi-Fi pause count as paused.
     */
    private boolean isInPausedStatus() {
        int taskStatus = getDownloadTaskStatus();
        return taskStatus == DownloadTaskStatus.PAUSED || taskStatus == DownloadTaskStatus.PAUSED_NO_WIFI;
    }

    /**
     * Returns megabytes per second, treating getTotalTime as milliseconds. 52428800 bytes over
     * 10000 gives 50 / 10 = 5.0. A time of 0 or less gives 0.
     */
    public float getAverageSpeed() {
        long totalBytes = getTotalBytes();
        long timeMillis = getTotalTime();
        GLog.i("HLS getAverageSpeed. TotalSize: " + DownloadUtils.generateFileSizeStr(totalBytes) + ", TimeMillis: " + timeMillis / 1000 + "s.");
        if (timeMillis <= 0) {
            return 0f;
        }
        return (totalBytes / 1024f / 1024f) / (timeMillis / 1000f);
    }

    private long getDefaultBandwidth() {
        if (BrowserDownloadManager.getInstance().isDownloadQualityHigh()) {
            return MIN_BANDWIDTH_HIGH;
        } else {
            return MIN_BANDWIDTH_LOW;
        }
    }

    /**
     * 从字符串中解析 value 之前最后一个 BANDWIDTH= 后的码率数值
     */
    private long getBandwidth(String string, String value) {
        long result = 0;
        if (string.contains("BANDWIDTH=") && string.contains(value)) {
            int valuePosition = string.indexOf(value);
            String prefix = string.substring(0, valuePosition);
            // Adds 10, the length of "BANDWIDTH=", and reads digits until the first non-digit. For
            // example, "BANDWIDTH=800000,…low.m3u8" with value "low.m3u8" gives 800000.
            int numberStart = prefix.lastIndexOf("BANDWIDTH=") + 10;
            for (int j = numberStart; j < prefix.length(); j++) {
                long num = getLongNum(prefix.charAt(j));
                if (num >= 0) {
                    result = result * 10 + num;
                } else {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Adds the number after every "#EXTINF:". "#EXTINF:6.0," and "#EXTINF:4.5," sum to 10.5.
     * Reading stops at the first non-digit or at a second ".". A tag followed by no digits makes
     * Double.valueOf throw.
     */
    private double getDuration(String string) {
        double result = 0;
        if (string.contains("#EXTINF:")) {
            int tagPosition = 0;
            while (true) {
                tagPosition = string.indexOf("#EXTINF:", tagPosition);
                if (tagPosition < 0) {
                    break;
                }
                StringBuilder duration = new StringBuilder();
                int numberStart = tagPosition + 8;
                boolean isHasPoint = false;
                for (int j = numberStart; j < string.length(); j++) {
                    char ch = string.charAt(j);
                    if ((ch == '.' && !isHasPoint) || getLongNum(ch) >= 0) {
                        if (ch == '.') {
                            isHasPoint = true;
                        }
                        duration.append(ch);
                    } else {
                        break;
                    }
                }
                result += Double.valueOf(duration.toString());
                tagPosition = numberStart;
            }
        }
        return result;
    }

    /**
     * Returns true for every argument.
     */
    private boolean checkNeedAppendFromPath(String url) {
        return true;
    }

    /**
     * Maps a digit character to its value by subtracting 48, the code of '0', so '7' gives 7. Any
     * other character gives -1.
     */
    private long getLongNum(char ch) {
        int num = ch - 48;
        if (num >= 0 && num < 10) {
            return num;
        }
        return -1;
    }

    /**
     * State for one media playlist under a master: m3u8Url is set before the fetch, and filePath
     * and downloadUrls are set once it is parsed. isComplete() requires both of the latter.
     */
    class HLSDownloadInfo {
        String m3u8Url;
        String filePath;
        List<String> downloadUrls;

        private HLSDownloadInfo() {
        }

        public void updateDownloadInfos(String filePath, List<String> downloadUrls) {
            this.filePath = filePath;
            this.downloadUrls = downloadUrls;
        }

        public boolean isComplete() {
            return filePath != null && downloadUrls != null;
        }
    }
}
