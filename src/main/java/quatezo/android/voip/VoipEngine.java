/*
 * Owns the single engine instance and the calls map, keyed by cid and kept in insertion order. UI
 * requests go out through VoipPalEng. Stack events come back on the main thread as onIncomingCall,
 * onCallState and onCallReplaced; each one updates the CallConnection, tells the CallManager,
 * updates the notifications and refreshes the call screen. Map access is synchronized, and each
 * add or remove recomputes the static isCallPresent and hasMultipleCalls flags that other classes
 * read. endCall is the only place a call is removed for good, and it serves both a local hangup
 * and a remote end.
 */
package quatezo.android.voip;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.VoipInterface;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.notifications.DialerNotificationManager;
import quatezo.android.voip.CallConnection.CallDir;
import quatezo.android.voip.CallConnection.State;

/**
 * The VoIP engine: keeps the calls by cid, drives them through VoipPalEng and reports every
 * change to the CallManager, the call screen and the notifications. State changes run on the
 * main thread.
 */
public class VoipEngine {
	private static final String LOG_TAG = "VoipEngine";

	private static VoipEngine sInstance;

	/**
	 * Static so other classes can test for calls without the instance; updateFlags keeps both in
	 * step with mCalls, and destroy resets them.
	 */
	public static boolean isCallPresent = false;
	public static boolean hasMultipleCalls = false;
	// a GSM call is active: ring without speaker
	public static boolean mGsmActive = false;

	private final Context mContext;
	/**
	 * Bound to the main looper; VoipPalEng posts through it so monitor results are handled on the
	 * main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Insertion order decides which call getActiveCall, getConfCall and conferenceCalls pick when
	 * several qualify.
	 */
	private final LinkedHashMap<String, CallConnection> mCalls = new LinkedHashMap<String, CallConnection>();
	private final VoipPalEng mVoipPalEng;
	private final CallManager mCallManager;
	private CallScreenActivity mIncallScreen;

	/**
	 * Built on a thread with a looper: the Telecom call manager binds its handler to it.
	 */
	private VoipEngine(Context context) {
		mContext = context;
		mVoipPalEng = new VoipPalEng(this);
		Ringer.getRinger(context);
		mCallManager = CallManager.create(context);
	}

	static synchronized VoipEngine create(Context context) {
		if (sInstance == null) {
			ClientLog.i(LOG_TAG, "create");
			// Keeps the application context, so the engine, which outlives any one screen, does
			// not hold an activity.
			sInstance = new VoipEngine(context.getApplicationContext());
		}
		return sInstance;
	}

	static synchronized void destroy() {
		if (sInstance == null)
			return;
		ClientLog.i(LOG_TAG, "destroy");
		sInstance.mVoipPalEng.stopMonitorCalls();
		sInstance.mCallManager.destroy();
		if (Ringer.getRinger() != null)
			Ringer.getRinger().uninitialize();
		// The flags are static and outlive the instance, so they must be reset here by hand.
		isCallPresent = hasMultipleCalls = false;
		sInstance = null;
	}

	public static VoipEngine getInstance() {
		return sInstance;
	}

	/**
	 * The VoIP module for ModuleManager; available before the engine starts.
	 */
	public static VoipInterface getVoipInterface() {
		return VoipUtility.getVoipUtility();
	}

	void post(Runnable runnable) {
		mHandler.post(runnable);
	}

	public VoipPalEng getVoipPalEng() {
		return mVoipPalEng;
	}

	public CallManager getCallManager() {
		return mCallManager;
	}

	public Ringer getRinger() {
		return Ringer.getRinger(mContext);
	}

	synchronized CallConnection getCall(String cid) {
		return mCalls.get(cid);
	}

	public boolean callExists(String cid) {
		return getCall(cid) != null;
	}

