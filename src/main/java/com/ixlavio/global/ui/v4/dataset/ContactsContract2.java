/*
 * Contract for the recents table served under the contacts authority: its content URI, its column
 * names and how many rows are kept.
 */
package com.ixlavio.global.ui.v4.dataset;

import android.net.Uri;
import android.provider.BaseColumns;

public class ContactsContract2 {

    public static final String AUTHORITY = "com.ixlavio.contacts.contract.v4";

    public static final class RecentsColumns implements BaseColumns {

        public static final String TABLE_NAME = "recents";
        public static final String ID_COLUMN = "_id";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + '/'
                + TABLE_NAME);
        public static final String SYSTEM_ID = "system_id";
        public static final String SYSTEM_LOOKUP_KEY = "system_lookup_key";
        public static final String DISPLAY_NAME = "display_name";
        public static final String TIMESTAMP = "timestamp";
        /**
         * After each insert, OncamContactsProvider.insertRecent deletes every row beyond this
         * many, keeping the newest by timestamp.
         */
        public static final int MAX_RECENTS = 10;
    }
}
