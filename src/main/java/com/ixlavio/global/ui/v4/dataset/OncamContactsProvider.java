/*
 * Content provider over the contacts_v4 database that supports only insert and query on the
 * recents table; delete, update and getType do nothing. onCreate opens a writable database kept in
 * a field for the provider's lifetime. insertRecent caps the table at MAX_RECENTS rows by pruning
 * older ones in the same transaction as the insert.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

public class OncamContactsProvider extends OncamContentProvider {

    private static final int MATCH_RECENTS = 101;
    private static final int MATCH_ALL = 100;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private SQLiteDatabase database = null;

    static {
        // Only the exact recents path is registered, so recents/<id> gives NO_MATCH: insert then
        // returns null and query throws.
        URI_MATCHER.addURI(ContactsContract2.AUTHORITY, ContactsContract2.RecentsColumns.TABLE_NAME, MATCH_RECENTS);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (URI_MATCHER.match(uri)) {
            case MATCH_RECENTS:
                return insertRecent(uri, values);
            default:
                return null;
        }
    }

    /**
     * If either statement throws, endTransaction rolls both back. LIMIT 10, -1 skips the ten
     * newest rows by timestamp and selects the rest for deletion. With 12 rows, the two oldest are
     * removed, which can include the row just inserted if its timestamp is older. The returned URI
     * ends in the new row id, or -1 when SQLiteDatabase.insert fails without throwing.
     */
    private Uri insertRecent(Uri uri, ContentValues values) {
        try {
            database.beginTransaction();
            long id = database.insert(ContactsContract2.RecentsColumns.TABLE_NAME, null, values);
            database.execSQL("DELETE FROM " + ContactsContract2.RecentsColumns.TABLE_NAME + " WHERE "
                    + ContactsContract2.RecentsColumns.ID_COLUMN + " IN (SELECT "
                    + ContactsContract2.RecentsColumns.ID_COLUMN + " FROM "
                    + ContactsContract2.RecentsColumns.TABLE_NAME + " ORDER BY "
                    + ContactsContract2.RecentsColumns.TIMESTAMP + " DESC LIMIT "
                    + ContactsContract2.RecentsColumns.MAX_RECENTS + ", -1)");
            database.setTransactionSuccessful();
            return Uri.withAppendedPath(uri, id + "");
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case MATCH_RECENTS:
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(ContactsContract2.RecentsColumns.TABLE_NAME);
                // A blank sortOrder becomes null, so SQLite gets no ORDER BY instead of an empty
                // one; groupBy and having are not used.
                return builder.query(database, projection, selection, selectionArgs, null, null,
                        (sortOrder != null && sortOrder.trim().length() == 0 ? null : sortOrder));
            default:
                throw new IllegalArgumentException("unsupported uri: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Protected, so a subclass can supply a different helper.
     */
    protected SQLiteOpenHelper getHelper() {
        return ContactsDatabaseHelper.getInstance(getContext());
    }

    /**
     * Calls getWritableDatabase up to three times. A second call is made if the first result is
     * not open, and a further call if either of those throws. Only a failure of that last call is
     * rethrown as SQLiteException, and the device manufacturer appears in its message only below
     * API level ICE_CREAM_SANDWICH.
     */
    @Override
    public boolean onCreate() {
        try {
            database = getHelper().getWritableDatabase();
            if (!database.isOpen()) {
                database = getHelper().getWritableDatabase();
            }
        } catch (Exception sqlException) {
            try {
                database = getHelper().getWritableDatabase();
            } catch (Exception sqlException2) {
                throw new SQLiteException((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        ? "Error while getting database. MANUFACTURER : " + Build.MANUFACTURER
                        : "Error while getting database."), sqlException2);
            }
        }
        return database != null;
    }
}
