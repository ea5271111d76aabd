/*
 * Part of the PBX stand-in (see PbxServer): the directory side - the address book with its
 * pictures, the user's contact groups and favourites, presence, call logs, voicemail/fax
 * messages (UMS) and meetings with their participants.
 */
package pbx;

import static pbx.PbxServer.child;
import static pbx.PbxServer.children;
import static pbx.PbxServer.setText;
import static pbx.PbxServer.text;

import org.w3c.dom.Element;

import java.util.Random;

class PbxDirectory {

	private static final String[] MEETING_FIELDS = { "meetingId", "name", "type", "userToken", "userPin", "userUrl",
			"userPassphrase", "uniqueName", "groupId", "lastUsage", "startTime", "endTime" };
	private static final String[] ADMIN_FIELDS = { "adminToken", "adminPin", "adminUrl", "adminPassphrase" };
	private static final Random sRandom = new Random();

	static void register(PbxServer pbx) {
		Element root = pbx.server().getOwnerDocument().getDocumentElement();
		Element book = child(root, "addressbook");
		Element meetings = child(root, "meetings");

		// the other users and the externals changed after modifiedOn (all when empty), and the newest change
		pbx.register("getAddressBook", (account, p) -> {
			long since = number(text(p, "modifiedOn"));
			long newest = since;
			StringBuilder sb = new StringBuilder();
			for (Element c : children(book, "contact")) {
				long modified = number(text(c, "modifiedOn"));
				if ((modified > since || since == 0) && !text(c, "userId").equals(userId(account))) {
					sb.append(without(c, "image"));
					newest = Math.max(newest, modified);
				}
			}
			return sb.append("<modifiedOn>").append(newest).append("</modifiedOn>").toString();
		});
		pbx.register("getContactImage", (account, p) -> {
			Element c = byText(book, "contact", "id", text(p, "id"));
			if (c == null || text(c, "image").isEmpty())
				throw new PbxServer.Refusal(404, "NOT_FOUND");
			return "<picture>" + text(c, "picture") + "</picture><image>" + text(c, "image") + "</image>";
		});

		pbx.register("queryContactGroups", (account, p) -> PbxServer.content(child(account, "contactgroups")));
		// members are address-book ids; the favourites group is made on its first change
		pbx.register("modifyContactGroup", (account, p) -> {
			Element groups = child(account, "contactgroups");
			Element group = "true".equals(text(p, "favorites"))
					? byText(groups, "contactgroup", "favorites", "true") : byText(groups, "contactgroup", "name", text(p, "group"));
			if (group == null && "true".equals(text(p, "favorites"))) {
				group = element(groups, "contactgroup");
				setText(group, "name", "favorites");
				setText(group, "favorites", "true");
			}
			if (group == null)
				throw new PbxServer.Refusal(404, "NOT_FOUND");
			for (Element id : children(child(p, "remove"), "id"))
				for (Element m : children(group, "member"))
					if (text(m, "id").equals(id.getTextContent()))
						group.removeChild(m);
			for (Element id : children(child(p, "add"), "id")) {
				if (byText(book, "contact", "id", id.getTextContent()) == null)
					throw new PbxServer.Refusal(404, "NOT_FOUND");
				if (byText(group, "member", "id", id.getTextContent()) == null)
					setText(element(group, "member"), "id", id.getTextContent());
			}
			return "";
		});

		pbx.register("queryPresence", (account, p) -> {
			StringBuilder sb = new StringBuilder();
			for (Element id : children(p, "userId"))
				sb.append(presence(pbx, id.getTextContent()));
			return sb.toString();
		});
		pbx.register("queryGroupPresence", (account, p) -> {
			StringBuilder sb = new StringBuilder();
			for (Element a : pbx.accounts())
				sb.append(presence(pbx, a.getAttribute("name")));
			return sb.toString();
		});

		pbx.register("queryCallLogs", (account, p) -> {
			long since = number(text(p, "since"));
			long newest = since;
			StringBuilder sb = new StringBuilder();
			for (Element c : children(child(account, "calllogs"), "calllog")) {
				long t = number(text(c, "timestamp"));
				if (t > since) {
					sb.append(PbxServer.xml(c));
					newest = Math.max(newest, t);
				}
			}
			return sb.append("<lastTimestamp>").append(newest).append("</lastTimestamp>").toString();
		});
		pbx.register("queryUms", (account, p) -> PbxServer.content(child(account, "ums")));

		// meetings the user takes part in; the admin credentials only for its admins
		pbx.register("queryMeetings", (account, p) -> {
			StringBuilder sb = new StringBuilder();
			for (Element m : children(meetings, "meeting")) {
				Element me = byText(child(m, "participants"), "participant", "userId", userId(account));
				if (me == null)
					continue;
				sb.append("<meeting>");
				for (String f : MEETING_FIELDS)
					sb.append(field(m, f));
				if ("true".equals(text(me, "isAdmin")))
					for (String f : ADMIN_FIELDS)
						sb.append(field(m, f));
				sb.append("</meeting>");
			}
			return sb.toString();
		});
		pbx.register("queryMeetingParticipants", (account, p) -> {
			StringBuilder sb = new StringBuilder();
			for (Element part : children(child(meeting(meetings, account, p, false), "participants"), "participant")) {
				Element user = pbx.account(text(part, "userId")) == null ? null : child(pbx.account(text(part, "userId")), "user");
				sb.append("<participant>").append(field(part, "id")).append(field(part, "userId"))
						.append("<name>").append(user != null ? text(user, "firstName") + " " + text(user, "lastName") : text(part, "name"))
						.append("</name><number>").append(user != null ? text(user, "businessPhone") : text(part, "number"))
						.append("</number>").append(field(part, "isAdmin")).append(field(part, "connected"))
						.append(field(part, "handRaised")).append("</participant>");
			}
			return sb.toString();
		});
		pbx.register("deleteMeeting", (account, p) -> {
			meetings.removeChild(meeting(meetings, account, p, true));
			return "";
		});
		// creates a meeting (no meetingId) with the user as its admin, or changes one the user administers
		pbx.register("storeMeeting", (account, p) -> {
			Element m;
			if (text(p, "meetingId").isEmpty()) {
				m = element(meetings, "meeting");
				String id = "m" + System.nanoTime();
				setText(m, "meetingId", id);
				setText(m, "uniqueName", "8" + digits(3));
				setText(m, "userPin", digits(4));
				setText(m, "adminPin", digits(6));
				setText(m, "adminToken", Long.toHexString(sRandom.nextLong()));
				Element me = element(child(m, "participants"), "participant");
				setText(me, "id", id + "-" + userId(account));
				setText(me, "userId", userId(account));
				setText(me, "isAdmin", "true");
			} else {
				m = meeting(meetings, account, p, true);
			}
			boolean scheduled = "true".equals(text(p, "scheduled"));
			setText(m, "name", text(p, "name"));
			setText(m, "type", scheduled ? "scheduled" : "permanent");
			setText(m, "startTime", scheduled ? text(p, "startTime") : "0");
			setText(m, "endTime", scheduled ? text(p, "endTime") : "0");
			// the participants given: users by userId, outside participants by name and number
			Element parts = child(m, "participants");
			Element given = child(p, "participants");
			for (Element part : children(parts, "participant"))
				if (!"true".equals(text(part, "isAdmin")) && same(given, part) == null)
					parts.removeChild(part);
			for (Element g : children(given, "participant")) {
				String userId = text(g, "userId");
				if ((userId.isEmpty() && text(g, "number").isEmpty()) || same(parts, g) != null)
					continue;
				Element part = element(parts, "participant");
				setText(part, "id", text(m, "meetingId") + "-" + (userId.isEmpty() ? text(g, "number") : userId));
				setText(part, "userId", userId);
				if (userId.isEmpty()) {
					setText(part, "name", text(g, "name"));
					setText(part, "number", text(g, "number"));
				}
				setText(part, "isAdmin", "false");
			}
			return "<meetingId>" + text(m, "meetingId") + "</meetingId>";
		});
	}

