/*
 * Part of the PBX stand-in (see PbxServer): the call side - the conference of a meeting (its
 * participants' hands and invitations; as the conference server, it tells the calls of the session
 * through the SIP stack stand-in SelbeBex.voip.VoipLib when it runs in the same process) and the
 * user's GSM calls, which the PBX watches and transfers or connects. From VoipLib it learns of its
 * users' calls: a conference call joins its session, and each call ends in the user's call logs.
 */
package pbx;

import static pbx.PbxServer.child;
import static pbx.PbxServer.children;
import static pbx.PbxServer.setText;
import static pbx.PbxServer.text;

import org.w3c.dom.Element;

import SelbeBex.voip.VoipLib;

class PbxCalls {

	static void register(PbxServer pbx) {
		Element meetings = child(pbx.server().getOwnerDocument().getDocumentElement(), "meetings");
		Element book = child(pbx.server().getOwnerDocument().getDocumentElement(), "addressbook");

		VoipLib.pbx = new VoipLib.Pbx() {
			public void joined(String user, VoipLib.Call call) {
				synchronized (pbx) {
					connect(meetings, pbx.account(user), call, true);
				}
			}

			public void ended(String user, VoipLib.Call call) {
				synchronized (pbx) {
					Element account = pbx.account(user);
					if (account == null)
						return;
					connect(meetings, account, call, false);
					log(book, account, call);
				}
			}
		};

		pbx.register("conferenceParticipantRequest", (account, p) -> {
			Element part = find(participants(meetings, p), "id", text(p, "participantId"));
			if (part == null)
				throw new PbxServer.Refusal(404, "NOT_FOUND");
			// a participant asking within the session is in it
			setText(part, "connected", "true");
			setText(part, "handRaised", "" + text(p, "request").equals("RAISE_HAND"));
			notify(text(p, "sessionKey"), part);
			return "";
		});
		// the invitee (a user, or a number) is called into the conference and answers
		pbx.register("inviteToConferenceCall", (account, p) -> {
			Element list = participants(meetings, p);
			String userId = text(p, "userId");
			Element part = userId.isEmpty() ? find(list, "number", text(p, "dn")) : find(list, "userId", userId);
			if (userId.isEmpty() && text(p, "dn").isEmpty())
				throw new PbxServer.Refusal(400, "INVALID_PARAMETER");
			if (part == null) {
				part = (Element) list.appendChild(list.getOwnerDocument().createElement("participant"));
				setText(part, "id", text(p, "meetingId") + "-" + (userId.isEmpty() ? text(p, "dn") : userId));
				setText(part, userId.isEmpty() ? "number" : "userId", userId.isEmpty() ? text(p, "dn") : userId);
				setText(part, "isAdmin", "false");
			}
			setText(part, "connected", "true");
			notify(text(p, "sessionKey"), part);
			return "";
		});

		// the monitor answers the calls as they are now
		pbx.register("monitorGSMCalls", (account, p) -> PbxServer.content(child(account, "gsmcalls")));
		pbx.register("queryGSMCalls", (account, p) -> PbxServer.content(child(account, "gsmcalls")));
		pbx.register("stopMonitorGSMCalls", (account, p) -> "");
		pbx.register("transferGSMCall", (account, p) -> {
			Element call = gsmCall(account, text(p, "callId"));
			boolean ok = !text(p, "target").isEmpty();
			setText(call, "status", ok ? "SUCCESS" : "FAILED");
			if (!ok)
				throw new PbxServer.Refusal(400, "INVALID_PARAMETER");
			setText(call, "target", text(p, "target"));
			return "";
		});
		pbx.register("connectGSMCalls", (account, p) -> {
			Element call = gsmCall(account, text(p, "callId"));
			Element call2 = gsmCall(account, text(p, "callId2"));
			setText(call, "status", "SUCCESS");
			setText(call2, "status", "SUCCESS");
			return "";
		});
	}

	private static Element participants(Element meetings, Element p) throws PbxServer.Refusal {
		Element m = find(meetings, "meetingId", text(p, "meetingId"));
		if (m == null)
			throw new PbxServer.Refusal(404, "NOT_FOUND");
		return child(m, "participants");
	}

	private static Element gsmCall(Element account, String id) throws PbxServer.Refusal {
		Element call = find(child(account, "gsmcalls"), "id", id);
		if (call == null)
			throw new PbxServer.Refusal(404, "NOT_FOUND");
		return call;
	}

	/** the child element whose field has the value */
	private static Element find(Element parent, String field, String value) {
		for (Element e : children(parent, null))
			if (!value.isEmpty() && text(e, field).equals(value))
				return e;
		return null;
	}

	private static void notify(String sessionKey, Element part) {
		VoipLib.conferenceParticipant(sessionKey, text(part, "id"), "true".equals(text(part, "connected")),
				"true".equals(text(part, "handRaised")));
	}

	/** the user's participant of the call's meeting joins or leaves the session, with the hand down */
	private static void connect(Element meetings, Element account, VoipLib.Call call, boolean connected) {
		Element m = account == null ? null : find(meetings, "meetingId", call.meetingId);
		Element part = m == null ? null : find(child(m, "participants"), "userId", text(child(account, "user"), "id"));
		if (part == null)
			return;
		setText(part, "connected", "" + connected);
		setText(part, "handRaised", "false");
		notify(call.sessionKey, part);
	}

	/** the call's entry in the user's call logs, with the name the address book gives its number */
	private static void log(Element book, Element account, VoipLib.Call call) {
		long now = System.currentTimeMillis();
		String name = "";
		for (Element c : children(book, "contact"))
			for (Element numbers : children(c, "numbers"))
				for (Element n : children(numbers, null))
					if (n.getTextContent().trim().equals(call.number))
						name = text(c, "firstName") + " " + text(c, "lastName");
		Element log = child(account, "calllogs");
		Element entry = (Element) log.appendChild(log.getOwnerDocument().createElement("calllog"));
		setText(entry, "id", "l" + System.nanoTime());
		// the time it ended: a client asking for the entries since its newest one finds it
		setText(entry, "timestamp", "" + now);
		setText(entry, "number", call.number);
		setText(entry, "name", name);
		setText(entry, "direction", call.outgoing ? "out" : "in");
		setText(entry, "answered", "" + (call.connected > 0));
		setText(entry, "kind", "call");
		setText(entry, "duration", "" + (call.connected > 0 ? (now - call.connected) / 1000 : 0));
	}
}
