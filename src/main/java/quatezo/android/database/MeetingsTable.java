/*
 * Defines the meetings table's schema and the two ways it is built: onCreate drops and recreates
 * the table, and onUpgrade brings an existing table up to the current columns. UserDatabase calls
 * onUpgrade once for each version step, always passing the same oldVersion. The static wasUpgraded
 * flag, which both methods set, makes only the first of those calls do any work.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

import quatezo.android.app.ClientLog;

public class MeetingsTable
{
	public static final String TABLE_NAME = "meetings";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MEETING_ID = "meeting_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_LAST_USAGE_TIMESTAMP = "last_usage_timestamp";
	public static final String COLUMN_START_TIMESTAMP = "start_timestamp";
	public static final String COLUMN_END_TIMESTAMP = "end_timestamp";
	public static final String COLUMN_USER_TOKEN = "user_token";
	public static final String COLUMN_USER_PIN = "user_pin";
	public static final String COLUMN_USER_URL = "user_url";
	public static final String COLUMN_USER_PASSPHRASE = "user_passphrase";
	public static final String COLUMN_ADMIN_TOKEN = "admin_token";
	public static final String COLUMN_ADMIN_PIN = "admin_pin";
	public static final String COLUMN_ADMIN_URL = "admin_url";
	public static final String COLUMN_ADMIN_PASSPHRASE = "admin_passphrase";
	public static final String COLUMN_PINNED = "pinned";
	public static final String COLUMN_UNIQUE_NAME = "unique_name";
	public static final String COLUMN_GROUP_ID = "group_id";

	/**
	 * The timestamp and pinned columns are declared long, which SQLite gives NUMERIC affinity.
	 * unique_name and group_id end the list in the same order onUpgrade appends them, so a created
	 * table and an upgraded table have the same column order.
	 */
	private static final String DATABASE_CREATE =
			"CREATE TABLE " + TABLE_NAME + "(" +
			COLUMN_ID + " integer primary key autoincrement," +
			COLUMN_MEETING_ID + " text," +
			COLUMN_NAME + " text," +
			COLUMN_TYPE + " text," +
			COLUMN_LAST_USAGE_TIMESTAMP + " long," +
			COLUMN_START_TIMESTAMP + " long," +
			COLUMN_END_TIMESTAMP + " long," +
			COLUMN_USER_TOKEN + " text," +
			COLUMN_USER_PIN + " text," +
			COLUMN_USER_URL + " text," +
			COLUMN_USER_PASSPHRASE + " text," +
			COLUMN_ADMIN_TOKEN + " text," +
			COLUMN_ADMIN_PIN + " text," +
			COLUMN_ADMIN_URL + " text," +
			COLUMN_ADMIN_PASSPHRASE + " text," +
			COLUMN_PINNED + " long," +
			COLUMN_UNIQUE_NAME + " text," +
			COLUMN_GROUP_ID + " text);";

	/**
	 * This is static: UserDatabase.onUpgrade clears it before the steps of each upgrade, and once
	 * set, every later onUpgrade call of that upgrade returns at once.
	 */
	static boolean wasUpgraded = false;

	public static void onCreate(SQLiteDatabase database)
	{
		// Dropping first lets onCreate also serve as a reset, which onUpgrade relies on for
		// versions below 22, where all old rows are discarded.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
		// A freshly created table already has every column, so marking it upgraded turns later
		// onUpgrade calls in the same upgrade into no-ops. For example, upgrade step 18 creates
		// the table, and steps 21 to 24 then return at once.
		wasUpgraded = true;
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		if (wasUpgraded) return;

		if (oldVersion < 22) {
			String packageName = MeetingsTable.class.getPackage().getName();
			ClientLog.d(packageName, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			MeetingsTable.onCreate(database);
		} else {
			// Example: from version 22, one call adds both unique_name and group_id; from 23, only
			// group_id is added. Existing rows get '' rather than NULL in each new column.
			if (oldVersion < 23) { // add unique_name
				String upgradeQuery = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_UNIQUE_NAME + " text DEFAULT '';";
				database.execSQL(upgradeQuery);
			}
			if (oldVersion < 24) { // add group_id
				String upgradeQuery = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_GROUP_ID + " text DEFAULT '';";
				database.execSQL(upgradeQuery);
			}
		}
		wasUpgraded = true;
	}
}
