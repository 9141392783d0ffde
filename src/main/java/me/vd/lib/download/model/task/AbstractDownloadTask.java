/*
 * Binds a running transfer, the BaseDownloadTask engine, to a BrowserDownloadTask record that
 * holds the persisted state of a download. The control calls start, replaceUrlAndStart and pause
 * act on the engine, while almost every query reads the record and falls back to null, 0 or
 * PENDING when the record or one of its boxed fields is null. Setters for persisted fields change
 * the record and at once write the whole record through TaskRepository.updateTask;
 * setDownloadStatus and setDownloadCreateTime change it only in memory. The engine is never
 * created here, so a subclass or copy() must assign it before any control call.
 */
package me.vd.lib.download.model.task;

import android.text.TextUtils;

import java.util.Date;

import me.vd.lib.download.BrowserDownloadTask;
import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.db.TaskRepository;
import me.vd.lib.download.model.DownloadTaskStatus;
import me.vd.lib.download.model.DownloadTaskType;
import me.vd.lib.download.model.IDownloadTask;
import me.vd.lib.download.utils.DownloadUtils;
import me.vd.lib.download.utils.filedownloader.BaseDownloadTask;
import me.vd.lib.download.utils.filedownloader.FileDownloadListener;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.CrashReportUtils;

/**
 * The wrapper use pattern of BaseDownloadTask
 */

public class AbstractDownloadTask extends IDownloadTask {

    protected static final int AUTO_RETRY_TIMES = 5;
    /**
     * When this is null, start and replaceUrlAndStart catch and log the resulting exception, while
     * pause calls it with no guard.
     */
    protected BaseDownloadTask baseDownloadTask;
    protected FileDownloadListener fileDownloadListener;
    /**
     * Kept in memory only: it is not stored on the record and not carried over by copy().
     */
    private boolean isSelected;

    protected TaskRepository mDBManager = TaskRepository.getInstance();

    /**
     * When null, getters return their defaults and every setter does nothing.
     */
    protected BrowserDownloadTask browserDownloadTaskModel;

    /**
     * Held only in memory and not stored on the record, so a new wrapper starts at 0.
     */
    private float downloadSpeed;

    public AbstractDownloadTask() {
    }

    /**
     * Sets only the record; the engine stays unset.
     */
    public AbstractDownloadTask(BrowserDownloadTask model) {
        this();
        this.browserDownloadTaskModel = model;
    }

    @Override
    public void start() {
        try {
            // A task that is already running is left alone. One that was used before is reset with
            // reuse() so that start() can run it again. Any exception is logged rather than thrown
            // to the caller.
            if (baseDownloadTask.isRunning()) {
                GLog.w("Download task start: task is running.");
                return;
            }
            if (baseDownloadTask.isUsing()) {
                GLog.w("Download task start: task is using. reuse it.");
                baseDownloadTask.reuse();
            }
            baseDownloadTask.start();
        } catch (Exception e) {
            GLog.e("Download task start exception. " + CrashReportUtils.getCrashReport(e));
        }

    }

    @Override
    public void replaceUrlAndStart(String newDownloadUrl) {
        try {
            if (baseDownloadTask.isRunning()) {
                GLog.w("Download task start: task is running.");
                return;
            }

            if (baseDownloadTask.isUsing()) {
                GLog.w("Download task start: task is using. reuse it.");
                baseDownloadTask.reuse();
            }
            // The new URL is stored on the record and saved before the engine receives it, so
            // getDownloadUrl reports it even if start then throws.
            if (browserDownloadTaskModel != null) {
                browserDownloadTaskModel.setSource_url(newDownloadUrl);
                TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
            }
            baseDownloadTask.setReplaceUrl(newDownloadUrl);
            baseDownloadTask.start();
        } catch (Exception e) {
            GLog.e("Download task start exception. " + CrashReportUtils.getCrashReport(e));
        }

    }

    @Override
    public void pause() {
        baseDownloadTask.pause();
    }

    @Override
    public String getFilename() {
        return browserDownloadTaskModel != null ? browserDownloadTaskModel.getFilename() : null;
    }

    @Override
    public String getFileType() {
        return browserDownloadTaskModel == null ? null : browserDownloadTaskModel.getFile_type();
    }

    /**
     * String concatenation turns a null part into the text null; for example, name clip with no
     * type gives clip.null.
     */
    @Override
    public String getEntireFileName() {
        return getFilename() + "." + getFileType();
    }

    @Override
    public String getOrigPageUrl() {
        return browserDownloadTaskModel == null ? null : browserDownloadTaskModel.getOrig_page_url();
    }

