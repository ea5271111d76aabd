/*
 * Wraps one PBX meeting as a JSONObject of named fields. It can be built from a PBX answer or from
 * a row of the meetings table, and toValues turns it back into a row. Text fields, times and the
 * pinned flag all live in that one object, so getters and setters read it with opt* defaults. The
 * participant list is kept separately under the instance lock, is never persisted, and Meetings
 * copies it across merges.
 */
package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.database.MeetingsTable;
import quatezo.android.service.ResponseData;

/**
 * A meeting (conference room) of the PBX. The fields are those of the meetings table.
 */
public class Meeting
{
	/**
	 * Field names read from the PBX answer. Each name needs an entry in COLUMNS to be stored in
	 * the database, or it is lost on a reload.
	 */
	private static final String[] FIELDS = { "meetingId", "name", "type", "userToken", "userPin", "userUrl",
			"userPassphrase", "adminToken", "adminPin", "adminUrl", "adminPassphrase", "uniqueName", "groupId" };
	/**
	 * Times in epoch milliseconds, mapped to columns by TIME_COLUMNS.
	 */
	private static final String[] TIMES = { "lastUsage", "startTime", "endTime" };

	/**
	 * Single backing store. A field that was never set reads as "" through optString, 0 through
	 * optLong and false through optBoolean.
	 */
	private final JSONObject mFields;
	private final List<ConferenceParticipant> mParticipants = new ArrayList<>();

	private Meeting(JSONObject fields) {
		mFields = fields;
	}

	/** a <meeting> of the PBX answer, with the children named as FIELDS and TIMES (epoch ms) */
	static Meeting fromResponse(ResponseData rd) {
		JSONObject fields = new JSONObject();
		try {
			for (String f : FIELDS)
				fields.put(f, rd.getValue(f));
			for (String t : TIMES)
				fields.put(t, rd.getValue(t).matches("[0-9]+") ? Long.parseLong(rd.getValue(t)) : 0);
		} catch (JSONException e) {
			// Keys are constants and values are strings or longs, so the checked exception is not
			// expected and is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return new Meeting(fields);
	}

	/** FIELDS and TIMES (and pinned) with their columns of the meetings table */
	private static final String[][] COLUMNS = { { "meetingId", MeetingsTable.COLUMN_MEETING_ID },
			{ "name", MeetingsTable.COLUMN_NAME }, { "type", MeetingsTable.COLUMN_TYPE },
			{ "userToken", MeetingsTable.COLUMN_USER_TOKEN }, { "userPin", MeetingsTable.COLUMN_USER_PIN },
			{ "userUrl", MeetingsTable.COLUMN_USER_URL }, { "userPassphrase", MeetingsTable.COLUMN_USER_PASSPHRASE },
			{ "adminToken", MeetingsTable.COLUMN_ADMIN_TOKEN }, { "adminPin", MeetingsTable.COLUMN_ADMIN_PIN },
			{ "adminUrl", MeetingsTable.COLUMN_ADMIN_URL }, { "adminPassphrase", MeetingsTable.COLUMN_ADMIN_PASSPHRASE },
			{ "uniqueName", MeetingsTable.COLUMN_UNIQUE_NAME }, { "groupId", MeetingsTable.COLUMN_GROUP_ID } };
	private static final String[][] TIME_COLUMNS = { { "lastUsage", MeetingsTable.COLUMN_LAST_USAGE_TIMESTAMP },
			{ "startTime", MeetingsTable.COLUMN_START_TIMESTAMP }, { "endTime", MeetingsTable.COLUMN_END_TIMESTAMP } };

	/** a row of the meetings table */
	static Meeting fromCursor(Cursor c) {
		JSONObject fields = new JSONObject();
		try {
			for (String[] f : COLUMNS)
				fields.put(f[0], c.isNull(c.getColumnIndexOrThrow(f[1])) ? "" : c.getString(c.getColumnIndexOrThrow(f[1])));
			for (String[] t : TIME_COLUMNS)
				fields.put(t[0], c.getLong(c.getColumnIndexOrThrow(t[1])));
			// Any non-zero value in the pinned column reads as pinned.
			fields.put("pinned", c.getLong(c.getColumnIndexOrThrow(MeetingsTable.COLUMN_PINNED)) != 0);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new Meeting(fields);
	}

	ContentValues toValues() {
		ContentValues values = new ContentValues();
		// The inverse of fromCursor: text through get, times through optLong, and the pinned flag
		// as 1 or 0.
		for (String[] f : COLUMNS)
			values.put(f[1], get(f[0]));
		for (String[] t : TIME_COLUMNS)
			values.put(t[1], mFields.optLong(t[0]));
		values.put(MeetingsTable.COLUMN_PINNED, isPinned() ? 1 : 0);
		return values;
	}

	private String get(String field) {
		return mFields.optString(field);
	}

	public String getMeetingId() {
		return get("meetingId");
	}

	public String getName() {
		return get("name");
	}

	public String getUniqueName() {
		return get("uniqueName");
	}

	/** the meeting's chat room */
	public String getJabberId() {
		return get("groupId");
	}

	public boolean hasChat() {
		return !getJabberId().isEmpty();
	}

	void setJabberId(String jabberId) {
		try {
			mFields.put("groupId", jabberId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the admin credentials are given only to admins */
	public boolean isAdmin() {
		// Either an admin token or an admin PIN is enough for admin status.
		return !get("adminToken").isEmpty() || !get("adminPin").isEmpty();
	}

	public boolean isScheduled() {
		// Compares the type ignoring case, so "Scheduled" counts as scheduled.
		return "scheduled".equalsIgnoreCase(get("type"));
	}

	public long getStartTime() {
		return mFields.optLong("startTime");
	}

	public long getEndTime() {
		return mFields.optLong("endTime");
	}

	public boolean isPinned() {
		return mFields.optBoolean("pinned");
	}

	public void setPinned(boolean pinned) {
		try {
			mFields.put("pinned", pinned);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized List<ConferenceParticipant> getParticipants() {
		return new ArrayList<>(mParticipants);
	}

	synchronized void setParticipants(List<ConferenceParticipant> participants) {
		// Replaces the contents rather than the list object, so copies returned earlier by
		// getParticipants do not change.
		mParticipants.clear();
		mParticipants.addAll(participants);
	}
}
