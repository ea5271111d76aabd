/*
 * Holds one parsed or outgoing file notice and writes it back as an empty XML element. The fields
 * are package-private so that FileTransferNotificationProvider can fill them while parsing, and
 * addAttributes is overridable so the forced variant can append its own attribute.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * File notice the file service sends to both parties of a transfer:
 * {@code <x xmlns='urn:teles:im:filetransfer' from='..' to='..' key='..' filename='..'
 * contenttype='..' size='..' preview='true|false'/>}. The key is the download key at the service.
 */
public class FileTransferNotification implements ExtensionElement {

	public static final String	ELEMENT		= "x";

	public static final String	NAMESPACE	= "urn:teles:im:filetransfer";

	String	from;
	String	to;
	String	key;
	String	filename;
	String	contentType;
	/**
	 * A Long rather than a long, so a missing size stays null and is left out when written.
	 */
	Long	size;
	boolean	preview;

	/**
	 * The message carrying this notice is not part of the XML. It is only set and read through the
	 * accessors below.
	 */
	private Message	mWrappingMessage;

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getKey() {
		return key;
	}

	public String getFilename() {
		return filename;
	}

	public String getContentType() {
		return contentType;
	}

	public Long getSize() {
		return size;
	}

	public boolean hasPreview() {
		return preview;
	}

	public Message getWrappingMessage() {
		return mWrappingMessage;
	}

	public void setWrappingMessage(Message message) {
		mWrappingMessage = message;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	/**
	 * optAttribute skips null values. The size appears only when it is known, and preview is
	 * always written as "true" or "false".
	 */
	protected void addAttributes(XmlStringBuilder xml) {
		xml.optAttribute("from", from);
		xml.optAttribute("to", to);
		xml.optAttribute("key", key);
		xml.optAttribute("filename", filename);
		xml.optAttribute("contenttype", contentType);
		if (size != null) {
			xml.attribute("size", size.toString());
		}
		xml.attribute("preview", Boolean.toString(preview));
	}

	@Override
	public XmlStringBuilder toXML() {
		// The builder opens the element with this object's name and namespace, and
		// closeEmptyElement ends it with "/>".
		XmlStringBuilder xml = new XmlStringBuilder(this);
		addAttributes(xml);
		xml.closeEmptyElement();
		return xml;
	}
}
