/*
 * Defines the messages table name, its column names, and the SQL that creates and drops it; the
 * messages data source and open helper build their queries from these constants. Several Java
 * names differ from their SQL names: COLUMN_TIMESTAMP is phone, COLUMN_MESSAGE is address,
 * COLUMN_TO is sender and COLUMN_FROM is name.
 */
package DataBase;

import com.galmevio.smsall.Constants;

public class One2OneMetaData {

	/**
	 * Appending "messages" gives this database a different file name from the metadata classes
	 * that use Constants.DB_Name alone.
	 */
	public static final String DATABASE_NAME = Constants.DB_Name+"messages";
	public static final int DATABSE_VERSION = Constants.DB_Version;
	
	
	public static final String 	INBOX_TABLE_NAME = "messagestable";
	public static final String 	COLUMN_ID = "_id";
	public static final String 	COLUMN_TO = "sender";
	public static final String 	COLUMN_FROM = "name";
	public static final String 	COLUMN_MESSAGE = "address";
	public static final String 	COLUMN_TIMESTAMP = "phone";
	public static final String 	COLUMN_FLAG = "flag";
	public static final String 	COLUMN_USER_ID = "userid";
	public static final String 	COLUMN_PACKET_ID = "packet_id";
	public static final String 	COLUMN_DELIVERY_STATUS = "delivery";
	public static final String 	COLUMN_MESSAGE_TYPE = "type";
	public static final String 	COLUMN_UNREAD = "unread";
	

	/**
	 * AUTOINCREMENT never reuses the ids of deleted rows. The NOT NULL columns make inserts fail
	 * when message, name, userid or delivery is missing.
	 */
	public static final String FRIENDS_TABLE_CREATE_STMNT=
			"CREATE TABLE "+ INBOX_TABLE_NAME +" ("+
					COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
					COLUMN_MESSAGE + " TEXT NOT NULL, "+
					COLUMN_FROM+" TEXT NOT NULL , "+
					COLUMN_TIMESTAMP+" INTEGER , "+
					COLUMN_FLAG+" INTEGER , "+
					COLUMN_TO+" TEXT , "+
					COLUMN_UNREAD + " INTEGER ," + 
					COLUMN_USER_ID + " TEXT NOT NULL,"+
					COLUMN_DELIVERY_STATUS + " TEXT NOT NULL,"+
					COLUMN_PACKET_ID+ " TEXT,"+
					COLUMN_MESSAGE_TYPE +" TEXT "+");";
	
	/**
	 * Used on upgrade before the create statement runs again.
	 */
	public static final String DROP_TABLE_IFEXIST =
			"DROP TABLE IF EXISTS "+ One2OneMetaData.INBOX_TABLE_NAME;
}
