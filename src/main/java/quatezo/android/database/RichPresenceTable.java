/*
 * Declares the SQLite "richpresence" table of activity, description, cfu_target and several
 * integer flag columns; onCreate drops and recreates it, so it always ends up empty.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class RichPresenceTable
{
	public static final String TABLE_NAME = "richpresence";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, activity text, description text, cfu_target text, cfu_active integer, is_red integer, is_teams integer, has_end_date integer);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}
}
