/*
 * Runs greenDAO queries over two tables: browser download tasks, and segments tied to a task by
 * its id. The singleton is built when the class loads and takes both DAOs from DbManager's
 * session, so DbManager.init must run first or the constructor fails on a null session. Existence
 * checks count rows with buildCount, while list queries load entities. Completed and not-completed
 * tasks are split on whether Download_status equals COMPLETED. Records added from other modules
 * carry a fixed source URL constant.
 */
package me.vd.lib.download.db;

import android.text.TextUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.vd.lib.download.BrowserDownloadTask;
import me.vd.lib.download.BrowserDownloadTaskDao;
import me.vd.lib.download.DownloadTaskSegment;
import me.vd.lib.download.DownloadTaskSegmentDao;
import me.vd.lib.download.model.DownloadTaskStatus;
import me.vd.lib.download.utils.FileUtils;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.CrashReportUtils;

/**
 * Repository that handles database CRUD operations.
 */
public final class TaskRepository {

    /**
     * Order codes for queryAllCompletedTasks; any other value returns completed tasks with no
     * ordering applied.
     */
    public static final int COMPLETE_DOWNLOAD_QUERY_ORDER_TIME = 1;
    public static final int COMPLETE_DOWNLOAD_QUERY_ORDER_FILE_TYPE = 2;

    private static TaskRepository instance = new TaskRepository();
    private BrowserDownloadTaskDao browserTaskDao;
    private DownloadTaskSegmentDao segmentDao;

    public static TaskRepository getInstance() {
        return instance;
    }

    private TaskRepository() {
        browserTaskDao = DbManager.getInstance().getDaoSession().getBrowserDownloadTaskDao();
        segmentDao = DbManager.getInstance().getDaoSession().getDownloadTaskSegmentDao();
    }

    /**
     * Unlike addToCompleteDownloadTask, insert errors here reach the caller.
     */
    public final void addTask(BrowserDownloadTask task) {
        browserTaskDao.insert(task);
    }

    public final void addTaskSegment(DownloadTaskSegment segment) {
        segmentDao.insert(segment);
    }

    public final void updateTask(BrowserDownloadTask task) {
        // greenDAO finds the row to update by the entity's primary key.
        browserTaskDao.update(task);
    }

    public final void updateSegment(DownloadTaskSegment segment) {
        segmentDao.update(segment);
    }

    /**
     * Exact match on the stored filename; only the row count is fetched.
     */
    public final boolean isFilenameExist(String filename) {
        long count = browserTaskDao.queryBuilder()
                .where(BrowserDownloadTaskDao.Properties.Filename.eq(filename))
                .buildCount().count();
        return count > 0;
    }

    /**
     * Written as source_url by addToCompleteDownloadTask, so isSourceUrlExist with this value is
     * true once any such record exists.
     */
    public static final String DOWNLOAD_TASK_SOURCE_OTHER_MODULE = "DOWNLOAD_TASK_SOURCE_OTHER_MODULE";

    public final boolean isSourceUrlExist(String sourceUrl) {
        long count = browserTaskDao.queryBuilder()
                .where(BrowserDownloadTaskDao.Properties.Source_url.eq(sourceUrl))
                .buildCount().count();
        return count > 0;
    }

    public final boolean isOrigPageUrlExist(String origPageUrl) {
        // A null or empty URL returns false without a query; isSourceUrlExist has no such guard.
        if (TextUtils.isEmpty(origPageUrl)) {
            return false;
        }
        long count = browserTaskDao.queryBuilder()
                .where(BrowserDownloadTaskDao.Properties.Orig_page_url.eq(origPageUrl))
                .buildCount().count();
        return count > 0;
    }

    public final boolean isSourceEtagExist(String etag) {
        // Matches the text "Etag: " plus the etag anywhere in the stored header string. SQLite
        // LIKE ignores ASCII case, and % or _ in the etag act as wildcards. Example: etag abc also
        // matches a header holding "ETag: abc123".
        long count = browserTaskDao.queryBuilder()
                .where(BrowserDownloadTaskDao.Properties.Source_headers.like("%Etag: " + etag + "%"))
                .buildCount().count();
        return count > 0;
    }

