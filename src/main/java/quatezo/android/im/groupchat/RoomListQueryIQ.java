package quatezo.android.im.groupchat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the own server for the rooms the user belongs to: {@code <query xmlns='urn:teles:im:groupchat#sync'/>}.
 * The reply lists one child per room (see RoomListQueryIQProvider) and may name the service user.
 */
public class RoomListQueryIQ extends IQ {

	public static final String	ELEMENT		= "query";

	public static final String	NAMESPACE	= C5GroupChatManager.NAMESPACE_SYNC;

	List<Room>					rooms		= new ArrayList<>();

	String						serviceUser;

	public RoomListQueryIQ() {
		super(ELEMENT, NAMESPACE);
		setType(Type.get);
	}

	public List<Room> getRooms() {
		return rooms;
	}

	public String getServiceUser() {
		return serviceUser;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.setEmptyElement();
		return xml;
	}
}
