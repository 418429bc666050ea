/*
 * Maps VideoRecordingDto objects to and from the VIDEO_RECORDING SQLite table for greenDAO's
 * AbstractDao, with the String id as primary key. Each Properties entry gives a column's index,
 * Java type, property name and column name. That index order must match the column order in
 * createTable, the bind positions in bindValues (index + 1) and the cursor offsets in both
 * readEntity methods, so changing a column means changing all of them together. Null fields are
 * written as SQL NULL and read back as null.
 */
package com.ixlavio.global.usercache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for the VIDEO_RECORDING table (keyed by the recording id).
 */
public class VideoRecordingDao extends AbstractDao<VideoRecordingDto, String> {

    public static final String TABLENAME = "VIDEO_RECORDING";

    /** The columns, for queries (e.g. Properties.owner.eq(...)). */
    public static class Properties {
        /**
         * The true flag marks id as the primary key, matching "ID" TEXT PRIMARY KEY in
         * createTable.
         */
        public final static Property id = new Property(0, String.class, "id", true, "ID");
        public final static Property owner = new Property(1, String.class, "owner", false, "OWNER");
        public final static Property type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property status = new Property(3, String.class, "status", false, "STATUS");
        public final static Property callid = new Property(4, String.class, "callid", false, "CALLID");
        public final static Property hostid = new Property(5, String.class, "hostid", false, "HOSTID");
        public final static Property filesRemote = new Property(6, String.class, "filesRemote", false, "FILES_REMOTE");
        public final static Property filesLocal = new Property(7, String.class, "filesLocal", false, "FILES_LOCAL");
        /**
         * timestamp and len are Long rather than long, so a NULL column can be read back as null
         * instead of 0.
         */
        public final static Property timestamp = new Property(8, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property len = new Property(9, Long.class, "len", false, "LEN");
    }

    public VideoRecordingDao(DaoConfig config) {
        super(config);
    }

    /**
     * With ifNotExists true the statement gains IF NOT EXISTS, so running it on a database that
     * already has the table does nothing instead of failing.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"VIDEO_RECORDING\" (" +
                "\"ID\" TEXT PRIMARY KEY," +
                "\"OWNER\" TEXT," +
                "\"TYPE\" TEXT," +
                "\"STATUS\" TEXT," +
                "\"CALLID\" TEXT," +
                "\"HOSTID\" TEXT," +
                "\"FILES_REMOTE\" TEXT," +
                "\"FILES_LOCAL\" TEXT," +
                "\"TIMESTAMP\" INTEGER," +
                "\"LEN\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there is not an error.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_RECORDING\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, VideoRecordingDto entity) {
        // The statement is reused between rows, and clearBindings resets every parameter to NULL
        // first; a field skipped below because it is null is then stored as NULL rather than
        // keeping the previous row's value.
        stmt.clearBindings();
        String id = entity.getId();
        if (id != null) {
            // SQLite bind positions start at 1, so the column with Properties index n binds at n +
            // 1, e.g. id (index 0) at 1 and len (index 9) at 10.
            stmt.bindString(1, id);
        }
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(2, owner);
        }
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }
        String callid = entity.getCallid();
        if (callid != null) {
            stmt.bindString(5, callid);
        }
        String hostid = entity.getHostid();
        if (hostid != null) {
            stmt.bindString(6, hostid);
        }
        String filesRemote = entity.getFilesRemote();
        if (filesRemote != null) {
            stmt.bindString(7, filesRemote);
        }
        String filesLocal = entity.getFilesLocal();
        if (filesLocal != null) {
            stmt.bindString(8, filesLocal);
        }
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(9, timestamp);
        }
        Long len = entity.getLen();
        if (len != null) {
            stmt.bindLong(10, len);
        }
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity in the cursor, read at offset itself.
        return cursor.isNull(offset) ? null : cursor.getString(offset);
    }

    @Override
    protected VideoRecordingDto readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, and offset + k reads the
        // column whose Properties index is k; with offset 0, timestamp is read from column 8. The
        // argument order follows the DTO's constructor.
        return new VideoRecordingDto(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
    }

    @Override
    protected void readEntity(Cursor cursor, VideoRecordingDto entity, int offset) {
        // Refills an existing entity in place, column by column, in the same order as the
        // constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setOwner(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCallid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHostid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFilesRemote(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFilesLocal(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setLen(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
    }

    @Override
    protected String updateKeyAfterInsert(VideoRecordingDto entity, long rowId) {
        // Keys are set on the DTO before insert (see VideoRecordingDto's mapper), not taken from
        // SQLite, so the entity's own id is returned and rowId is ignored.
        return entity.getId();
    }

    @Override
    protected String getKey(VideoRecordingDto entity) {
        // Returns null for a null entity instead of throwing.
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells greenDAO that loaded entities may be changed and written back with
        // update.
        return true;
    }
}
