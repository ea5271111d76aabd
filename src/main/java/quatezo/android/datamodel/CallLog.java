package quatezo.android.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

import quatezo.android.service.ResponseData;

/**
 * One entry of the call history, a voicemail, fax or recording included.
 */
public class CallLog
{
	public static final String KIND_CALL = "call";
	public static final String KIND_VOICEMAIL = "voicemail";
	public static final String KIND_FAX = "fax";
	public static final String KIND_RECORDING = "recording";

	String mId;
	long mTimestamp;
	String mNumber = "";
	String mName = "";
	boolean mIncoming;
	boolean mAnswered;
	String mKind = KIND_CALL;
	/** the call queue (ACD) the call came through, "" if none */
	String mQueue = "";
	long mDuration;
	boolean mSeen;
	/** from the Android call log */
	boolean mLocal;

	/** a <calllog> or UMS <message> of the PBX: id, timestamp (epoch ms), number, name, direction (in|out), answered, kind, queue, duration, seen */
	static CallLog fromResponse(ResponseData rd) {
		CallLog c = new CallLog();
		c.mId = rd.getValue("id");
		c.mTimestamp = parseLong(rd.getValue("timestamp"));
		c.mNumber = rd.getValue("number");
		c.mName = rd.getValue("name");
		c.mIncoming = !"out".equals(rd.getValue("direction"));
		c.mAnswered = "true".equals(rd.getValue("answered"));
		if (!rd.getValue("kind").isEmpty())
			c.mKind = rd.getValue("kind");
		c.mQueue = rd.getValue("queue");
		c.mDuration = parseLong(rd.getValue("duration"));
		c.mSeen = "true".equals(rd.getValue("seen"));
		return c;
	}

	private static long parseLong(String s) {
		return s.matches("[0-9]+") ? Long.parseLong(s) : 0;
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("id", mId).put("timestamp", mTimestamp).put("number", mNumber)
				.put("name", mName).put("incoming", mIncoming).put("answered", mAnswered).put("kind", mKind)
				.put("queue", mQueue).put("duration", mDuration).put("seen", mSeen);
	}

	static CallLog fromJson(JSONObject json) {
		CallLog c = new CallLog();
		c.mId = json.optString("id");
		c.mTimestamp = json.optLong("timestamp");
		c.mNumber = json.optString("number");
		c.mName = json.optString("name");
		c.mIncoming = json.optBoolean("incoming");
		c.mAnswered = json.optBoolean("answered");
		c.mKind = json.optString("kind", KIND_CALL);
		c.mQueue = json.optString("queue");
		c.mDuration = json.optLong("duration");
		c.mSeen = json.optBoolean("seen");
		return c;
	}

	/** the stored name, else the address book's, else the number */
	public String getContactName() {
		if (!mName.isEmpty())
			return mName;
		Contact c = Data.getAddressBook().getContactByNumber(mNumber);
		return c != null ? c.getFullName() : mNumber;
	}

	public String getNumber() {
		return mNumber;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public boolean isMissed() {
		return KIND_CALL.equals(mKind) && mIncoming && !mAnswered;
	}

	boolean isUnseen() {
		return !mSeen && (isMissed() || KIND_VOICEMAIL.equals(mKind) || KIND_FAX.equals(mKind));
	}
}