    @Override
    public String getDownloadUrl() {
        return browserDownloadTaskModel == null ? null : browserDownloadTaskModel.getSource_url();
    }

    @Override
    public String getCachePath() {
        // Without an engine, the path is built from the cache directory, e.g.
        // <cache>/clip.mp4.temp; with an engine, it is the engine path plus .temp.
        if (null == baseDownloadTask) {
            return DownloadUtils.getDownloadCacheAbsolutePath() + "/" + getFilename() + "." + getFileType() + ".temp";
        }
        return baseDownloadTask.getPath() + ".temp";
    }

    @Override
    public String getDestPath() {
        return browserDownloadTaskModel == null ? null : browserDownloadTaskModel.getDest_path();
    }

    @Override
    public String getCurrentFilePath() {
        // Only a COMPLETED task points at the final file. In any other state the .temp sibling is
        // returned, and a null destination yields null.temp.
        if (getDownloadTaskStatus() == DownloadTaskStatus.COMPLETED) {
            return getDestPath();
        }
        return getDestPath() + ".temp";
    }

    @Override
    public String getCookie() {
        return browserDownloadTaskModel == null ? null : browserDownloadTaskModel.getCookie();
    }

    @Override
    public int getDownloadTaskType() {
        // Returns 0 when the record or its type is missing, a value that no DownloadTaskType
        // constant uses.
        return browserDownloadTaskModel == null ? 0 : browserDownloadTaskModel.getDownload_type() == null ? 0 : browserDownloadTaskModel.getDownload_type();
    }

    @Override
    public int getDownloadTaskStatus() {
        // With no record, the task reads as PENDING.
        return browserDownloadTaskModel == null ? DownloadTaskStatus.PENDING : browserDownloadTaskModel.getDownload_status();
    }

    @Override
    public int getTaskID() {
        return browserDownloadTaskModel == null ? 0 : browserDownloadTaskModel.getTask_id() == null ? 0 : browserDownloadTaskModel.getTask_id();
    }

    @Override
    public long getID() {
        return browserDownloadTaskModel == null ? 0L : browserDownloadTaskModel.getId() == null ? 0L : browserDownloadTaskModel.getId();
    }

    @Override
    public long getTotalBytes() {
        return browserDownloadTaskModel == null ? 0 : browserDownloadTaskModel.getBytes_total() == null ? 0 : browserDownloadTaskModel.getBytes_total();
    }

    @Override
    public long getDownloadedBytes() {
        return browserDownloadTaskModel == null ? 0 : browserDownloadTaskModel.getBytes_transferred() == null ? 0 : browserDownloadTaskModel.getBytes_transferred();
    }

