/*
 * Stand-in for the native SIP stack (pjsip behind the Lua library "pjsip"), device code that is
 * not to be had here. It plays the stack's and the network's part for the VOIP-stack transactions
 * the driver hands it with pjsip.invoke(transaction, parameters): registration succeeds, an
 * outgoing call rings and is then answered, hold, DTMF, transfer, video and hang-up report their
 * states. Events go out as progress documents (<event>) on the monitorCalls transactions. The host
 * (start example, test) brings incoming calls and remote hang-ups, the PBX stand-in the
 * conference events, through the static entry points; the PBX stand-in, when it runs in the same
 * process, is told through pbx of each call of a user that connects and ends.
 */
package SelbeBex.voip;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.ProgressFunction;
import SelbeBex.common.ResultFunction;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class VoipLib extends LuaTable {
	static final long RING_MS = 200;
	/** how long the far end of an outgoing call rings before it answers */
	public static volatile long answerDelay = 1000;

	/** The PBX's part in the calls of its users (set by the PBX stand-in). */
	public interface Pbx {
		/** a conference call of the user connected to the session */
		void joined (String user, Call call);
		/** the call of the user ended */
		void ended (String user, Call call);
	}

	public static volatile Pbx pbx;

	/** A call as the far end sees it. */
	public static class Call {
		public final String cid;
		public final String number;
		public volatile String state;
		public volatile String dtmf = "";
		public volatile String transferTarget = "";
		public volatile boolean sendingVideo;
		public final String meetingId;
		public final boolean outgoing;
		final Transaction monitor;
		public volatile String sessionKey = "";
		/** when it connected (ms), 0 if it never did */
		public volatile long connected;

		Call (String cid, String number, String meetingId, String state, Transaction monitor) {
			this.cid = cid;
			this.number = number;
			this.meetingId = meetingId;
			this.state = state;
			this.monitor = monitor;
			this.outgoing = state.equals("DIALING");
		}
	}

	private static final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	private static final CopyOnWriteArrayList<PjsipLibData> libs = new CopyOnWriteArrayList<PjsipLibData>();
	private static volatile String videoDevice = "";
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "pjsip");
		t.setDaemon(true);
		return t;
	});

	public VoipLib () {
		set ("invoke", new InvokeFunction());
	}

	public static Call getCall (String cid) {
		return calls.get(cid);
	}

	public static String getVideoDevice () {
		return videoDevice;
	}

	/** An INVITE from the network; returns the call id, or null if no one is registered. */
	public static String incomingCall (final String number, final String display, final boolean video) {
		final Transaction monitor = monitor(null);
		if (monitor == null) {
			return null;
		}
		final Call call = new Call(UUID.randomUUID().toString(), number, "", "RINGING", monitor);
		calls.put(call.cid, call);
		later (monitor, 0, () -> event (monitor, "event", "incomingCall", "callId", call.cid, "number", number,
				"display", display, "video", "" + video));
		return call.cid;
	}

	/** The far end hangs up. */
	public static void remoteHangup (String cid) {
		final Call call = calls.get(cid);
		if (call != null) {
			later (call.monitor, 0, () -> end (call, "remote"));
		}
	}

	/** A participant of a conference session joined, left or raised a hand. */
	public static void conferenceParticipant (String sessionKey, final String participantId, final boolean connected, final boolean handRaised) {
		for (final Call call : calls.values()) {
			if (sessionKey.equals(call.sessionKey)) {
				later (call.monitor, 0, () -> event (call.monitor, "event", "participant", "callId", call.cid,
						"participantId", participantId, "connected", "" + connected, "handRaised", "" + handRaised));
			}
		}
	}

	private static PjsipLibData lib (Association association) {
		synchronized (association) {
			if (!(association.getVoipLib() instanceof PjsipLibData)) {
				PjsipLibData data = new PjsipLibData();
				association.setVoipLib (data);
				libs.add (data);
			}
			return (PjsipLibData) association.getVoipLib();
		}
	}

	/** The newest live monitor transaction, of the given association or of any. */
	private static Transaction monitor (Association association) {
		Transaction found = null;
		for (PjsipLibData data : libs) {
			for (Transaction t : data.getListeningTransactions()) {
				if (t.getAssociation().isAlive() && (association == null || t.getAssociation() == association)) {
					found = t;
				}
			}
		}
		return found;
	}

	/** Runs r on the association thread of the monitor after ms. */
	private static void later (final Transaction monitor, long ms, final Runnable r) {
		timer.schedule (() -> new TransportBuffer(monitor.getAssociation(), monitor) {
			@Override
			public void processBuffer (Association association, Transaction transaction) {
				r.run ();
			}
		}.enqueue(), ms, TimeUnit.MILLISECONDS);
	}

	/** name/value pairs as the elements of a progress document on the monitor */
	private static void event (Transaction monitor, String... fields) {
		LuaXmlTable data = new LuaXmlTable();
		for (int i = 0; i < fields.length; i += 2) {
			data.set (i / 2 + 1, data.newElement(fields[i], fields[i + 1]));
		}
		new ProgressFunction().invoke (LuaValue.varargsOf(new LuaValue[] { LuaValue.NIL, monitor, LuaValue.valueOf("SUCCESS"), data }));
	}

	private static void state (Call call, String state, String reason) {
		call.state = state;
		if (state.equals("CONNECTED") && call.connected == 0) {
			call.connected = System.currentTimeMillis();
		}
		event (call.monitor, "event", "callState", "callId", call.cid, "state", state, "reason", reason);
	}

	private static void end (Call call, String reason) {
		if (calls.remove(call.cid) != null) {
			state (call, "DISCONNECTED", reason);
			Pbx p = pbx;
			if (p != null) {
				p.ended (user(call), call);
			}
		}
	}

	/** Moves the call on only if nothing else moved it meanwhile. */
	private static void step (final Call call, long ms, final String from, final String to) {
		later (call.monitor, ms, () -> {
			if (calls.get(call.cid) == call && call.state.equals(from)) {
				state (call, to, "");
				if (to.equals("CONNECTED") && !call.meetingId.isEmpty()) {
					call.sessionKey = "session-" + call.meetingId;
					event (call.monitor, "event", "conference", "callId", call.cid, "sessionKey", call.sessionKey);
					Pbx p = pbx;
					if (p != null) {
						p.joined (user(call), call);
					}
				}
			}
		});
	}

	/** the user name the call's association signed in with */
	private static String user (Call call) {
		return text(call.monitor.getAssociation().getLuaTable(), "username");
	}

	private static String text (LuaTable parameters, String name) {
		LuaValue v = LuaXmlTable.getChild(parameters, name);
		return (v == null)? "" : v.get(1).optjstring("");
	}

	private static class InvokeFunction extends VarArgFunction {
		public Varargs invoke (Varargs args) {
			if (!(args.arg1() instanceof Transaction)) {
				argerror (1, "transaction expected");
			}
			Transaction trans = (Transaction) args.arg1();
			LuaTable parameters = args.checktable(2);
			PjsipLibData data = lib(trans.getAssociation());
			String method = trans.getMethod();
			Call call = calls.get(text(parameters, "callId"));
			String result = "SUCCESS";
			if (method.equals("monitorCalls")) {
				data.getListeningTransactions().add (trans);
				// kept open for the events
				trans.setEventTemplate (new TransportBuffer(trans.getAssociation(), trans) {
					@Override
					public void processBuffer (Association association, Transaction transaction) {
					}
				});
				event (trans, "event", "registration", "registered", "true");
				return LuaValue.valueOf(0);
			} else if (method.equals("stopMonitorCalls")) {
				for (Transaction t : data.getListeningTransactions()) {
					if (text(parameters, "transId").equals("" + t.getTransactionId())) {
						data.getListeningTransactions().remove (t);
						t.setEventTemplate (null);
						new ResultFunction().invoke (LuaValue.varargsOf(new LuaValue[] { LuaValue.NIL, t, LuaValue.valueOf("CANCELLED") }));
						// lets the association drop it
						later (t, 0, () -> {});
					}
				}
			} else if (method.equals("makeCall")) {
				Transaction monitor = monitor(trans.getAssociation());
				if (monitor == null) {
					result = "NOT_REGISTERED";
				} else {
					call = new Call(text(parameters, "callId"), text(parameters, "number"), text(parameters, "meetingId"), "DIALING", monitor);
					calls.put (call.cid, call);
					step (call, RING_MS, "DIALING", "RINGING");
					step (call, answerDelay, "RINGING", "CONNECTED");
				}
			} else if (method.equals("setDeviceVideo")) {
				videoDevice = text(parameters, "device");
			} else if (method.matches("setNetworkStatus|setDeviceAudio|initHocis|handoverToVoip|hocisEvent")) {
				// nothing to do without a network and audio device
			} else if (call == null) {
				result = "INVALID_CALL_ID";
			} else if (method.equals("answerCall") && call.state.equals("RINGING")) {
				state (call, "CONNECTED", "");
			} else if (method.equals("hangupCall") || method.equals("deflectToVoicemail")) {
				end (call, "local");
			} else if (method.equals("holdCall") && call.state.equals("CONNECTED")) {
				state (call, "HOLDING", "");
			} else if (method.equals("retrieveCall") && call.state.equals("HOLDING")) {
				state (call, "CONNECTED", "");
			} else if (method.equals("sendDtmf")) {
				call.dtmf += text(parameters, "digits");
			} else if (method.equals("transferCall")) {
				call.transferTarget = text(parameters, "target");
				end (call, "transferred");
			} else if (method.equals("conferenceCalls") && calls.containsKey(text(parameters, "otherCallId"))) {
				event (call.monitor, "event", "localConference", "callId", call.cid, "otherCallId", text(parameters, "otherCallId"), "active", "true");
			} else if (method.equals("startVideo") || method.equals("stopVideo")) {
				// the far end answers video with video
				call.sendingVideo = method.equals("startVideo");
				event (call.monitor, "event", "video", "callId", call.cid, "receiving", "" + call.sendingVideo,
						"width", text(parameters, "width"), "height", text(parameters, "height"), "payload", "H264");
			} else if (!method.equals("rotateVideo")) {
				result = "INVALID_STATE";
			}
			new ResultFunction().invoke (LuaValue.varargsOf(new LuaValue[] { LuaValue.NIL, trans, LuaValue.valueOf(result) }));
			return LuaValue.valueOf(0);
		}
	}
}
