/*
 * Places outgoing calls the way the persisted call mode asks and follows the device's GSM call
 * state for the VoIP engine. placeCall trims and records the number, then dispatches it: to the
 * VoIP engine, to server requests sent through palRequest for callback, callthrough and CTI, or to
 * a system ACTION_CALL intent once phone permission is granted. The GSM listener and
 * setPreviousCallStateToDefault share mPreviousCallState and the static VoipEngine.mGsmActive
 * flag. registerCallStateListener installs at most one listener per instance, and getInstance
 * hands out the single instance.
 */
package quatezo.android.dialer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import quatezo.android.app.ClientLog;
import quatezo.android.app.DialerInterface;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.GSMCalls;
import quatezo.android.datamodel.Meeting;
import quatezo.android.util.Utilities;
import quatezo.android.voip.VoipEngine;
import quatezo.android.voip.VoipPalEng;
import quatezo.android.voip.VoipUtility;

/**
 * The dialer module (ModuleManager.getDialerInterface()): places calls in the user's call mode
 * and watches the GSM calls of the device.
 */
public class DialerUtility implements DialerInterface {
	private static final String LOG_TAG = "DialerUtility";

	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static DialerUtility sInstance;

	/**
	 * Last GSM state the listener saw; starting at IDLE means the first non-idle report counts as
	 * a change.
	 */
	private int mPreviousCallState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Null until registerCallStateListener runs; once set, further registrations return early.
	 */
	private PhoneStateListener mPhoneStateListener;

	/**
	 * Synchronized so two threads asking at the same moment cannot create two instances.
	 */
	public static synchronized DialerUtility getInstance() {
		if (sInstance == null)
			sInstance = new DialerUtility();
		return sInstance;
	}

	public static boolean isVoIPCallModeActive() {
		return UserInfo.getCallMode() == UserInfo.CALLMODE_VOIP;
	}

	public static boolean isCSTACallModeActive() {
		return UserInfo.getCallMode() == UserInfo.CALLMODE_CTI;
	}

	/**
	 * The first call mode the server offers: VoIP, callback, callthrough, CTI, else direct call.
	 */
	public void setDefaultCallMode() {
		// Direct call is the fallback when none of the four features is offered; the order of
		// checks sets priority, so a server offering both CALL_BACK and CTI gets callback.
		int mode = UserInfo.CALLMODE_DIRECTCALL;
		if (ServerInfo.isServerFeatureAvailable("VOIP"))
			mode = UserInfo.CALLMODE_VOIP;
		else if (ServerInfo.isServerFeatureAvailable("CALL_BACK"))
			mode = UserInfo.CALLMODE_CALLBACK;
		else if (ServerInfo.isServerFeatureAvailable("CALL_THROUGH"))
			mode = UserInfo.CALLMODE_CALLTHROUGH;
		else if (ServerInfo.isServerFeatureAvailable("CTI"))
			mode = UserInfo.CALLMODE_CTI;
		ClientLog.i(LOG_TAG, "setDefaultCallMode " + mode);
		UserInfo.setCallMode(mode);
		UserInfo.makePersistant();
	}

	/**
	 * Clears both the listener's memory and the engine flag, so the next non-idle report is again
	 * seen as a change and forwarded.
	 */
	public void setPreviousCallStateToDefault() {
		mPreviousCallState = TelephonyManager.CALL_STATE_IDLE;
		VoipEngine.mGsmActive = false;
	}

	@Override
	public void placeCall(String number, boolean isVideo) {
		// Trimming before the empty check means input of only spaces places no call.
		number = number.trim();
		ClientLog.i(LOG_TAG, "placeCall " + number + " mode=" + UserInfo.getCallMode());
		if (number.isEmpty())
			return;
		// Recorded for every non-empty number, before and whatever the outcome of the
		// mode-specific dialing.
		UserInfo.setLastDialedNumber(number);
		UserInfo.makePersistant();
		Context context = MobileClientApp.getInstance();
		switch (UserInfo.getCallMode()) {
			case UserInfo.CALLMODE_VOIP:
				// The call module is started before the engine places the call; ordinary calls
				// pass an empty third argument, where placeConferenceCall passes a meeting id.
				VoipUtility.getVoipUtility().startCallModule();
				VoipEngine.getInstance().placeCall(number, isVideo, "");
				break;
			case UserInfo.CALLMODE_CALLBACK:
			case UserInfo.CALLMODE_CALLBACK_DTMF:
				// The request carries the dialed number and the user's chosen callback number; the
				// call screen opens even when palRequest had no service to send to.
				palRequest("makeCallback", VoipPalEng.tag("number", number) + VoipPalEng.tag("callbackNumber", getCallbackNumber()));
				VoipUtility.startCallScreenActivity(context, UserInfo.getCallMode() == UserInfo.CALLMODE_CALLBACK
						? CallMode.Type.CALLBACK : CallMode.Type.CALLBACK_DTMF, number);
				break;
			case UserInfo.CALLMODE_CALLTHROUGH:
			case UserInfo.CALLMODE_CALLTHROUGH_DTMF:
				palRequest("makeCallthrough", VoipPalEng.tag("number", number));
				// The mode is read again to tell the plain and DTMF variants apart for the call
				// screen.
				VoipUtility.startCallScreenActivity(context, UserInfo.getCallMode() == UserInfo.CALLMODE_CALLTHROUGH
						? CallMode.Type.CALLTHROUGH : CallMode.Type.CALLTHROUGH_DTMF, number);
				break;
			case UserInfo.CALLMODE_CTI:
				// CTI sends only the request and opens no call screen here.
				palRequest("makeCall", "<stack>CSTA</stack>" + VoipPalEng.tag("number", number));
				break;
			case UserInfo.CALLMODE_DIRECTCALL:
				placeGsmCall(number);
				break;
			// Unknown modes place nothing and show the call screen with the INVALID type.
			default:
				VoipUtility.startCallScreenActivity(context, CallMode.Type.INVALID, number);
		}
	}

