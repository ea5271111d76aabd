/*
 * Turns engine actions into PAL requests and PAL monitor events into engine calls. Each request
 * starts with a stack element and, for a call, its callId. Parameters are small XML elements built
 * by tag, and replies are read with field, which does a plain string search instead of XML
 * parsing. The VOIP and CSTA monitor transactions share one listener that posts each result to the
 * engine's main-thread handler, and the transaction id tells the two stacks apart. A monitor id of
 * -1 means that monitor is not running.
 */
package quatezo.android.voip;

import android.view.Gravity;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.service.PalService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.voip.CallConnection.CallType;
import quatezo.android.voip.CallConnection.State;

/**
 * PAL binding of the VoIP engine: call control goes out as PAL transactions for the VOIP (or
 * CSTA) stack, the call events come back on the long-lived monitor transactions.
 */
public class VoipPalEng {
	private static final String LOG_TAG = "VoipPalEng";

	/**
	 * A third-party info line of a call. A color of -1 leaves the view's color unchanged.
	 */
	public static class CallInfo3rdParty {
		public String text = "";
		public boolean text_bold;
		public boolean text_italic;
		public boolean text_underline;
		/**
		 * Replaced by the gravity element when it parses as an int.
		 */
		public int text_gravity = Gravity.CENTER_HORIZONTAL;
		public int text_color = -1;
		public int text_bgcolor = -1;
	}

	private final VoipEngine mEngine;
	/**
	 * volatile, so a write on one thread is seen when onMonitorResult reads the ids on the main
	 * thread.
	 */
	private volatile long mMonitorId = -1;
	private volatile long mCstaMonitorId = -1;

	private final PalServiceListener mMonitorListener = new PalServiceListener() {
		@Override
		public void onPalResult(final long transId, final String document) {
			// Posting moves each result onto the main thread, where the engine changes call state.
			mEngine.post(new Runnable() {
				public void run() {
					onMonitorResult(transId, document);
				}
			});
		}
	};

	VoipPalEng(VoipEngine engine) {
		mEngine = engine;
	}

	private static long invoke(String method, String stack, String parameters, PalServiceListener listener) {
		PalService pal = MobileClientApp.sPalService;
		if (pal == null) {
			ClientLog.e(LOG_TAG, method + ": no PalService");
			// -1 fails the callers' >= 0 checks, so a missing service counts as a failed request.
			return -1;
		}
		// Example: invoke("hangupCall", "VOIP", "<callId>x</callId>", null) sends
		// "<stack>VOIP</stack><callId>x</callId>".
		return pal.palInvoke(method, "<stack>" + stack + "</stack>" + parameters, listener);
	}

	private static boolean callRequest(String method, CallConnection call, String parameters) {
		return callRequest(method, call, parameters, null);
	}

	private static boolean callRequest(String method, CallConnection call, String parameters, PalServiceListener listener) {
		// Only CSTA calls go to the CSTA stack; VOIP and CALLBACK calls both go to VOIP.
		String stack = call.mCallType == CallType.CSTA ? "CSTA" : "VOIP";
		// true only means the request was handed over; any result arrives later in the listener,
		// if one is given.
		return invoke(method, stack, tag("callId", call.CID) + parameters, listener) >= 0;
	}

