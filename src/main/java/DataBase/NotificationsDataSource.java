/*
 * Reads and writes notificationtable in the main database through the shared MainSQLiteOpenHelper.
 * opendatabase must be called before any other method, because db is assigned only there.
 * closedatabase closes both the connection and the helper. Notification fields are copied into
 * columns on insert, each update returns the number of rows it changed, and the two reads return
 * either a cursor for the caller to close or a count.
 */
package DataBase;

import static DataBase.NotificationsMetaData.*;

import Classes.Notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NotificationsDataSource {
	private SQLiteDatabase	db;
	private MainSQLiteOpenHelper	friendsOpenHelper;
	private Context	context;

	public NotificationsDataSource(Context c) {
		context = c;
		friendsOpenHelper = MainSQLiteOpenHelper.getInstance(context);
	}
	
	public void opendatabase(){
		// The same writable database object is returned to every caller of the singleton helper.
		db = friendsOpenHelper.getWritableDatabase();
	}
	
	public void closedatabase(){
		db.close();
		// The helper is the shared singleton, so this also closes the connection other users
		// received from it; a later getWritableDatabase reopens it.
		friendsOpenHelper.close();
	}
	
	public Boolean addNotification(Notifications notification){		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_CONTENT, notification.getContent());
		cv.put(COLUMN_MESSAGETYPE, notification.getMessageType());
		cv.put(COLUMN_NAME, notification.getName());
		cv.put(COLUMN_IDENT, notification.getIdent());
		cv.put(COLUMN_UNREAD, notification.getUnread());
		cv.put(COLUMN_TIMESTAMP, notification.getTimestamp());
		// interacted and likesub are NOT NULL columns, so each new row starts both at 0.
		cv.put(COLUMN_INTERACTED, 0);
		cv.put(COLUMN_INTERACTED_likesub, 0);
		long id = db.insert(NOTIFICATION_TABLE_NAME, null, cv);
		
		// insert returns -1 when the row is rejected, for example when getMessageType is null and
		// messagetype is NOT NULL.
		if(id==-1){
			return false;
		}else{
			return true;
		}
	}
	
	public int updateInteractedNotification(String id,int selection){
		ContentValues values = new ContentValues();
		values.put(COLUMN_INTERACTED, selection);
		// id is the _id value as a string; binding it as an argument lets SQLite compare it with
		// the integer key.
		return db.update(NOTIFICATION_TABLE_NAME, values, COLUMN_ID + "=?", new String[] { id });		
	}
	
	public Cursor getListofAllNotifications(){
		String [] columns={COLUMN_ID,COLUMN_CONTENT,COLUMN_NAME,COLUMN_IDENT,COLUMN_MESSAGETYPE,COLUMN_TIMESTAMP,COLUMN_UNREAD,COLUMN_INTERACTED,COLUMN_INTERACTED_likesub};
		Cursor c=db.query(NOTIFICATION_TABLE_NAME,columns, null, null, null, null, COLUMN_TIMESTAMP+" "+"DESC");
		return c;
	}
	
	public int getUnreadNotifications(){
		String [] columns={COLUMN_ID,COLUMN_CONTENT,COLUMN_NAME,COLUMN_IDENT,COLUMN_MESSAGETYPE,COLUMN_TIMESTAMP,COLUMN_UNREAD,COLUMN_INTERACTED,COLUMN_INTERACTED_likesub};
		// Counts only rows whose unread equals 1; the cursor is closed here because only its size
		// is needed.
		Cursor c=db.query(NOTIFICATION_TABLE_NAME,columns, COLUMN_UNREAD + "=?", new String[] { "1"}, null, null, COLUMN_TIMESTAMP+" "+"DESC");
		int unread = c.getCount();
		c.close();
		return unread;
	}
	
	public int delete(){
		return db.delete(NOTIFICATION_TABLE_NAME, null, null);
	}

	public int updateUnreadNotificationsToRead(){
		ContentValues values = new ContentValues();
		values.put(COLUMN_UNREAD, 0);
		// A null where clause applies the update to every row in the table.
		return db.update(NOTIFICATION_TABLE_NAME, values, null, null);
	}
	
	public int updateSubNotification(String ident,int value){
		ContentValues values = new ContentValues();
		values.put(COLUMN_INTERACTED_likesub, value);
		// Matches on ident, so every notification sharing that ident gets the same likesub value.
		return db.update(NOTIFICATION_TABLE_NAME, values, COLUMN_IDENT+"=?", new String[]{ident});
		
	}
	public int updateLikeNotification(String name,int value){
		ContentValues values = new ContentValues();
		values.put(COLUMN_INTERACTED_likesub, value);
		// Matches on name rather than ident, so it can change several rows with that name.
		return db.update(NOTIFICATION_TABLE_NAME, values, COLUMN_NAME+"=?", new String[]{name});
	}
}
