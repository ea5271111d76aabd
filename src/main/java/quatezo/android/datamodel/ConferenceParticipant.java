/*
 * Holds one meeting participant: fixed identity fields and two mutable flags, connected and hand
 * raised, that Conference updates directly through package access. fromResponse builds one from a
 * PBX answer item, and toString gives a short form for logs.
 */
package quatezo.android.datamodel;

import quatezo.android.service.ResponseData;

/**
 * A participant of a meeting, and of its conference call while connected.
 */
public class ConferenceParticipant
{
	private final String mParticipantId;
	private final String mUserId;
	private final String mName;
	private final String mNumber;
	private final boolean mIsAdmin;
	/**
	 * Package-private so Conference can change them in place when conference events arrive.
	 */
	boolean mConnected;
	boolean mHandRaised;

	ConferenceParticipant(String participantId, String userId, String name, String number, boolean isAdmin) {
		mParticipantId = participantId;
		mUserId = userId;
		mName = name;
		mNumber = number;
		mIsAdmin = isAdmin;
	}

	/** a <participant> of the PBX answer: id, userId, name, number, isAdmin, connected, handRaised */
	static ConferenceParticipant fromResponse(ResponseData rd) {
		String userId = rd.getValue("userId");
		String id = rd.getValue("id");
		// An empty id falls back to the user id, so getParticipantId still has a key for matching
		// events.
		ConferenceParticipant p = new ConferenceParticipant(id.isEmpty() ? userId : id, userId,
				rd.getValue("name"), rd.getValue("number"), "true".equals(rd.getValue("isAdmin")));
		// Only the exact text "true" sets a flag; anything else, including "TRUE" or a missing
		// value, leaves it false.
		p.mConnected = "true".equals(rd.getValue("connected"));
		p.mHandRaised = "true".equals(rd.getValue("handRaised"));
		return p;
	}

	public String getParticipantId() {
		return mParticipantId;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getName() {
		return mName;
	}

	public String getNumber() {
		return mNumber;
	}

	public boolean isAdmin() {
		return mIsAdmin;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isHandRaised() {
		return mHandRaised;
	}

	@Override
	public String toString() {
		// e.g. id 7 named Lee, connected with a raised hand, gives "7/Lee connected hand".
		return mParticipantId + "/" + mName + (mConnected ? " connected" : "") + (mHandRaised ? " hand" : "");
	}
}
