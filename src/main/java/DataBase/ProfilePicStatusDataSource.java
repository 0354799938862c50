/*
 * Inserts ident and status pairs into profilepic_status and reads them back through the helper
 * from MainSQLiteOpenHelper.getInstance. A caller must call opendatabase before addpps or
 * get_profile and closedatabase afterwards. No method takes a lock.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ProfilePicStatusDataSource {
	
	private Context context;
	private MainSQLiteOpenHelper friendsOpenHelper;
	private SQLiteDatabase db;
	
	public ProfilePicStatusDataSource(Context c) {
		context=c;
		friendsOpenHelper=MainSQLiteOpenHelper.getInstance(context);
	}
	
	public void opendatabase(){
		
		db = friendsOpenHelper.getWritableDatabase();
	}
	
	public void closedatabase(){
		
		db.close();
		friendsOpenHelper.close();
	}
	
	/**
	 * Returns false only when insert returns -1. There is no uniqueness constraint, so repeating
	 * an ident adds another row.
	 */
	public boolean addpps( String ident , String status  ){
		
		ContentValues cv = new ContentValues();
		cv.put(ProfilePicStatus_Metadata.COLUMN_IDENT, ident);
		Log.v("ident" , ident);
		cv.put(ProfilePicStatus_Metadata.COLUMN_STATUS, status);
		
		long rid=db.insert(ProfilePicStatus_Metadata.PPS_TABLE_NAME, null, cv);
		
		if (rid == -1){
			
			Log.v("db entry", "false");
			return false;
		} else {
			
			Log.v("db entry", "true");
			return true;
		}
	}
	
public Cursor get_profile( ){
		
		

		// Only _id and ident are projected, so status cannot be read from this cursor.
		String[] columns = { ProfilePicStatus_Metadata.COLUMN_ID ,
							 ProfilePicStatus_Metadata.COLUMN_IDENT
							 
							
							
							};
		// Selects every row in no set order; the caller must close the cursor.
		Cursor cursor = db.query(ProfilePicStatus_Metadata.PPS_TABLE_NAME, 
								 columns, null,	null, null,
								 null, null);

		return cursor;
}

}
