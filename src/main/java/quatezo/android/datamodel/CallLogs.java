/*
 * Holds call-history entries in one list kept newest first under the instance lock, plus a counter
 * of missed calls seen on the device but not yet in the PBX list. merge() folds in server entries
 * by id and read() rebuilds the list from the named store, optionally adding the Android call log;
 * both re-sort, and the timestamp helpers rely on that order. write() persists only the
 * non-Android entries, and each change notifies listeners through Data.fire after the lock is
 * released.
 */
package quatezo.android.datamodel;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;

/**
 * Call history, newest first: the PBX's entries, optionally with the Android call log.
 */
public class CallLogs
{
	private static final String LOG_TAG = CallLogs.class.getSimpleName();
	/** filters of getList, as UserInfo.getCallLogFilter() */
	public static final int FILTER_ALL = 0, FILTER_MISSED = 1, FILTER_INCOMING = 2, FILTER_OUTGOING = 3,
			FILTER_VOICEMAIL = 4, FILTER_FAX = 5, FILTER_RECORDING = 6, FILTER_QUEUE = 7;

	/**
	 * Key for Data.load and Data.save, given by the creator.
	 */
	private final String mStore;
	private final List<CallLog> mCallLogs = new ArrayList<>();
	/** calls missed on this device that the PBX's list does not hold yet */
	private int mLocalMissedCalls;

	CallLogs(String store) {
		mStore = store;
	}

	public synchronized int size() {
		return mCallLogs.size();
	}

	public synchronized List<CallLog> getList(int filter) {
		List<CallLog> list = new ArrayList<>();
		for (CallLog c : mCallLogs) {
			boolean call = CallLog.KIND_CALL.equals(c.mKind);
			// Missed relies on CallLog.isMissed, which also requires kind call; incoming and
			// outgoing count only kind call, so a voicemail never appears under incoming. The
			// queue filter keeps any entry with a non-empty queue, whatever its kind.
			if (filter == FILTER_ALL
					|| (filter == FILTER_MISSED && c.isMissed())
					|| (filter == FILTER_INCOMING && call && c.mIncoming)
					|| (filter == FILTER_OUTGOING && call && !c.mIncoming)
					|| (filter == FILTER_VOICEMAIL && CallLog.KIND_VOICEMAIL.equals(c.mKind))
					|| (filter == FILTER_FAX && CallLog.KIND_FAX.equals(c.mKind))
					|| (filter == FILTER_RECORDING && CallLog.KIND_RECORDING.equals(c.mKind))
					|| (filter == FILTER_QUEUE && !c.mQueue.isEmpty()))
				list.add(c);
		}
		return list;
	}

	public synchronized long newestTimestamp() {
		// Index 0 is the newest because every change re-sorts; an empty list gives 0.
		return mCallLogs.isEmpty() ? 0 : mCallLogs.get(0).mTimestamp;
	}

	public synchronized int getUnseenCount() {
		return getUnseenCountAfter(0);
	}

	public synchronized int getUnseenCountAfter(long timestamp) {
		// Device-only missed calls count whatever the timestamp. Example: 2 local missed calls and
		// unseen entries at 50 and 150, asked after 100, give 3.
		int count = mLocalMissedCalls;
		for (CallLog c : mCallLogs)
			if (c.isUnseen() && c.mTimestamp > timestamp)
				count++;
		return count;
	}

	private synchronized int countUnseen(String kind) {
		int count = 0;
		for (CallLog c : mCallLogs)
			if (c.isUnseen() && kind.equals(c.mKind))
				count++;
		return count;
	}

	private synchronized long newestUnseen(String kind) {
		for (CallLog c : mCallLogs)
			if (c.isUnseen() && (kind == null || kind.equals(c.mKind)))
				return c.mTimestamp;
		return 0;
	}

	public int getUnseenFaxCount() {
		return countUnseen(CallLog.KIND_FAX);
	}

	public int getUnseenVoicemailCount() {
		return countUnseen(CallLog.KIND_VOICEMAIL);
	}

	public long newestTimestampUnseen() {
		return newestUnseen(null);
	}

	public long newestTimestampFaxUnseen() {
		return newestUnseen(CallLog.KIND_FAX);
	}

	public long newestTimestampVoicemailUnseen() {
		return newestUnseen(CallLog.KIND_VOICEMAIL);
	}

	/** the newest unseen missed call */
	public synchronized CallLog getFirstUnseen() {
		for (CallLog c : mCallLogs)
			if (c.isUnseen() && c.isMissed())
				return c;
		return null;
	}

