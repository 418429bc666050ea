/*
 * Maps UserContact objects to rows of the USER_CONTACT table for greenDAO's AbstractDao, which
 * calls these overrides when rows are inserted, updated, loaded or deleted. ContactCache uses it
 * for transactional replaces of section "1", per-call lookups in section "0" and live-flag
 * updates, building its WHERE clauses from the Properties below. Each of the twenty columns
 * carries one index in three places: the Property ordinal, the cursor column at offset plus that
 * ordinal in both readEntity methods, and the bind index ordinal plus one in bindValues. Adding or
 * moving a column means changing all of these and createTable together.
 */
package com.ixlavio.global.usercache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for the USER_CONTACT table.
 */
public class UserContactDao extends AbstractDao<UserContact, Long> {

    /**
     * Must match the quoted table name that createTable and dropTable spell out by hand.
     */
    public static final String TABLENAME = "USER_CONTACT";

    /** The columns, for queries (e.g. Properties.ContactOwner.eq(...)). */
    public static class Properties {
        /**
         * The true flag marks the key; "_id" is declared INTEGER PRIMARY KEY, which makes it the
         * SQLite rowid.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Together with Section, this is the filter every ContactCache query starts with; it holds
         * the signed-in user's id as text, so those queries leave rows of other users in the same
         * table untouched.
         */
        public final static Property ContactOwner = new Property(1, String.class, "contactOwner", false, "CONTACT_OWNER");
        public final static Property Section = new Property(2, String.class, "section", false, "SECTION");
        /**
         * For section "0" rows this column is the call id, the key ContactCache uses to find, end
         * and delete a call's rows.
         */
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
        public final static Property UserName = new Property(4, String.class, "userName", false, "USER_NAME");
        public final static Property FirstName = new Property(5, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(6, String.class, "lastName", false, "LAST_NAME");
        public final static Property FullName = new Property(7, String.class, "fullName", false, "FULL_NAME");
        public final static Property Url1 = new Property(8, String.class, "url1", false, "URL1");
        public final static Property Url2 = new Property(9, String.class, "url2", false, "URL2");
        /**
         * Mapped to an INTEGER column and bound with bindLong; ContactCache compares it with eq(1)
         * to find the calls still live.
         */
        public final static Property IsLive = new Property(10, Integer.class, "isLive", false, "IS_LIVE");
        public final static Property ModeratorId = new Property(11, String.class, "moderatorId", false, "MODERATOR_ID");
        /**
         * The property name "calltype" matches the UserContact field while the column is
         * CALL_TYPE; ContactCache stores "publiccall" here for live calls.
         */
        public final static Property CallType = new Property(12, String.class, "calltype", false, "CALL_TYPE");
        public final static Property ContactType = new Property(13, String.class, "contactType", false, "CONTACT_TYPE");
        public final static Property Dropin = new Property(14, String.class, "dropin", false, "DROPIN");
        public final static Property GroupId = new Property(15, String.class, "groupId", false, "GROUP_ID");
        public final static Property GroupParticipantsIds = new Property(16, String.class, "groupParticipantsIds", false, "GROUP_PARTICIPANTS_IDS");
        public final static Property IsOnline = new Property(17, String.class, "isOnline", false, "IS_ONLINE");
        /**
         * For call rows ContactCache writes, this holds milliseconds from
         * System.currentTimeMillis(), read back with getLong.
         */
        public final static Property LastContacted = new Property(18, Long.class, "lastContacted", false, "LAST_CONTACTED");
        public final static Property LastOnlineTime = new Property(19, Long.class, "lastOnlineTime", false, "LAST_ONLINE_TIME");
    }

