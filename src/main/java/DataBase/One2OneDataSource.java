/*
 * Stores and reads one-to-one chat messages in the messages table through the helper returned by
 * MainSQLiteOpenHelper.getInstance. It inserts rows and returns cursors filtered by user id,
 * recipient, delivery status, unread flag or row id. It also counts unread rows, updates read,
 * delivery and name fields, and deletes rows. A caller must call opendatabase before any other
 * method and closedatabase when finished, since every query uses the db field that opendatabase
 * sets. All methods except is_message_already_recieved run inside synchronized (Lock), so calls
 * from separate instances never overlap.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class One2OneDataSource {

	/**
	 * A string literal is interned, so every instance, and any other code locking on the same
	 * literal, synchronizes on one shared object.
	 */
	public static String Lock="dblock";
	private Context context;
	private MainSQLiteOpenHelper friendsOpenHelper;
	private SQLiteDatabase db;

	public One2OneDataSource(Context c) {
		synchronized (Lock) {
			context = c;
			// Only fetches the helper here; no database connection exists until opendatabase runs.
			friendsOpenHelper=MainSQLiteOpenHelper.getInstance(context);
		}
	}

	public void opendatabase(){
		synchronized (Lock) {
			// Every other method reads db, so until this runs they throw NullPointerException.
			db = friendsOpenHelper.getWritableDatabase();
		}
	}

	public void closedatabase(){
		synchronized (Lock) {
			// Closes both the connection and the helper, so opendatabase must run again before
			// this instance is used.
			db.close();
			friendsOpenHelper.close();
		}
	}

	/**
	 * Copies each Inbox field into one row and returns the new _id as text. SQLiteDatabase.insert
	 * returns -1 on failure, so a failed insert returns "-1" instead of throwing.
	 */
	public String addmessage(Inbox inbox)
	{
		synchronized (Lock) {
			ContentValues cv = new ContentValues();
			cv.put(One2OneMetaData.COLUMN_TO, inbox.getTo());
			cv.put(One2OneMetaData.COLUMN_FROM, inbox.getfrom());
			cv.put(One2OneMetaData.COLUMN_MESSAGE, inbox.getMessage());
			cv.put(One2OneMetaData.COLUMN_TIMESTAMP, inbox.getTimestamp());
			cv.put(One2OneMetaData.COLUMN_FLAG, inbox.getFlag());
			cv.put(One2OneMetaData.COLUMN_USER_ID, inbox.getUserId());
			cv.put(One2OneMetaData.COLUMN_UNREAD, inbox.getUnread());
			cv.put(One2OneMetaData.COLUMN_DELIVERY_STATUS, inbox.getStatus());
			cv.put(One2OneMetaData.COLUMN_MESSAGE_TYPE, inbox.get_message_type());

			// A null packet id is stored as an empty string, so rows inserted here never hold NULL
			// in COLUMN_PACKET_ID.
			if (inbox.get_packet_id_recieved()==null || inbox.get_packet_id_recieved()=="") cv.put(One2OneMetaData.COLUMN_PACKET_ID, "");
			else cv.put(One2OneMetaData.COLUMN_PACKET_ID, inbox.get_packet_id_recieved());

			// The message, name, userid and delivery columns are NOT NULL, so a null from the
			// matching Inbox getter makes this insert return -1.
			long rid=db.insert(One2OneMetaData.INBOX_TABLE_NAME, null, cv);
			return String.valueOf(rid);
		}
	}

	/**
	 * Returns the COLUMN_TO value (SQL column "sender") of the first row for this user id, or null
	 * when no row matches.
	 */
	public String getFullName(String ident)
	{
		synchronized (Lock) {
			String[] columns = { One2OneMetaData.COLUMN_TO };
			// String.valueOf turns a null ident into the text "null" instead of binding SQL NULL.
			// The query has no ORDER BY, so "first row" is whichever row SQLite returns first.
			Cursor cursor =db.query(One2OneMetaData.INBOX_TABLE_NAME, columns,One2OneMetaData.COLUMN_USER_ID+" =?" ,new String[]{ String.valueOf(ident) } ,null , null ,null,null);
			String fullName=cursor.moveToFirst() ? cursor.getString(0) : null;
			cursor.close();
			return fullName;
		}

	}

	/**
	 * Returns rows whose delivery status is "wait" or "send", oldest first. The caller must close
	 * the cursor.
	 */
	public Cursor getAllWaitingMessages()
	{
		synchronized (Lock) {
			String[] columns = { One2OneMetaData.COLUMN_ID, One2OneMetaData.COLUMN_FROM,One2OneMetaData.COLUMN_MESSAGE,One2OneMetaData.COLUMN_TIMESTAMP ,
					One2OneMetaData.COLUMN_FLAG ,One2OneMetaData.COLUMN_TO , One2OneMetaData.COLUMN_USER_ID ,One2OneMetaData.COLUMN_UNREAD , One2OneMetaData.COLUMN_MESSAGE_TYPE};
			Cursor c = db.query(One2OneMetaData.INBOX_TABLE_NAME, columns, One2OneMetaData.COLUMN_DELIVERY_STATUS + " =? OR " + One2OneMetaData.COLUMN_DELIVERY_STATUS + " =?", new String[] { "wait","send" }, null, null, One2OneMetaData.COLUMN_TIMESTAMP+ " ASC");
			return c;
		}
	}

	/**
	 * Sets unread to 0 on every row with this user id and returns the number of rows changed; 0
	 * means none matched.
	 */
	public int updateUnreadMessagesToRead(String ident) {
		synchronized (Lock) {
			ContentValues values = new ContentValues();
			values.put(One2OneMetaData.COLUMN_UNREAD,0);
			return db.update(One2OneMetaData.INBOX_TABLE_NAME, values, One2OneMetaData.COLUMN_USER_ID +" =?", new String[] { ident });
		}
	}

	/**
	 * GROUP BY user id returns one row per conversation, the row of its newest message (SQLite
	 * takes the bare columns from the row of max()), sorted by timestamp with the newest first.
	 */
	public Cursor getListofAllPersonsLastMessage()
	{
		synchronized (Lock) {
			// max() is aliased back to COLUMN_TIMESTAMP so the cursor column keeps its usual name,
			// and SQLite resolves the ORDER BY below to this aggregated alias.
			String[] columns = { One2OneMetaData.COLUMN_ID, One2OneMetaData.COLUMN_FROM,One2OneMetaData.COLUMN_MESSAGE,"max("+One2OneMetaData.COLUMN_TIMESTAMP+") AS "+One2OneMetaData.COLUMN_TIMESTAMP ,
					One2OneMetaData.COLUMN_FLAG ,One2OneMetaData.COLUMN_TO , One2OneMetaData.COLUMN_USER_ID ,One2OneMetaData.COLUMN_UNREAD , One2OneMetaData.COLUMN_MESSAGE_TYPE };
			Cursor c = db.query(One2OneMetaData.INBOX_TABLE_NAME, columns, null, null, One2OneMetaData.COLUMN_USER_ID, null, One2OneMetaData.COLUMN_TIMESTAMP+ " DESC");
			return c;
		}
	}

	/**
	 * Matches on user id. getChatMessagesTo matches on COLUMN_TO (SQL column "sender") instead.
	 */
	public Cursor getChatMessages(String mChatmember) {
		synchronized (Lock) {
			String[] columns = { One2OneMetaData.COLUMN_ID, One2OneMetaData.COLUMN_FROM,One2OneMetaData.COLUMN_MESSAGE,One2OneMetaData.COLUMN_TIMESTAMP ,
					One2OneMetaData.COLUMN_FLAG ,One2OneMetaData.COLUMN_TO , One2OneMetaData.COLUMN_USER_ID ,One2OneMetaData.COLUMN_DELIVERY_STATUS , One2OneMetaData.COLUMN_MESSAGE_TYPE};
			// Rows come newest first, and the caller must close the cursor.
			Cursor c =db.query(One2OneMetaData.INBOX_TABLE_NAME, columns ,  One2OneMetaData.COLUMN_USER_ID + " = ?" ,new String[] { mChatmember },null,null,One2OneMetaData.COLUMN_TIMESTAMP + " DESC");
			return c;
		}

	}

	public Cursor getChatMessagesTo(String mChatmember) {
		synchronized (Lock) {
			String[] columns = { One2OneMetaData.COLUMN_ID, One2OneMetaData.COLUMN_FROM,One2OneMetaData.COLUMN_MESSAGE,One2OneMetaData.COLUMN_TIMESTAMP ,
					One2OneMetaData.COLUMN_FLAG ,One2OneMetaData.COLUMN_TO , One2OneMetaData.COLUMN_USER_ID ,One2OneMetaData.COLUMN_DELIVERY_STATUS , One2OneMetaData.COLUMN_MESSAGE_TYPE};
			// Uses the same projection and newest-first order as getChatMessages.
			Cursor c =db.query(One2OneMetaData.INBOX_TABLE_NAME, columns ,  One2OneMetaData.COLUMN_TO + " = ?" ,new String[] { mChatmember },null,null,One2OneMetaData.COLUMN_TIMESTAMP + " DESC");
			return c;
		}
	}

	public Cursor  getUnreadChatMessages() {
		synchronized (Lock) {
			String[] columns = { One2OneMetaData.COLUMN_ID, One2OneMetaData.COLUMN_FROM,One2OneMetaData.COLUMN_MESSAGE,One2OneMetaData.COLUMN_TIMESTAMP ,
					One2OneMetaData.COLUMN_FLAG ,One2OneMetaData.COLUMN_TO , One2OneMetaData.COLUMN_USER_ID ,One2OneMetaData.COLUMN_DELIVERY_STATUS ,One2OneMetaData.COLUMN_MESSAGE_TYPE };
			// The text argument "1" still matches the INTEGER unread column, because SQLite
			// applies the column's integer affinity when comparing. The query has no ORDER BY.
			Cursor c= db.query(One2OneMetaData.INBOX_TABLE_NAME, columns,One2OneMetaData.COLUMN_UNREAD + " =?" , new String[]{ "1" } ,null , null ,null);
			return c;
		}
	}

	/**
	 * Counts unread rows for one user id by loading them into a cursor. For example, 150 unread
	 * rows return 99 and 7 return 7. The ORDER BY does not change the count.
	 */
	public int getNumberOfUnreadMsg(String userIdent) {
		synchronized (Lock) {
			String[] columns = { One2OneMetaData.COLUMN_ID,One2OneMetaData.COLUMN_USER_ID };
			Cursor cursor= db.query(One2OneMetaData.INBOX_TABLE_NAME, columns,One2OneMetaData.COLUMN_USER_ID + " =? AND "+One2OneMetaData.COLUMN_UNREAD + " =?" , new String[]{String.valueOf(userIdent) ,"1"} ,null , null ,One2OneMetaData.COLUMN_TIMESTAMP + " ASC");
			// the count is capped at 99
			int count = cursor.getCount()>99 ? 99 : cursor.getCount();
			cursor.close();
			return count;
		}

	}

	/**
	 * Counts unread rows across all conversations, with no cap, unlike getNumberOfUnreadMsg.
	 */
	public int getAllUnreadOneToOneMessages() {
		synchronized (Lock) {
			String[] columns = { One2OneMetaData.COLUMN_ID,One2OneMetaData.COLUMN_USER_ID };
			Cursor c=db.query(One2OneMetaData.INBOX_TABLE_NAME, columns ,  One2OneMetaData.COLUMN_UNREAD + " =?" , new String[]{ "1" }, null, null ,   One2OneMetaData.COLUMN_TIMESTAMP + " DESC");
			int count = c.getCount();
			c.close();
			return count;
		}
	}

	public void updateDeliveryDB(String packetID, String delivery_status) {
		synchronized (Lock) {
			// packetID is matched against COLUMN_ID. A string that is not a decimal int throws
			// NumberFormatException before any update runs, and the parsed number is concatenated
			// into the WHERE clause rather than bound.
			int id=Integer.parseInt(packetID);
			ContentValues values = new ContentValues();
			values.put(One2OneMetaData.COLUMN_DELIVERY_STATUS,delivery_status);
			int rows_efected = db.update(One2OneMetaData.INBOX_TABLE_NAME , values, One2OneMetaData.COLUMN_ID+"="+String.valueOf(id) ,null);

			// Logs 0 when no row has that _id.
			Log.v("updated", String.valueOf(rows_efected));
		}
	}

	/**
	 * _id is the primary key, so this removes at most one row.
	 */
	public void removeRow(String col_id) {

		synchronized (Lock) {
			db.delete(One2OneMetaData.INBOX_TABLE_NAME,
					One2OneMetaData.COLUMN_ID + " = ?",new String[] {col_id });

		}
	}

	/**
	 * Removes every message of the conversation with this user id.
	 */
	public void deleteconversation(String deleteid) {
		synchronized (Lock) {
			db.delete(One2OneMetaData.INBOX_TABLE_NAME,
					One2OneMetaData.COLUMN_USER_ID + " = ?" ,new String[] {deleteid});

		}
	}

	/**
	 * Writes fullName into COLUMN_FROM on every row with this user id and returns the count.
	 * getFullName reads COLUMN_TO instead, so it will not see this value.
	 */
	public int updateNameOfIdent(String ident , String fullName) {

		synchronized (Lock) {

			ContentValues values = new ContentValues();
			values.put(One2OneMetaData.COLUMN_FROM,fullName);

			return  db.update(One2OneMetaData.INBOX_TABLE_NAME, values, One2OneMetaData.COLUMN_USER_ID + "=?", new String[] {ident } );

		}
	}

	public String getMessageSentStatus(String packet_id) {

		synchronized (Lock) {
			String[] columns = { One2OneMetaData.COLUMN_ID, One2OneMetaData.COLUMN_FROM,One2OneMetaData.COLUMN_MESSAGE,One2OneMetaData.COLUMN_TIMESTAMP ,
					One2OneMetaData.COLUMN_FLAG ,One2OneMetaData.COLUMN_TO , One2OneMetaData.COLUMN_USER_ID ,One2OneMetaData.COLUMN_DELIVERY_STATUS , One2OneMetaData.COLUMN_MESSAGE_TYPE};
			// Matches on COLUMN_ID even though the parameter is named packet_id.
			Cursor c =db.query(One2OneMetaData.INBOX_TABLE_NAME, columns ,  One2OneMetaData.COLUMN_ID + " =?" ,new String[] { packet_id },null,null,null);
			// Returned when no row matches, so an unknown id reads the same as a message still
			// waiting.
			String send_status="wait";
			if(c!=null && c.getCount()>0){
				c.moveToFirst();
				send_status=c.getString(c.getColumnIndex(One2OneMetaData.COLUMN_DELIVERY_STATUS));
			}
			c.close();
			return send_status;
		}
	}

	/**
	 * Returns true when at least one row has both this user id and this packet id.
	 */
	public boolean is_message_already_recieved(String from_id, String id) {

		String[] columns = { One2OneMetaData.COLUMN_ID};
		Cursor c =db.query(One2OneMetaData.INBOX_TABLE_NAME, columns ,  One2OneMetaData.COLUMN_USER_ID + " =? AND "+One2OneMetaData.COLUMN_PACKET_ID +"=?" ,new String[] { from_id,id },null,null,null);
		boolean recieved = c!=null && c.getCount()>0;
		c.close();
		return recieved;
	}

	/**
	 * Returns a cursor with at most one row, selected by primary key; the caller closes it.
	 */
	public Cursor getChatMessage(String row_id) {
		synchronized (Lock) {
			String[] columns = { One2OneMetaData.COLUMN_ID, One2OneMetaData.COLUMN_FROM,One2OneMetaData.COLUMN_MESSAGE,One2OneMetaData.COLUMN_TIMESTAMP ,
					One2OneMetaData.COLUMN_FLAG ,One2OneMetaData.COLUMN_TO , One2OneMetaData.COLUMN_USER_ID ,One2OneMetaData.COLUMN_DELIVERY_STATUS , One2OneMetaData.COLUMN_MESSAGE_TYPE};
			Cursor c =db.query(One2OneMetaData.INBOX_TABLE_NAME, columns ,  One2OneMetaData.COLUMN_ID + " =? " ,new String[] { row_id },null,null,null);
			return c;
		}
	}
}
