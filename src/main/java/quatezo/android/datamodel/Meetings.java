package quatezo.android.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import quatezo.android.database.MeetingsTable;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;

/**
 * The user's meetings, pinned ones first.
 */
public class Meetings
{
	private final List<Meeting> mMeetings = new ArrayList<>();
	/** ids of the pinned meetings; its toString() is what the server stores */
	private final Set<String> mPinned = new TreeSet<>();

	public synchronized List<Meeting> getMeetingList() {
		return new ArrayList<>(mMeetings);
	}

	public synchronized int size() {
		return mMeetings.size();
	}

	public synchronized Meeting getMeetingById(String meetingId) {
		for (Meeting m : mMeetings)
			if (m.getMeetingId().equals(meetingId))
				return m;
		return null;
	}

	public synchronized Meeting getMeetingByJabberId(String jabberId) {
		for (Meeting m : mMeetings)
			if (m.hasChat() && m.getJabberId().equals(jabberId))
				return m;
		return null;
	}

	/** sorts again after a change: pinned first, then by start time */
	public synchronized void update() {
		Collections.sort(mMeetings, (a, b) -> a.isPinned() != b.isPinned() ? (a.isPinned() ? -1 : 1)
				: Long.compare(a.getStartTime(), b.getStartTime()));
	}

	public synchronized Set<String> getPinnedMeetings() {
		return new TreeSet<>(mPinned);
	}

	public synchronized void addPinnedMeeting(Meeting meeting) {
		mPinned.add(meeting.getMeetingId());
	}

	public synchronized void removePinnedMeeting(Meeting meeting) {
		mPinned.remove(meeting.getMeetingId());
	}

	/** takes the pinned set as stored on the server ("[id1, id2]") and pins those meetings */
	public void setPinnedMeetings(String pinned) {
		synchronized (this) {
			mPinned.clear();
			String list = pinned == null ? "" : pinned.replaceAll("[\\[\\]\\s]", "");
			if (!list.isEmpty())
				mPinned.addAll(Arrays.asList(list.split(",")));
			for (Meeting m : mMeetings)
				m.setPinned(mPinned.contains(m.getMeetingId()));
			update();
		}
		write();
		Data.onMeetingsChanged();
	}

	/** replaces the meetings with the PBX answer (items <meeting>), keeping the pinned flags */
	public void merge(ResponseDataList response) {
		synchronized (this) {
			List<Meeting> meetings = new ArrayList<>();
			for (ResponseData rd : response) {
				Meeting m = Meeting.fromResponse(rd);
				Meeting old = getMeetingById(m.getMeetingId());
				m.setPinned(mPinned.contains(m.getMeetingId()) || (old != null && old.isPinned()));
				if (old != null)
					m.setParticipants(old.getParticipants());
				meetings.add(m);
			}
			mMeetings.clear();
			mMeetings.addAll(meetings);
			update();
		}
		write();
		Data.onMeetingsChanged();
	}

	/** takes out a meeting the PBX has deleted */
	public void remove(String meetingId) {
		synchronized (this) {
			mMeetings.remove(getMeetingById(meetingId));
		}
		write();
		Data.onMeetingsChanged();
	}

	/** the meeting's chat room as the PBX made it, on the given meeting and the stored one */
	public void setJabberId(Meeting meeting, String jabberId) {
		meeting.setJabberId(jabberId);
		Meeting stored = getMeetingById(meeting.getMeetingId());
		if (stored != null)
			stored.setJabberId(jabberId);
		write();
		Data.onMeetingsChanged();
	}

	/** sets the participants of a meeting from the PBX answer (items <participant>) */
	public void mergeParticipants(String meetingId, ResponseDataList response) {
		Meeting meeting = getMeetingById(meetingId);
		if (meeting == null)
			return;
		List<ConferenceParticipant> participants = new ArrayList<>();
		for (ResponseData rd : response)
			participants.add(ConferenceParticipant.fromResponse(rd));
		meeting.setParticipants(participants);
		Data.fire(l -> l.onMeetingChange(meeting));
	}

	/** stores the meetings in the user's database, table meetings */
	void write() {
		SQLiteDatabase db = Data.getUserDatabase();
		if (db == null)
			return;
		db.beginTransaction();
		try {
			db.delete(MeetingsTable.TABLE_NAME, null, null);
			for (Meeting m : getMeetingList())
				db.insert(MeetingsTable.TABLE_NAME, null, m.toValues());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	static Meetings read() {
		Meetings meetings = new Meetings();
		SQLiteDatabase db = Data.getUserDatabase();
		if (db == null)
			return meetings;
		try (Cursor c = db.query(MeetingsTable.TABLE_NAME, null, null, null, null, null, null)) {
			while (c.moveToNext()) {
				Meeting m = Meeting.fromCursor(c);
				meetings.mMeetings.add(m);
				if (m.isPinned())
					meetings.mPinned.add(m.getMeetingId());
			}
		}
		meetings.update();
		return meetings;
	}
}
