package quatezo.android.im.groupchat;

import org.jivesoftware.smack.packet.IQ;

/**
 * Sent to a room by a member who leaves it for good: the room drops the sender's affiliation.
 */
public class RevokeMembershipIQ extends IQ {

	public static final String	ELEMENT		= "query";

	public static final String	NAMESPACE	= C5GroupChatManager.NAMESPACE_REVOKEMEMBERSHIP;

	public RevokeMembershipIQ() {
		super(ELEMENT, NAMESPACE);
		setType(Type.set);
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.setEmptyElement();
		return xml;
	}
}
