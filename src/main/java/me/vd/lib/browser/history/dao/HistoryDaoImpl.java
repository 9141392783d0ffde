/*
 * Each write runs in its own transaction that commits only if the statement completes, so a
 * failure leaves the table unchanged. Rows are keyed by user and url: insertion replaces an
 * existing row, deletion matches on both, and the bulk delete clears one user's rows through a
 * statement Room shares between calls. Reads return one user's rows from a given time on, newest
 * first. Every method blocks the calling thread.
 */
package me.vd.lib.browser.history.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import me.vd.lib.browser.history.model.History;

/**
 * Room DAO implementation for the History table (written in the form Room generates).
 */
public final class HistoryDaoImpl implements HistoryDao {
    private final RoomDatabase __db;
    /**
     * INSERT OR REPLACE: a revisit with the same uid and url overwrites that row's title and time.
     */
    private final EntityInsertionAdapter<History> __insertionAdapterOfHistory;
    private final EntityDeletionOrUpdateAdapter<History> __deletionAdapterOfHistory;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllHistory;

    public HistoryDaoImpl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfHistory = new EntityInsertionAdapter<History>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `History` (`uid`,`title`,`url`,`time`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, History value) {
                // Bound in the order of the placeholders above: uid, title, url, time.
                stmt.bindLong(1, value.getUid());
                stmt.bindString(2, value.getTitle());
                stmt.bindString(3, value.getUrl());
                stmt.bindLong(4, value.getTime());
            }
        };
        this.__deletionAdapterOfHistory = new EntityDeletionOrUpdateAdapter<History>(database) {
            @Override
            public String createQuery() {
                // Only uid and url are matched; the title and time of the passed History are
                // ignored.
                return "DELETE FROM `History` WHERE `uid` = ? AND `url` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, History value) {
                stmt.bindLong(1, value.getUid());
                stmt.bindString(2, value.getUrl());
            }
        };
        this.__preparedStmtOfDeleteAllHistory = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `History` WHERE `uid` = ?";
            }
        };
    }

    @Override
    public void insertHistory(History history) {
        // Room's check that this blocking call is not made from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfHistory.insert(history);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteHistory(History history) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // A History with no matching row deletes nothing and raises no error.
            __deletionAdapterOfHistory.handle(history);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<History> getAllHistory(long uid, long time) {
        // The 2 is the argument count. Example: a time of 0 returns every row with a non-negative
        // time, and now minus one day returns only the last day's rows.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM `History` WHERE `uid` = ? AND `time` >= ? ORDER BY `time` DESC", 2);
        query.bindLong(1, uid);
        query.bindLong(2, time);
        __db.assertNotSuspendingTransaction();
        // false: the cursor is read directly, not copied first.
        final Cursor cursor = DBUtil.query(__db, query, false, null);
        try {
            // Looked up by name once, so the column order of SELECT * does not matter; a missing
            // column throws.
            final int iUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            final int iTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            final int iUrl = CursorUtil.getColumnIndexOrThrow(cursor, "url");
            final int iTime = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            final List<History> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final History history = new History();
                history.setUid(cursor.getLong(iUid));
                history.setTitle(cursor.getString(iTitle));
                history.setUrl(cursor.getString(iUrl));
                history.setTime(cursor.getLong(iTime));
                list.add(history);
            }
            return list;
        } finally {
            // Runs even on failure, closing the cursor and giving the query back to Room's pool.
            cursor.close();
            query.release();
        }
    }

    @Override
    public void deleteAllHistory(long uid) {
        __db.assertNotSuspendingTransaction();
        // Acquired outside the transaction and always released in finally, so the shared statement
        // can be reused.
        final SupportSQLiteStatement stmt = __preparedStmtOfDeleteAllHistory.acquire();
        stmt.bindLong(1, uid);
        __db.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllHistory.release(stmt);
        }
    }
}
