/*
 * Holds the per-call state that the engine, the call screen and the notifications read: identity,
 * direction, stack type, state, video and conference data, and timers. setCallState records the
 * previous state and stamps the connect time on the first CONNECTED. While the call is CONNECTED
 * or HOLDING, it runs a one-second tick that posts to the handler given by setTimerHandler. Call,
 * local-conference and recording times are stored as elapsedRealtime stamps, where 0 means not
 * started, and since formats them as elapsed text. Ringer control goes through the Ringer
 * singleton, which is checked for null before use.
 */
package quatezo.android.voip;

import android.media.RingtoneManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.util.HashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.voip.VoipPalEng.CallInfo3rdParty;

/**
 * One call of the engine (or the local callback/callthrough call of the call screen).
 */
public class CallConnection {
	private static final String LOG_TAG = "CallConnection";

	public enum State { DIALING, RINGING, ANSWERING, CONNECTED, HOLDING, DISCONNECTING, DISCONNECTED }

	public enum CallDir { OUTGOING, INCOMING }

	public enum CallType { VOIP, CSTA, CALLBACK }

	/**
	 * Keys the call in the engine's map and in every stack request; onCallReplaced can change it.
	 */
	public String CID = "";
	public String mContactNumber = "";
	public String mContactName = "";
	public Contact mContact;
	/**
	 * Null until the first setCallState; prevState holds the state before the latest change.
	 */
	public State mcallState;
	public State prevState;
	public CallDir mcallDir;
	public CallType mCallType = CallType.VOIP;
	// call time as shown in the ongoing-call notification
	public String mCalltime = "";
	public boolean isInLocalConference;
	public boolean isAnsElsewhere;
	public boolean isHandoverPending;
	public boolean answeredWithVideo;
	public boolean isReceivingVideo;
	/**
	 * Width then height of the received video, as set by the video event; 0 when the event carries
	 * no number.
	 */
	public int[] mVideoRxSize = new int[2];
	public int videoWindowId = -1;
	public String videoPerceivedState = "";
	public int screenShareWindowId = -1;
	public String screenSharePerceivedState = "";
	public CallInfo3rdParty callInfo1;
	public CallInfo3rdParty callInfo2;
	public String dtmfDigitsReceived = "";

	String mForwardInfo = "";
	String mCallQueueInfo = "";
	String mVideoPayload = "";
	private Conference mConference;
	private boolean mHasVideo;
	private boolean mMute;
	// hold state last requested by the UI
	private boolean mCallHold;
	/**
	 * Set only once, so the call time keeps counting across hold and resume.
	 */
	private long mConnectTime;
	private long mConfTime;
	private long mRecordTime;
	private Handler mHandler;

	// sends a tick to the call screen every second while the call is connected or held
	private final Runnable mTick = new Runnable() {
		public void run() {
			// Copies the handler so the null check and the two uses below see the same handler.
			Handler handler = mHandler;
			// The tick stops rescheduling itself once the call leaves CONNECTED and HOLDING, or
			// once the handler is cleared.
			if (handler == null || !isConnected())
				return;
			mCalltime = getTime();
			// What 0 is sent right after mCalltime gets its new value.
			handler.sendEmptyMessage(0);
			handler.postDelayed(this, 1000);
		}
	};

	public void setCallDir(CallDir dir) {
		mcallDir = dir;
	}

	public void setCallState(State state) {
		ClientLog.d(LOG_TAG, "setCallState cid=" + CID + " " + mcallState + " -> " + state);
		prevState = mcallState;
		mcallState = state;
		// Only the first CONNECTED stamps the time, so a held call that resumes still counts from
		// its first connect.
		if (state == State.CONNECTED && mConnectTime == 0)
			mConnectTime = SystemClock.elapsedRealtime();
		// startTimer removes any pending tick before it posts, so calling it on every state change
		// never leaves two ticks running.
		if (isConnected())
			startTimer();
	}

	public void setTimerHandler(Handler handler) {
		// Removes the tick from the old handler so it stops posting there once the handler is
		// replaced.
		if (mHandler != null)
			mHandler.removeCallbacks(mTick);
		mHandler = handler;
		startTimer();
	}

	public boolean isCallHandlerAvaialable() {
		return mHandler != null;
	}

