/*
 * Keeps a personal profile (gender, city, dob, interests) in personal_profile through the helper
 * from MainSQLiteOpenHelper.getInstance. update_profile overwrites the row with _id 1 and calls
 * add_profile when no row changed, so the first save inserts and later saves update. get_profile
 * returns every row as a cursor. opendatabase must run before any of these methods, and no locking
 * is done.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ProfilesDataSource {

	
	private Context context;
	private MainSQLiteOpenHelper friendsOpenHelper;
	private SQLiteDatabase db;
	
	public ProfilesDataSource(Context c) {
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
	 * Passing null for a field stores NULL in that column rather than leaving it unchanged.
	 */
	public void update_profile(  String gender , String Loc  ,
			  String DOB   ,  String Interest
					  )
	{
		Log.v("updated",  "true");
		
		
			ContentValues values = new ContentValues();
			values.put(Profiles_Metadata.COLUMN_GENDER,gender );
			values.put(Profiles_Metadata.COLUMN_LOCATION, Loc);
			values.put(Profiles_Metadata.COLUMN_DOB, DOB);
			values.put(Profiles_Metadata.COLUMN_INTEREST, Interest);
			
			// Targets _id "1" only. A fresh AUTOINCREMENT table gives its first insert _id 1,
			// which is the row every later call updates.
			int rows_efected = db.update(Profiles_Metadata.PROFILE_TABLE_NAME, 
										 values, 
										 Profiles_Metadata.COLUMN_ID + "=?", 
										 new String[]{"1"});
			 
			  // no profile row yet, so insert it
			  if (rows_efected == 0){
				  
				  Log.v("added",  "true");
				  add_profile( gender, Loc, DOB,Interest
						  	);
				  
			  }
	
	}
	
/**
 * Inserts a new row with the four values and returns true unless insert returned -1.
 */
public Boolean add_profile( String gender , String Loc  ,
		  String DOB   ,  String Interest
				  )
{
	

	ContentValues cv = new ContentValues();
	cv.put(Profiles_Metadata.COLUMN_GENDER, gender);
	Log.v("gender" , gender);
	cv.put(Profiles_Metadata.COLUMN_LOCATION, Loc);
	Log.v("loc" , Loc);
	cv.put(Profiles_Metadata.COLUMN_DOB, DOB);
	Log.v("dob" , DOB);
	cv.put(Profiles_Metadata.COLUMN_INTEREST, Interest);
	Log.v("int" , Interest);

	
	
	
	long rid=db.insert(Profiles_Metadata.PROFILE_TABLE_NAME, null, cv);
	
	if (rid == -1){
		
		Log.v("db entry", "false");
		return false;
	} else {
		
		Log.v("db entry", "true");
		return true;
	}
}

/**
 * Returns every profile row in no set order; the caller closes the cursor.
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
