/*
 * Sets up the Room database that holds one table, private_file, and hands out its DAO.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and checks the
 * table. It then builds the SQLite helper from the factory in the given configuration. The
 * invalidation tracker watches private_file, so observers learn of writes to it. clearAllTables
 * empties that table, and privateFileDao creates the DAO once and shares it across threads.
 */
package me.vd.lib.file.manager.db;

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

import me.vd.lib.file.manager.db.privatefile.PrivateFileDao;
import me.vd.lib.file.manager.db.privatefile.PrivateFileDaoImpl;

public final class AppDataBase_Impl extends AppDataBase {

    /**
     * Built lazily by privateFileDao; volatile so a thread that skips the lock still sees a fully
     * assigned reference.
     */
    private volatile PrivateFileDao privateFileDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1; the two trailing strings are the identity hash and the legacy hash
        // that Room checks against the value stored in room_master_table.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            @Override
            public final void createAllTables(SupportSQLiteDatabase db) {
                // filePathName is the primary key, so two records for the same stored path cannot
                // coexist; every column is NOT NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `private_file` (`uid` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `suffix` TEXT NOT NULL, `oriFilePathName` TEXT NOT NULL, `filePathName` TEXT NOT NULL, `needSync` INTEGER NOT NULL, `delete` INTEGER NOT NULL, `mediaType` TEXT NOT NULL, `mediaCreateTime` INTEGER NOT NULL, `mediaSize` INTEGER NOT NULL, `mediaName` TEXT NOT NULL, `mediaAlbum` TEXT NOT NULL, `thumbPath` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `videoPlayTime` INTEGER NOT NULL, `videoThumbPath` TEXT NOT NULL, `audioPlayTime` INTEGER NOT NULL, PRIMARY KEY(`filePathName`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 records the schema's identity hash; on later opens Room compares it with
                // the hash passed to RoomOpenHelper to detect a schema change.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ec36228f460433168d4305346076cbb7')");
            }

            @Override
            public final void dropAllTables(SupportSQLiteDatabase db) {
                // After the table is gone, each registered callback is told that a destructive
                // migration happened.
                db.execSQL("DROP TABLE IF EXISTS `private_file`");
                if (mCallbacks != null) {
                    for (int i = 0, _size = mCallbacks.size(); i < _size; i++) {
                        mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public final void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (int i = 0, _size = mCallbacks.size(); i < _size; i++) {
                        mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public final void onOpen(SupportSQLiteDatabase db) {
                // The database reference and the invalidation tracker are set before user
                // callbacks run, so those callbacks see an initialized database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int i = 0, _size = mCallbacks.size(); i < _size; i++) {
                        mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public final void onPreMigrate(SupportSQLiteDatabase db) {
                // Full-text-search sync triggers are dropped before any migration runs; this
                // schema declares no FTS table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public final void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Expected shape: 18 columns, all NOT NULL, with filePathName at primary-key
                // position 1 and every other column at 0.
                final HashMap<String, TableInfo.Column> _columnsPrivateFile = new HashMap<String, TableInfo.Column>(18);
                _columnsPrivateFile.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0, null, 1));
                _columnsPrivateFile.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
                _columnsPrivateFile.put("suffix", new TableInfo.Column("suffix", "TEXT", true, 0, null, 1));
                _columnsPrivateFile.put("oriFilePathName", new TableInfo.Column("oriFilePathName", "TEXT", true, 0, null, 1));
                _columnsPrivateFile.put("filePathName", new TableInfo.Column("filePathName", "TEXT", true, 1, null, 1));
                _columnsPrivateFile.put("needSync", new TableInfo.Column("needSync", "INTEGER", true, 0, null, 1));
                _columnsPrivateFile.put("delete", new TableInfo.Column("delete", "INTEGER", true, 0, null, 1));
                _columnsPrivateFile.put("mediaType", new TableInfo.Column("mediaType", "TEXT", true, 0, null, 1));
                _columnsPrivateFile.put("mediaCreateTime", new TableInfo.Column("mediaCreateTime", "INTEGER", true, 0, null, 1));
                _columnsPrivateFile.put("mediaSize", new TableInfo.Column("mediaSize", "INTEGER", true, 0, null, 1));
                _columnsPrivateFile.put("mediaName", new TableInfo.Column("mediaName", "TEXT", true, 0, null, 1));
                _columnsPrivateFile.put("mediaAlbum", new TableInfo.Column("mediaAlbum", "TEXT", true, 0, null, 1));
                _columnsPrivateFile.put("thumbPath", new TableInfo.Column("thumbPath", "TEXT", true, 0, null, 1));
                _columnsPrivateFile.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, 1));
                _columnsPrivateFile.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, 1));
                _columnsPrivateFile.put("videoPlayTime", new TableInfo.Column("videoPlayTime", "INTEGER", true, 0, null, 1));
                _columnsPrivateFile.put("videoThumbPath", new TableInfo.Column("videoThumbPath", "TEXT", true, 0, null, 1));
                _columnsPrivateFile.put("audioPlayTime", new TableInfo.Column("audioPlayTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPrivateFile = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPrivateFile = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPrivateFile = new TableInfo("private_file", _columnsPrivateFile, _foreignKeysPrivateFile, _indicesPrivateFile);
                // Reads the live table's columns, foreign keys and indices; any difference, such
                // as a missing or retyped column, fails validation with a message listing the
                // expected and found tables.
                final TableInfo _existingPrivateFile = TableInfo.read(db, "private_file");
                if (!_infoPrivateFile.equals(_existingPrivateFile)) {
                    return new RoomOpenHelper.ValidationResult(false, "private_file(me.vd.lib.file.manager.model.file.privatefolder.PrivateFile).\n"
                            + " Expected:\n" + _infoPrivateFile + "\n" + " Found:\n" + _existingPrivateFile);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "ec36228f460433168d4305346076cbb7", "52ab275e5daa44ca47a1a07dfb2fd977");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so only writes to private_file itself notify
        // observers.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "private_file");
    }

    @Override
    public final void clearAllTables() {
        // Throws when called on the main thread, because the delete and the VACUUM block on disk.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `private_file`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint runs before the VACUUM; SQLite
            // rejects VACUUM inside a transaction, so it is skipped while an outer transaction is
            // still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final PrivateFileDao privateFileDao() {
        // Double-checked locking: the unlocked read serves the common case, and the second null
        // check under the lock keeps two racing threads from building two DAOs.
        if (privateFileDao != null) {
            return privateFileDao;
        } else {
            synchronized (this) {
                if (privateFileDao == null) {
                    privateFileDao = new PrivateFileDaoImpl(this);
                }
                return privateFileDao;
            }
        }
    }
}
