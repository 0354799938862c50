/*
 * Opens the database by the shared name and version. When the file is first made it creates only
 * the group list table, and its upgrade step leaves the schema unchanged.
 */
package DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GroupsList_SQLiteOpenhelper extends SQLiteOpenHelper {
    public GroupsList_SQLiteOpenhelper(Context context) {
        // Passing null selects SQLite's default cursor factory.
        super(context, GroupsList_Metadata.DATABASE_NAME,null, GroupsList_Metadata.DATABSE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(GroupsList_Metadata.GROUP_TABLE_CREATE_STMNT);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
