/*
 * Maps DownloadTaskSegment objects to rows of DOWNLOAD_TASK_SEGMENT for greenDAO. The static DDL
 * methods are what DaoMaster calls to create or drop the table. On writes, bindValues copies an
 * entity into a prepared statement; on reads, the cursor methods rebuild a key or an entity from a
 * row. After an insert, the generated row id is copied back into the entity. All of this depends
 * on one fixed column order, shared by the Property ordinals, the CREATE TABLE list and the entity
 * constructor.
 */
package me.vd.lib.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DOWNLOAD_TASK_SEGMENT".
*/
public class DownloadTaskSegmentDao extends AbstractDao<DownloadTaskSegment, Long> {

    /**
     * The same name is also hard-coded inside createTable and dropTable, so a rename has to change
     * all three.
     */
    public static final String TABLENAME = "DOWNLOAD_TASK_SEGMENT";

    /**
     * Properties of entity DownloadTaskSegment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives its ordinal, Java type, property name, whether it is the primary
         * key, and its column name. The ordinal equals the column's position in CREATE TABLE and
         * the offset that readEntity adds. bindValues binds each column at ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Browser_download_id = new Property(1, long.class, "browser_download_id", false, "BROWSER_DOWNLOAD_ID");
        public final static Property Sub_task_id = new Property(2, long.class, "sub_task_id", false, "SUB_TASK_ID");
        public final static Property Tag = new Property(3, String.class, "tag", false, "TAG");
        public final static Property Download_url = new Property(4, String.class, "download_url", false, "DOWNLOAD_URL");
        public final static Property Dest_path = new Property(5, String.class, "dest_path", false, "DEST_PATH");
        public final static Property File_name = new Property(6, String.class, "file_name", false, "FILE_NAME");
        public final static Property File_type = new Property(7, String.class, "file_type", false, "FILE_TYPE");
        public final static Property Bytes_total = new Property(8, Long.class, "bytes_total", false, "BYTES_TOTAL");
        public final static Property Bytes_transferred = new Property(9, Long.class, "bytes_transferred", false, "BYTES_TRANSFERRED");
        public final static Property Status = new Property(10, Integer.class, "status", false, "STATUS");
        public final static Property Create_time = new Property(11, java.util.Date.class, "create_time", false, "CREATE_TIME");
        public final static Property Speed = new Property(12, Float.class, "speed", false, "SPEED");
        public final static Property Index = new Property(13, Integer.class, "index", false, "INDEX");
    };


    /**
     * Builds a DAO without a session; DaoSession uses the two-argument form.
     */
    public DownloadTaskSegmentDao(DaoConfig config) {
        super(config);
    }
    
    public DownloadTaskSegmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true, an existing table is left as it is instead of making the CREATE fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert binds NULL
        // there. INDEX is quoted because it is an SQL keyword.
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_TASK_SEGMENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"BROWSER_DOWNLOAD_ID\" INTEGER NOT NULL ," + // 1: browser_download_id
                "\"SUB_TASK_ID\" INTEGER NOT NULL ," + // 2: sub_task_id
                "\"TAG\" TEXT," + // 3: tag
                "\"DOWNLOAD_URL\" TEXT," + // 4: download_url
                "\"DEST_PATH\" TEXT," + // 5: dest_path
                "\"FILE_NAME\" TEXT," + // 6: file_name
                "\"FILE_TYPE\" TEXT," + // 7: file_type
                "\"BYTES_TOTAL\" INTEGER," + // 8: bytes_total
                "\"BYTES_TRANSFERRED\" INTEGER," + // 9: bytes_transferred
                "\"STATUS\" INTEGER," + // 10: status
                "\"CREATE_TIME\" INTEGER," + // 11: create_time
                "\"SPEED\" REAL," + // 12: speed
                "\"INDEX\" INTEGER);"); // 13: index
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_TASK_SEGMENT\"";
        db.execSQL(sql);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, DownloadTaskSegment entity) {
        // The statement is reused across entities, and null fields below are skipped rather than
        // bound. Clearing first resets every parameter to NULL, so a value from the previous
        // entity cannot carry over into this row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, which means NULL, and SQLite then assigns a new row id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The two primitive fields are bound unconditionally, matching their NOT NULL columns.
        // Bind positions are the Property ordinal plus one because SQLite parameters start at 1;
        // for example, Sub_task_id has ordinal 2 and binds at 3.
        stmt.bindLong(2, entity.getBrowser_download_id());
        stmt.bindLong(3, entity.getSub_task_id());
 
        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(4, tag);
        }
 
        String download_url = entity.getDownload_url();
        if (download_url != null) {
            stmt.bindString(5, download_url);
        }
 
        String dest_path = entity.getDest_path();
        if (dest_path != null) {
            stmt.bindString(6, dest_path);
        }
 
        String file_name = entity.getFile_name();
        if (file_name != null) {
            stmt.bindString(7, file_name);
        }
 
        String file_type = entity.getFile_type();
        if (file_type != null) {
            stmt.bindString(8, file_type);
        }
 
        Long bytes_total = entity.getBytes_total();
        if (bytes_total != null) {
            stmt.bindLong(9, bytes_total);
        }
 
        Long bytes_transferred = entity.getBytes_transferred();
        if (bytes_transferred != null) {
            stmt.bindLong(10, bytes_transferred);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(11, status);
        }
 
        java.util.Date create_time = entity.getCreate_time();
        if (create_time != null) {
            // Dates are stored as epoch milliseconds; for example, a Date 1.5 seconds after the
            // epoch is written as 1500.
            stmt.bindLong(12, create_time.getTime());
        }
 
        Float speed = entity.getSpeed();
        if (speed != null) {
            // The Float is widened to double for the REAL column, and readEntity narrows it back
            // with getFloat.
            stmt.bindDouble(13, speed);
        }
 
        Integer index = entity.getIndex();
        if (index != null) {
            stmt.bindLong(14, index);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, and the key is the first
        // of them. The method returns null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DownloadTaskSegment readEntity(Cursor cursor, int offset) {
        // Reads columns offset + 0 through offset + 13 in Property order. Nullable columns are
        // checked with isNull first so they become Java null. The two NOT NULL id columns are read
        // straight into the primitive long parameters.
        DownloadTaskSegment entity = new DownloadTaskSegment( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // browser_download_id
            cursor.getLong(offset + 2), // sub_task_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // tag
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // download_url
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // dest_path
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // file_name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // file_type
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // bytes_total
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // bytes_transferred
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // status
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // create_time
            cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12), // speed
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13) // index
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DownloadTaskSegment entity, int offset) {
        // Same mapping as the other readEntity, but it writes into an existing instance, so every
        // field is overwritten, including those whose column is now NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBrowser_download_id(cursor.getLong(offset + 1));
        entity.setSub_task_id(cursor.getLong(offset + 2));
        entity.setTag(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDownload_url(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDest_path(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFile_name(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFile_type(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setBytes_total(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setBytes_transferred(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setStatus(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setCreate_time(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setSpeed(cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12));
        entity.setIndex(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
     }
    
    @Override
    public Long updateKeyAfterInsert(DownloadTaskSegment entity, long rowId) {
        // Copies the row id SQLite generated into the entity, so later updates and deletes of that
        // object use this key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DownloadTaskSegment entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean isEntityUpdateable() {
        // Returning true allows entities of this type to be passed to update calls.
        return true;
    }
    
}
