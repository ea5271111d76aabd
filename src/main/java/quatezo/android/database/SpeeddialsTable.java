/*
 * Declares the SQLite "speeddials" table of position, name and number columns; onCreate drops any
 * existing table before creating it, so each call clears the entries.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class SpeeddialsTable
{
	public static final String TABLE_NAME = "speeddials";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, position integer, name text, number text);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}
}