	/**
	 * The call to display: a ringing call before all others, then one that is not on hold.
	 */
	public synchronized CallConnection getActiveCall() {
		// Example: calls A HOLDING, B CONNECTED, C HOLDING in that order give B; if all are held,
		// A is returned; a RINGING call is returned at once, wherever it is in the map.
		CallConnection active = null;
		for (CallConnection call : mCalls.values()) {
			if (call.mcallState == State.RINGING)
				return call;
			if (active == null || (active.mcallState == State.HOLDING && call.mcallState != State.HOLDING))
				active = call;
		}
		return active;
	}

	/**
	 * The other call of the local conference the given call is in.
	 */
	public synchronized CallConnection getConfCall(String cid) {
		for (CallConnection call : mCalls.values()) {
			// Returns the first other conference member in map order, so it assumes a conference
			// of two calls.
			if (!call.CID.equals(cid) && call.isInLocalConference)
				return call;
		}
		return null;
	}

	synchronized ArrayList<CallConnection> getCalls() {
		// A copy, so callers can iterate while events add or remove calls.
		return new ArrayList<CallConnection>(mCalls.values());
	}

	private synchronized void addCall(CallConnection call) {
		mCalls.put(call.CID, call);
		updateFlags();
	}

	private synchronized void removeCall(String cid) {
		mCalls.remove(cid);
		updateFlags();
	}

	private void updateFlags() {
		// Called only from the synchronized addCall and removeCall, so it runs under the engine's
		// lock.
		isCallPresent = !mCalls.isEmpty();
		hasMultipleCalls = mCalls.size() > 1;
	}

	/**
	 * A call from the UI; the call manager places it through Telecom or directly.
	 */
	public void placeCall(String number, boolean isVideo, String meetingId) {
		mCallManager.newOutgoingCall(number, isVideo, meetingId);
	}

	/**
	 * Without Telecom watching the GSM calls, a connected VoIP call goes on hold when a GSM call
	 * starts.
	 */
	public void onGsmCallActive(boolean active) {
		mGsmActive = active;
		CallConnection call = getActiveCall();
		// Only a CONNECTED call is held; a call that is held, dialing or ringing is left alone.
		if (active && call != null && call.mcallState == State.CONNECTED && !mCallManager.isGsmAware())
			holdCall(call.CID);
	}

	/**
	 * Places an outgoing call; the cid is made here and handed to the stack.
	 */
	public void startOutgoingCall(String number, String display, boolean showCallScreen, boolean isVideo, Conference conference) {
		ClientLog.i(LOG_TAG, "placeCall " + number + " video=" + isVideo + " conference=" + (conference != null));
		CallConnection call = new CallConnection();
		// The cid is a random UUID made before the stack sees the call, so the map and the call
		// manager can key it at once.
		call.CID = UUID.randomUUID().toString();
		call.mContactNumber = number;
		// An empty display name falls back to the dialed number.
		call.mContactName = display.isEmpty() ? number : display;
		call.setCallDir(CallDir.OUTGOING);
		call.setHasVideo(isVideo);
		call.setConference(conference);
		call.setCallState(State.DIALING);
		// Added before makeCall so the stack's first callState event finds the call in the map.
		addCall(call);
		mCallManager.updateCid(call.CID);
		mCallManager.setCallDialing(call.CID);
		getRinger().setCallMode();
		if (showCallScreen)
			creatIncallScreen(call.mContactName);
		// If the request cannot be handed to PAL, the call is ended through the normal path; a
		// refusal that comes later is handled by the listener in makeCall.
		if (!mVoipPalEng.makeCall(call))
			onCallState(call.CID, State.DISCONNECTED, "");
	}

	void onIncomingCall(CallConnection call) {
		ClientLog.i(LOG_TAG, "incoming call " + call.CID + " from " + call.mContactNumber);
		// Keeps the stack's own display name for the call manager before it is replaced by the
		// number or the contact name.
		String display = call.mContactName;
		if (call.mContactName.isEmpty())
			call.mContactName = call.mContactNumber;
		// A matching address-book contact overrides both the stack's name and the number fallback.
		Contact contact = Data.getAddressBook().getContactByNumber(call.mContactNumber);
		if (contact != null) {
			call.mContact = contact;
			call.mContactName = contact.getFullName();
		}
		call.setCallDir(CallDir.INCOMING);
		call.setCallState(State.RINGING);
		addCall(call);
		mCallManager.newIncomingCall(call.CID, display, call.mContactNumber);
		// the Telecom path rings when Telecom shows the call
		if (!(mCallManager instanceof CallManagerAndroidIntegrated))
			call.playRingtone(!mGsmActive);
		DialerNotificationManager.getInstance().showIncomingCallNotification(call, call.mContactNumber);
		refreshScreen();
	}

