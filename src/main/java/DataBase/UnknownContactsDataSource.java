/*
 * Caches the display names of senders who are not contacts, one row per ident, so a name once
 * fetched can be read back locally. Reads and writes synchronize on the literal "dblock"; string
 * literals are interned, so every block on that literal shares one monitor.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Names of senders who are not contacts, as the user request returned them (table unknown_contacts).
 * opendatabase must run first.
 */
public class UnknownContactsDataSource {

	public static final String UNKNOWN_TABLE_NAME = "unknown_contacts";
	public static final String COLUMN_IDENT = "ident";
	public static final String COLUMN_NAME = "name";

	private Context context;
	private MainSQLiteOpenHelper friendsOpenHelper;
	private SQLiteDatabase db;

	public UnknownContactsDataSource(Context c) {
		context=c;
		friendsOpenHelper=MainSQLiteOpenHelper.getInstance(context);
	}

	public void opendatabase(){

		db = friendsOpenHelper.getWritableDatabase();
	}

	/**
	 * Returns the stored name of this ident, or the literal "callAPI" when there is none
	 * (callers compare with that same literal).
	 */
	public String isAdded(String ident)
	{
		synchronized ("dblock") {
			String[] columns = {COLUMN_NAME};
			Cursor cursor = db.query(UNKNOWN_TABLE_NAME,
									 columns,
									 COLUMN_IDENT + "=?",
									 new String[] {String.valueOf(ident)},
									 null, null, null, null);
			try {
				// Takes the last matching row, if several were ever stored.
				if (cursor.moveToLast()) {
					return cursor.getString(0);
				}
				return "callAPI";
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Stores the name of this ident, replacing the one stored before.
	 */
	public boolean addUnknownContact(String ident, String fullName){

		synchronized ("dblock") {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_IDENT, ident);
			cv.put(COLUMN_NAME, fullName);

			// Updating first and inserting only when no row matched keeps one row per ident across
			// repeated calls.
			if (db.update(UNKNOWN_TABLE_NAME, cv, COLUMN_IDENT + "=?", new String[] {ident}) > 0) {
				return true;
			}
			long rid=db.insert(UNKNOWN_TABLE_NAME, null, cv);
			Log.v("db entry", String.valueOf(rid != -1));
			// False only when the insert fails, which SQLite reports as -1.
			return rid != -1;
		}
	}
}
