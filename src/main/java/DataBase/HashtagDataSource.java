/*
 * Stores group and hashtag chat messages in the "hashtag" table of the shared database and answers
 * the queries chat screens need: per-group history, the latest message per group, unread and
 * waiting messages, and delivery status. All methods except values and is_message_already_recieved
 * run under a lock on the static Lock string, so calls through different instances do not
 * interleave there. opendatabase must run first to set db, and closedatabase closes both the
 * handle and the helper. Rows go in through add_group_message, which builds them with values().
 * Delivery state lives in recieved_from, where "wait" marks a pending message, and read state
 * lives in unread, where "1" means unread.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class HashtagDataSource {
    private MainSQLiteOpenHelper friendsOpenHelper;
    private Context context;
    private SQLiteDatabase db;
    /**
     * Static, so every instance shares it. Because string literals are interned, any other code
     * that synchronizes on the literal "dblock" shares this same lock.
     */
    public static String Lock = "dblock";

    public HashtagDataSource(Context c) {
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

    public void closedatabase() {
        synchronized (Lock) {
            db.close();
            friendsOpenHelper.close();
        }
    }
    /**
     * Writes the count into the flag column, not unread, of every row of the group. It returns the
     * number of rows changed, which is 0 when the group has no messages.
     */
    public int update_group_unread_messages_count(String ident, int u_msg_count) {
        synchronized (Lock) {
            // Create values to update
            ContentValues values = new ContentValues();
            values.put("flag", u_msg_count);

            // Which rows to update, based on the ident
            String selection = "ident=?";
            String[] selectionArgs = {ident};

            int count = db.update(
                    "hashtag",
                    values,
                    selection,
                    selectionArgs);
            return count;
        }
    }

    /** The columns of a message row, shared by the tables of the same layout (hashtag_temp, personal_groups). */
    static ContentValues values(Inbox inbox) {
        // Puts one key per column of the message layout. The inbox status goes into recieved_from
        // and its flag into flag.
        ContentValues cv = new ContentValues();
        cv.put("ident", inbox.get_group_id());
        cv.put("name", inbox.get_group_name());
        // sender_id takes getfrom and sender_name takes getfromname.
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
        // A missing packet id is stored as an empty string, so the column is not left null.
        if (inbox.get_packet_id_recieved() != null && inbox.get_packet_id_recieved() != "") {
            cv.put("packet_id", inbox.get_packet_id_recieved());
        } else {
            cv.put("packet_id", "");
        }
        return cv;
    }

    /**
     * Returns the new row id as text, or "-1" when the insert fails. updateDeliveryDB, removeRow,
     * changeIdent, getMessageSentStatus and getChatMessage all use this _id as their key.
     */
    public String add_group_message(Inbox inbox) {
        synchronized (Lock) {
            ContentValues cv = values(inbox);
            long rid = db.insert("hashtag", null, cv);
            return String.valueOf(rid);
        }
    }

    public Cursor getChatMessages(String gId, String MemberID) {
        synchronized (Lock) {
            //1.build a query
            String[] columns = {"_id", "ident"};
            //2. execute the query
            Cursor cursor = db.query("hashtag", columns, "sender_id = ? AND ident=?", new String[]{MemberID, gId}, null, null, null);
            return cursor;
        }
    }

    public Cursor getListofAllMessage(String ident) {
        synchronized (Lock) {
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "timestamp", "flag", "recieved_from", "unread", "msg_type"};
            // Ascending timestamp returns the group's history oldest first, and the caller closes
            // the cursor.
            Cursor cursor = db.query("hashtag", columns, "ident=?", new String[]{String.valueOf(ident)}, null, null, "timestamp ASC");
            return cursor;
        }
    }

    /**
     * Matches on _id, so pkt_id must be the row id returned by add_group_message, not the value in
     * the packet_id column.
     */
    public void updateDeliveryDB(String pkt_id, String receivedfrom) {
        synchronized (Lock) {
            // A null id matches no row
            if (pkt_id == null) {
                return;
            }
            // New value for one column
            ContentValues values = new ContentValues();
            values.put("recieved_from", receivedfrom);
            String selection = "_id=?";
            String[] selectionArgs = {pkt_id};
            db.update(
                    "hashtag",
                    values,
                    selection,
                    selectionArgs);
            return;
        }
    }

    /**
     * Renames the sender in every group at once and returns how many rows changed.
     */
    public int updateNameOfIdent(String senderid, String name) {
        synchronized (Lock) {
            // New value for one column
            ContentValues values = new ContentValues();
            values.put("sender_name", name);

            // Which rows to update, based on the sender
            String selection = "sender_id=?";
            String[] selectionArgs = {senderid};
            int count = db.update(
                    "hashtag",
                    values,
                    selection,
                    selectionArgs);
            return count;
        }
    }

    /**
     * Deletes the single message whose row id matches; an unknown id deletes nothing.
     */
    public void removeRow(String _id) {
        synchronized (Lock) {
            // Define 'where' part of query.
            String selection = "_id = ?";

            // Specify arguments in placeholder order.
            String[] selectionArgs = {_id};

            // Issue SQL statement.
            db.delete("hashtag", selection, selectionArgs);
            return;
        }
    }

    /**
     * Deletes every message of one group; the logged count is 0 when none matched.
     */
    public void remove_discussion(String groupIdent) {
        synchronized (Lock) {
            // Define 'where' part of query.
            String selection = "ident=?";

            // Specify arguments in placeholder order.
            String[] selectionArgs = {String.valueOf(groupIdent)};
            Log.v("gident in db", groupIdent);
            // Issue SQL statement.
            int rows_effected = db.delete("hashtag", selection, selectionArgs);
            Log.v("rows deleted", rows_effected + "");
            return;
        }
    }


    public int getAllUnreadHashtagMessages() {
        synchronized (Lock) {
            //1.build a query
            String[] columns = {"_id", "ident"};
            //2. execute the query
            Cursor cursor = db.query("hashtag", columns, "unread=?", new String[]{"1"}, null, null, "timestamp DESC");
            // The cursor exists only to count unread rows; it is closed before returning, and its
            // ordering does not affect the count.
            int unreadGroupMessages = cursor.getCount();
            cursor.close();
            return unreadGroupMessages;
        }
    }

    public Cursor getListofAllPersonsLastMessage() {
        synchronized (Lock) {
            // SQLite takes the other bare columns from the row holding the maximum. A group with
            // messages at 100 and 200 therefore returns the text, sender and flags of the 200 row,
            // under the column name timestamp.
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "max(timestamp) AS timestamp", "flag", "recieved_from", "unread", "msg_type"};
            // One row per ident, the one with its newest message, with the groups ordered by timestamp, newest first.
            Cursor cursor = db.query("hashtag", columns, null, null, "ident", null, "timestamp DESC");
            return cursor;
        }
    }

    public Cursor getUnreadChatMessages() {
        synchronized (Lock) {
            String[] columns = {"_id", "ident", "sender_id"};
            // Unread rows from every group with no ordering; the caller must close the cursor.
            Cursor cursor = db.query("hashtag", columns, "unread=?", new String[]{"1"}, null, null, null);
            return cursor;
        }
    }

    /**
     * Setting unread to 0 removes the group's rows from the "1" match used by
     * getAllUnreadHashtagMessages and getUnreadChatMessages.
     */
    public void update_hashtag_to_readed(String ident) {
        synchronized (Lock) {
            // New value for one column
            ContentValues values = new ContentValues();
            values.put("unread", 0);

            // Which rows to update, based on the ident
            String selection = "ident=?";
            String[] selectionArgs = {ident};

            db.update(
                    "hashtag",
                    values,
                    selection,
                    selectionArgs);
            return;
        }
    }

    /**
     * Moves the one row with this _id to another group ident and name, leaving the group's other
     * rows where they are.
     */
    public void changeIdent(String id, String identifier, String name) {
        synchronized (Lock) {
            // New values for two columns
            ContentValues values = new ContentValues();
            values.put("ident", identifier);
            values.put("name", name);

            // Which row to update, based on the ID
            String selection = "_id=?";
            String[] selectionArgs = {id};

            db.update(
                    "hashtag",
                    values,
                    selection,
                    selectionArgs);
            return;
        }
    }

    public String getMessageSentStatus(String pktId) {
        synchronized (Lock) {
            String[] columns = {"_id", "recieved_from"};
            Cursor cursor = db.query("hashtag", columns, "_id=?", new String[]{pktId}, null, null, null);
            // Returned when no row has this id, so a missing row reads the same as one still
            // pending.
            String message_status = "wait";
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                message_status = cursor.getString(cursor.getColumnIndex("recieved_from"));

            }
            cursor.close();

            return message_status;
        }
    }

    public Cursor getAllWaitingMessages() {
        synchronized (Lock) {
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "timestamp", "flag", "recieved_from", "unread", "msg_type"};
            // Rows whose recieved_from is still "wait", oldest first, with every message column.
            Cursor cursor = db.query("hashtag", columns, "recieved_from = ?", new String[]{"wait"}, null, null, "timestamp ASC");
            return cursor;
        }
    }

    /**
     * Matches on both sender and packet_id, so the same packet id from two senders counts as two
     * separate messages.
     */
    public boolean is_message_already_recieved(String sender_id, String packet_id) {
        String[] columns = {"_id"};
        Cursor cursor = db.query("hashtag", columns, "sender_id=? AND packet_id=?", new String[]{sender_id, packet_id}, null, null, null);

        boolean recieved = cursor != null && cursor.getCount() > 0;
        cursor.close();
        return recieved;
    }

    public Cursor getChatMessage(String _id) {
        synchronized (Lock) {
            String[] columns = {"_id", "ident", "name", "sender_id", "sender_name", "creatorID", "creatorName", "message", "timestamp", "flag", "recieved_from", "unread", "msg_type"};
            // Returns the single row with this _id, or an empty cursor when none exists.
            Cursor cursor = db.query("hashtag", columns, "_id =?", new String[]{_id}, null, null, null);
            return cursor;
        }
    }
}