	void onCallState(String cid, State state, String reason) {
		CallConnection call = getCall(cid);
		if (call == null) {
			ClientLog.w(LOG_TAG, "onCallState " + state + " for unknown call " + cid);
			return;
		}
		State old = call.mcallState;
		switch (state) {
			case RINGING:
				// remote alerting of an outgoing call: it stays dialing
				break;
			case CONNECTED:
				call.setCallState(State.CONNECTED);
				// A resume only tells the call manager; stopping the ringer, routing and the call
				// audio mode happen only on the first connect.
				if (old == State.HOLDING) {
					mCallManager.unholdCall(cid);
				} else {
					call.stopRinging();
					getRinger().setRingerRoute();
					getRinger().setCallMode();
					mCallManager.setCallActive(cid);
				}
				DialerNotificationManager.getInstance().hideIncomingCallNotification();
				DialerNotificationManager.getInstance().showOngoingCallNotification(call);
				break;
			case HOLDING:
				call.setCallState(State.HOLDING);
				mCallManager.holdCall(cid);
				break;
			case DISCONNECTING:
			case DISCONNECTED:
				// A remote DISCONNECTING counts as a final end, and the call is removed at once.
				endCall(call, false);
				CallScreenActivity screen = mIncallScreen;
				// Closes the screen only after the last call; the return skips refreshScreen on a
				// screen that is closing.
				if (screen != null && !isCallPresent) {
					screen.updateCallScreenOnHangup(reason);
					screen.closeActivity();
					return;
				}
				break;
			default:
				// Other states, such as DIALING or ANSWERING, are stored as they arrive.
				call.setCallState(state);
		}
		refreshScreen();
	}

	void onCallReplaced(String oldCid, String newCid) {
		// The remove and the put run under one lock, so no reader sees the call under neither cid;
		// the call object and its state are kept.
		synchronized (this) {
			CallConnection call = mCalls.remove(oldCid);
			if (call == null)
				return;
			call.CID = newCid;
			mCalls.put(newCid, call);
		}
		mCallManager.transferCall(oldCid, newCid);
		refreshScreen();
	}

	/**
	 * Ignored for calls that are not ringing.
	 */
	public void answerCall(String cid) {
		CallConnection call = getCall(cid);
		// Only a RINGING call can be answered, which also drops a second answer once the state is
		// ANSWERING.
		if (call == null || call.mcallState != State.RINGING) {
			ClientLog.w(LOG_TAG, "answerCall: no ringing call " + cid);
			return;
		}
		call.stopRinging();
		DialerNotificationManager.getInstance().hideIncomingCallNotification();
		// Stays ANSWERING until the stack reports CONNECTED.
		call.setCallState(State.ANSWERING);
		getRinger().setCallMode();
		mVoipPalEng.answerCall(call);
		refreshScreen();
	}

	/**
	 * The call is gone when this returns, so isCallPresent tells the caller whether to close the
	 * screen.
	 */
	public void hungupCall(String cid) {
		CallConnection call = getCall(cid);
		if (call == null) {
			ClientLog.w(LOG_TAG, "hungupCall: unknown call " + cid);
			return;
		}
		call.setCallState(State.DISCONNECTING);
		// The call is removed right after the hangup is sent, without waiting for the stack; a
		// later callState for this cid takes the unknown-call branch of onCallState.
		mVoipPalEng.hangupCall(call);
		endCall(call, true);
		// Refreshes only while calls remain; when none are left, the caller closes the screen.
		if (isCallPresent)
			refreshScreen();
	}

