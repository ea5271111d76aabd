/*
 * Declares the SQLite "features" table of name and value text columns; onCreate drops any existing
 * copy first, so calling it wipes the stored rows.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class FeaturesTable
{
	public static final String TABLE_NAME = "features";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, name text, value text);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}
}
