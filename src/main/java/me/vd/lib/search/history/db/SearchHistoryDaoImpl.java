/*
 * Backs the search-history DAO with hand-written Room plumbing over the SearchHistory table,
 * always filtered by a user id. Inserts go through an EntityInsertionAdapter whose REPLACE query
 * keeps one row per (uid, content). Deletes reuse pooled SharedSQLiteStatements that are acquired,
 * bound, run in a transaction and released. getAll reads a cursor into new entry objects, newest
 * first. Every method asserts it is not inside a suspending transaction before touching the
 * database.
 */
package me.vd.lib.search.history.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class SearchHistoryDaoImpl implements SearchHistoryDao {
    private final RoomDatabase database;

    /**
     * Caches the compiled INSERT OR REPLACE statement; bind fills its three placeholders from an
     * entry.
     */
    private final EntityInsertionAdapter<SearchHistoryEntry> insertAdapter;

    /**
     * Pooled statement that removes every row for one uid.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Pooled statement that removes the single row matching both uid and content.
     */
    private final SharedSQLiteStatement deleteStatement;

    public SearchHistoryDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<SearchHistoryEntry>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, SearchHistoryEntry entry) {
                // The bind indexes 1, 2 and 3 must follow the column order uid, content, time in
                // createQuery.
                statement.bindLong(1, entry.getUid());
                // A null content is bound as SQL NULL, which the NOT NULL content column created
                // in VNDataBase_Impl does not accept.
                if (entry.getContent() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entry.getContent());
                }
                statement.bindLong(3, entry.getTime());
            }

            @Override
            public String createQuery() {
                // REPLACE pairs with the (uid, content) primary key: a user's repeated query
                // overwrites that user's row's time instead of adding a duplicate.
                return "INSERT OR REPLACE INTO `SearchHistory` (`uid`,`content`,`time`) VALUES (?,?,?)";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String query = "DELETE FROM searchHistory WHERE  uid = ? ";
                return query;
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String query = "DELETE FROM searchHistory WHERE  uid = ? and content = ?";
                return query;
            }
        };
    }

    @Override
    public void insertHistory(SearchHistoryEntry entry) {
        database.assertNotSuspendingTransaction();
        // The single insert runs in its own transaction; without setTransactionSuccessful the
        // finally block's endTransaction rolls it back.
        database.beginTransaction();
        try {
            insertAdapter.insert(entry);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteAll(long uid) {
        database.assertNotSuspendingTransaction();
        // The statement is bound before the transaction starts and released only after
        // endTransaction, so it is never returned to the pool while still executing.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        _stmt.bindLong(1, uid);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public void delete(long uid, String content) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteStatement.acquire();
        _stmt.bindLong(1, uid);
        // With a null content the WHERE clause becomes content = NULL, which SQL never treats as
        // true, so no row is deleted.
        if (content == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, content);
        }
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteStatement.release(_stmt);
        }
    }

    @Override
    public List<SearchHistoryEntry> getAll(long uid) {
        // ORDER BY time DESC returns the most recently inserted or replaced query first.
        final String _sql = "SELECT * FROM searchHistory WHERE  uid = ? ORDER BY time DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, uid);
        database.assertNotSuspendingTransaction();
        // Passing false and null runs the query without sorting handling or a cancellation signal.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop, and throw if the
            // result lacks a column.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            // Presizing to the cursor's row count avoids list growth; zero rows yields an empty
            // list, never null.
            final List<SearchHistoryEntry> _result = new ArrayList<SearchHistoryEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final SearchHistoryEntry _item;
                _item = new SearchHistoryEntry();
                _item.setUid(_cursor.getLong(_cursorIndexOfUid));
                _item.setContent(_cursor.getString(_cursorIndexOfContent));
                _item.setTime(_cursor.getLong(_cursorIndexOfTime));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query object back to Room's pool happen even
            // when reading a row throws.
            _cursor.close();
            _statement.release();
        }
    }
}