	private void endCall(CallConnection call, boolean isLocal) {
		// Counts a missed call only when the remote side ends a call that is still ringing and was
		// not flagged as answered elsewhere; this reads the state before it is set to DISCONNECTED
		// below.
		if (!isLocal && call.mcallState == State.RINGING && !call.isAnsElsewhere)
			Data.getCallLogs().incrementLocalMissedCalls();
		call.stopRinging();
		call.setCallState(State.DISCONNECTED);
		removeCall(call.CID);
		// Takes the partner out of the local conference and resets its conference timer.
		if (call.isInLocalConference) {
			CallConnection other = getConfCall(call.CID);
			if (other != null)
				other.setInLocalConference(false);
		}
		mCallManager.setCallDisconnected(call.CID, isLocal);
		DialerNotificationManager.getInstance().hideIncomingCallNotification();
		// With calls left, the ongoing notification moves to the new active call; with none, it is
		// hidden, the speaker is turned off and vibration is turned back on.
		if (isCallPresent) {
			DialerNotificationManager.getInstance().showOngoingCallNotification(getActiveCall());
		} else {
			if (mIncallScreen != null)
				mIncallScreen.bEndCall = true;
			DialerNotificationManager.getInstance().hideOngoingCallNotification();
			getRinger().setSpeakermode(false);
			getRinger().setVibratorOnOff(true);
		}
		delayedQueryCallLogs();
	}

	public void holdCall(String cid) {
		CallConnection call = getCall(cid);
		if (call != null)
			mVoipPalEng.holdCall(call, true);
	}

	public void unHoldCall(String cid) {
		CallConnection call = getCall(cid);
		if (call != null)
			mVoipPalEng.holdCall(call, false);
	}

	public void sendToVoiceMail(String cid) {
		CallConnection call = getCall(cid);
		if (call != null)
			mVoipPalEng.deflectToVoicemail(call);
	}

	void sendDtmf(String cid, String digits) {
		CallConnection call = getCall(cid);
		if (call != null)
			mVoipPalEng.sendDtmf(call, digits);
	}

	void transferCall(String cid, String target) {
		CallConnection call = getCall(cid);
		if (call != null)
			mVoipPalEng.transferCall(call, target);
	}

	/**
	 * Joins the active call with the other call into a local conference.
	 */
	void conferenceCalls() {
		CallConnection active = getActiveCall();
		// Works on a copy and joins the first call that is not the active one, in map order; with
		// one call, nothing is sent.
		for (CallConnection call : getCalls()) {
			if (active != null && call != active) {
				mVoipPalEng.conferenceCalls(active, call);
				return;
			}
		}
	}

	public void setSpeakerOn(String cid, boolean on) {
		ClientLog.d(LOG_TAG, "setSpeakerOn " + cid + " " + on);
		getRinger().setSpeakermode(on);
	}

	public void setBtStatus(boolean on) {
		getRinger().connectBtHeadset(on);
		CallConnection call = getActiveCall();
		// Only the active call's handler is notified.
		if (call != null)
			call.notifyHandler(11);
	}

	public boolean isbtOn() {
		return getRinger().isBtOn();
	}

	/**
	 * The PBX writes the call log entry shortly after the call.
	 */
	public void delayedQueryCallLogs() {
		// Runs 3000 ms after it is posted, and queries only if the main activity and the PAL
		// service both exist then.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (MobileClientApp.sMainActivity != null && MobileClientApp.sPalService != null)
					MobileClientApp.sMainActivity.queryCallLogs();
			}
		}, 3000);
	}

	public void creatIncallScreen(String display) {
		ClientLog.i(LOG_TAG, "creatIncallScreen " + display);
		Intent intent = new Intent(mContext, CallScreenActivity.class);
		// NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP reuses
		// a call screen that is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);
	}

	public void setIncallScreenInstance(CallScreenActivity screen) {
		mIncallScreen = screen;
	}

	void refreshScreen() {
		// Copies the field so the null check and the call use the same screen.
		CallScreenActivity screen = mIncallScreen;
		if (screen != null)
			screen.UpdateIncallUI();
	}
}
