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
    public static String Lock = "dblock";

    public TempHashtagDataSource(Context c) {
        synchronized (Lock) {
            context = c;
            friendsOpenHelper = MainSQLiteOpenHelper.getInstance(context);
        }
    }

    public void opendatabase() {
        synchronized (Lock) {
            db = friendsOpenHelper.getWritableDatabase();
        }
    }

    public String add_group_message(Inbox inbox) {
        synchronized (Lock) {
            ContentValues cv = new ContentValues();
            cv.put("ident", inbox.get_group_id());
            cv.put("name", inbox.get_group_name());
            cv.put("sender_id", inbox.getfrom());
            cv.put("sender_name", inbox.getfromname());

            cv.put("creatorID", inbox.get_group_creator_id());
            cv.put("creatorName", inbox.get_group_creator_name());

            cv.put("message", inbox.getMessage());
            cv.put("timestamp", inbox.getTimestamp());
            cv.put("flag", inbox.getFlag());
            cv.put("recieved_from", inbox.getStatus());
            cv.put("unread", inbox.getUnread());
            cv.put("msg_type", inbox.get_message_type());
            if (inbox.get_packet_id_recieved() != null && !inbox.get_packet_id_recieved().equals("")) {
                cv.put("packet_id", inbox.get_packet_id_recieved());
            } else {
                cv.put("packet_id", "");
            }

            long rid = db.insert("hashtag_temp", null, cv);
            return String.valueOf(rid);
        }
    }

    public int updateNameOfIdent(String senderid, String name) {
        synchronized (Lock) {
            ContentValues values = new ContentValues();
            values.put("sender_name", name);
            return db.update("hashtag_temp", values, "sender_id=?", new String[]{senderid});
        }
    }

    public Cursor getListofAllPersonsLastMessage() {
        synchronized (Lock) {
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "timestamp", "flag", "recieved_from", "unread", "msg_type"};
            return db.query("hashtag_temp", columns, null, null, "ident", null, "timestamp DESC");
        }
    }

    public Cursor getChatMessage(String _id) {
        synchronized (Lock) {
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "timestamp", "flag", "recieved_from", "unread", "msg_type"};
            return db.query("hashtag_temp", columns, "_id =?", new String[]{_id}, null, null, null);
        }
    }

    public boolean is_message_already_recieved(String sender_id, String packet_id) {
        synchronized (Lock) {
            Cursor cursor = db.query("hashtag_temp", new String[]{"_id"}, "sender_id=? AND packet_id=?", new String[]{sender_id, packet_id}, null, null, null);
            boolean recieved = cursor.getCount() > 0;
            cursor.close();
            return recieved;
        }
    }

    public void clearDB() {
        synchronized (Lock) {
            db.delete("hashtag_temp", null, null);
        }
    }
}
