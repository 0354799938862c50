/*
 * Tracks known chat groups, and which of them the user owns, in the group list table of the shared
 * database. opendatabase must run before any query or insert. Ownership is a row whose IsOwner
 * column is "yes". addgroup and add_me_as_owner consult is_owner first, so an owned group is not
 * inserted twice. add_me_as_owner builds the stored ident by appending "@muc." and MyService.HOST
 * to the bare id.
 */
package DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galmevio.smsall.util.MyService;

public class GroupsList_DataSource {
    private MainSQLiteOpenHelper friendsOpenHelper;
    private Context context;
    private SQLiteDatabase db;

    public GroupsList_DataSource(Context c) {
        context = c;
        friendsOpenHelper = MainSQLiteOpenHelper.getInstance(context);
    }

    public void opendatabase() {
        db = friendsOpenHelper.getWritableDatabase();
    }

    public void closedatabase() {
        db.close();
        friendsOpenHelper.close();

    }


    /**
     * The insert is skipped only when an owned row already exists for the id. Calling it twice
     * with "no" inserts two rows for the same group.
     */
    public void addgroup(String groupId, String groupName, String IsOwner) {
        if (!is_owner(groupId)) {
            ContentValues cv = new ContentValues();
            cv.put(GroupsList_Metadata.COLUMN_GROUP_IDENT, groupId);
            Log.v("Group add", groupId);
            cv.put(GroupsList_Metadata.COLUMN_GROUP_NAME, groupName);
            Log.v("Group add", groupName);
            cv.put(GroupsList_Metadata.COLUMN_IS_OWNER, IsOwner);
            Log.v("Group add", IsOwner);
            db.insert(GroupsList_Metadata.GROUP_TABLE_NAME, null, cv);
            return;
        }
    }

    /**
     * Grouping by the ident column returns each group once even when rows repeat; which duplicate
     * supplies the other columns is left to SQLite. The caller must close the cursor.
     */
    public Cursor get_all_groups() {
        // 1. build the query
        String[] columns = {GroupsList_Metadata.COLUMN_ID, GroupsList_Metadata.COLUMN_GROUP_IDENT, GroupsList_Metadata.COLUMN_GROUP_NAME, GroupsList_Metadata.COLUMN_IS_OWNER};
        // 2. execute the query
        Cursor cursor = db.query(GroupsList_Metadata.GROUP_TABLE_NAME, columns, null, null, GroupsList_Metadata.COLUMN_GROUP_IDENT, null, null);
        return cursor;
    }

    public boolean is_owner(String groupID) {
        // 1. build the query
        String[] columns = {GroupsList_Metadata.COLUMN_ID};
        // 2. execute the query
        Cursor cursor = db.query(GroupsList_Metadata.GROUP_TABLE_NAME, columns, GroupsList_Metadata.COLUMN_GROUP_IDENT + " =? AND " + GroupsList_Metadata.COLUMN_IS_OWNER + "=? ", new String[]{groupID, "yes"}, null, null, null);
        // Any matching row counts as ownership, whether one or several.
        boolean owner = cursor != null && cursor.getCount() >= 1;
        cursor.close();
        return owner;
    }

    public String get_group_name(String groupID) {
        // 1. build the query
        String[] columns = {GroupsList_Metadata.COLUMN_ID, GroupsList_Metadata.COLUMN_GROUP_NAME};
        // 2. execute the query
        Cursor cursor = db.query(GroupsList_Metadata.GROUP_TABLE_NAME, columns, GroupsList_Metadata.COLUMN_GROUP_IDENT + " =? ", new String[]{groupID}, null, null, null);
        // Returned when no row matches the id.
        String group_name = "UNKNOWN";

        if (cursor.getCount() >= 1) {
            cursor.moveToFirst();
            // When several rows share the id, the first row the query returns supplies the name.
            group_name = cursor.getString(cursor.getColumnIndex(GroupsList_Metadata.COLUMN_GROUP_NAME));

        }
        cursor.close();

        return group_name;
    }

    public void add_me_as_owner(String group_id, String group_name) {
        // The bare id is expanded before the check, so "room1" becomes "room1@muc." followed by
        // the host, and the stored ident is always the full address. addgroup then repeats the
        // same ownership check.
        if (!is_owner(group_id + "@muc." + MyService.HOST)) {
            addgroup(group_id + "@muc." + MyService.HOST, group_name, "yes");
        }
    }
}