    public final List<BrowserDownloadTask> queryAllNotCompleteTasks() {
        return browserTaskDao.queryBuilder()
                .where(BrowserDownloadTaskDao.Properties.Download_status.notEq(DownloadTaskStatus.COMPLETED))
                .orderDesc(BrowserDownloadTaskDao.Properties.Create_date).build().forCurrentThread().list();
    }

    public final boolean hasNotCompleteTask() {
        // SQL inequality never matches NULL, so a row with a NULL status is counted neither here
        // nor in hasCompletedTask.
        Long taskCount = browserTaskDao.queryBuilder()
                .where(BrowserDownloadTaskDao.Properties.Download_status.notEq(DownloadTaskStatus.COMPLETED))
                .buildCount().count();
        return taskCount > 0;
    }

    public final List<BrowserDownloadTask> queryAllCompletedTasks(int orderType) {
        QueryBuilder<BrowserDownloadTask> queryBuilder = browserTaskDao.queryBuilder().where(BrowserDownloadTaskDao.Properties.Download_status.eq(DownloadTaskStatus.COMPLETED));
        if (orderType == COMPLETE_DOWNLOAD_QUERY_ORDER_TIME) {
            queryBuilder.orderDesc(BrowserDownloadTaskDao.Properties.Create_date);
            return queryBuilder.build().forCurrentThread().list();
        } else if (orderType == COMPLETE_DOWNLOAD_QUERY_ORDER_FILE_TYPE) {
            queryBuilder.orderAsc(BrowserDownloadTaskDao.Properties.File_type);
            List<BrowserDownloadTask> result = queryBuilder.build().forCurrentThread().list();
            // The SQL order is discarded by this in-memory sort. Tasks are grouped by FileUtils
            // order index, then ordered by filename. A task with an empty filename sorts before
            // any peer, and so does a null filename in task2.
            Collections.sort(result, new Comparator<BrowserDownloadTask>() {
                @Override
                public final int compare(BrowserDownloadTask task1, BrowserDownloadTask task2) {
                    // Example: indexes 2 and 5 give 2 - 5 = -3, so task1 sorts first; equal
                    // indexes fall through to the filename rules.
                    int fileTypeOrderIndex1 = FileUtils.getFileTypeOrderIndex(task1.getFile_type());
                    int fileTypeOrderIndex2 = FileUtils.getFileTypeOrderIndex(task2.getFile_type());
                    if (fileTypeOrderIndex1 == fileTypeOrderIndex2) {
                        String filename1 = task1.getFilename();
                        if (TextUtils.isEmpty(filename1)) {
                            return -1;
                        } else if (task2.getFilename() == null) {
                            return 1;
                        } else {
                            // Plain String.compareTo, so uppercase letters sort before lowercase.
                            return filename1.compareTo(task2.getFilename());
                        }
                    } else {
                        return fileTypeOrderIndex1 - fileTypeOrderIndex2;
                    }
                }
            });
            return result;
        }
        return queryBuilder.build().forCurrentThread().list();
    }

    public final boolean hasCompletedTask() {
        Long taskCount = browserTaskDao.queryBuilder()
                .where(BrowserDownloadTaskDao.Properties.Download_status.eq(DownloadTaskStatus.COMPLETED))
                .buildCount().count();
        return taskCount > 0;
    }

    public final boolean hasDownloadTaskSegments(long browserTaskId) {
        // Segments belong to a task through Browser_download_id.
        Long segmentCount = segmentDao.queryBuilder()
                .where(DownloadTaskSegmentDao.Properties.Browser_download_id.eq(browserTaskId))
                .buildCount().count();
        return segmentCount > 0;
    }

