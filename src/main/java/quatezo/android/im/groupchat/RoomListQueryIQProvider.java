/*
 * Parses the room-list query result. The serviceUser attribute of the query element goes to the
 * IQ. Every start tag inside it becomes a Room built from its attributes, and a tag without a jid
 * is skipped. Parsing stops at the end tag that closes the element at initialDepth.
 */
package quatezo.android.im.groupchat;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

public class RoomListQueryIQProvider extends IQProvider<RoomListQueryIQ> {

	@Override
	public RoomListQueryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
		RoomListQueryIQ iq = new RoomListQueryIQ();

		int attributeCount = parser.getAttributeCount();
		for (int i = 0; i < attributeCount; i++) {
			if (parser.getAttributeName(i).equals("serviceUser")) {
				iq.serviceUser = parser.getAttributeValue(i);
			}
		}

		while (true) {
			int eventType = parser.next();

			// Any start tag at any depth is read as a room. Only a jid attribute decides whether
			// the entry is kept.
			if (eventType == XmlPullParser.START_TAG) {
				attributeCount = parser.getAttributeCount();
				Room room = new Room();
				for (int i = 0; i < attributeCount; i++) {
					String value = parser.getAttributeValue(i);
					switch (parser.getAttributeName(i)) {
						case "jid":
							room.jid = JidCreate.entityBareFrom(value);
							break;
						case "name":
							room.name = value;
							break;
						case "affiliation":
							// valueOf needs the exact enum constant name, such as owner or member.
							// Any other value throws and aborts the parse.
							room.affiliation = MUCAffiliation.valueOf(value);
							break;
						case "created":
							room.created = XmppDateTime.parseXEP0082Date(value);
							break;
						// The server's locked attribute fills lockedDate.
						case "locked":
							room.lockedDate = XmppDateTime.parseXEP0082Date(value);
							break;
						case "owners":
							room.owners = value;
							break;
						case "password":
							room.password = value;
							break;
						case "meetingId":
							room.meetingId = value;
							break;
						default:
							break;
					}
				}
				if (room.jid != null) {
					iq.rooms.add(room);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getDepth() == initialDepth) {
					break;
				}
			}
		}

		return iq;
	}

}