	public void incrementLocalMissedCalls() {
		synchronized (this) {
			mLocalMissedCalls++;
		}
		Data.fire(DataListener::onCallLogsChange);
	}

	public void setAllSeen() {
		synchronized (this) {
			// Every entry becomes seen and the device counter drops to zero, then the state is
			// persisted so it survives a restart.
			for (CallLog c : mCallLogs)
				c.mSeen = true;
			mLocalMissedCalls = 0;
		}
		write();
		Data.fire(DataListener::onCallLogsSeenChange);
	}

	/** adds or replaces the PBX's entries (items <calllog>) */
	public void merge(ResponseDataList response) {
		synchronized (this) {
			for (ResponseData rd : response) {
				CallLog c = CallLog.fromResponse(rd);
				// An entry with the same id is removed before the new one is added, so the
				// server's version wins and no id appears twice; each item costs a linear search.
				for (int i = 0; i < mCallLogs.size(); i++) {
					if (mCallLogs.get(i).mId.equals(c.mId)) {
						mCallLogs.remove(i);
						break;
					}
				}
				mCallLogs.add(c);
			}
			// Any non-empty answer clears the device counter, in line with the field's rule that
			// it counts only calls the PBX list lacks.
			if (!response.isEmpty())
				mLocalMissedCalls = 0;
			sort();
		}
		write();
		Data.fire(DataListener::onCallLogsChange);
	}

	private void sort() {
		// Descending by timestamp; Collections.sort is stable, so entries with equal timestamps
		// keep their order.
		Collections.sort(mCallLogs, (a, b) -> Long.compare(b.mTimestamp, a.mTimestamp));
	}

	void read(boolean withLocalCallLogs) {
		// The new list is built outside the lock and swapped in whole, replacing everything held
		// before; the local missed counter is left as it was.
		JSONArray callLogs = Data.load(mStore);
		List<CallLog> list = new ArrayList<>();
		for (int i = 0; i < callLogs.length(); i++)
			list.add(CallLog.fromJson(callLogs.optJSONObject(i)));
		if (withLocalCallLogs)
			list.addAll(readLocal());
		synchronized (this) {
			mCallLogs.clear();
			mCallLogs.addAll(list);
			sort();
		}
		Data.fire(DataListener::onCallLogsChange);
	}

	private static List<CallLog> readLocal() {
		List<CallLog> list = new ArrayList<>();
		String[] projection = { android.provider.CallLog.Calls._ID, android.provider.CallLog.Calls.NUMBER,
				android.provider.CallLog.Calls.CACHED_NAME, android.provider.CallLog.Calls.DATE,
				android.provider.CallLog.Calls.DURATION, android.provider.CallLog.Calls.TYPE };
		try (Cursor cursor = Data.getContext().getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,
				projection, null, null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				CallLog c = new CallLog();
				// Android ids take the local prefix to keep them apart from server ids when merge
				// compares ids.
				c.mId = Contact.LOCAL_PREFIX + cursor.getLong(0);
				c.mNumber = cursor.getString(1) == null ? "" : cursor.getString(1);
				c.mName = cursor.getString(2) == null ? "" : cursor.getString(2);
				c.mTimestamp = cursor.getLong(3);
				c.mDuration = cursor.getLong(4);
				int type = cursor.getInt(5);
				// Every type but outgoing counts as incoming and only missed counts as unanswered,
				// with the kind left as call, so isMissed works on these. Marked seen, they never
				// add to the unseen counts, and marked local, write() skips them.
				c.mIncoming = type != android.provider.CallLog.Calls.OUTGOING_TYPE;
				c.mAnswered = type != android.provider.CallLog.Calls.MISSED_TYPE;
				c.mSeen = true;
				c.mLocal = true;
				list.add(c);
			}
		} catch (SecurityException e) {
			// Without call-log permission the entries gathered so far are returned.
			ClientLog.w(LOG_TAG, "readLocal: " + e);
		}
		return list;
	}

	void write() {
		JSONArray callLogs = new JSONArray();
		synchronized (this) {
			try {
				// A JSONException ends the loop; the entries collected before it are still saved.
				for (CallLog c : mCallLogs)
					if (!c.mLocal)
						callLogs.put(c.toJson());
			} catch (JSONException e) {
				ClientLog.e(LOG_TAG, "write: " + e);
			}
		}
		Data.save(mStore, callLogs);
	}

	/**
	 * Clears memory only; the store keeps its contents until the next write.
	 */
	void clear() {
		synchronized (this) {
			mCallLogs.clear();
			mLocalMissedCalls = 0;
		}
		Data.fire(DataListener::onCallLogsChange);
	}
}
