/*
 * Defines the SQLite table of contact groups with their display settings such as collapsed state,
 * grid rows and custom view, and rebuilds it from scratch.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class ContactGroupsTable
{
	public static final String TABLE_NAME = "contactgroups";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, server_name text, display_name text, is_favorites integer, collapsed integer, grid_rows integer, custom_view text);";

	public static void onCreate(SQLiteDatabase database)
	{
		// Dropping first lets onUpgrade reuse onCreate on a database where the table already
		// exists.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Older layouts are not migrated: the table is rebuilt and refilled from the server.
		if (oldVersion < 13)
			onCreate(database);
	}
}
