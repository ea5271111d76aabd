/*
 * Carries a room-change notice: the room JID, an optional new room name, an optional nickname and
 * a mode. The mode takes one of the MODE_ constants for added, renamed, removed or destroyed.
 * RoomInfoProvider builds it from a changeInfo child element, and toXML writes that same child
 * inside a roomInfo element.
 */
package quatezo.android.im.groupchat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import quatezo.android.app.ClientLog;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.jid.EntityBareJid;

public class RoomInfoExtension implements ExtensionElement {

	public static final String	ELEMENT			= "roomInfo";

	public static final String	NAMESPACE		= C5GroupChatManager.NAMESPACE_ROOMINFO;

	public static final String	MODE_ADDED		= "ADDED";

	public static final String	MODE_RENAMED	= "NAMECHANGED";

	public static final String	MODE_REMOVED	= "REMOVED";

	public static final String	MODE_DESTROYED	= "DESTROYED";

	public EntityBareJid jid;
	public String			name;
	public String			nickName;
	public String			mode;

	public EntityBareJid getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the text after the first '#', URL-decoded as UTF-8. For example, u1#A%20B gives "A
	 * B". A nickname with no '#' is returned unchanged, and so is one that cannot be decoded.
	 */
	public String getNickName() {
		if (nickName != null) {
			int posHash = nickName.indexOf('#');
			if (posHash >= 0) {
				try {
					return URLDecoder.decode(nickName.substring(posHash + 1), StandardCharsets.UTF_8.toString());
				} catch (UnsupportedEncodingException e) {
					ClientLog.e("RoomInfoExtension", "cannot decode " + nickName);
					return nickName;
				}
			}
		}
		return nickName;
	}

	public String getMode() {
		return mode;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String toString() {
		return "RoomInfo [jid=" + jid + ", name=" + name + ", nickName=" + nickName + " mode=" + mode + "]";
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngleBracket();
		xml.halfOpenElement("changeInfo");
		xml.attribute("jid", jid);
		// The name and nickname attributes are left out when null, but jid and mode are always
		// written.
		xml.optAttribute("newRoomName", name);
		xml.optAttribute("nickname", nickName);
		xml.attribute("mode", mode);
		xml.closeEmptyElement();
		xml.closeElement(this);

		return xml;
	}

}
