/*
 * Thin holder for a MessagesDatabaseHelper: open obtains a writable database and close closes the
 * helper.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.jivesoftware.smack.packet.Message;

public class MessageStore {

    private final MessagesDatabaseHelper helper;
    private SQLiteDatabase database;

    public MessageStore(Context context) {
        helper = new MessagesDatabaseHelper(context);
    }

    public void open() throws SQLException {
        // Must run before database is used; the helper may create or upgrade the schema at this
        // point.
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public void store(Message message) {

    }
}
