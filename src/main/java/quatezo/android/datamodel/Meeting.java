package quatezo.android.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.service.ResponseData;

/**
 * A meeting (conference room) of the PBX. The fields are those of the meetings table.
 */
public class Meeting
{
	private static final String[] FIELDS = { "meetingId", "name", "type", "userToken", "userPin", "userUrl",
			"userPassphrase", "adminToken", "adminPin", "adminUrl", "adminPassphrase", "uniqueName", "groupId" };
	private static final String[] TIMES = { "lastUsage", "startTime", "endTime" };

	private final JSONObject mFields;
	private final List<ConferenceParticipant> mParticipants = new ArrayList<>();

	private Meeting(JSONObject fields) {
		mFields = fields;
	}

	/** a <meeting> of the PBX answer, with the children named as FIELDS and TIMES (epoch ms) */
	static Meeting fromResponse(ResponseData rd) {
		JSONObject o = new JSONObject();
		try {
			for (String f : FIELDS)
				o.put(f, rd.getValue(f));
			for (String t : TIMES)
				o.put(t, rd.getValue(t).matches("[0-9]+") ? Long.parseLong(rd.getValue(t)) : 0);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new Meeting(o);
	}

	static Meeting fromJson(JSONObject o) {
		return new Meeting(o);
	}

	JSONObject toJson() {
		return mFields;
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

	/** the admin credentials are given only to admins */
	public boolean isAdmin() {
		return !get("adminToken").isEmpty() || !get("adminPin").isEmpty();
	}

	public boolean isScheduled() {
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
		mParticipants.clear();
		mParticipants.addAll(participants);
	}
}
