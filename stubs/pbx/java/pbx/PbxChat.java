/*
 * Part of the PBX stand-in (see PbxServer): the chat side - a meeting's chat room, made on the
 * XMPP server (stubs/xmpp, POST <xmpp admin>/rooms) with the meeting's users as members; the
 * meeting's groupId then names the room.
 */
package pbx;

import static pbx.PbxServer.child;
import static pbx.PbxServer.children;
import static pbx.PbxServer.setText;
import static pbx.PbxServer.text;

import org.w3c.dom.Element;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class PbxChat {

	static void register(PbxServer pbx) {
		Element root = pbx.server().getOwnerDocument().getDocumentElement();
		pbx.register("createConferenceChat", (account, p) -> {
			Element meeting = null;
			for (Element m : children(child(root, "meetings"), "meeting"))
				if (text(m, "meetingId").equals(text(p, "meetingId")))
					meeting = m;
			Element xmpp = child(root, "xmpp");
			if (meeting == null)
				throw new PbxServer.Refusal(404, "NOT_FOUND");
			if (xmpp.getAttribute("admin").isEmpty())
				throw new PbxServer.Refusal(503, "SERVICE_UNAVAILABLE");
			String domain = text(pbx.server(), "imDomain");
			String jid = text(meeting, "meetingId").toLowerCase() + "@muc." + domain;
			StringBuilder form = new StringBuilder("jid=" + enc(jid) + "&meetingId=" + enc(text(meeting, "meetingId"))
					+ "&name=" + enc(text(p, "subject").isEmpty() ? text(meeting, "name") : text(p, "subject")));
			for (Element part : children(child(meeting, "participants"), "participant"))
				if (!text(part, "userId").isEmpty())
					form.append("&member=").append(enc(text(part, "userId") + "@" + domain));
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(xmpp.getAttribute("admin")).openConnection();
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Authorization", "Bearer " + xmpp.getAttribute("secret"));
				c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
				if (c.getResponseCode() != 200)
					throw new PbxServer.Refusal(502, "SERVICE_UNAVAILABLE");
			} catch (java.io.IOException e) {
				throw new PbxServer.Refusal(502, "SERVICE_UNAVAILABLE");
			}
			setText(meeting, "groupId", jid);
			return "<groupId>" + jid + "</groupId>";
		});
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
