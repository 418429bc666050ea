/*
 * Process-wide singleton opener for the contacts_v4 database that OncamContactsProvider uses; its
 * onCreate and onUpgrade hooks are empty.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ContactsDatabaseHelper extends BaseSQLiteHelper {

    private static final String DATABASE_NAME = "contacts_v4";
    private static final int DATABASE_VERSION = 1;
    private static ContactsDatabaseHelper instance = null;

    private ContactsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * Only the first caller's Context is kept, and later calls return the same instance whatever
     * context they pass. The null check sits inside the class lock, so two threads cannot create
     * two helpers.
     */
    public static ContactsDatabaseHelper getInstance(Context context) {
        synchronized (ContactsDatabaseHelper.class) {
            if (instance == null) {
                instance = new ContactsDatabaseHelper(context);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
