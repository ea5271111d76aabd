/*
 * Defines the SQLite table linking a contact's book id to an image file and its version; onCreate
 * replaces any existing table and its rows.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class ContactImagesTable
{
	public static final String TABLE_NAME = "contact_images";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, book_id text, version text, file text);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}
}
