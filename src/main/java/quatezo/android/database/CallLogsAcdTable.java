/*
 * Defines the SQLite table of call log entries per queue and builds it from scratch, dropping any
 * existing table so its rows are lost.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class CallLogsAcdTable
{
	public static final String TABLE_NAME = "calllogs_acd";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, call_id text, queue_id text, number text, name text, timestamp long, duration integer, missed integer);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}
}
