/*
 * Holds the message list as CallLog entries, loaded from and saved to the "ums" store and replaced
 * as a whole by each PBX answer. Reads return copies, and every change is reported to listeners
 * through onUmsChange.
 */
package quatezo.android.datamodel;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;

/**
 * The unified messaging store: voicemails, faxes and recordings on the PBX.
 */
public class UmsMessages
{
	private static final String STORE = "ums";
	private final List<CallLog> mMessages = new ArrayList<>();

	public synchronized List<CallLog> getList() {
		// A copy, so callers can iterate while the list is being replaced.
		return new ArrayList<>(mMessages);
	}

	public void read() {
		// The store is read before the lock is taken; the lock is held only while the list is
		// refilled.
		JSONArray messages = Data.load(STORE);
		synchronized (this) {
			mMessages.clear();
			for (int i = 0; i < messages.length(); i++)
				mMessages.add(CallLog.fromJson(messages.optJSONObject(i)));
		}
		Data.fire(DataListener::onUmsChange);
	}

	public void write() {
		JSONArray messages = new JSONArray();
		try {
			// Serialises a copy without holding the lock; a JSONException stops the loop, and the
			// entries added so far are still saved.
			for (CallLog m : getList())
				messages.put(m.toJson());
		} catch (JSONException e) {
			ClientLog.e(UmsMessages.class.getSimpleName(), "write: " + e);
		}
		Data.save(STORE, messages);
	}

	public UmsMessages clear() {
		synchronized (this) {
			mMessages.clear();
		}
		Data.fire(DataListener::onUmsChange);
		return this;
	}

	/** replaces the messages with the PBX answer (items <message>, fields as CallLog) */
	public void merge(ResponseDataList response) {
		synchronized (this) {
			mMessages.clear();
			for (ResponseData rd : response)
				mMessages.add(CallLog.fromResponse(rd));
		}
		// Saved before listeners fire, so the store already matches the list they see.
		write();
		Data.fire(DataListener::onUmsChange);
	}
}