	private static void palRequest(String method, String parameters) {
		// Without a service the request is only logged; callers get no signal that it was dropped.
		if (MobileClientApp.sPalService == null) {
			ClientLog.e(LOG_TAG, method + ": no PalService");
			return;
		}
		MobileClientApp.sPalService.palInvoke(method, parameters, null);
	}

	private static String getCallbackNumber() {
		// The default branch covers the business phone and any callback type not listed.
		switch (UserInfo.getCallbackType()) {
			case UserInfo.CALLBACK_MOBILEPHONE:
				return UserInfo.getMobileNumber();
			case UserInfo.CALLBACK_MOBILEPHONE2:
				return UserInfo.getMobileNumber2();
			case UserInfo.CALLBACK_CUSTOM:
				return UserInfo.getCallbackCustomNumber();
			default:
				return UserInfo.getBusinessPhone();
		}
	}

	private static void placeGsmCall(final String number) {
		// The call is started only from onPermissionGranted, after the phone permission is
		// available.
		Permissions.requestPhone(MobileClientApp.sMainActivity, new Permissions.ResultListener() {
			@Override
			public void onPermissionGranted(String[] permissions) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
				// NEW_TASK is needed because the activity is started from the application context,
				// not from an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MobileClientApp.getInstance().startActivity(intent);
			}
		});
	}

	/**
	 * Meetings are joined over VoIP only.
	 */
	@Override
	public void placeConferenceCall(Conference conference) {
		Meeting meeting = conference.getMeeting();
		ClientLog.i(LOG_TAG, "placeConferenceCall " + meeting.getMeetingId());
		// Meetings are refused with a toast unless VoIP is the active mode.
		if (!isVoIPCallModeActive()) {
			Utilities.showToast(R.string.voip_module_not_registered_err_text);
			return;
		}
		VoipUtility.getVoipUtility().startCallModule();
		// The meeting's unique name is dialed like a number, audio only, with the meeting id as
		// third argument.
		VoipEngine.getInstance().placeCall(meeting.getUniqueName(), false, meeting.getMeetingId());
	}

	/**
	 * Cancels a callback or callthrough in progress.
	 */
	@Override
	public void cancelCall() {
		palRequest("cancelCallback", "");
	}

	@Override
	public void registerCallStateListener() {
		if (mPhoneStateListener != null)
			return;
		TelephonyManager tm = (TelephonyManager) MobileClientApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String phoneNumber) {
				ClientLog.i(LOG_TAG, "GSM call state " + mPreviousCallState + " -> " + state);
				// Only real changes are forwarded: IDLE to RINGING sets mGsmActive true; RINGING
				// to OFFHOOK keeps it true but still calls onGsmCallActive(true) again.
				if (state != mPreviousCallState) {
					mPreviousCallState = state;
					VoipEngine.mGsmActive = state != TelephonyManager.CALL_STATE_IDLE;
					// The engine may not exist yet; the static flag is updated either way.
					if (VoipEngine.getInstance() != null)
						VoipEngine.getInstance().onGsmCallActive(VoipEngine.mGsmActive);
				}
			}
		};
		try {
			// listen can throw SecurityException when the phone-state permission is missing; it is
			// logged.
			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			ClientLog.e(LOG_TAG, "registerCallStateListener: " + e.getMessage());
		}
	}

	public void doGSMTransfer(GSMCalls.Call call, String target) {
		ClientLog.i(LOG_TAG, "doGSMTransfer " + call.getCallId() + " to " + target);
		// The request names the call by its id and the transfer target.
		palRequest("transferGSMCall", VoipPalEng.tag("callId", call.getCallId()) + VoipPalEng.tag("target", target));
	}

	public void doGSMConnect(GSMCalls.Call call1, GSMCalls.Call call2) {
		ClientLog.i(LOG_TAG, "doGSMConnect " + call1.getCallId() + " + " + call2.getCallId());
		// The two calls go as callId and callId2.
		palRequest("connectGSMCalls", VoipPalEng.tag("callId", call1.getCallId()) + VoipPalEng.tag("callId2", call2.getCallId()));
	}
}
