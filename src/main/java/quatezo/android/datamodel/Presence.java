/*
 * Keeps the latest presence per user id in two maps that are filled and cleared together: one
 * holds the info, the other the time it arrived. Each update notifies listeners, with an extra
 * hook when the update is about the user themself. Callers use the arrival times to find which
 * users to query again.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.UserInfo;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;

/**
 * The last known presence of the users, keyed by user id, with the time it was received.
 */
public class Presence
{
	/** presence older than this is queried again */
	private static final long VALIDITY_MS = 60000;

	private final Map<String, PresenceInfo> mInfos = new ConcurrentHashMap<>();
	/**
	 * Arrival time in ms per user id, compared against VALIDITY_MS.
	 */
	private final Map<String, Long> mReceived = new ConcurrentHashMap<>();

	public PresenceInfo getPresenceInfo(String userId) {
		return userId == null ? null : mInfos.get(userId);
	}

	/** those of the users whose presence is unknown or outdated */
	public List<String> getOutdatedPresenceUsers(List<String> userIds) {
		long now = System.currentTimeMillis();
		List<String> outdated = new ArrayList<>();
		for (String userId : userIds) {
			Long received = mReceived.get(userId);
			// Unknown users and those received more than VALIDITY_MS ago come back; e.g. received
			// at 10000 with now at 70001 gives 60001, so the user is outdated, while a gap of
			// exactly 60000 still counts as valid.
			if (received == null || now - received > VALIDITY_MS)
				outdated.add(userId);
		}
		return outdated;
	}

	public void addPresenceUser(PresenceInfo info) {
		String userId = info.getUserId();
		mInfos.put(userId, info);
		mReceived.put(userId, System.currentTimeMillis());
		// The own-presence hook runs before the general listener event.
		if (userId.equals(UserInfo.getUserId()))
			Data.onOwnPresenceChanged();
		Data.fire(l -> l.onUserPresenceChange(userId));
	}

	/** merges a presence answer: items <presence> */
	public void merge(ResponseDataList response) {
		for (ResponseData rd : response) {
			// Items without a user id are skipped, since both maps are keyed by it.
			if (rd.getValue("userId").isEmpty())
				continue;
			PresenceInfo info = new PresenceInfo();
			info.setUserId(rd.getValue("userId"));
			info.setActivity(rd.getValue("activity"));
			info.setNote(rd.getValue("note"));
			info.enhancedActivity = rd.getValue("enhancedActivity");
			info.activityLabel = rd.getValue("activityLabel");
			// An empty registered value is kept as null, while the other fields are taken as
			// given, empty strings included.
			info.registered = rd.getValue("registered").isEmpty() ? null : rd.getValue("registered");
			info.validUntilMillis = rd.getValue("validUntil");
			info.callStatePresence = rd.getValue("callState");
			addPresenceUser(info);
		}
	}

	void clear() {
		mInfos.clear();
		mReceived.clear();
	}
}
