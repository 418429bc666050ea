package stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Locale;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which the host
 * registers: its Data rows (one a phone number or e-mail of a contact) in an in-memory SQLite
 * table, queried with the caller's projection, selection and sort order.
 */
public class PhoneContacts extends ContentProvider {

	private SQLiteDatabase db;
	private long nextContact = 1;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, mimetype TEXT, contact_id INTEGER, display_name TEXT,"
				+ " data1 TEXT, data2 INTEGER, photo_uri TEXT, photo_thumb_uri TEXT, photo_file_id INTEGER, sort_key TEXT)");
		return true;
	}

	/**
	 * A contact saved on the phone: each value is an e-mail (with '@'), a home number ("home "
	 * before it) or a mobile number.
	 */
	public PhoneContacts add(String name, String... values) {
		long id = nextContact++;
		for (String v : values) {
			ContentValues row = new ContentValues();
			boolean email = v.contains("@"), home = v.startsWith("home ");
			row.put("mimetype", email ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
					: ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			row.put("contact_id", id);
			row.put("display_name", name);
			row.put("data1", home ? v.substring(5) : v);
			row.put("data2", email ? ContactsContract.CommonDataKinds.Email.TYPE_HOME
					: home ? ContactsContract.CommonDataKinds.Phone.TYPE_HOME : ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			row.put("sort_key", name.toUpperCase(Locale.US));
			db.insert("data", null, row);
		}
		return this;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the app only reads contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app only reads contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app only reads contacts");
	}
}
