/*
 * Process-wide singleton SQLiteOpenHelper for the main database file named Constants.DB_Name.
 * onCreate builds every table, taking the hashtag and notification statements from their metadata
 * classes and writing the rest as literal SQL. onUpgrade drops and recreates tables according to
 * version thresholds, which discards their rows. NotificationsDataSource gets its helper through
 * getInstance.
 */
package DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galmevio.smsall.Constants;

public class MainSQLiteOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Set lazily on the first getInstance call; the check and the assignment are not synchronized.
	 */
	private static MainSQLiteOpenHelper mInstance=null;
	private  Context mCxt;
	
	public static MainSQLiteOpenHelper getInstance(Context ctx){
		if (mInstance == null){
			// The application context is stored instead of the caller's, so the long-lived
			// singleton does not keep a shorter-lived context alive.
			mInstance = new MainSQLiteOpenHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	private MainSQLiteOpenHelper(Context ctx) {
		// NotificationsMetaData.DATABASE_NAME is the same name, so NotificationsSQLiteOpenHelper
		// opens this same file, while HashtagMetadata appends "groups" and names a different file.
		super(ctx, Constants.DB_Name, null, Constants.DB_Version);
		mCxt = ctx;
	}
	
	@Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(HashtagMetadata.HASHTAG_TABLE_CREATE_STMNT);
        // personal_groups and hashtag_temp copy the hashtag column set; personal_groups differs
        // only in allowing a null creatorName.
        db.execSQL("CREATE TABLE contacttable (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL, name TEXT NOT NULL );");
        db.execSQL("CREATE TABLE group_list_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, Group_ID TEXT NOT NULL, Group_Name TEXT, IsOwner TEXT NOT NULL);");  
        db.execSQL(NotificationsMetaData.NOTIFICATION_TABLE_CREATE_STMNT);
        db.execSQL("CREATE TABLE messagestable (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, name TEXT NOT NULL , phone INTEGER , flag INTEGER , sender TEXT , unread INTEGER ,userid TEXT NOT NULL,delivery TEXT NOT NULL,packet_id TEXT,type TEXT );");
        db.execSQL("CREATE TABLE personal_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, gender TEXT, city TEXT, dob TEXT, interests TEXT);");
        db.execSQL("CREATE TABLE report_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, ident TEXT, name TEXT);");
        db.execSQL("CREATE TABLE star_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, ident TEXT, name TEXT);");
        db.execSQL("CREATE TABLE personal_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, ident TEXT NOT NULL, name TEXT NOT NULL, sender_id TEXT NOT NULL, sender_name TEXT, creatorID TEXT NOT NULL, creatorName TEXT, message TEXT, timestamp INTEGER, flag INTEGER, recieved_from TEXT NOT NULL , msg_type TEXT , packet_id TEXT , unread INTEGER);");
        db.execSQL("CREATE TABLE unknown_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, ident TEXT, name TEXT);");
        db.execSQL("CREATE TABLE profilepic_status (_id INTEGER PRIMARY KEY AUTOINCREMENT, ident TEXT, status TEXT);");
        db.execSQL("CREATE TABLE hashtag_temp (_id INTEGER PRIMARY KEY AUTOINCREMENT, ident TEXT NOT NULL, name TEXT NOT NULL, sender_id TEXT NOT NULL, sender_name TEXT, creatorID TEXT NOT NULL, creatorName TEXT NOT NULL, message TEXT, timestamp INTEGER, flag INTEGER, recieved_from TEXT NOT NULL , msg_type TEXT , packet_id TEXT , unread INTEGER);");
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The two checks are separate ifs, not else-if. Upgrading from 32 rebuilds only
        // notificationtable, while upgrading from 30 rebuilds notificationtable and then hashtag,
        // hashtag_temp, personal_groups and messagestable. From 33 or higher nothing runs. DROP IF
        // EXISTS keeps each step from failing when the table is absent.
        if(oldVersion<=32){

            db.execSQL(NotificationsMetaData.DROP_TABLE_IFEXIST);
            db.execSQL(NotificationsMetaData.NOTIFICATION_TABLE_CREATE_STMNT);
        }
        if(oldVersion<=31){
            db.execSQL(HashtagMetadata.DROP_TABLE_IFEXIST);
            db.execSQL(HashtagMetadata.HASHTAG_TABLE_CREATE_STMNT);
            db.execSQL("DROP TABLE IF EXISTS hashtag_temp");
            // These statements repeat the ones in onCreate, so upgraded and fresh databases end up
            // with the same schema; a change to one must be copied to the other.
            db.execSQL("CREATE TABLE hashtag_temp (_id INTEGER PRIMARY KEY AUTOINCREMENT, ident TEXT NOT NULL, name TEXT NOT NULL, sender_id TEXT NOT NULL, sender_name TEXT, creatorID TEXT NOT NULL, creatorName TEXT NOT NULL, message TEXT, timestamp INTEGER, flag INTEGER, recieved_from TEXT NOT NULL , msg_type TEXT , packet_id TEXT , unread INTEGER);");
            db.execSQL("DROP TABLE IF EXISTS personal_groups");
            db.execSQL("CREATE TABLE personal_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, ident TEXT NOT NULL, name TEXT NOT NULL, sender_id TEXT NOT NULL, sender_name TEXT, creatorID TEXT NOT NULL, creatorName TEXT, message TEXT, timestamp INTEGER, flag INTEGER, recieved_from TEXT NOT NULL , msg_type TEXT , packet_id TEXT , unread INTEGER);");
            db.execSQL("DROP TABLE IF EXISTS messagestable");
            db.execSQL("CREATE TABLE messagestable (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, name TEXT NOT NULL , phone INTEGER , flag INTEGER , sender TEXT , unread INTEGER ,userid TEXT NOT NULL,delivery TEXT NOT NULL,packet_id TEXT,type TEXT );");
        }

	}
	
}
