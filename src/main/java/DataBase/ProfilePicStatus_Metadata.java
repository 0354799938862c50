/*
 * Holds the profilepic_status table and column names plus its create and drop statements. The
 * table lives in the shared file named by Constants.DB_Name.
 */
package DataBase;

import com.galmevio.smsall.Constants;

public class ProfilePicStatus_Metadata {
	
	public static final String DATABASE_NAME = Constants.DB_Name;
	public static final int 	DATABSE_VERSION = Constants.DB_Version;
	
	public static final String 	PPS_TABLE_NAME = "profilepic_status";
	public static final String	COLUMN_ID = "_id";
	public static final String	COLUMN_IDENT = "ident";
	public static final String	COLUMN_STATUS = "status";
	
	/**
	 * No column besides _id has a constraint, so any ident or status, including NULL, is accepted.
	 */
	public static final String 	PPS_TABLE_CREATE_STMNT = 
			"CREATE TABLE " + PPS_TABLE_NAME +" ("+
					COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
					COLUMN_IDENT + " TEXT, "+
					COLUMN_STATUS +" TEXT"+
					");";
	
	public static final String 	DROP_TABLE_IFEXIST =
			"DROP TABLE IF EXISTS "+ PPS_TABLE_NAME;

}
