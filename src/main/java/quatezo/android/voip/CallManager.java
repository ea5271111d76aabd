/*
 * Base of the bridges that mirror the engine's call lifecycle to the platform. The engine calls
 * these hooks, keyed by cid, for each new, dialing, ringing, active, held, replaced and ended
 * call. Each hook here only logs, so a subclass with no platform work for an event can leave it as
 * is. create picks the Telecom-integrated subclass only when the user setting allows it and the
 * device runs API 26 or later, and the standalone one otherwise. isGsmAware is the one method each
 * subclass must supply.
 */
package quatezo.android.voip;

import android.content.Context;
import android.os.Build;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;

/**
 * Keeps the platform's view of the engine calls in step. The base only logs; the subclasses
 * call super first and then do their own work.
 */
public abstract class CallManager {
	private static final String LOG_TAG = "CallManager";

	protected Context mContext;

	CallManager(Context context) {
		mContext = context;
	}

	/**
	 * Telecom integration needs the self-managed phone account of API 26.
	 */
	static CallManager create(Context context) {
		if (UserInfo.useCallManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return new CallManagerAndroidIntegrated(context);
		return new CallManagerStandalone(context);
	}

	public void destroy() {
		ClientLog.d(LOG_TAG, "destroy");
	}

	void newOutgoingCall(String number, boolean isVideo, String meetingId) {
		ClientLog.d(LOG_TAG, "newOutgoingCall " + number);
	}

	void updateCid(String cid) {
		ClientLog.d(LOG_TAG, "updateCid " + cid);
	}

	void newIncomingCall(String cid, String display, String number) {
		ClientLog.d(LOG_TAG, "newIncomingCall cid=" + cid + " number=" + number);
	}

	void setCallActive(String cid) {
		ClientLog.d(LOG_TAG, "setCallActive " + cid);
	}

	void setCallDialing(String cid) {
		ClientLog.d(LOG_TAG, "setCallDialing " + cid);
	}

	void setCallRinging(String cid) {
		ClientLog.d(LOG_TAG, "setCallRinging " + cid);
	}

	void holdCall(String cid) {
		ClientLog.d(LOG_TAG, "holdCall " + cid);
	}

	void unholdCall(String cid) {
		ClientLog.d(LOG_TAG, "unholdCall " + cid);
	}

	void setCallDisconnected(String cid, boolean isLocal) {
		ClientLog.d(LOG_TAG, "setCallDisconnected " + cid + " isLocal=" + isLocal);
	}

	void transferCall(String oldCid, String newCid) {
		ClientLog.d(LOG_TAG, "transferCall " + oldCid + " -> " + newCid);
	}

	void setSpeaker(String cid, boolean speakerOn) {
		ClientLog.d(LOG_TAG, "setSpeaker " + cid + " " + speakerOn);
	}

	/**
	 * When this returns false, the engine holds a connected VoIP call itself once a GSM call
	 * becomes active.
	 */
	abstract boolean isGsmAware();
}
