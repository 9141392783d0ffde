/*
 * Stores, updates and reads `PrivateFile` rows in the `private_file` table of a Room database,
 * implementing `PrivateFileDao`. The constructor builds three reusable statement adapters that map
 * the 18 fields of a `PrivateFile` to placeholders by position. The write methods wrap those
 * adapters in a begin/success/end transaction. The read methods bind their arguments to a pooled
 * `RoomSQLiteQuery`, find each column's index by name and copy every cursor row into a new
 * `PrivateFile`. Deletes and updates find their rows by `filePathName`, and every query closes its
 * cursor and releases its statement in a `finally` block.
 */
package me.vd.lib.file.manager.db.privatefile;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile;

/**
 * Each DAO call runs on the thread that invokes it, because every method works directly on `__db`
 * and no method hands work to an executor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PrivateFileDaoImpl implements PrivateFileDao {
  // Shared by all three adapters and every method; it provides the transactions for writes and the
  // cursors for reads.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by both insert methods, so its SQL and bind logic are
  // defined in a single place.
  private final EntityInsertionAdapter<PrivateFile> __insertionAdapterOfPrivateFile;

  // Deletes by `filePathName` alone; no other field of the passed object affects which rows are
  // removed.
  private final EntityDeletionOrUpdateAdapter<PrivateFile> __deletionAdapterOfPrivateFile;

  // Rewrites all 18 columns of the rows whose `filePathName` matches the object's own path.
  private final EntityDeletionOrUpdateAdapter<PrivateFile> __updateAdapterOfPrivateFile;

  public PrivateFileDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Placeholder n in the SQL below is filled by bind index n, so the column list and the bind
    // calls must change together, or values land in the wrong columns.
    this.__insertionAdapterOfPrivateFile = new EntityInsertionAdapter<PrivateFile>(__db) {
      @Override
      public String createQuery() {
        // Under SQLite's OR REPLACE, a new row that conflicts with a uniqueness constraint first
        // deletes the existing conflicting row rather than failing the insert.
        return "INSERT OR REPLACE INTO `private_file` (`uid`,`createTime`,`suffix`,`oriFilePathName`,`filePathName`,`needSync`,`delete`,`mediaType`,`mediaCreateTime`,`mediaSize`,`mediaName`,`mediaAlbum`,`thumbPath`,`width`,`height`,`videoPlayTime`,`videoThumbPath`,`audioPlayTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrivateFile value) {
        // Primitive getters are bound directly with `bindLong`; `int` fields widen to `long`
        // without loss.
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getCreateTime());
        // Each nullable string is checked first, so that a null getter result is stored as SQL
        // NULL rather than passed to `bindString`.
        if (value.getSuffix() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSuffix());
        }
        if (value.getOriFilePathName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOriFilePathName());
        }
        if (value.getFilePathName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFilePathName());
        }
        // `needSync` and `delete` are integer flags; the read queries compare them to 1 and 0, so
        // their stored values decide which list a row appears in.
        stmt.bindLong(6, value.getNeedSync());
        stmt.bindLong(7, value.getDelete());
        if (value.getMediaType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMediaType());
        }
        stmt.bindLong(9, value.getMediaCreateTime());
        stmt.bindLong(10, value.getMediaSize());
        if (value.getMediaName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMediaName());
        }
        if (value.getMediaAlbum() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMediaAlbum());
        }
        if (value.getThumbPath() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getThumbPath());
        }
        stmt.bindLong(14, value.getWidth());
        stmt.bindLong(15, value.getHeight());
        stmt.bindLong(16, value.getVideoPlayTime());
        if (value.getVideoThumbPath() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getVideoThumbPath());
        }
        stmt.bindLong(18, value.getAudioPlayTime());
      }
    };
    // Binds a single placeholder, so a delete needs only the object's path to be set.
    this.__deletionAdapterOfPrivateFile = new EntityDeletionOrUpdateAdapter<PrivateFile>(__db) {
      @Override
      public String createQuery() {
        // Every row sharing this path is removed, not just one, when the table holds several rows
        // with the same `filePathName`.
        return "DELETE FROM `private_file` WHERE `filePathName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrivateFile value) {
        // A null path binds NULL, and `= NULL` is never true in SQL, so an object without a path
        // deletes nothing and raises no error.
        if (value.getFilePathName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFilePathName());
        }
      }
    };
    this.__updateAdapterOfPrivateFile = new EntityDeletionOrUpdateAdapter<PrivateFile>(__db) {
      @Override
      public String createQuery() {
        // There are 19 placeholders: the first 18 set every column in the same order as the
        // insert, and the 19th is the WHERE key.
        return "UPDATE OR REPLACE `private_file` SET `uid` = ?,`createTime` = ?,`suffix` = ?,`oriFilePathName` = ?,`filePathName` = ?,`needSync` = ?,`delete` = ?,`mediaType` = ?,`mediaCreateTime` = ?,`mediaSize` = ?,`mediaName` = ?,`mediaAlbum` = ?,`thumbPath` = ?,`width` = ?,`height` = ?,`videoPlayTime` = ?,`videoThumbPath` = ?,`audioPlayTime` = ? WHERE `filePathName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrivateFile value) {
        // Indices 1 to 18 mirror the insert adapter exactly; a new column must be added to both
        // adapters and to every read method.
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getCreateTime());
        if (value.getSuffix() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSuffix());
        }
        if (value.getOriFilePathName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOriFilePathName());
        }
        if (value.getFilePathName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFilePathName());
        }
        stmt.bindLong(6, value.getNeedSync());
        stmt.bindLong(7, value.getDelete());
        if (value.getMediaType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMediaType());
        }
        stmt.bindLong(9, value.getMediaCreateTime());
        stmt.bindLong(10, value.getMediaSize());
        if (value.getMediaName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMediaName());
        }
        if (value.getMediaAlbum() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMediaAlbum());
        }
        if (value.getThumbPath() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getThumbPath());
        }
        stmt.bindLong(14, value.getWidth());
        stmt.bindLong(15, value.getHeight());
        stmt.bindLong(16, value.getVideoPlayTime());
        if (value.getVideoThumbPath() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getVideoThumbPath());
        }
        stmt.bindLong(18, value.getAudioPlayTime());
        // The WHERE key comes from the same `getFilePathName()` as SET index 5, so this adapter
        // cannot move a row to a new path. For example, after an object's path changes from "a" to
        // "b", the update matches rows with path "b", not "a". A null path matches no row.
        if (value.getFilePathName() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getFilePathName());
        }
      }
    };
  }

  // The begin/success/end pattern here is the one every write method uses. If the adapter throws,
  // `setTransactionSuccessful` is skipped and `endTransaction` rolls the work back.
  @Override
  public void insertPrivateFile(final PrivateFile file) {
    // Stops this blocking write from running inside a suspending Room transaction, where it would
    // take a second connection.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrivateFile.insert(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All files are inserted in one transaction. If the third of five inserts throws, the first two
  // are rolled back as well, so the table never holds part of a batch.
  @Override
  public void insertPrivateFiles(final List<PrivateFile> files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrivateFile.insert(files);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the rows whose path matches `file.getFilePathName()`. The adapter's row count is
  // discarded, so callers cannot tell whether anything was deleted.
  @Override
  public void deletePrivateFile(final PrivateFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPrivateFile.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Each element is deleted in turn inside one shared transaction; a failure on any element undoes
  // the deletions already made for earlier ones.
  @Override
  public void deletePrivateFileList(final List<PrivateFile> file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPrivateFile.handleMultiple(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Replaces every column of the rows matching the file's path with its current values. A file
  // with no stored row is not inserted.
  @Override
  public void updatePrivateFile(final PrivateFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPrivateFile.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates each element in one transaction, so the batch is applied fully or not at all.
  @Override
  public void updatePrivateFileList(final List<PrivateFile> file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPrivateFile.handleMultiple(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the newest row for the path, picked by `createTime DESC` with `LIMIT 1`. Given two
  // rows with createTime 100 and 250, the one with 250 is returned. Rows flagged `delete` are not
  // filtered out. When nothing matches, or the argument is null (which binds NULL and matches
  // nothing), the result is null.
  @Override
  public PrivateFile getPrivateFile(final String filePathName) {
    final String _sql = "SELECT * FROM private_file WHERE filePathName = ? ORDER BY createTime DESC LIMIT 1";
    // The statement is pooled; `release()` in the finally block returns it to the pool, so it must
    // not be used after this method returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (filePathName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filePathName);
    }
    __db.assertNotSuspendingTransaction();
    // `false` means the cursor is not copied into memory first, and `null` means the query has no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before any row is read, so the order of `SELECT
      // *` columns does not matter; a missing column throws here instead of reading a wrong value
      // later.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfSuffix = CursorUtil.getColumnIndexOrThrow(_cursor, "suffix");
      final int _cursorIndexOfOriFilePathName = CursorUtil.getColumnIndexOrThrow(_cursor, "oriFilePathName");
      final int _cursorIndexOfFilePathName = CursorUtil.getColumnIndexOrThrow(_cursor, "filePathName");
      final int _cursorIndexOfNeedSync = CursorUtil.getColumnIndexOrThrow(_cursor, "needSync");
      final int _cursorIndexOfDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "delete");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
      final int _cursorIndexOfMediaCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCreateTime");
      final int _cursorIndexOfMediaSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaSize");
      final int _cursorIndexOfMediaName = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaName");
      final int _cursorIndexOfMediaAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaAlbum");
      final int _cursorIndexOfThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbPath");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfVideoPlayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "videoPlayTime");
      final int _cursorIndexOfVideoThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbPath");
      final int _cursorIndexOfAudioPlayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audioPlayTime");
      final PrivateFile _result;
      // `moveToFirst` is false on an empty cursor, which is how the no-match case reaches the null
      // branch.
      if(_cursor.moveToFirst()) {
        _result = new PrivateFile();
        _result.setUid(_cursor.getLong(_cursorIndexOfUid));
        _result.setCreateTime(_cursor.getLong(_cursorIndexOfCreateTime));
        // `getString` returns null for SQL NULL, so strings that were stored as NULL come back as
        // null fields.
        _result.setSuffix(_cursor.getString(_cursorIndexOfSuffix));
        _result.setOriFilePathName(_cursor.getString(_cursorIndexOfOriFilePathName));
        _result.setFilePathName(_cursor.getString(_cursorIndexOfFilePathName));
        // The flags are read with `getInt`, matching the `int` setters; a NULL stored here would
        // read back as 0.
        _result.setNeedSync(_cursor.getInt(_cursorIndexOfNeedSync));
        _result.setDelete(_cursor.getInt(_cursorIndexOfDelete));
        _result.setMediaType(_cursor.getString(_cursorIndexOfMediaType));
        _result.setMediaCreateTime(_cursor.getLong(_cursorIndexOfMediaCreateTime));
        _result.setMediaSize(_cursor.getLong(_cursorIndexOfMediaSize));
        _result.setMediaName(_cursor.getString(_cursorIndexOfMediaName));
        _result.setMediaAlbum(_cursor.getString(_cursorIndexOfMediaAlbum));
        _result.setThumbPath(_cursor.getString(_cursorIndexOfThumbPath));
        _result.setWidth(_cursor.getInt(_cursorIndexOfWidth));
        _result.setHeight(_cursor.getInt(_cursorIndexOfHeight));
        _result.setVideoPlayTime(_cursor.getLong(_cursorIndexOfVideoPlayTime));
        _result.setVideoThumbPath(_cursor.getString(_cursorIndexOfVideoThumbPath));
        _result.setAudioPlayTime(_cursor.getLong(_cursorIndexOfAudioPlayTime));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, and both steps run even if a getter
      // or setter throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Lists one uid's rows whose `delete` flag is exactly 0, newest first. With createTimes 100, 300
  // and 200, the order is 300, 200, 100; a row with delete = 1 is left out. When nothing matches,
  // an empty list is returned, never null.
  @Override
  public List<PrivateFile> getAllPrivateFile(final long uid) {
    // `delete` is backquoted because it is an SQL keyword; without the quotes this query would not
    // parse.
    final String _sql = "SELECT * FROM private_file WHERE uid = ? AND `delete` = 0 ORDER BY createTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfSuffix = CursorUtil.getColumnIndexOrThrow(_cursor, "suffix");
      final int _cursorIndexOfOriFilePathName = CursorUtil.getColumnIndexOrThrow(_cursor, "oriFilePathName");
      final int _cursorIndexOfFilePathName = CursorUtil.getColumnIndexOrThrow(_cursor, "filePathName");
      final int _cursorIndexOfNeedSync = CursorUtil.getColumnIndexOrThrow(_cursor, "needSync");
      final int _cursorIndexOfDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "delete");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
      final int _cursorIndexOfMediaCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCreateTime");
      final int _cursorIndexOfMediaSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaSize");
      final int _cursorIndexOfMediaName = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaName");
      final int _cursorIndexOfMediaAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaAlbum");
      final int _cursorIndexOfThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbPath");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfVideoPlayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "videoPlayTime");
      final int _cursorIndexOfVideoThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbPath");
      final int _cursorIndexOfAudioPlayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audioPlayTime");
      // The list is sized from the cursor's row count, so it does not grow while it is being
      // filled.
      final List<PrivateFile> _result = new ArrayList<PrivateFile>(_cursor.getCount());
      // A new cursor starts before the first row, so the first `moveToNext` lands on row one and
      // the loop runs once per row.
      while(_cursor.moveToNext()) {
        final PrivateFile _item;
        _item = new PrivateFile();
        _item.setUid(_cursor.getLong(_cursorIndexOfUid));
        _item.setCreateTime(_cursor.getLong(_cursorIndexOfCreateTime));
        _item.setSuffix(_cursor.getString(_cursorIndexOfSuffix));
        _item.setOriFilePathName(_cursor.getString(_cursorIndexOfOriFilePathName));
        _item.setFilePathName(_cursor.getString(_cursorIndexOfFilePathName));
        _item.setNeedSync(_cursor.getInt(_cursorIndexOfNeedSync));
        _item.setDelete(_cursor.getInt(_cursorIndexOfDelete));
        _item.setMediaType(_cursor.getString(_cursorIndexOfMediaType));
        _item.setMediaCreateTime(_cursor.getLong(_cursorIndexOfMediaCreateTime));
        _item.setMediaSize(_cursor.getLong(_cursorIndexOfMediaSize));
        _item.setMediaName(_cursor.getString(_cursorIndexOfMediaName));
        _item.setMediaAlbum(_cursor.getString(_cursorIndexOfMediaAlbum));
        _item.setThumbPath(_cursor.getString(_cursorIndexOfThumbPath));
        _item.setWidth(_cursor.getInt(_cursorIndexOfWidth));
        _item.setHeight(_cursor.getInt(_cursorIndexOfHeight));
        _item.setVideoPlayTime(_cursor.getLong(_cursorIndexOfVideoPlayTime));
        _item.setVideoThumbPath(_cursor.getString(_cursorIndexOfVideoThumbPath));
        _item.setAudioPlayTime(_cursor.getLong(_cursorIndexOfAudioPlayTime));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists one uid's rows whose `needSync` is exactly 1. Unlike `getAllPrivateFile`, rows flagged
  // `delete` are included and no ORDER BY is given, so the row order is whatever SQLite returns. A
  // row with needSync 2 is not listed.
  @Override
  public List<PrivateFile> getAllNeedSyncPrivateFile(final long uid) {
    final String _sql = "SELECT * FROM private_file WHERE uid = ? AND needSync = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The uid is a primitive `long`, so no null check is needed, unlike the string arguments
    // elsewhere.
    _statement.bindLong(_argIndex, uid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfSuffix = CursorUtil.getColumnIndexOrThrow(_cursor, "suffix");
      final int _cursorIndexOfOriFilePathName = CursorUtil.getColumnIndexOrThrow(_cursor, "oriFilePathName");
      final int _cursorIndexOfFilePathName = CursorUtil.getColumnIndexOrThrow(_cursor, "filePathName");
      final int _cursorIndexOfNeedSync = CursorUtil.getColumnIndexOrThrow(_cursor, "needSync");
      final int _cursorIndexOfDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "delete");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
      final int _cursorIndexOfMediaCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCreateTime");
      final int _cursorIndexOfMediaSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaSize");
      final int _cursorIndexOfMediaName = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaName");
      final int _cursorIndexOfMediaAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaAlbum");
      final int _cursorIndexOfThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbPath");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfVideoPlayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "videoPlayTime");
      final int _cursorIndexOfVideoThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbPath");
      final int _cursorIndexOfAudioPlayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audioPlayTime");
      // Reads each row exactly as `getAllPrivateFile` does; a column added to the table must be
      // mapped in all four read methods.
      final List<PrivateFile> _result = new ArrayList<PrivateFile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PrivateFile _item;
        _item = new PrivateFile();
        _item.setUid(_cursor.getLong(_cursorIndexOfUid));
        _item.setCreateTime(_cursor.getLong(_cursorIndexOfCreateTime));
        _item.setSuffix(_cursor.getString(_cursorIndexOfSuffix));
        _item.setOriFilePathName(_cursor.getString(_cursorIndexOfOriFilePathName));
        _item.setFilePathName(_cursor.getString(_cursorIndexOfFilePathName));
        _item.setNeedSync(_cursor.getInt(_cursorIndexOfNeedSync));
        _item.setDelete(_cursor.getInt(_cursorIndexOfDelete));
        _item.setMediaType(_cursor.getString(_cursorIndexOfMediaType));
        _item.setMediaCreateTime(_cursor.getLong(_cursorIndexOfMediaCreateTime));
        _item.setMediaSize(_cursor.getLong(_cursorIndexOfMediaSize));
        _item.setMediaName(_cursor.getString(_cursorIndexOfMediaName));
        _item.setMediaAlbum(_cursor.getString(_cursorIndexOfMediaAlbum));
        _item.setThumbPath(_cursor.getString(_cursorIndexOfThumbPath));
        _item.setWidth(_cursor.getInt(_cursorIndexOfWidth));
        _item.setHeight(_cursor.getInt(_cursorIndexOfHeight));
        _item.setVideoPlayTime(_cursor.getLong(_cursorIndexOfVideoPlayTime));
        _item.setVideoThumbPath(_cursor.getString(_cursorIndexOfVideoThumbPath));
        _item.setAudioPlayTime(_cursor.getLong(_cursorIndexOfAudioPlayTime));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Builds the SQL at call time because the number of placeholders depends on the list size. A
  // null list throws when `size()` is called.
  @Override
  public List<PrivateFile> getPrivateFilesByFileNames(final List<String> fileNames) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM private_file WHERE filePathName IN (");
    final int _inputSize = fileNames.size();
    // Appends one placeholder per name, separated by commas. For three names the SQL ends in `IN
    // (?,?,?)`; for an empty list it ends in `IN ()`, which SQLite accepts and which matches no
    // row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // There are no fixed arguments, so the argument count is the list size alone.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Names are bound in list order to 1-based placeholders. A null element binds NULL and matches
    // nothing, and a name listed twice still returns each matching row only once, because IN tests
    // membership.
    for (String _item : fileNames) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // No ORDER BY is given, so the result order need not follow the order of `fileNames`.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfSuffix = CursorUtil.getColumnIndexOrThrow(_cursor, "suffix");
      final int _cursorIndexOfOriFilePathName = CursorUtil.getColumnIndexOrThrow(_cursor, "oriFilePathName");
      final int _cursorIndexOfFilePathName = CursorUtil.getColumnIndexOrThrow(_cursor, "filePathName");
      final int _cursorIndexOfNeedSync = CursorUtil.getColumnIndexOrThrow(_cursor, "needSync");
      final int _cursorIndexOfDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "delete");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
      final int _cursorIndexOfMediaCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCreateTime");
      final int _cursorIndexOfMediaSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaSize");
      final int _cursorIndexOfMediaName = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaName");
      final int _cursorIndexOfMediaAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaAlbum");
      final int _cursorIndexOfThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbPath");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfVideoPlayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "videoPlayTime");
      final int _cursorIndexOfVideoThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbPath");
      final int _cursorIndexOfAudioPlayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audioPlayTime");
      final List<PrivateFile> _result = new ArrayList<PrivateFile>(_cursor.getCount());
      // Every matching row becomes its own object, so several rows sharing one path yield several
      // entries, unlike the single newest row from `getPrivateFile`.
      while(_cursor.moveToNext()) {
        final PrivateFile _item_1;
        _item_1 = new PrivateFile();
        _item_1.setUid(_cursor.getLong(_cursorIndexOfUid));
        _item_1.setCreateTime(_cursor.getLong(_cursorIndexOfCreateTime));
        _item_1.setSuffix(_cursor.getString(_cursorIndexOfSuffix));
        _item_1.setOriFilePathName(_cursor.getString(_cursorIndexOfOriFilePathName));
        _item_1.setFilePathName(_cursor.getString(_cursorIndexOfFilePathName));
        _item_1.setNeedSync(_cursor.getInt(_cursorIndexOfNeedSync));
        _item_1.setDelete(_cursor.getInt(_cursorIndexOfDelete));
        _item_1.setMediaType(_cursor.getString(_cursorIndexOfMediaType));
        _item_1.setMediaCreateTime(_cursor.getLong(_cursorIndexOfMediaCreateTime));
        _item_1.setMediaSize(_cursor.getLong(_cursorIndexOfMediaSize));
        _item_1.setMediaName(_cursor.getString(_cursorIndexOfMediaName));
        _item_1.setMediaAlbum(_cursor.getString(_cursorIndexOfMediaAlbum));
        _item_1.setThumbPath(_cursor.getString(_cursorIndexOfThumbPath));
        _item_1.setWidth(_cursor.getInt(_cursorIndexOfWidth));
        _item_1.setHeight(_cursor.getInt(_cursorIndexOfHeight));
        _item_1.setVideoPlayTime(_cursor.getLong(_cursorIndexOfVideoPlayTime));
        _item_1.setVideoThumbPath(_cursor.getString(_cursorIndexOfVideoThumbPath));
        _item_1.setAudioPlayTime(_cursor.getLong(_cursorIndexOfAudioPlayTime));
        _result.add(_item_1);
      }
      // The list may be shorter than `fileNames` when some paths have no row, and is empty when
      // none match.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
