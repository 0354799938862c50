/*
 * Appends identifiers to report_contacts through the helper from MainSQLiteOpenHelper.getInstance.
 * opendatabase must run before addReportContact, and closedatabase afterwards.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ReportContactsDataSource {


	private Context context;
	private MainSQLiteOpenHelper friendsOpenHelper;
	private SQLiteDatabase db;
	
	public ReportContactsDataSource(Context c) {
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
	 * Only ident is written, so the name column stays NULL. The method returns false only when
	 * insert returns -1, and adding the same ident twice creates two rows.
	 */
	public boolean addReportContact( String ident   ){
		
		ContentValues cv = new ContentValues();
		cv.put(ReportContacts_Metadata.COLUMN_IDENT, ident);
		Log.v("ident" , ident);
		
		long rid=db.insert(ReportContacts_Metadata.REPORT_TABLE_NAME, null, cv);
		
		if (rid == -1){
			
			Log.v("db entry", "false");
			return false;
		} else {
			
			Log.v("db entry", "true");
			return true;
		}
	}
	

}
