/*
 * Defines the SQLite table placing contacts, by book id, at a position within a group named by
 * server name; onCreate drops and recreates it, losing all rows.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class ContactGroupAssignmentsTable
{
	public static final String TABLE_NAME = "contactgroup_assignments";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, server_name text, book_id text, position integer);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}
}
