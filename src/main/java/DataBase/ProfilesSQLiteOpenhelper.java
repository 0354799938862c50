/*
 * Creates the personal_profile table when the database file named by Profiles_Metadata is first
 * created.
 */
package DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProfilesSQLiteOpenhelper extends SQLiteOpenHelper {

	public ProfilesSQLiteOpenhelper(Context context) {
		super(context, Profiles_Metadata.DATABASE_NAME, null, Profiles_Metadata.DATABSE_VERSION);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(Profiles_Metadata.PROFILE_TABLE_CREATE_STMNT);
		
	}

	/**
	 * The body is empty, so version changes keep the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	
	}

}
