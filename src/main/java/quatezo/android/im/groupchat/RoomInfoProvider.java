/*
 * Parses a room-change notice into RoomInfoExtension. It scans forward for the first changeInfo
 * start tag, matched without regard to case, and copies its jid, newRoomName, nickname and mode
 * attributes.
 */
package quatezo.android.im.groupchat;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;

public class RoomInfoProvider extends ExtensionElementProvider<RoomInfoExtension> {

	@Override
	public RoomInfoExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
		RoomInfoExtension ext = new RoomInfoExtension();

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Returns as soon as the first changeInfo tag is read, leaving the parser on that tag.
			// If no such tag appears before the end of the document, an empty extension with all
			// fields null is returned.
			if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("changeInfo")) {
				int attributeCount = parser.getAttributeCount();
				for (int i = 0; i < attributeCount; i++) {
					switch (parser.getAttributeName(i)) {
						case "jid":
							// A jid that is not a valid bare JID throws XmppStringprepException,
							// which aborts parsing of the whole notice.
							ext.jid = JidCreate.entityBareFrom(parser.getAttributeValue(i));
							break;
						case "newRoomName":
							ext.name = parser.getAttributeValue(i);
							break;
						case "nickname":
							ext.nickName = parser.getAttributeValue(i);
							break;
						case "mode":
							ext.mode = parser.getAttributeValue(i);
							break;
						default:
							break;
					}
				}
				return ext;
			}
			eventType = parser.next();
		}

		return ext;
	}

}
