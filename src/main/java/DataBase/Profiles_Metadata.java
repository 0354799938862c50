/*
 * Names the personal_profile table and its columns and holds its create statement. It shares its
 * database name and version with the other metadata classes built on Constants.DB_Name.
 */
package DataBase;

import com.galmevio.smsall.Constants;

public class Profiles_Metadata {

	public static final String DATABASE_NAME = Constants.DB_Name;
	public static final int 	DATABSE_VERSION = Constants.DB_Version;
	
	public static final String 	PROFILE_TABLE_NAME = "personal_profile";
	public static final String	COLUMN_ID = "_id";
	public static final String	COLUMN_GENDER = "gender";
	public static final String	COLUMN_LOCATION = "city";
	public static final String	COLUMN_DOB = "dob";
	public static final String	COLUMN_INTEREST = "interests";
	
	
	/**
	 * Every data column is nullable TEXT, so dob and the other fields are stored exactly as the
	 * strings given.
	 */
	public static final String 	PROFILE_TABLE_CREATE_STMNT = 
			"CREATE TABLE " + PROFILE_TABLE_NAME +" ("+
					COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
					COLUMN_GENDER + " TEXT, "+
					COLUMN_LOCATION + " TEXT, "+
					COLUMN_DOB + " TEXT, "+
					COLUMN_INTEREST +" TEXT"+
					");";
	
	
	
}
