/*
 * Holds one browser download as a plain mutable record: its source and destination, progress
 * counters, timing, several flags and extra strings carried with the request. Each field is set
 * either by the all-fields constructor or by one setter at a time, and is read back through a
 * getter whose name uses underscores instead of camel case. Nothing here checks or links the
 * fields, so any consistency between them is up to the callers. DaoMaster and DaoSession in this
 * package register BrowserDownloadTaskDao for this entity.
 */
package me.vd.lib.download;

public class BrowserDownloadTask {

    /**
     * Boxed so it can be null, which is its value after the no-argument constructor until a caller
     * assigns one.
     */
    private Long id;
    
    private String sourceUrl;
    
    private String origPageUrl;
    
    private String sourceHeaders;
    
    private String destPath;
    
    private String filename;
    
    private String fileType;
    
    private Integer downloadType;
    
    /**
     * This is the only primitive field in the class, so it can never be null. It reads as 0 after
     * the no-argument or id-only constructor, until a setter or the full constructor supplies a
     * value.
     */
    private int downloadStatus;
    
    /**
     * Like the other Boolean fields, this has three states: true, false, and null for never set.
     */
    private Boolean is3GDownloadEnabled;
    
    private Integer taskId;
    
    /**
     * Dates are kept as the references handed in, so a caller that later mutates the same Date
     * object changes this record too.
     */
    private java.util.Date createDate;
    
    private java.util.Date endDate;
    
    /**
     * Nullable and set independently of bytesTransferred, so either one may be null while the
     * other holds a value.
     */
    private Long bytesTotal;
    
    private Long bytesTransferred;
    
    private Long totalTime;
    
    private Boolean isMulti;
    
    private String tag;
    
    private Boolean hasSubTasks;
    
    private String cookie;
    
    private String keyUrl;
    
    private String key;
    
    private String iv;
    
    private Boolean needModifyTitle;
    
    private String audioArtist;
    
    private String audioAlbum;

    /**
     * Leaves every field at its default: null for all boxed and reference fields, and 0 for
     * downloadStatus.
     */
    public BrowserDownloadTask() {
    }

    public BrowserDownloadTask(Long id) {
        this.id = id;
    }

    /**
     * Assigns all 26 fields positionally in declaration order. Several neighbouring parameters
     * share a type, such as bytesTotal, bytesTransferred and totalTime, or the four Strings from
     * cookie to iv. Swapped arguments therefore compile without error and land in the wrong field.
     */
    public BrowserDownloadTask(Long id, String sourceUrl, String origPageUrl, String sourceHeaders, String destPath, String filename, String fileType, Integer downloadType, int downloadStatus, Boolean is3GDownloadEnabled, Integer taskId, java.util.Date createDate, java.util.Date endDate, Long bytesTotal, Long bytesTransferred, Long totalTime, Boolean isMulti, String tag, Boolean hasSubTasks, String cookie, String keyUrl, String key, String iv, Boolean needModifyTitle, String audioArtist, String audioAlbum) {
        this.id = id;
        this.sourceUrl = sourceUrl;
        this.origPageUrl = origPageUrl;
        this.sourceHeaders = sourceHeaders;
        this.destPath = destPath;
        this.filename = filename;
        this.fileType = fileType;
        this.downloadType = downloadType;
        this.downloadStatus = downloadStatus;
        this.is3GDownloadEnabled = is3GDownloadEnabled;
        this.taskId = taskId;
        this.createDate = createDate;
        this.endDate = endDate;
        this.bytesTotal = bytesTotal;
        this.bytesTransferred = bytesTransferred;
        this.totalTime = totalTime;
        this.isMulti = isMulti;
        this.tag = tag;
        this.hasSubTasks = hasSubTasks;
        this.cookie = cookie;
        this.keyUrl = keyUrl;
        this.key = key;
        this.iv = iv;
        this.needModifyTitle = needModifyTitle;
        this.audioArtist = audioArtist;
        this.audioAlbum = audioAlbum;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSource_url() {
        return sourceUrl;
    }

    public void setSource_url(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getOrig_page_url() {
        return origPageUrl;
    }

    public void setOrig_page_url(String origPageUrl) {
        this.origPageUrl = origPageUrl;
    }

    public String getSource_headers() {
        return sourceHeaders;
    }

    public void setSource_headers(String sourceHeaders) {
        this.sourceHeaders = sourceHeaders;
    }

    public String getDest_path() {
        return destPath;
    }

    public void setDest_path(String destPath) {
        this.destPath = destPath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFile_type() {
        return fileType;
    }

    public void setFile_type(String fileType) {
        this.fileType = fileType;
    }

    public Integer getDownload_type() {
        return downloadType;
    }

    public void setDownload_type(Integer downloadType) {
        this.downloadType = downloadType;
    }

    public int getDownload_status() {
        return downloadStatus;
    }

    public void setDownload_status(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public Boolean getIs_3G_download_enabled() {
        return is3GDownloadEnabled;
    }

    public void setIs_3G_download_enabled(Boolean is3GDownloadEnabled) {
        this.is3GDownloadEnabled = is3GDownloadEnabled;
    }

    public Integer getTask_id() {
        return taskId;
    }

    public void setTask_id(Integer taskId) {
        this.taskId = taskId;
    }

    public java.util.Date getCreate_date() {
        return createDate;
    }

    public void setCreate_date(java.util.Date createDate) {
        this.createDate = createDate;
    }

    public java.util.Date getEnd_date() {
        return endDate;
    }

    public void setEnd_date(java.util.Date endDate) {
        this.endDate = endDate;
    }

    public Long getBytes_total() {
        return bytesTotal;
    }

    public void setBytes_total(Long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public Long getBytes_transferred() {
        return bytesTransferred;
    }

    public void setBytes_transferred(Long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public Long getTotal_time() {
        return totalTime;
    }

    public void setTotal_time(Long totalTime) {
        this.totalTime = totalTime;
    }

    public Boolean getIs_multi() {
        return isMulti;
    }

    public void setIs_multi(Boolean isMulti) {
        this.isMulti = isMulti;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Unlike the other Boolean getters, this one turns an unset value into false, so it can be
     * used directly in a condition. Unboxing getIs_multi() the same way throws
     * NullPointerException while that field is null. After setHas_sub_tasks(null) this returns
     * false; after setHas_sub_tasks(true) it returns true.
     */
    public Boolean getHas_sub_tasks() {
        return hasSubTasks == null ? false : hasSubTasks;
    }

    public void setHas_sub_tasks(Boolean hasSubTasks) {
        this.hasSubTasks = hasSubTasks;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getKey_url() {
        return keyUrl;
    }

    public void setKey_url(String keyUrl) {
        this.keyUrl = keyUrl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public Boolean getNeed_modify_title() {
        return needModifyTitle;
    }

    public void setNeed_modify_title(Boolean needModifyTitle) {
        this.needModifyTitle = needModifyTitle;
    }

    public String getAudio_artist() {
        return audioArtist;
    }

    public void setAudio_artist(String audioArtist) {
        this.audioArtist = audioArtist;
    }

    public String getAudio_album() {
        return audioAlbum;
    }

    public void setAudio_album(String audioAlbum) {
        this.audioAlbum = audioAlbum;
    }

}
