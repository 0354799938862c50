/*
 * Names the contact table and its columns and builds its CREATE TABLE statement. The database name
 * and version come from Constants.
 */
package DataBase;

import com.galmevio.smsall.Constants;

public class ContactsMetaData {

    public static final String DATABASE_NAME = Constants.DB_Name;
    public static final int DATABSE_VERSION = Constants.DB_Version;

    public static final String CONTACT_TABLE_NAME = "contacttable";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_CONTACTNAME = "name";
    public static final String COLUMN_CONTACTNUMBER = "number";


    /**
     * _id autoincrements, and number and name are both NOT NULL. An insert with either one null
     * therefore fails, and addcontacts then returns false.
     */
    public static final String CONTACT_TABLE_CREATE_STMNT = "CREATE TABLE "
            + CONTACT_TABLE_NAME+ " (" + COLUMN_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_CONTACTNUMBER + " TEXT NOT NULL, " + COLUMN_CONTACTNAME + " TEXT NOT NULL "
            + ");";
}
