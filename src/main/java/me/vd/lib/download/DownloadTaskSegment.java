/*
 * Holds one row of DOWNLOAD_TASK_SEGMENT as a mutable object. When reading a cursor,
 * DownloadTaskSegmentDao fills it through the all-fields constructor or the setters; when binding
 * an insert or update, it reads the values back through the getters. Each field maps to one
 * column, in the same order as the constructor parameters.
 */
package me.vd.lib.download;

public class DownloadTaskSegment {

    /**
     * Null until the row is inserted; DownloadTaskSegmentDao.updateKeyAfterInsert then stores the
     * generated row id here.
     */
    private Long id;
    
    /**
     * Like subTaskId, this is primitive because its column is NOT NULL. A value that was never set
     * is stored as 0, not as NULL.
     */
    private long browserDownloadId;
    
    private long subTaskId;
    
    private String tag;
    
    private String downloadUrl;
    
    private String destPath;
    
    private String fileName;
    
    private String fileType;
    
    private Long bytesTotal;
    
    private Long bytesTransferred;
    
    private Integer status;
    
    /**
     * Written to the database as milliseconds since the epoch and rebuilt as a new Date on read.
     */
    private java.util.Date createTime;
    
    /**
     * Stored in a REAL column; it is bound as a double and read back with getFloat.
     */
    private Float speed;
    
    /**
     * Stored in a column named INDEX, which the DAO quotes in its SQL.
     */
    private Integer index;

    public DownloadTaskSegment() {
    }

    public DownloadTaskSegment(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the column order 0 to 13 that DownloadTaskSegmentDao.readEntity
     * reads, so reordering either one breaks loading.
     */
    public DownloadTaskSegment(Long id, long browserDownloadId, long subTaskId, String tag, String downloadUrl, String destPath, String fileName, String fileType, Long bytesTotal, Long bytesTransferred, Integer status, java.util.Date createTime, Float speed, Integer index) {
        this.id = id;
        this.browserDownloadId = browserDownloadId;
        this.subTaskId = subTaskId;
        this.tag = tag;
        this.downloadUrl = downloadUrl;
        this.destPath = destPath;
        this.fileName = fileName;
        this.fileType = fileType;
        this.bytesTotal = bytesTotal;
        this.bytesTransferred = bytesTransferred;
        this.status = status;
        this.createTime = createTime;
        this.speed = speed;
        this.index = index;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getBrowser_download_id() {
        return browserDownloadId;
    }

    public void setBrowser_download_id(long browserDownloadId) {
        this.browserDownloadId = browserDownloadId;
    }

    public long getSub_task_id() {
        return subTaskId;
    }

    public void setSub_task_id(long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDownload_url() {
        return downloadUrl;
    }

    public void setDownload_url(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDest_path() {
        return destPath;
    }

    public void setDest_path(String destPath) {
        this.destPath = destPath;
    }

    public String getFile_name() {
        return fileName;
    }

    public void setFile_name(String fileName) {
        this.fileName = fileName;
    }

    public String getFile_type() {
        return fileType;
    }

    public void setFile_type(String fileType) {
        this.fileType = fileType;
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

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public java.util.Date getCreate_time() {
        return createTime;
    }

    public void setCreate_time(java.util.Date createTime) {
        this.createTime = createTime;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

}
