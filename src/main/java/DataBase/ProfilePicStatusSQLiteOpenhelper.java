/*
 * Creates the profilepic_status table when the database file named by ProfilePicStatus_Metadata is
 * first created.
 */
package DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProfilePicStatusSQLiteOpenhelper extends SQLiteOpenHelper {
	
	public ProfilePicStatusSQLiteOpenhelper(Context context) {
		super(context, ProfilePicStatus_Metadata.DATABASE_NAME, null, ProfilePicStatus_Metadata.DATABSE_VERSION);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(ProfilePicStatus_Metadata.PPS_TABLE_CREATE_STMNT);
		
	}

	/**
	 * The body is empty, so a version increase leaves the existing table and its rows as they
	 * were.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	
	}

}