	/** the meeting of the parameter meetingId that the user takes part in (administers, with admin) */
	private static Element meeting(Element meetings, Element account, Element p, boolean admin) throws PbxServer.Refusal {
		Element m = byText(meetings, "meeting", "meetingId", text(p, "meetingId"));
		Element me = m == null ? null : byText(child(m, "participants"), "participant", "userId", userId(account));
		if (me == null)
			throw new PbxServer.Refusal(404, "NOT_FOUND");
		if (admin && !"true".equals(text(me, "isAdmin")))
			throw new PbxServer.Refusal(403, "NOT_ALLOWED");
		return m;
	}

	/** the participant under parent who is the same user, or for an outside one has the same number */
	private static Element same(Element parent, Element participant) {
		String userId = text(participant, "userId");
		return userId.isEmpty() ? byText(parent, "participant", "number", text(participant, "number"))
				: byText(parent, "participant", "userId", userId);
	}

	/** a user's presence: registered while attached, and the activity and note the account holds */
	private static String presence(PbxServer pbx, String userId) {
		Element a = pbx.account(userId);
		if (a == null)
			return "";
		Element presence = child(a, "presence");
		return "<presence><userId>" + userId + "</userId>" + field(presence, "activity") + field(presence, "note")
				+ "<registered>" + "true".equals(text(a, "online")) + "</registered></presence>";
	}

	private static String userId(Element account) {
		return text(child(account, "user"), "id");
	}

	private static Element byText(Element parent, String name, String field, String value) {
		for (Element e : children(parent, name))
			if (text(e, field).equals(value))
				return e;
		return null;
	}

	private static Element element(Element parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	private static String field(Element e, String name) {
		return "<" + name + ">" + text(e, name).replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}

	private static String without(Element e, String name) {
		Element copy = (Element) e.cloneNode(true);
		for (Element c : children(copy, name))
			copy.removeChild(c);
		return PbxServer.xml(copy);
	}

	private static long number(String s) {
		return s.matches("[0-9]+") ? Long.parseLong(s) : 0;
	}

	private static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(sRandom.nextInt(10));
		return sb.toString();
	}
}
