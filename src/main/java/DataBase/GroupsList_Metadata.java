/*
 * Names the group list table and its columns and builds its CREATE TABLE statement. Like
 * ContactsMetaData, it takes the database name and version from Constants.
 */
package DataBase;

import com.galmevio.smsall.Constants;

public class GroupsList_Metadata {
    public static final String DATABASE_NAME = Constants.DB_Name;
    public static final int DATABSE_VERSION = Constants.DB_Version;

    public static final String GROUP_TABLE_NAME = "group_list_table";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GROUP_IDENT = "Group_ID";
    public static final String COLUMN_GROUP_NAME = "Group_Name";
    public static final String COLUMN_IS_OWNER = "IsOwner";

    /**
     * Group_ID and IsOwner are NOT NULL while Group_Name may be null. There is no UNIQUE
     * constraint, so one group id can appear in several rows.
     */
    public static final String GROUP_TABLE_CREATE_STMNT = "CREATE TABLE "
            + GROUP_TABLE_NAME + " (" + COLUMN_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_GROUP_IDENT + " TEXT NOT NULL, " + COLUMN_GROUP_NAME + " TEXT, " + COLUMN_IS_OWNER + " TEXT NOT NULL" +
            ");";

}
