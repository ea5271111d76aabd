/*
 * Defines the SQLite table of contacts with names, ids, picture and local flag, and rebuilds it
 * from scratch.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class ContactsTable
{
	public static final String TABLE_NAME = "contacts";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, book_id text, user_id text, first_name text, last_name text, jabber_id text, picture text, is_local integer);";

	public static void onCreate(SQLiteDatabase database)
	{
		// Dropping first lets onUpgrade reuse onCreate when the table already exists.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Older layouts are not migrated: the table is rebuilt and refilled from the server.
		if (oldVersion < 15)
			onCreate(database);
	}
}
