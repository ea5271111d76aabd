/*
 * Defines the SQLite table of dashboard items, each with a type and a position in a named
 * dashboard; onCreate drops and recreates it.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class DashboardsTable
{
	public static final String TABLE_NAME = "dashboards";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, dashboard_name text, type text, item text, position integer);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}
}
