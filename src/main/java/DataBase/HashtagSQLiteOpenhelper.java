/*
 * Opens a separate database file named by HashtagMetadata.DATABASE_NAME and creates only the
 * hashtag table on first open; onUpgrade is empty, so a version increase leaves the existing
 * tables unchanged.
 */
package DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HashtagSQLiteOpenhelper  extends SQLiteOpenHelper{
	
	public HashtagSQLiteOpenhelper(Context context) {
		super(context, HashtagMetadata.DATABASE_NAME, null, HashtagMetadata.DATABSE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(HashtagMetadata.HASHTAG_TABLE_CREATE_STMNT);	
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	

}