    @Override
    public float getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(float downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    @Override
    public float getPercentage() {
        long total = getTotalBytes();
        long downloaded = getDownloadedBytes();
        // Returns a fraction from 0 to 1. A zero total gives 0 instead of dividing, more bytes
        // than the total is clamped to 1, and e.g. 250 of 1000 gives 0.25.
        return total == 0 ? 0 : downloaded >= total ? 1 : downloaded / (float) total;
    }

    @Override
    public Date getCreateDate() {
        return browserDownloadTaskModel == null ? null : browserDownloadTaskModel.getCreate_date();
    }

    public BrowserDownloadTask getBrowserDownloadTaskModel() {
        return browserDownloadTaskModel;
    }

    /**
     * Unlike the persisted setters below, this and setDownloadCreateTime do not call updateTask,
     * so saving the record is left to the caller.
     */
    public void setDownloadStatus(int downloadStatus) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setDownload_status(downloadStatus);
        }
    }

    public void setDownloadCreateTime(long createTime) {
        if (browserDownloadTaskModel != null) {
            // createTime is taken as milliseconds since the epoch, as java.util.Date expects.
            browserDownloadTaskModel.setCreate_date(new java.util.Date(createTime));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AbstractDownloadTask) {
            AbstractDownloadTask task = (AbstractDownloadTask) obj;
            // Identity is the record id. A task whose id is 0, including one without a record,
            // equals nothing, not even itself.
            if (task.getID() != 0 && getID() == task.getID()) {
                return true;
            }
        }
        return false;
    }

    public void copy(AbstractDownloadTask other) {
        if (other != null) {
            // The engine and record are shared by reference, so later changes through either
            // wrapper affect both. Speed and the selection flag are not copied, and a null
            // argument changes nothing.
            this.baseDownloadTask = other.baseDownloadTask;
            this.browserDownloadTaskModel = other.browserDownloadTaskModel;
        }
    }

    @Override
    public void setFileName(String newName) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setFilename(newName);
            // Each persisted setter saves the whole record right away, so every call costs one
            // repository write.
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    @Override
    public void setFileType(String fileType) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setFile_type(fileType);
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    @Override
    public void setDestPath(String destPath) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setDest_path(destPath);
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    @Override
    public void setTotalBytes(long totalBytes) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setBytes_total(totalBytes);
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public long getTotalTime() {
        return browserDownloadTaskModel == null ? 0 : browserDownloadTaskModel.getTotal_time() == null ? 0 : browserDownloadTaskModel.getTotal_time();
    }

    @Override
    public void setTotalTime(long consumedTime) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setTotal_time(consumedTime);
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    @Override
    public void addConsumedTime(long consumedTime) {
        // Reads the total and then writes it back; for example, 3000 already stored plus 500 saves
        // 3500.
        setTotalTime(getTotalTime() + consumedTime);
    }

    protected void addCompleteUnreadCount() {
        // The manager's count is read, incremented and written back as separate calls.
        int unreadCount = BrowserDownloadManager.getInstance().getUnreadCompleteDownloadCount();
        unreadCount++;
        BrowserDownloadManager.getInstance().setUnreadCompleteDownloadCount(unreadCount);
    }

    @Override
    public boolean isEncrypted() {
        // TextUtils.isEmpty counts null as empty, so a missing record or key URL reads as not
        // encrypted.
        return !TextUtils.isEmpty(getKeyUrl());
    }

    @Override
    public String getKeyUrl() {
        return browserDownloadTaskModel == null ? null : browserDownloadTaskModel.getKey_url();
    }

    @Override
    public void setkeyUrl(String keyUrl) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setKey_url(keyUrl);
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    @Override
    public void setIV(String iv) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setIv(iv);
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    @Override
    public void setTag(String tag) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setTag(tag);
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    @Override
    public String getIv() {
        if (browserDownloadTaskModel != null) {
            return browserDownloadTaskModel.getIv();
        }
        return null;
    }

    @Override
    public String getTag() {
        if (browserDownloadTaskModel != null) {
            return browserDownloadTaskModel.getTag();
        }
        return null;
    }

    @Override
    public String getAudioArtist() {
        if (browserDownloadTaskModel != null) {
            return browserDownloadTaskModel.getAudio_artist();
        }
        return null;
    }

    @Override
    public String getAudioAlbum() {
        if (browserDownloadTaskModel != null) {
            return browserDownloadTaskModel.getAudio_album();
        }
        return null;
    }

    @Override
    public void setAudioArtist(String audio_artist) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setAudio_artist(audio_artist);
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    @Override
    public void setAudioAlbum(String audio_album) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setAudio_album(audio_album);
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    @Override
    public boolean isNeedModifyFileInfo() {
        // A missing record and a null flag both read as false.
        return browserDownloadTaskModel != null ? (browserDownloadTaskModel.getNeed_modify_title() == null
                ? false : browserDownloadTaskModel.getNeed_modify_title()) : false;
    }

    @Override
    public void setNeedModifyFileInfo(boolean isNeedModifyFileInfo) {
        if (browserDownloadTaskModel != null) {
            browserDownloadTaskModel.setNeed_modify_title(isNeedModifyFileInfo);
            TaskRepository.getInstance().updateTask(browserDownloadTaskModel);
        }
    }

    @Override
    public boolean isVideoOrAudio() {
        int type = getDownloadTaskType();
        // Only the music, video and HLS types count; the file, APK, picture and multi-file types
        // and the 0 default do not.
        return type == DownloadTaskType.SINGLE_MUSIC || type == DownloadTaskType.SINGLE_VIDEO
                || type == DownloadTaskType.HLS_VIDEO;
    }

    /**
     * This class tracks no segments and reports 0 for both counts.
     */
    public int getCompletedSegmentCount() {
        return 0;
    }

    public int getTotalSegmentCount() {
        return 0;
    }

    @Override
    public String toString() {
        // Uses getEntireFileName, so a task without a record prints fileName=null.null.
        String toString = "DownloadTask-- ID=" + getID();
        toString = toString + ", task_id=" + getTaskID();
        toString = toString + ", status=" + getDownloadTaskStatus();
        toString = toString + ", downloadUrl=" + getDownloadUrl();
        toString = toString + ", originUrl=" + getOrigPageUrl();
        toString = toString + ", fileName=" + getEntireFileName();
        toString = toString + ", totalSize=" + getTotalBytes();
        return toString;
    }
}
