/*
 * Names the report_contacts table and its columns and holds its create statement, inside the
 * shared database file.
 */
package DataBase;

import com.galmevio.smsall.Constants;

/**
 * ident has no UNIQUE constraint.
 */
public class ReportContacts_Metadata {

		/**
		 * Uses the same name and version as the profile and star metadata classes, so all of them
		 * point at one file.
		 */
		public static final String DATABASE_NAME = Constants.DB_Name;
		public static final int 	DATABSE_VERSION = Constants.DB_Version;
	
		public static final String 	REPORT_TABLE_NAME = "report_contacts";
		public static final String	COLUMN_ID = "_id";
		public static final String	COLUMN_IDENT = "ident";
		public static final String	COLUMN_NAME = "name";
		
	
		/**
		 * _id is the only key, and both data columns are nullable TEXT.
		 */
		public static final String 	REPORT_TABLE_CREATE_STMNT = 
			"CREATE TABLE " + REPORT_TABLE_NAME +" ("+
					COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
					COLUMN_IDENT + " TEXT, "+
					COLUMN_NAME +" TEXT"+
					");";
	
	

}
