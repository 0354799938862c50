/*
 * Creates the star_contacts table when the database file named by StarContacts_Metadata is first
 * created.
 */
package DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StarContactsSQLiteOpenhelper extends SQLiteOpenHelper {
	
	public StarContactsSQLiteOpenhelper(Context context) {
		super(context, StarContacts_Metadata.DATABASE_NAME, null, StarContacts_Metadata.DATABSE_VERSION);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(StarContacts_Metadata.STAR_TABLE_CREATE_STMNT);
		
	}

	/**
	 * The body is empty, so a version increase keeps the star_contacts table and its rows
	 * unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	
	}

}
