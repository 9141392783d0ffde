/*
 * Maps BrowserDownloadTask objects to rows of one SQLite table for greenDAO's AbstractDao, which
 * calls the overridden methods when it inserts, loads, refreshes and updates entities. Properties
 * gives each column an ordinal, Java type, property name, primary-key flag and column name;
 * createTable and dropTable build and remove the schema with the same names. bindValues writes an
 * entity into a prepared statement at 1-based positions, and both readEntity methods read a cursor
 * at 0-based offsets, so the column order in Properties, createTable, bindValues and readEntity
 * must stay the same. Nullable wrapper values are stored as SQL NULL, Booleans as the integers 1
 * and 0, and Dates as epoch milliseconds.
 */
package me.vd.lib.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
* DAO for table "BROWSER_DOWNLOAD_TASK".
*/
public class BrowserDownloadTaskDao extends AbstractDao<BrowserDownloadTask, Long> {

    /**
     * Only a public constant: createTable and dropTable spell the table name out in their own SQL,
     * so renaming it means changing all three.
     */
    public static final String TABLENAME = "BROWSER_DOWNLOAD_TASK";

    /**
     * Properties of entity BrowserDownloadTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the cursor offset used in readEntity and one less than the bind position
         * used in bindValues; for example, Source_url has ordinal 1, is read at offset + 1 and is
         * bound at position 2. Id is the only property flagged as primary key, and it maps to the
         * "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Source_url = new Property(1, String.class, "source_url", false, "SOURCE_URL");
        public final static Property Orig_page_url = new Property(2, String.class, "orig_page_url", false, "ORIG_PAGE_URL");
        public final static Property Source_headers = new Property(3, String.class, "source_headers", false, "SOURCE_HEADERS");
        public final static Property Dest_path = new Property(4, String.class, "dest_path", false, "DEST_PATH");
        public final static Property Filename = new Property(5, String.class, "filename", false, "FILENAME");
        public final static Property File_type = new Property(6, String.class, "file_type", false, "FILE_TYPE");
        public final static Property Download_type = new Property(7, Integer.class, "download_type", false, "DOWNLOAD_TYPE");
        /**
         * The only property typed with a primitive, int.class, which fits its NOT NULL column and
         * the unconditional bind and read of download status.
         */
        public final static Property Download_status = new Property(8, int.class, "download_status", false, "DOWNLOAD_STATUS");
        /**
         * The column name is IS_3_G_DOWNLOAD_ENABLED, not a plain upper-casing of the property
         * name, so queries should go through this constant rather than a retyped name.
         */
        public final static Property Is_3G_download_enabled = new Property(9, Boolean.class, "is_3G_download_enabled", false, "IS_3_G_DOWNLOAD_ENABLED");
        public final static Property Task_id = new Property(10, Integer.class, "task_id", false, "TASK_ID");
        /**
         * Dates are kept in an INTEGER column as milliseconds since the epoch, both here and in
         * End_date.
         */
        public final static Property Create_date = new Property(11, Date.class, "create_date", false, "CREATE_DATE");
        public final static Property End_date = new Property(12, Date.class, "end_date", false, "END_DATE");
        public final static Property Bytes_total = new Property(13, Long.class, "bytes_total", false, "BYTES_TOTAL");
        public final static Property Bytes_transferred = new Property(14, Long.class, "bytes_transferred", false, "BYTES_TRANSFERRED");
        public final static Property Total_time = new Property(15, Long.class, "total_time", false, "TOTAL_TIME");
        public final static Property Is_multi = new Property(16, Boolean.class, "is_multi", false, "IS_MULTI");
        public final static Property Tag = new Property(17, String.class, "tag", false, "TAG");
        public final static Property Has_sub_tasks = new Property(18, Boolean.class, "has_sub_tasks", false, "HAS_SUB_TASKS");
        public final static Property Cookie = new Property(19, String.class, "cookie", false, "COOKIE");
        public final static Property Key_url = new Property(20, String.class, "key_url", false, "KEY_URL");
        public final static Property Key = new Property(21, String.class, "key", false, "KEY");
        public final static Property Iv = new Property(22, String.class, "iv", false, "IV");
        public final static Property Need_modify_title = new Property(23, Boolean.class, "need_modify_title", false, "NEED_MODIFY_TITLE");
        public final static Property Audio_artist = new Property(24, String.class, "audio_artist", false, "AUDIO_ARTIST");
        public final static Property Audio_album = new Property(25, String.class, "audio_album", false, "AUDIO_ALBUM");
    }


    /**
     * Passes the config, which holds the table and property setup, on to AbstractDao.
     */
    public BrowserDownloadTaskDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the config-only constructor, but also hands the DaoSession to AbstractDao.
     */
    public BrowserDownloadTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Example: with ifNotExists true the SQL starts "CREATE TABLE IF NOT EXISTS", so running
        // it when the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY is SQLite's rowid alias, so an insert that leaves it NULL gets
        // a new key, which updateKeyAfterInsert writes back. SOURCE_URL, DEST_PATH and
        // DOWNLOAD_STATUS are NOT NULL, which matches the getters that bindValues binds without a
        // null check.
        db.execSQL("CREATE TABLE " + constraint + "\"BROWSER_DOWNLOAD_TASK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SOURCE_URL\" TEXT NOT NULL ," + // 1: source_url
                "\"ORIG_PAGE_URL\" TEXT," + // 2: orig_page_url
                "\"SOURCE_HEADERS\" TEXT," + // 3: source_headers
                "\"DEST_PATH\" TEXT NOT NULL ," + // 4: dest_path
                "\"FILENAME\" TEXT," + // 5: filename
                "\"FILE_TYPE\" TEXT," + // 6: file_type
                "\"DOWNLOAD_TYPE\" INTEGER," + // 7: download_type
                "\"DOWNLOAD_STATUS\" INTEGER NOT NULL ," + // 8: download_status
                "\"IS_3_G_DOWNLOAD_ENABLED\" INTEGER," + // 9: is_3G_download_enabled
                "\"TASK_ID\" INTEGER," + // 10: task_id
                "\"CREATE_DATE\" INTEGER," + // 11: create_date
                "\"END_DATE\" INTEGER," + // 12: end_date
                "\"BYTES_TOTAL\" INTEGER," + // 13: bytes_total
                "\"BYTES_TRANSFERRED\" INTEGER," + // 14: bytes_transferred
                "\"TOTAL_TIME\" INTEGER," + // 15: total_time
                "\"IS_MULTI\" INTEGER," + // 16: is_multi
                "\"TAG\" TEXT," + // 17: tag
                "\"HAS_SUB_TASKS\" INTEGER," + // 18: has_sub_tasks
                "\"COOKIE\" TEXT," + // 19: cookie
                "\"KEY_URL\" TEXT," + // 20: key_url
                "\"KEY\" TEXT," + // 21: key
                "\"IV\" TEXT," + // 22: iv
                "\"NEED_MODIFY_TITLE\" INTEGER," + // 23: need_modify_title
                "\"AUDIO_ARTIST\" TEXT," + // 24: audio_artist
                "\"AUDIO_ALBUM\" TEXT);"); // 25: audio_album
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Every stored download task is lost. With ifExists false, dropping a table that does not
        // exist throws instead of passing silently.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BROWSER_DOWNLOAD_TASK\"";
        db.execSQL(sql);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, BrowserDownloadTask entity) {
        // The statement may be reused between entities, and null fields below are skipped rather
        // than bound. Clearing first makes each skipped position NULL, so no value is left over
        // from the last entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves position 1 NULL, so on insert SQLite picks the next rowid.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check; Android's bindString throws IllegalArgumentException on
        // null, so source_url, and dest_path below, must be set before saving.
        stmt.bindString(2, entity.getSource_url());
 
        String orig_page_url = entity.getOrig_page_url();
        if (orig_page_url != null) {
            stmt.bindString(3, orig_page_url);
        }
 
        String source_headers = entity.getSource_headers();
        if (source_headers != null) {
            stmt.bindString(4, source_headers);
        }
        stmt.bindString(5, entity.getDest_path());
 
        String filename = entity.getFilename();
        if (filename != null) {
            stmt.bindString(6, filename);
        }
 
        String file_type = entity.getFile_type();
        if (file_type != null) {
            stmt.bindString(7, file_type);
        }
 
        Integer download_type = entity.getDownload_type();
        if (download_type != null) {
            stmt.bindLong(8, download_type);
        }
        // Download status is bound for every entity, to fit its NOT NULL column.
        stmt.bindLong(9, entity.getDownload_status());
 
        Boolean is_3G_download_enabled = entity.getIs_3G_download_enabled();
        if (is_3G_download_enabled != null) {
            // Booleans become 1 for true and 0 for false; null stays NULL, so the column has three
            // states. The same holds for is_multi, has_sub_tasks and need_modify_title.
            stmt.bindLong(10, is_3G_download_enabled ? 1l: 0l);
        }
 
        Integer task_id = entity.getTask_id();
        if (task_id != null) {
            stmt.bindLong(11, task_id);
        }
 
        Date create_date = entity.getCreate_date();
        if (create_date != null) {
            // Stored as getTime() milliseconds; readEntity rebuilds the Date from the same long,
            // so the round trip keeps millisecond precision.
            stmt.bindLong(12, create_date.getTime());
        }
 
        Date end_date = entity.getEnd_date();
        if (end_date != null) {
            stmt.bindLong(13, end_date.getTime());
        }
 
        Long bytes_total = entity.getBytes_total();
        if (bytes_total != null) {
            stmt.bindLong(14, bytes_total);
        }
 
        Long bytes_transferred = entity.getBytes_transferred();
        if (bytes_transferred != null) {
            stmt.bindLong(15, bytes_transferred);
        }
 
        Long total_time = entity.getTotal_time();
        if (total_time != null) {
            stmt.bindLong(16, total_time);
        }
 
        Boolean is_multi = entity.getIs_multi();
        if (is_multi != null) {
            stmt.bindLong(17, is_multi ? 1l: 0l);
        }
 
        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(18, tag);
        }
 
        Boolean has_sub_tasks = entity.getHas_sub_tasks();
        if (has_sub_tasks != null) {
            stmt.bindLong(19, has_sub_tasks ? 1l: 0l);
        }
 
        String cookie = entity.getCookie();
        if (cookie != null) {
            stmt.bindString(20, cookie);
        }
 
        String key_url = entity.getKey_url();
        if (key_url != null) {
            stmt.bindString(21, key_url);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(22, key);
        }
 
        String iv = entity.getIv();
        if (iv != null) {
            stmt.bindString(23, iv);
        }
 
        Boolean need_modify_title = entity.getNeed_modify_title();
        if (need_modify_title != null) {
            stmt.bindLong(24, need_modify_title ? 1l: 0l);
        }
 
        String audio_artist = entity.getAudio_artist();
        if (audio_artist != null) {
            stmt.bindString(25, audio_artist);
        }
 
        String audio_album = entity.getAudio_album();
        if (audio_album != null) {
            // Position 26 is the last bind position, one more than the highest ordinal, 25; a new
            // column needs a new position here, a new Properties entry, a new column in
            // createTable and new reads in both readEntity methods.
            stmt.bindString(26, audio_album);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the column at offset + 0; a NULL there gives null, not 0, because isNull is
        // checked before getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BrowserDownloadTask readEntity(Cursor cursor, int offset) {
        // Arguments go to the constructor in ordinal order, each read at offset plus its ordinal,
        // so this table's columns can sit after others in a wider query. Source_url, dest_path and
        // download_status are read without isNull because their columns are NOT NULL. Booleans are
        // decoded as getShort != 0, so any nonzero value reads as true; for example, a stored 2
        // gives true and a stored 0 gives false.
        BrowserDownloadTask entity = new BrowserDownloadTask( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // source_url
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // orig_page_url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // source_headers
            cursor.getString(offset + 4), // dest_path
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // filename
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // file_type
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // download_type
            cursor.getInt(offset + 8), // download_status
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // is_3G_download_enabled
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // task_id
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // create_date
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // end_date
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // bytes_total
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // bytes_transferred
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // total_time
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // is_multi
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // tag
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // has_sub_tasks
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // cookie
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // key_url
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // key
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // iv
            cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // need_modify_title
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // audio_artist
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25) // audio_album
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BrowserDownloadTask entity, int offset) {
        // Refreshes an existing object in place with the same decoding as the constructor path.
        // Every setter is called, so a field whose column is NULL is set to null rather than left
        // unchanged.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // No isNull check here, nor for dest_path at offset + 4, matching the NOT NULL columns.
        entity.setSource_url(cursor.getString(offset + 1));
        entity.setOrig_page_url(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSource_headers(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDest_path(cursor.getString(offset + 4));
        entity.setFilename(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFile_type(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDownload_type(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        // Read as a plain int to match the primitive type of Download_status.
        entity.setDownload_status(cursor.getInt(offset + 8));
        // Any nonzero stored value becomes true, a NULL becomes null.
        entity.setIs_3G_download_enabled(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setTask_id(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        // Rebuilds the Date from the milliseconds stored by bindValues; end_date below is read the
        // same way.
        entity.setCreate_date(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setEnd_date(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setBytes_total(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setBytes_transferred(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setTotal_time(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setIs_multi(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setTag(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setHas_sub_tasks(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setCookie(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setKey_url(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setKey(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setIv(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setNeed_modify_title(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
        entity.setAudio_artist(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setAudio_album(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(BrowserDownloadTask entity, long rowId) {
        // After an insert the new row's rowid is copied into the entity, so a task saved with a
        // null id now carries its key; the same value is returned to AbstractDao.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BrowserDownloadTask entity) {
        // A null entity gives a null key instead of throwing; a new, unsaved entity also gives
        // null through its own unset id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that BrowserDownloadTask rows may be updated after they
        // are loaded or inserted.
        return true;
    }
    
}
