/*
 * Writes and reads contact name and number pairs in the contact table of the database handed out
 * by MainSQLiteOpenHelper.getInstance. opendatabase must run before addcontacts or
 * getListofAllContacts, since db is null until then. closedatabase closes both the handle and the
 * helper.
 */
package DataBase;

import Classes.ContactDetails;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ContactsDataSource {
    private MainSQLiteOpenHelper friendsOpenHelper;
    private Context context;
    private SQLiteDatabase db;

    public ContactsDataSource(Context c){
        context = c;
        friendsOpenHelper = MainSQLiteOpenHelper.getInstance(context);
    }

    public void opendatabase(){
        db = friendsOpenHelper.getWritableDatabase();
    }
    public void closedatabase(){
        db.close();
        friendsOpenHelper.close();

    }

    /**
     * Inserts one row per contact in list order, reusing one ContentValues because both keys are
     * overwritten on each pass. It returns false at the first failed insert and leaves earlier
     * rows in place. An empty list inserts nothing and returns true.
     */
    public Boolean addcontacts(ArrayList<ContactDetails> contacts) {

        ContentValues cv = new ContentValues();
        for (int i = 0; i < contacts.size(); i++) {
            cv.put(ContactsMetaData.COLUMN_CONTACTNAME, contacts.get(i).getcontactname());
            cv.put(ContactsMetaData.COLUMN_CONTACTNUMBER, contacts.get(i).getcontactnumber());
            long rid = db.insert(ContactsMetaData.CONTACT_TABLE_NAME, null, cv);
            if (rid == -1) {
                return false;
            }
        }
        return true;
    }

    public Cursor getListofAllContacts() {
        String[] columns = {ContactsMetaData.COLUMN_ID, ContactsMetaData.COLUMN_CONTACTNUMBER, ContactsMetaData.COLUMN_CONTACTNAME};

        // Returns every contact with no filter or ordering; the caller must close the cursor.
        Cursor cursor = db.query(ContactsMetaData.CONTACT_TABLE_NAME, columns, null, null, null, null, null);
        return cursor;
    }


}