	private void startTimer() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mTick);
			mHandler.post(mTick);
		}
	}

	void notifyHandler(int what) {
		if (mHandler != null)
			mHandler.sendEmptyMessage(what);
	}

	private static String since(long start) {
		// Example: a start of 10,000 ms and a current time of 75,000 ms give 65 seconds, formatted
		// as "01:05"; a start of 0 gives "00:00".
		return start == 0 ? "00:00" : DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - start) / 1000);
	}

	public String getTime() {
		return since(mConnectTime);
	}

	public String getConfTime() {
		return since(mConfTime);
	}

	void setInLocalConference(boolean inConference) {
		isInLocalConference = inConference;
		// Joining restarts the conference timer; leaving sets it to 0, so getConfTime shows 00:00.
		mConfTime = inConference ? SystemClock.elapsedRealtime() : 0;
	}

	public boolean isRecording() {
		return mRecordTime != 0;
	}

	public String getRecordingTime() {
		return since(mRecordTime);
	}

	void setRecording(boolean recording) {
		mRecordTime = recording ? SystemClock.elapsedRealtime() : 0;
	}

	public String getForwardInfo() {
		return mForwardInfo;
	}

	public String getCallQueueInfo() {
		return mCallQueueInfo;
	}

	public boolean isConference() {
		return mConference != null;
	}

	public Conference getConference() {
		return mConference;
	}

	void setConference(Conference conference) {
		mConference = conference;
	}

	public boolean isConnected() {
		return mcallState == State.CONNECTED || mcallState == State.HOLDING;
	}

	public boolean hasVideo() {
		return mHasVideo;
	}

	public void setHasVideo(boolean hasVideo) {
		mHasVideo = hasVideo;
	}

	public String getVideoPayloadString() {
		return mVideoPayload;
	}

	public boolean isMute() {
		return mMute;
	}

	public void setMuteUnMute() {
		// Flips the flag that isMute and the mute button show, and passes it to the ringer when
		// one exists.
		mMute = !mMute;
		if (Ringer.getRinger() != null)
			Ringer.getRinger().setMute(mMute);
	}

	/**
	 * Toggles hold: a held call is resumed, a connected one is held.
	 */
	public void holdUnHoldbyUI() {
		VoipEngine engine = VoipEngine.getInstance();
		if (engine == null)
			return;
		// Any other state, such as DIALING or RINGING, is ignored; mcallState changes only when
		// the stack reports back.
		if (mcallState == State.HOLDING)
			engine.unHoldCall(CID);
		else if (mcallState == State.CONNECTED)
			engine.holdCall(CID);
	}

	public void setCallHold(boolean onHold) {
		mCallHold = onHold;
	}

	public void setRingerSilence() {
		if (Ringer.getRinger() != null)
			Ringer.getRinger().setRingerSilence();
	}

	/**
	 * Rings with the ringtone, or with the call-waiting tone while another call exists or the
	 * speaker must stay off (GSM call active).
	 */
	public void playRingtone(boolean speakerOn) {
		// Precondition: the engine must exist, as getInstance is used here without a null check.
		Ringer ringer = VoipEngine.getInstance().getRinger();
		ringer.setCustomRingtoneUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		// Rings on the speaker only when asked and when this is the only call; while a second call
		// exists, ring(false) is used.
		ringer.ring(speakerOn && !VoipEngine.hasMultipleCalls);
	}

	public void stopRinging() {
		if (Ringer.getRinger() != null)
			Ringer.getRinger().stopRing();
	}

	/**
	 * The numbers the caller can be reached at, by number type; the calling number when the
	 * caller is no known contact.
	 */
	public HashMap<String, String> getPhoneNumbers() {
		HashMap<String, String> numbers = new HashMap<String, String>();
		if (mContact != null) {
			// The keys are the number type's display string, so of two numbers with the same type
			// only the last one is kept.
			for (PhoneNumber number : mContact.getPhoneNumbers())
				numbers.put(number.getLanguageString(), number.getNumber());
		} else if (mContactNumber.length() > 0) {
			// For an unknown caller the display name is the key for its single number.
			numbers.put(mContactName, mContactNumber);
		}
		return numbers;
	}
}
