/*
 * Room opens the file through createOpenHelper. Its delegate creates both tables on first use,
 * checks on every open that the live schema still matches the expected columns, and forwards
 * create, open and destructive-migration events to registered callbacks. The identity hash written
 * into room_master_table must equal the one handed to RoomOpenHelper, which is how Room notices a
 * schema change. DAOs are built lazily once per database and shared. clearAllTables empties both
 * tables but keeps their structure.
 */
package me.vd.lib.browser.model.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import me.vd.lib.browser.bookmark.dao.BookMarkDao;
import me.vd.lib.browser.bookmark.dao.BookMarkDaoImpl;
import me.vd.lib.browser.history.dao.HistoryDao;
import me.vd.lib.browser.history.dao.HistoryDaoImpl;

/**
 * Room database implementation (written in the form Room generates) for schema version 1: the
 * BookMark table BookMarkDaoImpl reads and writes, and the History table.
 */
public final class VDDataBase_Impl extends VDDataBase {
    /**
     * Volatile so the double-checked lazy creation below publishes a fully built DAO to other
     * threads.
     */
    private volatile BookMarkDao _bookMarkDao;
    private volatile HistoryDao _historyDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 1 is the schema version Room compares with the file's stored version to decide on
        // migration; the first hash passed after the delegate must equal the one createAllTables
        // writes.
        RoomOpenHelper helper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase database) {
                // Composite primary key (uid, url): one row per user and url, which History's
                // INSERT OR REPLACE and the deletes by both columns rely on.
                database.execSQL("CREATE TABLE IF NOT EXISTS `BookMark` (`uid` INTEGER NOT NULL, `name` TEXT, `url` TEXT NOT NULL, `picUrl` TEXT, `time` INTEGER NOT NULL, PRIMARY KEY(`uid`, `url`))");
                database.execSQL("CREATE TABLE IF NOT EXISTS `History` (`uid` INTEGER NOT NULL, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`uid`, `url`))");
                // Holds a single row with the identity hash Room reads on open to detect schema
                // changes.
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6d1c1a3c0e5b4f7e9a2d8c4b1f0e3a57')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase database) {
                // Runs on a destructive migration; callbacks are told after both tables are gone.
                database.execSQL("DROP TABLE IF EXISTS `BookMark`");
                database.execSQL("DROP TABLE IF EXISTS `History`");
                if (mCallbacks != null) {
                    for (int i = 0, size = mCallbacks.size(); i < size; i++) {
                        mCallbacks.get(i).onDestructiveMigration(database);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase database) {
                if (mCallbacks != null) {
                    for (int i = 0, size = mCallbacks.size(); i < size; i++) {
                        mCallbacks.get(i).onCreate(database);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase database) {
                // The database is stored and the invalidation tracker set up before user callbacks
                // run.
                mDatabase = database;
                internalInitInvalidationTracker(database);
                if (mCallbacks != null) {
                    for (int i = 0, size = mCallbacks.size(); i < size; i++) {
                        mCallbacks.get(i).onOpen(database);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase database) {
                DBUtil.dropFtsSyncTriggers(database);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase database) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
                final HashMap<String, TableInfo.Column> _columnsBookMark = new HashMap<String, TableInfo.Column>(5);
                // Column arguments: name, type, not-null, primary key position, default. Positions
                // 1 and 2 mirror PRIMARY KEY(uid, url); 0 means the column is not in the key.
                _columnsBookMark.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookMark.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookMark.put("url", new TableInfo.Column("url", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookMark.put("picUrl", new TableInfo.Column("picUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookMark.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoBookMark = new TableInfo("BookMark", _columnsBookMark, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingBookMark = TableInfo.read(database, "BookMark");
                // Any difference in columns, keys or indices fails the open with this
                // expected-versus-found message.
                if (!_infoBookMark.equals(_existingBookMark)) {
                    return new RoomOpenHelper.ValidationResult(false, "BookMark(me.vd.lib.browser.bookmark.model.BookMark).\n"
                            + " Expected:\n" + _infoBookMark + "\n"
                            + " Found:\n" + _existingBookMark);
                }
                final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(4);
                _columnsHistory.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistory.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistory.put("url", new TableInfo.Column("url", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistory.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoHistory = new TableInfo("History", _columnsHistory, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingHistory = TableInfo.read(database, "History");
                if (!_infoHistory.equals(_existingHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "History(me.vd.lib.browser.history.model.History).\n"
                            + " Expected:\n" + _infoHistory + "\n"
                            + " Found:\n" + _existingHistory);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "6d1c1a3c0e5b4f7e9a2d8c4b1f0e3a57", "0b7f4e2a9c1d3e5f7a9b1c3d5e7f9a1b");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(helper)
                .build();
        // Opening is left to the factory in the configuration, with this helper as its callback.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No FTS shadow tables or views; observers are notified of writes to either table.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "BookMark", "History");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // DELETE keeps the tables and schema; only the rows go.
            _db.execSQL("DELETE FROM `BookMark`");
            _db.execSQL("DELETE FROM `History`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After commit, a full WAL checkpoint moves pending pages into the main file, then
            // VACUUM shrinks it. VACUUM cannot run inside a transaction, hence the check for when
            // this is called within an outer one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public BookMarkDao bookMarkDao() {
        // Fast path without locking once the DAO exists.
        if (_bookMarkDao != null) {
            return _bookMarkDao;
        }
        synchronized (this) {
            // Checked again under the lock so two racing threads never build two DAOs.
            if (_bookMarkDao == null) {
                _bookMarkDao = new BookMarkDaoImpl(this);
            }
            return _bookMarkDao;
        }
    }

    @Override
    public HistoryDao browserHistoryDao() {
        // Same lazy, locked creation as bookMarkDao.
        if (_historyDao != null) {
            return _historyDao;
        }
        synchronized (this) {
            if (_historyDao == null) {
                _historyDao = new HistoryDaoImpl(this);
            }
            return _historyDao;
        }
    }
}
