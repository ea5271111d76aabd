package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * File notice the service forces on the client, e.g. after it removed files; deletedItems lists
 * the removed keys.
 */
public class FileTransferForceNotification extends FileTransferNotification {

	public static final String	NAMESPACE	= FileTransferNotification.NAMESPACE + "#force";

	String	deletedItems;

	public String getDeletedItems() {
		return deletedItems;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	protected void addAttributes(XmlStringBuilder xml) {
		super.addAttributes(xml);
		xml.optAttribute("deletedItems", deletedItems);
	}
}
