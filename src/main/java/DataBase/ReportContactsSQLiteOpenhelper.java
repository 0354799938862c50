/*
 * Creates the report_contacts table when the database file named by ReportContacts_Metadata is
 * first created.
 */
package DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReportContactsSQLiteOpenhelper extends SQLiteOpenHelper {
		
		public ReportContactsSQLiteOpenhelper(Context context) {
			super(context, ReportContacts_Metadata.DATABASE_NAME, null, ReportContacts_Metadata.DATABSE_VERSION);
		}
		

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			db.execSQL(ReportContacts_Metadata.REPORT_TABLE_CREATE_STMNT);
			
		}

		/**
		 * The body is empty, so upgrades leave the report_contacts table and its rows untouched.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			
		
		}

}
