/*
 * Keeps the message history of every personal group chat in one table, told apart by ident, with
 * HashtagDataSource.values building each row. An own message is inserted with add_group_message,
 * whose row id serves as its packet id; updateDeliveryDB later rewrites its recieved_from by that
 * id, and getAllWaitingMessages lists the rows still marked wait. Every method holds
 * HashtagDataSource.Lock, and opendatabase must run first because db stays null until then.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The messages of the personal group chats, table personal_groups (same columns as hashtag).
 * recieved_from holds the delivery state of own messages: "wait" until the room echoes them back,
 * then "app".
 */
public class UnreadGroupsDataSource {
    private MainSQLiteOpenHelper friendsOpenHelper;
    private Context context;
    private SQLiteDatabase db;

    public UnreadGroupsDataSource(Context c) {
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

    public String add_group_message(Inbox inbox) {
        synchronized (HashtagDataSource.Lock) {
            ContentValues cv = HashtagDataSource.values(inbox);
            // insert returns -1 when the row cannot be written, and that value is returned as
            // "-1".
            long rid = db.insert("personal_groups", null, cv);
            // The row id, as text, is the packet id of the message sent to the room.
            return String.valueOf(rid);
        }
    }

    public Cursor getListofAllMessage(String ident) {
        synchronized (HashtagDataSource.Lock) {
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "timestamp", "flag", "recieved_from", "unread", "msg_type"};
            // Oldest first; _id breaks ties so messages stamped in the same second keep the order
            // they were stored.
            Cursor cursor = db.query("personal_groups", columns, "ident=?", new String[]{String.valueOf(ident)}, null, null, "timestamp ASC, _id ASC");
            return cursor;
        }
    }

    public Cursor getChatMessage(String _id) {
        synchronized (HashtagDataSource.Lock) {
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "timestamp", "flag", "recieved_from", "unread", "msg_type"};
            Cursor cursor = db.query("personal_groups", columns, "_id =?", new String[]{_id}, null, null, null);
            return cursor;
        }
    }

    public Cursor getListofAllPersonsLastMessage() {
        synchronized (HashtagDataSource.Lock) {
            // SQLite takes the bare columns of a max() group from the row holding the max, and the
            // alias lets the ORDER BY sort groups by their newest time.
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "max(timestamp) AS timestamp", "flag", "recieved_from", "unread", "msg_type"};
            // One row per group, the one with its newest message, newest groups first.
            Cursor cursor = db.query("personal_groups", columns, null, null, "ident", null, "timestamp DESC");
            return cursor;
        }
    }

    public Cursor getUnreadChatMessages() {
        synchronized (HashtagDataSource.Lock) {
            String[] columns = {"_id", "ident", "sender_id"};
            // unread is 1 on rows not yet seen; update_group_to_readed sets it to 0.
            Cursor cursor = db.query("personal_groups", columns, "unread=?", new String[]{"1"}, null, null, null);
            return cursor;
        }
    }

    /**
     * Clears unread on every row of that group at once, not just the newest.
     */
    public void update_group_to_readed(String ident) {
        synchronized (HashtagDataSource.Lock) {
            ContentValues values = new ContentValues();
            values.put("unread", 0);
            db.update("personal_groups", values, "ident=?", new String[]{ident});
        }
    }

    public void updateDeliveryDB(String pkt_id, String receivedfrom) {
        synchronized (HashtagDataSource.Lock) {
            // No packet id means nothing to match, so the row is left as it was.
            if (pkt_id == null) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("recieved_from", receivedfrom);
            // pkt_id is the row id that add_group_message returned: if it returned "42", the echo
            // of packet 42 leads to updateDeliveryDB("42", "app"), which marks that row delivered.
            db.update("personal_groups", values, "_id=?", new String[]{pkt_id});
        }
    }

    public int updateNameOfIdent(String senderid, String name) {
        synchronized (HashtagDataSource.Lock) {
            ContentValues values = new ContentValues();
            values.put("sender_name", name);
            // Returns how many rows took the new sender name, 0 when that sender has none here.
            return db.update("personal_groups", values, "sender_id=?", new String[]{senderid});
        }
    }

    public void removeRow(String _id) {
        synchronized (HashtagDataSource.Lock) {
            db.delete("personal_groups", "_id = ?", new String[]{_id});
        }
    }

    public Cursor getAllWaitingMessages() {
        synchronized (HashtagDataSource.Lock) {
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "timestamp", "flag", "recieved_from", "unread", "msg_type"};
            // Oldest first, so waiting messages come back in the order they were written.
            Cursor cursor = db.query("personal_groups", columns, "recieved_from = ?", new String[]{"wait"}, null, null, "timestamp ASC");
            return cursor;
        }
    }

    public boolean is_message_already_recieved(String sender_id, String packet_id) {
        synchronized (HashtagDataSource.Lock) {
            Cursor cursor = db.query("personal_groups", new String[]{"_id"}, "sender_id=? AND packet_id=?", new String[]{sender_id, packet_id}, null, null, null);
            // A null cursor is treated as not received.
            boolean found = cursor != null && cursor.getCount() > 0;
            if (cursor != null) {
                cursor.close();
            }
            return found;
        }
    }
}
