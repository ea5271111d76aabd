/*
 * Opens the app's SQLite user database at schema version 24 and builds or migrates its tables
 * through each table class's static onCreate and onUpgrade methods. A new file gets every table
 * from onCreate. An older file is migrated one version at a time, where each step creates the
 * tables introduced at that version or calls a table's own upgrade. A downgrade drops the tables
 * and rebuilds them empty.
 */
package quatezo.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import quatezo.android.app.ClientLog;

public class UserDatabase extends SQLiteOpenHelper {
	/**
	 * Raising this needs a matching case in onUpgrade's switch; a step without one only logs an
	 * error.
	 */
	private static final int DATABASE_VERSION = 24;
	private static final String LOG_TAG = UserDatabase.class.getSimpleName();

	public UserDatabase(Context context, String name)
	{
		// Passing null as the cursor factory makes the helper use the default cursors.
		super(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs for a file that has no version yet and creates all 21 tables in their current
		// schema, so no upgrade steps follow.
		ContactsTable.onCreate(database);
		FavoritesTable.onCreate(database);
		NumbersTable.onCreate(database);
		RichPresenceTable.onCreate(database);
		AnnouncementsTable.onCreate(database);
		MyNumbersTable.onCreate(database);
		CodecsTable.onCreate(database);
		ContactImagesTable.onCreate(database);
		CallLogsTable.onCreate(database);
		CallLogsAcdTable.onCreate(database);
		SpeeddialsTable.onCreate(database);
		DashboardsTable.onCreate(database);
		DevicesTable.onCreate(database);
		ContactGroupsTable.onCreate(database);
		ContactGroupAssignmentsTable.onCreate(database);
		UmsTable.onCreate(database);
		CallQueuesTable.onCreate(database);
		FeaturesTable.onCreate(database);
		FunctionKeysTable.onCreate(database);
		MeetingsTable.onCreate(database);
		MeetingParticipantsTable.onCreate(database);
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// drop all tables and recreate them with the current schema
		ClientLog.e(LOG_TAG, "database downgrade not supported: oldVersion="+oldVersion+" newVersion="+newVersion);
		// Tables are dropped by their literal names, so a table added to onCreate also needs a
		// DROP line here and in onUpgrade's first branch. The onCreate call at the end then
		// rebuilds every table empty, so all rows are lost.
		database.execSQL("DROP TABLE IF EXISTS contacts");
		database.execSQL("DROP TABLE IF EXISTS favorites");
		database.execSQL("DROP TABLE IF EXISTS numbers");
		database.execSQL("DROP TABLE IF EXISTS richpresence");
		database.execSQL("DROP TABLE IF EXISTS announcements");
		database.execSQL("DROP TABLE IF EXISTS mynumbers");
		database.execSQL("DROP TABLE IF EXISTS codecs");
		database.execSQL("DROP TABLE IF EXISTS contact_images");
		database.execSQL("DROP TABLE IF EXISTS calllogs");
		database.execSQL("DROP TABLE IF EXISTS calllogs_acd");
		database.execSQL("DROP TABLE IF EXISTS speeddials");
		database.execSQL("DROP TABLE IF EXISTS dashboards");
		database.execSQL("DROP TABLE IF EXISTS devices");
		database.execSQL("DROP TABLE IF EXISTS contactgroups");
		database.execSQL("DROP TABLE IF EXISTS contactgroup_assignments");
		database.execSQL("DROP TABLE IF EXISTS ums");
		database.execSQL("DROP TABLE IF EXISTS callqueues");
		database.execSQL("DROP TABLE IF EXISTS features");
		database.execSQL("DROP TABLE IF EXISTS functionkeys");
		database.execSQL("DROP TABLE IF EXISTS " + MeetingsTable.TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS meeting_participants");
		onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// log error if database is created from version higher than version supported by this application
		if (oldVersion >= newVersion) {
			// Unlike onDowngrade, this branch drops the tables without recreating them, and it
			// returns before any upgrade step runs.
			ClientLog.e(LOG_TAG, "database downgrade not supported: oldVersion="+oldVersion+" newVersion="+newVersion);
			database.execSQL("DROP TABLE IF EXISTS contacts");
			database.execSQL("DROP TABLE IF EXISTS favorites");
			database.execSQL("DROP TABLE IF EXISTS numbers");
			database.execSQL("DROP TABLE IF EXISTS richpresence");
			database.execSQL("DROP TABLE IF EXISTS announcements");
			database.execSQL("DROP TABLE IF EXISTS mynumbers");
			database.execSQL("DROP TABLE IF EXISTS codecs");
			database.execSQL("DROP TABLE IF EXISTS contact_images");
			database.execSQL("DROP TABLE IF EXISTS calllogs");
			database.execSQL("DROP TABLE IF EXISTS calllogs_acd");
			database.execSQL("DROP TABLE IF EXISTS speeddials");
			database.execSQL("DROP TABLE IF EXISTS dashboards");
			database.execSQL("DROP TABLE IF EXISTS devices");
			database.execSQL("DROP TABLE IF EXISTS contactgroups");
			database.execSQL("DROP TABLE IF EXISTS contactgroup_assignments");
			database.execSQL("DROP TABLE IF EXISTS ums");
			database.execSQL("DROP TABLE IF EXISTS callqueues");
			database.execSQL("DROP TABLE IF EXISTS features");
			database.execSQL("DROP TABLE IF EXISTS functionkeys");
			database.execSQL("DROP TABLE IF EXISTS " + MeetingsTable.TABLE_NAME);
			database.execSQL("DROP TABLE IF EXISTS meeting_participants");
			return;
		}

		ClientLog.i(LOG_TAG, "database update from version "+oldVersion+" to "+newVersion);
		// MeetingsTable's run-once flag holds for this upgrade alone, not for an earlier database
		MeetingsTable.wasUpgraded = false;
		// i counts the versions already applied and is raised at the top of the switch, so each
		// version from oldVersion+1 through newVersion runs exactly once. For example, going from
		// 17 to 24 runs cases 18 through 24 in order. Every table call receives the original
		// oldVersion and newVersion, not the step number.
		for (int i=oldVersion; i<newVersion; ) {
			switch (++i) {
				case 1:
					ContactsTable.onUpgrade(database, oldVersion, newVersion);
					NumbersTable.onUpgrade(database, oldVersion, newVersion);
					AnnouncementsTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 2:
					// I am honest, this looks ugly, but it does not hurt
					ContactsTable.onUpgrade(database, oldVersion, newVersion);
					NumbersTable.onUpgrade(database, oldVersion, newVersion);
					AnnouncementsTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 3:
					// A table that first appears at a version is created by its onCreate in that
					// step. Later column changes go through its onUpgrade, as ContactGroupsTable
					// does at step 12 and then step 13.
					RichPresenceTable.onCreate(database);
					break;
				case 4:
					FavoritesTable.onCreate(database);
					break;
				case 5:
					MyNumbersTable.onCreate(database);
					break;
				case 6:
					ContactImagesTable.onCreate(database);
					CallLogsTable.onCreate(database);
					FavoritesTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 7:
					SpeeddialsTable.onCreate(database);
					DashboardsTable.onCreate(database);
					break;
				case 8:
					FavoritesTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 9:
					CodecsTable.onCreate(database);
					break;
				case 10:
					DevicesTable.onCreate(database);
					break;
				case 11:
					DevicesTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 12:
					ContactGroupsTable.onCreate(database);
					ContactGroupAssignmentsTable.onCreate(database);
					break;
				case 13:
					UmsTable.onCreate(database);
					ContactGroupsTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 14:
					CallQueuesTable.onCreate(database);
					UmsTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 15:
					ContactsTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 16:
					FeaturesTable.onCreate(database);
					break;
				case 17:
					FunctionKeysTable.onCreate(database);
					break;
				case 18:
					// MeetingsTable.onCreate sets the wasUpgraded flag, so for any oldVersion
					// below 18 the calls at steps 21 to 24 return at once, and the table keeps the
					// full current schema.
					MeetingsTable.onCreate(database);
					MeetingParticipantsTable.onCreate(database);
					break;
				case 19:
					CallLogsTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 20:
					CallQueuesTable.onUpgrade(database, oldVersion, newVersion);
					CallLogsAcdTable.onCreate(database);
					break;
				case 21:
					// Steps 21 to 24 all call the same method, and with the flag cleared above,
					// only the first one reached does any work. For example, starting from 20,
					// step 21 recreates the table; starting from 22, step 23 adds both new
					// columns.
					MeetingsTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 22:
					MeetingsTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 23:
					MeetingsTable.onUpgrade(database, oldVersion, newVersion);
					break;
				case 24:
					MeetingsTable.onUpgrade(database, oldVersion, newVersion);
					break;
				default:
					 // Reached only for a step outside 1 to 24. The loop carries on, and the
					 // method still logs success afterwards.
					 ClientLog.e(LOG_TAG, "unexpected version on upgrade. version="+ i);
			}
		}
		// An exception from any execSQL call leaves the method before this line, so this message
		// is logged only if every step finished.
		ClientLog.i(LOG_TAG, "database update successful");
	}
}
