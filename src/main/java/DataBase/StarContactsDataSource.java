/*
 * Records starred contacts as rows of star_contacts keyed by ident. addStarContact inserts a row,
 * isStarred checks for any matching row, and removeRow deletes every matching row. get_profile
 * reads personal_profile using Profiles_Metadata names, not star_contacts. opendatabase must be
 * called first, and there is no locking.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StarContactsDataSource {

	
	private Context context;
	private MainSQLiteOpenHelper friendsOpenHelper;
	private SQLiteDatabase db;
	
	public StarContactsDataSource(Context c) {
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
	 * The result depends only on getCount, so the moveToLast call has no effect on it. One or
	 * several rows for the ident both return true.
	 */
	public boolean isStarred(String ident)
	{
		String[] columns = {StarContacts_Metadata.COLUMN_IDENT};
		Cursor cursor = db.query(StarContacts_Metadata.STAR_TABLE_NAME, 
								 columns, 
								 StarContacts_Metadata.COLUMN_IDENT + "=?", 
								 new String[] {String.valueOf(ident)}, 
								 null, null, null, null);

		cursor.moveToLast();
		int n = cursor.getCount();
		cursor.close();
		
		if (n==0){
			
			return false;
			
		} else {
			
			return true;
		}
	}
	
	/**
	 * Does not check for an existing row, so starring an ident twice adds two rows. removeRow
	 * later deletes both together.
	 */
	public boolean addStarContact( String ident   ){
		
		ContentValues cv = new ContentValues();
		cv.put(StarContacts_Metadata.COLUMN_IDENT, ident);
		Log.v("ident" , ident);
		
		long rid=db.insert(StarContacts_Metadata.STAR_TABLE_NAME, null, cv);
		
		if (rid == -1){
			
			Log.v("db entry", "false");
			return false;
		} else {
			
			Log.v("db entry", "true");
			return true;
		}
	}
	
	public void removeRow(String ident)
	{
		// Deletes every row with this ident, including duplicates.
		db.delete(StarContacts_Metadata.STAR_TABLE_NAME, StarContacts_Metadata.COLUMN_IDENT + " = ?", new String[] {ident });
	}
/**
 * Returns all personal_profile rows, the same as ProfilesDataSource.get_profile; the caller closes
 * the cursor.
 */
public Cursor get_profile( ){
		
		

		String[] columns = { Profiles_Metadata.COLUMN_ID ,
							 Profiles_Metadata.COLUMN_GENDER,
							 Profiles_Metadata.COLUMN_LOCATION,
							 Profiles_Metadata.COLUMN_DOB,
							 Profiles_Metadata.COLUMN_INTEREST
							
							};
		Cursor cursor = db.query(Profiles_Metadata.PROFILE_TABLE_NAME, 
								 columns, null,	null, null,
								 null, null);

		return cursor;
}
}
