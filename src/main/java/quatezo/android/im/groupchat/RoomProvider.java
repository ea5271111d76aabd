/*
 * Parses a single room element, registered as an extension, into a Room. Only the element's own
 * attributes are read: jid, name, created, locked, password and meetingId. Affiliation and owners
 * stay null, and the parser is not moved past the start tag.
 */
package quatezo.android.im.groupchat;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

public class RoomProvider extends ExtensionElementProvider<Room> {

	@Override
	public Room parse(XmlPullParser parser, int initialDepth) throws Exception {
		Room room = new Room();

		int attributeCount = parser.getAttributeCount();
		for (int i = 0; i < attributeCount; i++) {
			switch (parser.getAttributeName(i)) {
				case "jid":
					room.jid = JidCreate.entityBareFrom(parser.getAttributeValue(i));
					break;
				case "name":
					room.name = parser.getAttributeValue(i);
					break;
				case "created":
					room.created = XmppDateTime.parseXEP0082Date(parser.getAttributeValue(i));
					break;
				case "locked":
					// A date that is not in XEP-0082 format makes parseXEP0082Date throw, which
					// aborts the parse.
					if (parser.getAttributeValue(i) != null) {
						room.lockedDate = XmppDateTime.parseXEP0082Date(parser.getAttributeValue(i));
					}
					break;
				case "password":
					room.password = parser.getAttributeValue(i);
					break;
				case "meetingId":
					room.meetingId = parser.getAttributeValue(i);
					break;
				default:
					break;
			}
		}

		return room;
	}

}
