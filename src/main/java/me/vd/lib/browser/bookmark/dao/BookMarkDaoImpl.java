/*
 * Implements BookMarkDao on a RoomDatabase with hand-bound SQL against the BookMark table. Inserts
 * go through a suspending call that writes inside a transaction and replaces a conflicting row.
 * Deletes match a row by both uid and url. Reads return one uid's bookmarks newest first, either
 * once or as LiveData that re-runs the query whenever the bookmark table changes, and a single
 * lookup finds a bookmark by uid and url. Each read maps cursor columns to BookMark by name, so
 * the column order of SELECT * does not matter.
 */
package me.vd.lib.browser.bookmark.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import me.vd.lib.browser.bookmark.model.BookMark;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BookMarkDaoImpl implements BookMarkDao {
    private final EntityDeletionOrUpdateAdapter<BookMark> __deletionAdapterOfBookMark;
    final EntityInsertionAdapter<BookMark> __insertionAdapterOfBookMark;
    final RoomDatabase __db;

    public BookMarkDaoImpl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfBookMark = new EntityInsertionAdapter<BookMark>(database) {
            @Override
            public final String createQuery() {
                // Binds uid, name, url, picUrl and time to the five placeholders in that order;
                // with OR REPLACE an insert that hits an existing key overwrites that row instead
                // of failing.
                return "INSERT OR REPLACE INTO `BookMark` (`uid`,`name`,`url`,`picUrl`,`time`) VALUES (?,?,?,?,?)";
            }

            @Override
            public final void bind(final SupportSQLiteStatement supportSQLiteStatement,
                                   final BookMark value) {
                supportSQLiteStatement.bindLong(1, value.getUid());
                // SQLite's bindString rejects null, so missing strings are stored as SQL NULL.
                if (value.getName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, value.getName());
                }
                if (value.getUrl() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, value.getUrl());
                }
                if (value.getPicUrl() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, value.getPicUrl());
                }
                supportSQLiteStatement.bindLong(5, value.getTime());
            }
        };
        this.__deletionAdapterOfBookMark = new EntityDeletionOrUpdateAdapter<BookMark>(database) {
            @Override
            public final String createQuery() {
                // Only uid and url pick the row to delete; name, picUrl and time play no part.
                return "DELETE FROM `BookMark` WHERE `uid` = ? AND `url` = ?";
            }

            @Override
            public final void bind(final SupportSQLiteStatement supportSQLiteStatement,
                                   final BookMark value) {
                supportSQLiteStatement.bindLong(1, value.getUid());
                // A null url is bound as NULL, and url = NULL is never true in SQL, so such a
                // bookmark deletes no row.
                if (value.getUrl() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, value.getUrl());
                }
            }
        };
    }

    @Override
    public final Object insertBookMark(final BookMark bookmark,
                                       Continuation<? super Unit> continuation) {
        // The true flag marks the work as transactional, so Room runs it on its transaction
        // dispatcher; the returned Object is the suspend result or the suspension marker.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public final Unit call() throws Exception {
                BookMarkDaoImpl.this.__db.beginTransaction();
                try {
                    BookMarkDaoImpl.this.__insertionAdapterOfBookMark.insert(bookmark);
                    // If insert throws, this line is skipped and endTransaction rolls the insert
                    // back.
                    BookMarkDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    BookMarkDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public final void deleteBookMark(final BookMark bookmark) {
        // Blocking call: it fails fast when invoked inside a suspending transaction, and the
        // delete is committed only if handle returns normally.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__deletionAdapterOfBookMark.handle(bookmark);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public final LiveData<List<BookMark>> observeBookMarks(final long uid) {
        // The query is acquired once and reused for every re-run, so it is not released after each
        // call.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM bookmark WHERE  uid = ? ORDER BY time DESC", 1);
        query.bindLong(1, uid);
        // Observes the bookmark table outside a transaction; each change to it makes the LiveData
        // run this callable again while it has active observers.
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"bookmark"}, false, new Callable<List<BookMark>>() {
            @Override
            public final List<BookMark> call() throws Exception {
                final Cursor cursor = DBUtil.query(BookMarkDaoImpl.this.__db, query, false, null);
                try {
                    // Looking indexes up by name throws if a column is missing.
                    final int uidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
                    final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    final int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "url");
                    final int picUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "picUrl");
                    final int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
                    // Sized from the row count; a uid with no bookmarks yields an empty list,
                    // never null.
                    final ArrayList list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        final BookMark bookmark = new BookMark();
                        bookmark.setUid(cursor.getLong(uidIndex));
                        bookmark.setName(cursor.getString(nameIndex));
                        bookmark.setUrl(cursor.getString(urlIndex));
                        bookmark.setPicUrl(cursor.getString(picUrlIndex));
                        bookmark.setTime(cursor.getLong(timeIndex));
                        list.add(bookmark);
                    }
                    return list;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected final void finalize() {
                query.release();
            }
        });
    }

    @Override
    public final BookMark getBookMark(final long uid, final String url) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM bookmark WHERE  uid = ? and url = ?", 2);
        query.bindLong(1, uid);
        // A null url is bound as NULL, which no row matches with =, so the lookup then returns
        // null.
        if (url == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, url);
        }
        this.__db.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            final int uidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "url");
            final int picUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "picUrl");
            final int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            BookMark bookmark;
            // Only the first matching row is read; no match returns null.
            if (cursor.moveToFirst()) {
                bookmark = new BookMark();
                bookmark.setUid(cursor.getLong(uidIndex));
                bookmark.setName(cursor.getString(nameIndex));
                bookmark.setUrl(cursor.getString(urlIndex));
                bookmark.setPicUrl(cursor.getString(picUrlIndex));
                bookmark.setTime(cursor.getLong(timeIndex));
            } else {
                bookmark = null;
            }
            return bookmark;
        } finally {
            cursor.close();
            // Releasing returns the statement to Room's shared pool, so it must not be used
            // afterwards.
            query.release();
        }
    }

    @Override
    public final List<BookMark> getBookMarks(final long uid) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM bookmark WHERE  uid = ? ORDER BY time DESC", 1);
        query.bindLong(1, uid);
        this.__db.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            final int uidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "url");
            final int picUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "picUrl");
            final int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            final ArrayList list = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                final BookMark bookmark = new BookMark();
                bookmark.setUid(cursor.getLong(uidIndex));
                bookmark.setName(cursor.getString(nameIndex));
                bookmark.setUrl(cursor.getString(urlIndex));
                bookmark.setPicUrl(cursor.getString(picUrlIndex));
                bookmark.setTime(cursor.getLong(timeIndex));
                list.add(bookmark);
            }
            return list;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