    public UserContactDao(DaoConfig config) {
        super(config);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // No column is NOT NULL or UNIQUE, so several rows with the same owner, section and user
        // id can coexist; ContactCache deletes a call's old rows before inserting one to keep a
        // single row per call. With ifNotExists false the statement fails if the table exists.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"USER_CONTACT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"CONTACT_OWNER\" TEXT," +
                "\"SECTION\" TEXT," +
                "\"USER_ID\" TEXT," +
                "\"USER_NAME\" TEXT," +
                "\"FIRST_NAME\" TEXT," +
                "\"LAST_NAME\" TEXT," +
                "\"FULL_NAME\" TEXT," +
                "\"URL1\" TEXT," +
                "\"URL2\" TEXT," +
                "\"IS_LIVE\" INTEGER," +
                "\"MODERATOR_ID\" TEXT," +
                "\"CALL_TYPE\" TEXT," +
                "\"CONTACT_TYPE\" TEXT," +
                "\"DROPIN\" TEXT," +
                "\"GROUP_ID\" TEXT," +
                "\"GROUP_PARTICIPANTS_IDS\" TEXT," +
                "\"IS_ONLINE\" TEXT," +
                "\"LAST_CONTACTED\" INTEGER," +
                "\"LAST_ONLINE_TIME\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping removes every user's cached contacts at once; with ifExists false it fails when
        // the table is absent.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_CONTACT\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserContact entity) {
        // Clearing first makes each skipped null field bind as SQL NULL, as the loads below
        // expect; without it a reused statement would keep the previous entity's value at that
        // index.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id, as in ContactCache's new rows, leaves "_id" NULL, so SQLite assigns the next
        // AUTOINCREMENT value; ids of deleted friends are not reused when storeFriends reinserts
        // them.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String contactOwner = entity.getContactOwner();
        if (contactOwner != null) {
            stmt.bindString(2, contactOwner);
        }
        String section = entity.getSection();
        if (section != null) {
            stmt.bindString(3, section);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(5, userName);
        }
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(6, firstName);
        }
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(7, lastName);
        }
        String fullName = entity.getFullName();
        if (fullName != null) {
            stmt.bindString(8, fullName);
        }
        String url1 = entity.getUrl1();
        if (url1 != null) {
            stmt.bindString(9, url1);
        }
        String url2 = entity.getUrl2();
        if (url2 != null) {
            stmt.bindString(10, url2);
        }
        Integer isLive = entity.getIsLive();
        // The Integer is unboxed and widened to long for binding; a null keeps the column NULL
        // rather than 0.
        if (isLive != null) {
            stmt.bindLong(11, isLive);
        }
        String moderatorId = entity.getModeratorId();
        if (moderatorId != null) {
            stmt.bindString(12, moderatorId);
        }
        String calltype = entity.getCalltype();
        if (calltype != null) {
            stmt.bindString(13, calltype);
        }
        String contactType = entity.getContactType();
        if (contactType != null) {
            stmt.bindString(14, contactType);
        }
        String dropin = entity.getDropin();
        if (dropin != null) {
            stmt.bindString(15, dropin);
        }
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(16, groupId);
        }
        String groupParticipantsIds = entity.getGroupParticipantsIds();
        if (groupParticipantsIds != null) {
            stmt.bindString(17, groupParticipantsIds);
        }
        String isOnline = entity.getIsOnline();
        if (isOnline != null) {
            stmt.bindString(18, isOnline);
        }
        Long lastContacted = entity.getLastContacted();
        if (lastContacted != null) {
            stmt.bindLong(19, lastContacted);
        }
        Long lastOnlineTime = entity.getLastOnlineTime();
        if (lastOnlineTime != null) {
            stmt.bindLong(20, lastOnlineTime);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is read from the first of this entity's columns, at the given offset; a NULL
        // "_id" gives a null key.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected UserContact readEntity(Cursor cursor, int offset) {
        // Arguments go in column order 0 to 19, the UserContact constructor's parameter order;
        // most are Strings, so swapping two here would compile and silently misfile data. Column
        // offset + 10 is read with getInt for isLive.
        return new UserContact(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10),
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11),
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12),
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13),
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14),
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15),
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16),
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17),
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18),
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
    }

    @Override
    protected void readEntity(Cursor cursor, UserContact entity, int offset) {
        // Refills an existing entity using the same column layout as the constructor path above,
        // so the base class can reload a row in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactOwner(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSection(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFirstName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLastName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFullName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUrl1(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUrl2(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // A NULL column becomes a null Integer here, for which isLive() reports false.
        entity.setIsLive(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setModeratorId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCalltype(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setContactType(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDropin(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setGroupId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setGroupParticipantsIds(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setIsOnline(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLastContacted(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setLastOnlineTime(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
    }

    @Override
    protected Long updateKeyAfterInsert(UserContact entity, long rowId) {
        // Puts the new rowid into the entity so the same object can be updated or deleted
        // afterwards without reloading.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(UserContact entity) {
        // A null entity, or one never inserted, gives a null key.
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class the entity has setters, so the three-argument
        // readEntity can refill it.
        return true;
    }
}
