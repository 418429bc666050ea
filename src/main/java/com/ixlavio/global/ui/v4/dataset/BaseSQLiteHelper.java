/*
 * Base SQLiteOpenHelper that passes no cursor factory and switches off SQLite's synchronous writes
 * each time a database opens.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlavio.global.OncamApplication;

public abstract class BaseSQLiteHelper extends SQLiteOpenHelper {

    public BaseSQLiteHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        try {
            // With synchronous OFF, SQLite does not wait for writes to reach disk; if this fails,
            // the error is reported and the open still completes.
            db.execSQL("PRAGMA synchronous = OFF");
        } catch (SQLException e) {
            OncamApplication.exceptionTrap(e);
        }
    }
}
