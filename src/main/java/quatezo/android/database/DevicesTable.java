package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class DevicesTable
{
	public static final String TABLE_NAME = "devices";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, device_id text, name text, type text, call_mode text);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Older layouts are not migrated: the table is rebuilt and refilled from the server.
		if (oldVersion < 11)
			onCreate(database);
	}
}
