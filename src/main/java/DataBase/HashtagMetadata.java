/*
 * Holds the names and SQL text for the hashtag table: a database file name and version taken from
 * Constants, the column names, a CREATE statement built from those names, and a DROP IF EXISTS
 * statement. MainSQLiteOpenHelper and HashtagSQLiteOpenhelper run the two statements from their
 * onCreate and onUpgrade, so the column names here must match the literal SQL used there for the
 * related tables.
 */
package DataBase;

import com.galmevio.smsall.Constants;

public class HashtagMetadata {


	    //Database and table names
	    public static final String DATABASE_NAME = Constants.DB_Name+"groups";
		/**
		 * SQLiteOpenHelper compares this version with the one stored in the database file to
		 * decide whether onCreate or onUpgrade runs.
		 */
		public static final int DATABSE_VERSION = Constants.DB_Version;
	    /**
	     * The table name is also built into DROP_TABLE_IFEXIST, so renaming it changes both
	     * statements.
	     */
	    public static final String HASHTAG_TABLE_NAME = "hashtag";

	    //Table columns
	    public static final String COLUMN_ID = "_id";
	    /**
	     * In the CREATE statement ident, name, sender_id, creatorID, creatorName and recieved_from
	     * are NOT NULL, so an insert lacking any of them fails; every other column accepts null.
	     */
	    public static final String COLUMN_HASHTAG_IDENT = "ident";
	    public static final String COLUMN_HASHTAG_NAME = "name";
	    public static final String COLUMN_HASHTAG_MSG = "message";
	    /**
	     * unread, timestamp and flag are INTEGER columns, while msg_type and packet_id are TEXT.
	     */
	    public static final String COLUMN_HASHTAG_UNREAD= "unread";
	    public static final String COLUMN_HASHTAG_MSG_TIMESTAMP = "timestamp";
	    public static final String COLUMN_HASHTAG_MSG_TYPE = "msg_type";
	    public static final String COLUMN_HASHTAG_FLAG= "flag";
	    public static final String COLUMN_HASHTAG_PACKET_ID= "packet_id";
	    public static final String COLUMN_HASHTAG_CREATOR_ID= "creatorID";
	    public static final String COLUMN_HASHTAG_CREATOR_NAME= "creatorName";
	    /**
	     * The spelling "recieved_from" is the real column name, and the literal CREATE statements
	     * in MainSQLiteOpenHelper repeat it, so the spelling must stay the same in both places.
	     */
	    public static final String COLUMN_HASHTAG_RECIEVED_FROM= "recieved_from";
	    public static final String COLUMN_HASHTAG_MSG_SENDER_IDENT= "sender_id";
	    public static final String COLUMN_HASHTAG_MSG_SENDER_NAME= "sender_name";


	    //Database creation sql statement
	    public static final String HASHTAG_TABLE_CREATE_STMNT = "CREATE " +
	            "TABLE "
	            +HASHTAG_TABLE_NAME+" ("
	            +COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
	            +COLUMN_HASHTAG_IDENT+" TEXT NOT NULL, "
	            +COLUMN_HASHTAG_NAME+" TEXT NOT NULL, "
	            +COLUMN_HASHTAG_MSG_SENDER_IDENT+" TEXT NOT NULL, "
	            +COLUMN_HASHTAG_MSG_SENDER_NAME+" TEXT, "
	            +COLUMN_HASHTAG_CREATOR_ID+" TEXT NOT NULL, "
	            +COLUMN_HASHTAG_CREATOR_NAME+" TEXT NOT NULL, "
	            +COLUMN_HASHTAG_MSG+" TEXT, "
	            +COLUMN_HASHTAG_MSG_TIMESTAMP+" INTEGER, "
	            +COLUMN_HASHTAG_FLAG+" INTEGER, "
	            +COLUMN_HASHTAG_RECIEVED_FROM+" TEXT NOT NULL , "
	            +COLUMN_HASHTAG_MSG_TYPE+" TEXT , "
	            +COLUMN_HASHTAG_PACKET_ID+" TEXT , "
	            +COLUMN_HASHTAG_UNREAD+" INTEGER"
	            + ");";



	    //Drop Table Statement only used if table exists
	    public static final String DROP_TABLE_IFEXIST = "DROP TABLE IF EXISTS "
	            +HASHTAG_TABLE_NAME;
}
