/*
 * Holds the user's cellular calls as reported by the PBX and lets callers find the call pending
 * transfer or those pending connect. merge replaces the whole list from a PBX answer and then
 * fires onGSMCallsChange. Every access goes through the instance lock, and the event is fired
 * after the lock is released.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.necxtcom.R;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;

/**
 * The user's cellular calls as the PBX monitors them, for transfer and connect.
 */
public class GSMCalls
{
	/**
	 * One immutable call snapshot. A status change arrives as a new Call built by the next merge.
	 */
	public static class Call
	{
		public enum Status
		{
			ACTIVE(R.string.gsm_call_status_active),
			HELD(R.string.gsm_call_status_held),
			TRANSFER_PENDING(R.string.gsm_call_status_transfer_pending),
			CONNECT_PENDING(R.string.gsm_call_status_connect_pending),
			SUCCESS(R.string.gsm_call_status_success),
			FAILED(R.string.gsm_call_status_failed);

			/**
			 * String resource id of the status label, returned by getLocalizedStatusId.
			 */
			final int labelId;

			Status(int labelId) {
				this.labelId = labelId;
			}
		}

		private final String mCallId;
		private final String mName;
		private final String mNumber;
		private final Status mStatus;

		/** a <call> of the PBX: id, name, number, status (a Status name) */
		Call(ResponseData rd) {
			mCallId = rd.getValue("id");
			mName = rd.getValue("name");
			mNumber = rd.getValue("number");
			// ACTIVE is the default. A status that matches no Status name, ignoring case, stays
			// ACTIVE; for example, "held" gives HELD and "ringing" gives ACTIVE.
			Status status = Status.ACTIVE;
			for (Status s : Status.values())
				if (s.name().equalsIgnoreCase(rd.getValue("status")))
					status = s;
			mStatus = status;
		}

		public String getCallId() {
			return mCallId;
		}

		public String getNameOrNumber() {
			return mName.isEmpty() ? mNumber : mName;
		}

		public Status getStatus() {
			return mStatus;
		}

		public int getLocalizedStatusId() {
			return mStatus.labelId;
		}
	}

	private final List<Call> mCalls = new ArrayList<>();

	public synchronized int size() {
		return mCalls.size();
	}

	public synchronized Call getCallByPos(int pos) {
		// An out-of-range position returns null instead of throwing, so list adapters can ask
		// freely.
		return pos >= 0 && pos < mCalls.size() ? mCalls.get(pos) : null;
	}

	public synchronized Call getCallById(String callId) {
		for (Call c : mCalls)
			if (c.mCallId.equals(callId))
				return c;
		return null;
	}

	/**
	 * Returns the first call in PBX order with TRANSFER_PENDING, or null.
	 */
	public synchronized Call getCallPendingTransfer() {
		for (Call c : mCalls)
			if (c.mStatus == Call.Status.TRANSFER_PENDING)
				return c;
		return null;
	}

	/**
	 * Returns a new list, possibly empty, of every call with CONNECT_PENDING.
	 */
	public synchronized List<Call> getCallListPendingConnect() {
		List<Call> list = new ArrayList<>();
		for (Call c : mCalls)
			if (c.mStatus == Call.Status.CONNECT_PENDING)
				list.add(c);
		return list;
	}

	/** replaces the calls with the PBX answer (items <call>) */
	public void merge(ResponseDataList response) {
		// A full replace: calls missing from the answer disappear. An empty answer empties the
		// list.
		synchronized (this) {
			mCalls.clear();
			for (ResponseData rd : response)
				mCalls.add(new Call(rd));
		}
		Data.fire(DataListener::onGSMCallsChange);
	}
}
