/*
 * Maps CallHistoryDto objects to rows of CALL_HISTORY for greenDAO. The same column order appears
 * four times and must stay in step: Properties ordinals, the column list in createTable, the bind
 * indices in bindValues, and the offsets in both readEntity methods. Rows are keyed by an
 * autoincrement _id that greenDAO copies back into the entity after an insert, through
 * updateKeyAfterInsert.
 */
package com.ixlavio.global.usercache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for the CALL_HISTORY table.
 */
public class CallHistoryDao extends AbstractDao<CallHistoryDto, Long> {

    public static final String TABLENAME = "CALL_HISTORY";

    /** The columns, for queries (e.g. Properties.ContactOwner_H.eq(...)). */
    public static class Properties {
        /**
         * Each ordinal is the column's position. In SQL the Java name differs from the column
         * name, for example callHistoryCallid is stored in CALLID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContactOwner_H = new Property(1, String.class, "contactOwner", false, "CONTACT_OWNER");
        public final static Property User_H = new Property(2, String.class, "user", false, "USER");
        public final static Property Timestamp_H = new Property(3, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Callid_H = new Property(4, String.class, "callHistoryCallid", false, "CALLID");
        public final static Property Calltype_H = new Property(5, String.class, "calltype", false, "CALLTYPE");
        public final static Property Callstatus_H = new Property(6, String.class, "callstatus", false, "CALLSTATUS");
        public final static Property Username_H = new Property(7, String.class, "username", false, "USERNAME");
        public final static Property Firstname_H = new Property(8, String.class, "firstname", false, "FIRSTNAME");
        public final static Property Lastname_H = new Property(9, String.class, "lastname", false, "LASTNAME");
        public final static Property Url_H = new Property(10, String.class, "url", false, "URL");
        public final static Property Groupname_H = new Property(11, String.class, "groupname", false, "GROUPNAME");
        public final static Property Members_H = new Property(12, String.class, "members", false, "MEMBERS");
    }

    public CallHistoryDao(DaoConfig config) {
        super(config);
    }

    /**
     * With ifNotExists true, as CacheHelper passes, running this on a database that already has
     * the table does nothing. AUTOINCREMENT gives each new row an id higher than any used before.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CALL_HISTORY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"CONTACT_OWNER\" TEXT," +
                "\"USER\" TEXT," +
                "\"TIMESTAMP\" INTEGER," +
                "\"CALLID\" TEXT," +
                "\"CALLTYPE\" TEXT," +
                "\"CALLSTATUS\" TEXT," +
                "\"USERNAME\" TEXT," +
                "\"FIRSTNAME\" TEXT," +
                "\"LASTNAME\" TEXT," +
                "\"URL\" TEXT," +
                "\"GROUPNAME\" TEXT," +
                "\"MEMBERS\" TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CALL_HISTORY\"");
    }

    /**
     * Bind index equals ordinal plus one. clearBindings is needed because greenDAO reuses the
     * statement, so a null field must not keep the previous entity's value; it is left unbound and
     * stored as NULL. A null id lets SQLite assign a new _id.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, CallHistoryDto entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String contactOwner = entity.getContactOwner();
        if (contactOwner != null) {
            stmt.bindString(2, contactOwner);
        }
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(3, user);
        }
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
        String callHistoryCallid = entity.getCallHistoryCallid();
        if (callHistoryCallid != null) {
            stmt.bindString(5, callHistoryCallid);
        }
        String calltype = entity.getCalltype();
        if (calltype != null) {
            stmt.bindString(6, calltype);
        }
        String callstatus = entity.getCallstatus();
        if (callstatus != null) {
            stmt.bindString(7, callstatus);
        }
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(8, username);
        }
        String firstname = entity.getFirstname();
        if (firstname != null) {
            stmt.bindString(9, firstname);
        }
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(10, lastname);
        }
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(11, url);
        }
        String groupname = entity.getGroupname();
        if (groupname != null) {
            stmt.bindString(12, groupname);
        }
        String members = entity.getMembers();
        if (members != null) {
            stmt.bindString(13, members);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is the _id column at the cursor's offset; NULL maps to a null key.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    /**
     * offset is where this entity's columns start in the cursor, and each column is read at offset
     * plus its ordinal. For example, with offset 0, TIMESTAMP is read at index 3. A SQL NULL
     * becomes a null field rather than 0 or an empty string.
     */
    @Override
    protected CallHistoryDto readEntity(Cursor cursor, int offset) {
        return new CallHistoryDto(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10),
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11),
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    /**
     * This variant fills an existing entity in place, reading the same offsets as above, so both
     * methods must change together.
     */
    @Override
    protected void readEntity(Cursor cursor, CallHistoryDto entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactOwner(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUser(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setCallHistoryCallid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCalltype(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCallstatus(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUsername(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFirstname(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLastname(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGroupname(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setMembers(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    /**
     * The rowid from the insert becomes the entity's id, which is how a new CallHistoryDto learns
     * its key for later updates or deletes.
     */
    @Override
    protected Long updateKeyAfterInsert(CallHistoryDto entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns null both for a null entity and for one not inserted yet.
     */
    @Override
    protected Long getKey(CallHistoryDto entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
