/*
 * Opener for oncamchat.db, which holds one ONCAMMESSAGES table with an autoincrement id and six
 * required text columns.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlavio.global.util.Log;

public class MessagesDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "oncamchat.db";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "ONCAMMESSAGES";

    /**
     * The leading underscore is part of each SQL column name; _id is the id column name Android
     * cursor adapters look for.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USER_ID = "_user_id";
    public static final String COLUMN_FROM = "_from";
    public static final String COLUMN_TO = "_to";
    public static final String COLUMN_BODY = "_body";
    public static final String COLUMN_TIMESTAMP = "_timestamp";
    public static final String COLUMN_IS_READ = "_isread";

    /**
     * Timestamp and read flag are stored as text, so ORDER BY and comparisons on them follow
     * string order. Every column except the id is NOT NULL, so an insert must supply all six
     * values.
     */
    private static final String CREATE_TABLE_SQL = "create table "
            + TABLE_NAME + "(" + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_USER_ID + " text not null,"
            + COLUMN_FROM + " text not null,"
            + COLUMN_TO + " text not null,"
            + COLUMN_BODY + " text not null,"
            + COLUMN_TIMESTAMP + " text not null,"
            + COLUMN_IS_READ + " text not null"
            + ");";

    public MessagesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.DEBUG(MessagesDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Any version change discards every stored message: the table is dropped and onCreate then
        // recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
