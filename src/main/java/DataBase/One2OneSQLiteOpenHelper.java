/*
 * Opens the database file named in One2OneMetaData and creates the messages table when that file
 * is first created.
 */
package DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class One2OneSQLiteOpenHelper extends SQLiteOpenHelper {

	public One2OneSQLiteOpenHelper(Context context) {
		super(context, One2OneMetaData.DATABASE_NAME, null, One2OneMetaData.DATABSE_VERSION);
	}

	
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(One2OneMetaData.FRIENDS_TABLE_CREATE_STMNT);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version increase drops the table and recreates it empty, discarding every stored
		// message.
		db.execSQL(One2OneMetaData.DROP_TABLE_IFEXIST);
		db.execSQL(One2OneMetaData.FRIENDS_TABLE_CREATE_STMNT);

	}



}