	public static String tag(String name, String value) {
		// & is escaped first so the entities added after it are not escaped again; example:
		// tag("n", "a<b") gives "<n>a&lt;b</n>".
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	/**
	 * The unescaped text of the first element with this name, or "" if there is none.
	 */
	static String field(String document, String name) {
		// Example: field("<r><event>x</event></r>", "event") finds start 3, content from 3+5+2=10
		// and end 11, and returns "x"; a start tag with attributes is not matched.
		int start = document.indexOf("<" + name + ">");
		int end = start < 0 ? -1 : document.indexOf("</" + name + ">", start);
		if (end < 0)
			return "";
		// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
		return document.substring(start + name.length() + 2, end).replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	boolean startMonitorCalls() {
		// A second call keeps the running transaction; the result tells whether a monitor is
		// running.
		if (mMonitorId < 0)
			mMonitorId = invoke("monitorCalls", "VOIP", "", mMonitorListener);
		return mMonitorId >= 0;
	}

	public void stopMonitorCalls() {
		ClientLog.i(LOG_TAG, "stopMonitorCalls " + mMonitorId);
		if (mMonitorId < 0)
			return;
		// The stop request names the monitor's transaction id, and the id is cleared without
		// waiting for a reply.
		invoke("stopMonitorCalls", "VOIP", tag("transId", "" + mMonitorId), null);
		mMonitorId = -1;
		MobileClientApp.setVoIPRegistrationStatus(false);
	}

	boolean isMonitorStarted() {
		return mMonitorId >= 0;
	}

	void startCSTAMonitor() {
		// Started only once; a final result in onMonitorResult sets the id back to -1.
		if (mCstaMonitorId < 0)
			mCstaMonitorId = invoke("monitorCalls", "CSTA", "", mMonitorListener);
	}

	/**
	 * A call the stack refuses ends.
	 */
	boolean makeCall(final CallConnection call) {
		// A conference call adds its meeting id to the request.
		String meeting = call.isConference() ? tag("meetingId", call.getConference().getMeeting().getMeetingId()) : "";
		return callRequest("makeCall", call, tag("number", call.mContactNumber) + tag("video", "" + call.hasVideo()) + meeting,
				new PalServiceListener() {
					@Override
					public void onPalResult(long transId, String document) {
						// Any result other than SUCCESS, including a reply with no result element,
						// ends the call on the main thread.
						if (!field(document, "result").equals("SUCCESS"))
							mEngine.post(new Runnable() {
								public void run() {
									mEngine.onCallState(call.CID, State.DISCONNECTED, "");
								}
							});
					}
				});
	}

	void answerCall(CallConnection call) {
		callRequest("answerCall", call, tag("video", "" + call.answeredWithVideo));
	}

	void hangupCall(CallConnection call) {
		callRequest("hangupCall", call, "");
	}

	void holdCall(CallConnection call, boolean hold) {
		// Unhold is sent as retrieveCall.
		callRequest(hold ? "holdCall" : "retrieveCall", call, "");
	}

	void sendDtmf(CallConnection call, String digits) {
		callRequest("sendDtmf", call, tag("digits", digits));
	}

	void transferCall(CallConnection call, String target) {
		callRequest("transferCall", call, tag("target", target));
	}

	void deflectToVoicemail(CallConnection call) {
		callRequest("deflectToVoicemail", call, "");
	}

	void conferenceCalls(CallConnection call, CallConnection other) {
		callRequest("conferenceCalls", call, tag("otherCallId", other.CID));
	}

	void setNetworkStatus(boolean available) {
		invoke("setNetworkStatus", "VOIP", tag("available", "" + available), null);
	}

	void setMicrophoneLevel(int level) {
		invoke("setDeviceAudio", "VOIP", tag("microphoneLevel", "" + level), null);
	}

	void initHocis(boolean automatic) {
		invoke("initHocis", "VOIP", tag("automatic", "" + automatic), null);
	}

	void handoverToVoip() {
		invoke("handoverToVoip", "VOIP", "", null);
	}

	void putHocisEvent(int event) {
		invoke("hocisEvent", "VOIP", tag("event", "" + event), null);
	}

	/**
	 * Runs on the main thread. Events are non-final documents with an event element.
	 */
	private void onMonitorResult(long transId, String document) {
		String event = field(document, "event");
		ClientLog.d(LOG_TAG, "onMonitorResult " + transId + " event=" + event);
		// A document with no event element is either an intermediate reply, which is ignored, or
		// the end of a monitor.
		if (event.isEmpty()) {
			// a final result (or a plain-text error) ends the monitor
			if (!document.startsWith("<transaction") || document.startsWith("<transactionResult")) {
				// A final result for any other transaction id clears nothing.
				if (transId == mMonitorId) {
					mMonitorId = -1;
					MobileClientApp.setVoIPRegistrationStatus(false);
				} else if (transId == mCstaMonitorId) {
					mCstaMonitorId = -1;
					MobileClientApp.setCTIRegistrationStatus(false);
				}
			}
			return;
		}
		String cid = field(document, "callId");
		if (event.equals("registration")) {
			// parseBoolean gives true only for "true" in any case, so a missing element means not
			// registered.
			boolean registered = Boolean.parseBoolean(field(document, "registered"));
			// Only the CSTA monitor sets the CTI status; any other transaction id sets the VoIP
			// status.
			if (transId == mCstaMonitorId)
				MobileClientApp.setCTIRegistrationStatus(registered);
			else
				MobileClientApp.setVoIPRegistrationStatus(registered);
			return;
		}
		if (event.equals("incomingCall")) {
			CallConnection call = new CallConnection();
			call.CID = cid;
			call.mContactNumber = field(document, "number");
			call.mContactName = field(document, "display");
			// The monitor the call arrived on decides which stack its later requests go to.
			call.mCallType = transId == mCstaMonitorId ? CallType.CSTA : CallType.VOIP;
			call.setHasVideo(Boolean.parseBoolean(field(document, "video")));
			call.mForwardInfo = field(document, "forwardedFrom");
			call.mCallQueueInfo = field(document, "callQueue");
			mEngine.onIncomingCall(call);
			return;
		}
		if (event.equals("callState")) {
			try {
				// valueOf needs the exact enum name, such as CONNECTED; an unknown or empty state
				// throws IllegalArgumentException and is only logged.
				mEngine.onCallState(cid, State.valueOf(field(document, "state")), field(document, "reason"));
			} catch (IllegalArgumentException e) {
				ClientLog.e(LOG_TAG, "unknown call state in " + document);
			}
			return;
		}
		if (event.equals("callReplaced")) {
			mEngine.onCallReplaced(cid, field(document, "newCallId"));
			return;
		}
		// The remaining events need a known call, and each one ends with a screen refresh.
		CallConnection call = mEngine.getCall(cid);
		if (call == null) {
			ClientLog.w(LOG_TAG, "event " + event + " for unknown call " + cid);
			return;
		}
		if (event.equals("dtmf")) {
			// Digits build up across events and are not cleared here.
			call.dtmfDigitsReceived += field(document, "digits");
		} else if (event.equals("video")) {
			call.setHasVideo(true);
			call.isReceivingVideo = Boolean.parseBoolean(field(document, "receiving"));
			// A missing or non-numeric size becomes 0.
			call.mVideoRxSize = new int[] { toInt(field(document, "width"), 0), toInt(field(document, "height"), 0) };
			call.mVideoPayload = field(document, "payload");
		} else if (event.equals("callInfo")) {
			CallInfo3rdParty info = new CallInfo3rdParty();
			info.text = field(document, "text");
			info.text_bold = Boolean.parseBoolean(field(document, "bold"));
			info.text_italic = Boolean.parseBoolean(field(document, "italic"));
			info.text_underline = Boolean.parseBoolean(field(document, "underline"));
			info.text_gravity = toInt(field(document, "gravity"), info.text_gravity);
			// A missing color stays -1, so the view keeps its own.
			info.text_color = toInt(field(document, "color"), -1);
			info.text_bgcolor = toInt(field(document, "bgcolor"), -1);
			// Line "2" sets the second info line; any other or missing value replaces the first.
			if (field(document, "line").equals("2"))
				call.callInfo2 = info;
			else
				call.callInfo1 = info;
		} else if (event.equals("recording")) {
			call.setRecording(Boolean.parseBoolean(field(document, "active")));
		} else if (event.equals("localConference")) {
			// The partner may be unknown; the reported call is updated anyway.
			CallConnection other = mEngine.getCall(field(document, "otherCallId"));
			boolean active = Boolean.parseBoolean(field(document, "active"));
			call.setInLocalConference(active);
			if (other != null)
				other.setInLocalConference(active);
		} else if (event.equals("conference") && call.isConference()) {
			call.getConference().setSessionKey(field(document, "sessionKey"));
		} else if (event.equals("participant") && call.isConference()) {
			call.getConference().setParticipantState(field(document, "participantId"),
					Boolean.parseBoolean(field(document, "connected")), Boolean.parseBoolean(field(document, "handRaised")));
		}
		mEngine.refreshScreen();
	}

	private static int toInt(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Used for empty, non-numeric or out-of-range input.
			return fallback;
		}
	}
}
