/*
 * Names and SQL for notificationtable: column names, a CREATE statement built from them, a DROP IF
 * EXISTS statement, and a database name and version equal to Constants.DB_Name and
 * Constants.DB_Version, which is the same file MainSQLiteOpenHelper opens.
 */
package DataBase;

import com.galmevio.smsall.Constants;

public class NotificationsMetaData {
	//Table name
	public static final String NOTIFICATION_TABLE_NAME = "notificationtable";
	//column names
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_IDENT = "ident";
	public static final String COLUMN_MESSAGETYPE= "messagetype";
	/**
	 * The column is "timeStamp"; SQLite matches column names without regard to case, and both
	 * reads in NotificationsDataSource sort by it in descending order.
	 */
	public static final String COLUMN_TIMESTAMP= "timeStamp";
	public static final String COLUMN_INTERACTED= "interacted";
	public static final String COLUMN_UNREAD = "unread";
	/**
	 * Holds the value written by updateSubNotification and updateLikeNotification, and starts at 0
	 * on insert.
	 */
	public static final String COLUMN_INTERACTED_likesub = "likesub";
	//Database creation sql statement
	public static final String NOTIFICATION_TABLE_CREATE_STMNT = "CREATE " +
			"TABLE "
			+NOTIFICATION_TABLE_NAME+" ("
			+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+COLUMN_CONTENT+" TEXT, "
			+COLUMN_NAME+" TEXT, "
			+COLUMN_IDENT+" TEXT, "
			+COLUMN_MESSAGETYPE+" TEXT NOT NULL, "
			+COLUMN_TIMESTAMP+" INTEGER , "
			+COLUMN_INTERACTED+" INTEGER NOT NULL , "
			+COLUMN_UNREAD+" INTEGER NOT NULL, "
			+COLUMN_INTERACTED_likesub+" INTEGER NOT NULL"
			+ ");";
	public static final String DATABASE_NAME = Constants.DB_Name;
	public static final int DATABSE_VERSION = Constants.DB_Version;
	//Drop Table Statement only used if table exists
		 public static final String DROP_TABLE_IFEXIST = "DROP TABLE IF EXISTS "
				+NOTIFICATION_TABLE_NAME;
}
