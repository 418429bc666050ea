/*
 * Maps DownloadDto objects to rows of the DOWNLOAD table for greenDAO's AbstractDao, which calls
 * these overrides when it inserts, updates, loads and deletes rows. Each column carries one index
 * in three places: the Property ordinal, the cursor column at offset plus that ordinal in both
 * readEntity methods, and the bind index ordinal plus one in bindValues. The Properties list, the
 * CREATE TABLE column order and both readEntity methods must therefore change together.
 */
package com.ixlavio.global.usercache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for the DOWNLOAD table.
 */
public class DownloadDao extends AbstractDao<DownloadDto, Long> {

    public static final String TABLENAME = "DOWNLOAD";

    /** The columns, for queries (e.g. Properties.Download_Id.eq(...)). */
    public static class Properties {
        /**
         * The true flag marks the key; "_id" is declared INTEGER PRIMARY KEY, which makes it the
         * SQLite rowid, so the key is the value an insert returns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Download_Id = new Property(1, String.class, "downloadId", false, "DOWNLOAD_ID");
        public final static Property Owner = new Property(2, String.class, "owner", false, "OWNER");
        public final static Property Remote_Url = new Property(3, String.class, "remoteUrl", false, "REMOTE_URL");
        public final static Property Local_Path = new Property(4, String.class, "localPath", false, "LOCAL_PATH");
        /**
         * Offset and Total_Length are nullable Longs bound with bindLong, so a download whose size
         * is not yet known can keep NULL here rather than 0.
         */
        public final static Property Offset = new Property(5, Long.class, "offset", false, "OFFSET");
        public final static Property Total_Length = new Property(6, Long.class, "totalLength", false, "TOTAL_LENGTH");
        public final static Property Download_Status = new Property(7, String.class, "downloadStatus", false, "DOWNLOAD_STATUS");
        public final static Property Timestamp = new Property(8, Long.class, "timestamp", false, "TIMESTAMP");
    }

    public DownloadDao(DaoConfig config) {
        super(config);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement leaves an existing table and its rows alone; with
        // false SQLite reports an error if it exists. No column is NOT NULL or UNIQUE, so
        // duplicate downloadId values are stored as given.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"DOWNLOAD\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"DOWNLOAD_ID\" TEXT," +
                "\"OWNER\" TEXT," +
                "\"REMOTE_URL\" TEXT," +
                "\"LOCAL_PATH\" TEXT," +
                "\"OFFSET\" INTEGER," +
                "\"TOTAL_LENGTH\" INTEGER," +
                "\"DOWNLOAD_STATUS\" TEXT," +
                "\"TIMESTAMP\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping an absent table raises an error; either way every stored
        // download row is lost.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DownloadDto entity) {
        // Clearing first makes each skipped null field bind as SQL NULL; without it a reused
        // statement would keep the previous entity's value at that index.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves "_id" NULL on insert, so SQLite picks the next AUTOINCREMENT value and
        // never reuses one from a deleted row.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String downloadId = entity.getDownloadId();
        if (downloadId != null) {
            stmt.bindString(2, downloadId);
        }
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(3, owner);
        }
        String remoteUrl = entity.getRemoteUrl();
        if (remoteUrl != null) {
            stmt.bindString(4, remoteUrl);
        }
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(5, localPath);
        }
        Long offset = entity.getOffset();
        if (offset != null) {
            stmt.bindLong(6, offset);
        }
        Long totalLength = entity.getTotalLength();
        if (totalLength != null) {
            stmt.bindLong(7, totalLength);
        }
        String downloadStatus = entity.getDownloadStatus();
        if (downloadStatus != null) {
            stmt.bindString(8, downloadStatus);
        }
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(9, timestamp);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is read from the first of this entity's columns, at the given offset.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected DownloadDto readEntity(Cursor cursor, int offset) {
        // Arguments follow columns 0 to 8, which is also the DownloadDto constructor's parameter
        // order; swapping two same-typed columns here would still compile but would misfile
        // values.
        return new DownloadDto(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
    }

    @Override
    protected void readEntity(Cursor cursor, DownloadDto entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDownloadId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOwner(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRemoteUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLocalPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOffset(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setTotalLength(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setDownloadStatus(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(DownloadDto entity, long rowId) {
        // Stores the new rowid in the entity so a later update or delete of the same object finds
        // its row without reloading.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(DownloadDto entity) {
        // A null entity, or one never inserted, yields a null key.
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class the entity has setters, so the three-argument
        // readEntity can refill an existing object.
        return true;
    }
}
