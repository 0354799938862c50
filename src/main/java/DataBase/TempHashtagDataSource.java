/*
 * Stores and reads hashtag messages in table hashtag_temp, building rows with
 * HashtagDataSource.values so their columns match the main hashtag table. Every method, the
 * constructor included, holds HashtagDataSource.Lock, so these calls never run alongside another
 * holder of that lock. opendatabase must run before any other method, since db stays null until
 * then.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Hashtag messages received while only visiting a discussion (table hashtag_temp, the same columns
 * as the hashtag table of HashtagDataSource). HashTagFragment leaves those rooms and clears it.
 */
public class TempHashtagDataSource {
    private MainSQLiteOpenHelper friendsOpenHelper;
    private Context context;
    private SQLiteDatabase db;

    public TempHashtagDataSource(Context c) {
        synchronized (HashtagDataSource.Lock) {
            context = c;
            friendsOpenHelper = MainSQLiteOpenHelper.getInstance(context);
        }
    }

    public void opendatabase() {
        synchronized (HashtagDataSource.Lock) {
            db = friendsOpenHelper.getWritableDatabase();
        }
    }

    /**
     * Returns the new row id as text, or "-1" when SQLite refuses the insert.
     */
    public String add_group_message(Inbox inbox) {
        synchronized (HashtagDataSource.Lock) {
            ContentValues cv = HashtagDataSource.values(inbox);
            long rid = db.insert("hashtag_temp", null, cv);
            return String.valueOf(rid);
        }
    }

    public int updateNameOfIdent(String senderid, String name) {
        synchronized (HashtagDataSource.Lock) {
            ContentValues values = new ContentValues();
            values.put("sender_name", name);
            return db.update("hashtag_temp", values, "sender_id=?", new String[]{senderid});
        }
    }

    public Cursor getListofAllPersonsLastMessage() {
        synchronized (HashtagDataSource.Lock) {
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "timestamp", "flag", "recieved_from", "unread", "msg_type"};
            // Grouped by ident, so each discussion gives one row, listed by timestamp newest
            // first.
            return db.query("hashtag_temp", columns, null, null, "ident", null, "timestamp DESC");
        }
    }

    public Cursor getChatMessage(String _id) {
        synchronized (HashtagDataSource.Lock) {
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "timestamp", "flag", "recieved_from", "unread", "msg_type"};
            return db.query("hashtag_temp", columns, "_id =?", new String[]{_id}, null, null, null);
        }
    }

    /**
     * A message counts as already received when a row has the same sender_id and packet_id; the
     * cursor is closed before the answer is returned.
     */
    public boolean is_message_already_recieved(String sender_id, String packet_id) {
        synchronized (HashtagDataSource.Lock) {
            Cursor cursor = db.query("hashtag_temp", new String[]{"_id"}, "sender_id=? AND packet_id=?", new String[]{sender_id, packet_id}, null, null, null);
            boolean recieved = cursor.getCount() > 0;
            cursor.close();
            return recieved;
        }
    }

    /**
     * Removes every row; the table itself stays.
     */
    public void clearDB() {
        synchronized (HashtagDataSource.Lock) {
            db.delete("hashtag_temp", null, null);
        }
    }
}
