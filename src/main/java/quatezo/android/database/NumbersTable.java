package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class NumbersTable
{
	public static final String TABLE_NAME = "numbers";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, book_id text, number text, type text);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Older layouts are not migrated: the table is rebuilt and refilled from the server.
		if (oldVersion < 2)
			onCreate(database);
	}
}
