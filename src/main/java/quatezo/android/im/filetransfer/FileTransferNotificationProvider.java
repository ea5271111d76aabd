/*
 * Parses a file notice element into a FileTransferNotification, or into the forced subclass when
 * built with force set. It copies only known attributes, then moves the parser to the element's
 * end tag.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the attributes of a file notice; the force flag selects FileTransferForceNotification.
 */
public class FileTransferNotificationProvider extends ExtensionElementProvider<FileTransferNotification> {

	private final boolean	mForce;

	public FileTransferNotificationProvider(boolean force) {
		mForce = force;
	}

	@Override
	public FileTransferNotification parse(XmlPullParser parser, int initialDepth) throws Exception {
		FileTransferNotification ftn = mForce ? new FileTransferForceNotification() : new FileTransferNotification();

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String value = parser.getAttributeValue(i);
			// Attribute names are lower-cased, so "contentType" and "contenttype" both match.
			switch (parser.getAttributeName(i).toLowerCase()) {
				case "from":
					ftn.from = value;
					break;
				case "to":
					ftn.to = value;
					break;
				case "key":
					ftn.key = value;
					break;
				case "filename":
					ftn.filename = value;
					break;
				case "contenttype":
					ftn.contentType = value;
					break;
				case "size":
					// A non-numeric size throws NumberFormatException, which fails the parse of
					// the whole element.
					ftn.size = Long.valueOf(value);
					break;
				case "preview":
					// Only "true" in any letter case, or "1", counts as true.
					ftn.preview = "true".equalsIgnoreCase(value) || "1".equals(value);
					break;
				case "deleteditems":
					// deletedItems is kept only by the forced variant and ignored otherwise.
					if (mForce) {
						((FileTransferForceNotification) ftn).deletedItems = value;
					}
					break;
				default:
					break;
			}
		}

		// skip any content up to the end of the element
		while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
			// The parser must end on this element's closing tag at initialDepth, so any child
			// content is skipped.
			parser.next();
		}
		return ftn;
	}
}
