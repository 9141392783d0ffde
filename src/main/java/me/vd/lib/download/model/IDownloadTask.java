/*
 * Declares the contract for a download task that is also a list item, since it extends BaseItem.
 * It covers control calls (start, pause, restart on a new URL), naming and path queries, status
 * and type codes, byte and speed progress, a key URL and IV, audio tags, and accumulated time.
 * Public members serve callers, and protected ones are for subclasses; AbstractDownloadTask widens
 * several of these to public when it overrides them.
 */
package me.vd.lib.download.model;

import java.util.Date;

import me.vd.lib.ui.widget.list.adapter.item.BaseItem;

/**
 * Abstract model
 */
public abstract class IDownloadTask extends BaseItem {


    public abstract void start();

    public abstract void pause();

    public abstract String getCurrentFilePath();

    public abstract String getFilename();

    public abstract String getFileType();

    public abstract void setFileName(String newName);

    protected abstract void setFileType(String fileType);

    public abstract boolean isVideoOrAudio();

    public abstract String getEntireFileName();

    public abstract String getOrigPageUrl();

    public abstract String getDownloadUrl();

    public abstract int getTaskID();

    public abstract long getID();

    public abstract String getCachePath();

    public abstract String getDestPath();

    public abstract int getDownloadTaskType();

    /**
     * AbstractDownloadTask answers with the status stored on its record, or PENDING when it has
     * none.
     */
    public abstract int getDownloadTaskStatus();

    public abstract long getTotalBytes();

    public abstract float getDownloadSpeed();

    public abstract long getDownloadedBytes();

    /**
     * In AbstractDownloadTask the result runs from 0 to 1 as a fraction, not as a percent.
     */
    public abstract float getPercentage();

    protected abstract void setDestPath(String destPath);

    public abstract void setTag(String tag);

    protected abstract String getCookie();

    public abstract void replaceUrlAndStart(String downloadUrl);

    protected abstract String getKeyUrl();

    protected abstract String getIv();

    protected abstract void setkeyUrl(String keyUrl);

    protected abstract void setIV(String iv);

    protected abstract boolean isEncrypted();

    public abstract String getTag();

    protected abstract String getAudioArtist();

    protected abstract String getAudioAlbum();

    public abstract void setAudioArtist(String audio_artist);

    public abstract void setAudioAlbum(String audio_album);

    protected abstract boolean isNeedModifyFileInfo();

    public abstract void setNeedModifyFileInfo(boolean isVideo);

    protected abstract long getTotalTime();

    public abstract Date getCreateDate();

    protected abstract void setTotalBytes(long totalBytes);

    protected abstract void setTotalTime(long consumedTime);

    /**
     * AbstractDownloadTask adds the amount to getTotalTime and persists the sum through
     * setTotalTime.
     */
    protected abstract void addConsumedTime(long consumedTime);
}
