/*
 * Opens the main database file under the same name and version as MainSQLiteOpenHelper but creates
 * only notificationtable. onCreate runs once per file, so whichever helper creates the file first
 * decides which tables it has. onUpgrade does nothing.
 */
package DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationsSQLiteOpenHelper extends SQLiteOpenHelper {

	public NotificationsSQLiteOpenHelper(Context context) {
		super(context, NotificationsMetaData.DATABASE_NAME, null, NotificationsMetaData.DATABSE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(NotificationsMetaData.NOTIFICATION_TABLE_CREATE_STMNT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