    public final List<DownloadTaskSegment> queryDownloadTaskSegmentList(long browserTaskId) {
        // Oldest first by Create_time, so callers get segments in the order they were added.
        return segmentDao.queryBuilder()
                .where(DownloadTaskSegmentDao.Properties.Browser_download_id.eq(browserTaskId))
                .orderAsc(DownloadTaskSegmentDao.Properties.Create_time)
                .build().list();
    }

    public final List<BrowserDownloadTask> getTasksWithSourceUrl(String downloadUrl) {
        // No empty-string guard, unlike the exists check for the same column.
        return browserTaskDao.queryBuilder().where(BrowserDownloadTaskDao.Properties.Source_url.eq(downloadUrl)).list();
    }

    public final List<BrowserDownloadTask> getTasksWithOrigPageUrl(String origPageUrl) {
        // Unlike isOrigPageUrlExist, an empty URL still runs the query and matches rows whose
        // value is an empty string.
        return browserTaskDao.queryBuilder().where(BrowserDownloadTaskDao.Properties.Orig_page_url.eq(origPageUrl)).list();
    }

    public final List<BrowserDownloadTask> getTasksWithSourceEtag(String etag) {
        // Same LIKE pattern as isSourceEtagExist, so it returns the rows that method counts.
        return browserTaskDao.queryBuilder()
                .where(BrowserDownloadTaskDao.Properties.Source_headers.like("%Etag: " + etag + "%"))
                .list();
    }

    /**
     * Deletes only the first task whose Dest_path matches; other rows with that path stay, and no
     * segments are removed.
     */
    public final void delete(String filePath) {
        List<BrowserDownloadTask> list = browserTaskDao.queryBuilder().where(BrowserDownloadTaskDao.Properties.Dest_path.eq(filePath)).build().list();
        if (list != null && !list.isEmpty()) {
            BrowserDownloadTask task = list.get(0);
            browserTaskDao.delete(task);
        }
    }

    public final void delete(BrowserDownloadTask task) {
        browserTaskDao.delete(task);
    }

    public final void deleteSegments(long browserDownloadId) {
        // Id 0 is treated as no task and returns early.
        if (browserDownloadId == 0) {
            return;
        }
        List<DownloadTaskSegment> segments = queryDownloadTaskSegmentList(browserDownloadId);
        // Segments are deleted one at a time in creation order, each with its own DAO call and no
        // shared transaction.
        for (DownloadTaskSegment segment : segments) {
            segmentDao.delete(segment);
        }
    }

    /**
     * Builds a finished record for a file obtained outside this library, with the caller's id as
     * its key. Any insert failure, such as an id already in use, is logged and swallowed, so the
     * caller cannot tell whether the row was stored.
     */
    public final void addToCompleteDownloadTask(long downloadTaskId, String destFilePath, String taskFileName, String taskFileType, Date createTime, long totalBytes) {
        BrowserDownloadTask task = new BrowserDownloadTask(downloadTaskId);
        task.setSource_url(DOWNLOAD_TASK_SOURCE_OTHER_MODULE);
        task.setDest_path(destFilePath);
        task.setFilename(taskFileName);
        task.setFile_type(taskFileType);
        task.setDownload_status(DownloadTaskStatus.COMPLETED);
        task.setCreate_date(createTime);
        task.setBytes_total(totalBytes);
        try {
            browserTaskDao.insert(task);
        } catch (Exception e) {
            GLog.e("add complete download task exception: " + CrashReportUtils.getCrashReport(e));
        }
    }

    public final boolean isKeyExit(String key) {
        // A null or empty key returns false without a query.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        long count = browserTaskDao.queryBuilder()
                .where(BrowserDownloadTaskDao.Properties.Key.eq(key))
                .buildCount().count();
        return count > 0;
    }

    public final List<BrowserDownloadTask> getTasksWithKey(String key) {
        // No empty-key guard, unlike isKeyExit.
        return browserTaskDao.queryBuilder().where(BrowserDownloadTaskDao.Properties.Key.eq(key)).list();
    }

}
