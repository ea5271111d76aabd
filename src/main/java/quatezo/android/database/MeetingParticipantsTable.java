/*
 * Declares the SQLite "meeting_participants" table linking a meeting id to participant and user
 * ids, name, number and an integer is_admin flag; onCreate drops and recreates it empty.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class MeetingParticipantsTable
{
	public static final String TABLE_NAME = "meeting_participants";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
			"(_id integer primary key autoincrement, meeting_id text, participant_id text, user_id text, name text, number text, is_admin integer);";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		database.execSQL(DATABASE_CREATE);
	}
}
