/*
 * Wraps a meeting with the PBX session key of its call and takes the participant list straight
 * from the meeting. setParticipantState applies conference events to the matching participant and
 * fires either a list change or a single participant change. For an id it does not know, it asks
 * the PBX for the meeting's participants and fires a list change once the answer arrives.
 * setSessionKey also fires a conference change.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.MobileClientApp;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;

/**
 * The conference call of a meeting.
 */
public class Conference
{
	private final Meeting mMeeting;
	/** the PBX conference's key, "" until joined */
	private String mSessionKey = "";

	public Conference(Meeting meeting) {
		mMeeting = meeting;
	}

	public Meeting getMeeting() {
		return mMeeting;
	}

	public String getSessionKey() {
		return mSessionKey;
	}

	public void setSessionKey(String sessionKey) {
		// null is stored as "", so getSessionKey never returns null.
		mSessionKey = sessionKey == null ? "" : sessionKey;
		Data.fire(l -> l.onConferenceChange(this));
	}

	public List<ConferenceParticipant> getParticipantList() {
		return mMeeting.getParticipants();
	}

	public List<ConferenceParticipant> getConnectedParticipantList() {
		List<ConferenceParticipant> list = new ArrayList<>();
		// Filters the meeting's participants into a new list on each call.
		for (ConferenceParticipant p : getParticipantList())
			if (p.isConnected())
				list.add(p);
		return list;
	}

	public ConferenceParticipant getParticipantByUserId(String userId) {
		for (ConferenceParticipant p : getParticipantList())
			if (p.getUserId().equals(userId))
				return p;
		return null;
	}

	/**
	 * a participant joined, left or raised a hand (from the conference events of the call); a join or
	 * leave changes the list, and one not known yet brings the participants from the PBX
	 */
	public void setParticipantState(String participantId, boolean connected, boolean handRaised) {
		for (ConferenceParticipant p : getParticipantList()) {
			if (p.getParticipantId().equals(participantId)) {
				// A change of connection counts as a join or leave and refreshes the whole list;
				// otherwise, including when nothing changed, the narrower per-participant event is
				// fired.
				boolean joinedOrLeft = p.mConnected != connected;
				p.mConnected = connected;
				p.mHandRaised = handRaised;
				if (joinedOrLeft)
					Data.fire(l -> l.onConferenceChange(this));
				else
					Data.fire(l -> l.onConferenceParticipantChange(this, participantId));
				return;
			}
		}
		// Reached only when no participant has this id.
		MobileClientApp.sPalService.palQueryMeetingParticipants(mMeeting.getMeetingId(), new PalServiceListener() {
			@Override
			public void onQueryMeetingParticipantsResponse(ResponseDataList participants, String meetingId) {
				// The base handler runs first; the conference change is fired after it.
				super.onQueryMeetingParticipantsResponse(participants, meetingId);
				Data.fire(l -> l.onConferenceChange(Conference.this));
			}
		});
	}

	public String getString() {
		return "Conference " + mMeeting.getName() + " sessionKey=" + mSessionKey + " participants=" + getParticipantList();
	}
}
