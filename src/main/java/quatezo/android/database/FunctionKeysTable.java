/*
 * Declares the SQLite "functionkeys" table of position, type, label and value columns; onCreate
 * drops any existing table before creating it, so every call leaves it empty.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class FunctionKeysTable
{
	public static final String TABLE_NAME = "functionkeys";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, position integer, type text, label text, value text);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}
}
