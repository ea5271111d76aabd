/*
 * Part of the PBX stand-in (see PbxServer): the call side - the conference of a meeting (its
 * participants' hands and invitations; as the conference server, it tells the calls of the session
 * through the SIP stack stand-in SelbeBex.voip.VoipLib when it runs in the same process) and the
 * user's GSM calls, which the PBX watches and transfers or connects.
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

		pbx.register("conferenceParticipantRequest", (account, p) -> {
			Element part = find(participants(meetings, p), "id", text(p, "participantId"));
			if (part == null)
				throw new PbxServer.Refusal(404, "NOT_FOUND");
			// a participant asking within the session is in it
			setText(part, "connected", "true");
			setText(part, "handRaised", "" + text(p, "request").equals("RAISE_HAND"));
			notify(p, part);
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
			notify(p, part);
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

	private static void notify(Element p, Element part) {
		VoipLib.conferenceParticipant(text(p, "sessionKey"), text(part, "id"), "true".equals(text(part, "connected")),
				"true".equals(text(part, "handRaised")));
	}
}
