/*
 * Holds one group-chat room as it appears in a room listing: JID, name, this user's affiliation,
 * creation and lock dates, owners, password and a meeting id. The fields are package-private so
 * the parsers in this package can fill them in directly. toXML writes them back as attributes of
 * an empty room element.
 */
package quatezo.android.im.groupchat;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jxmpp.jid.EntityBareJid;

public class Room implements ExtensionElement {

	public static final String	NAMESPACE	= C5GroupChatManager.NAMESPACE_ROOM;

	public static final String	NAME		= "room";

	EntityBareJid jid;
	String			name;

	MUCAffiliation affiliation;
	Date			created;
	Date			lockedDate;
	String			owners;
	String			password;
	String			meetingId;

	@Override
	public String getElementName() {
		return NAME;
	}

	public EntityBareJid getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public MUCAffiliation getAffiliation() {
		return affiliation;
	}

	public Date getCreated() {
		return created;
	}

	public Date getLockedDate() {
		return lockedDate;
	}

	public String getOwners() {
		return owners;
	}

	public String getPassword() {
		return password;
	}

	public String getMeetingId() {
		return meetingId;
	}

	@Override
	public String toString() {
		return "Room [jid=" + jid + ", name=" + name + ", affiliation=" + affiliation + ", created=" + created + ", lockedDate=" + lockedDate + ", owners=" + owners + ", password=" + password
				+ ", meetingId=" + meetingId + "]";
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// Every attribute is written as an empty element's attribute; affiliation goes through
		// string concatenation, so a null affiliation is written as the text null.
		xml.attribute("jid", jid);
		xml.attribute("name", name);
		xml.attribute("affiliation", "" + affiliation);
		xml.attribute("created", created);
		// owners and lockedDate are written only when set.
		if (owners != null) {
			xml.attribute("owners", owners);
		}
		if (lockedDate != null) {
			xml.attribute("lockedDate", lockedDate);
		}
		xml.attribute("password", password);
		xml.attribute("meetingId", meetingId);
		xml.closeEmptyElement();
		return xml;
	}
}
