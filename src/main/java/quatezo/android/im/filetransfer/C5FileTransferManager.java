/*
 * Gives each connection one manager, and creating it sets up file notices for that connection. The
 * first call for a connection registers parsers for the normal and the forced notice namespace,
 * and announces the notice namespace through service discovery. Later calls return the stored
 * instance.
 */
package quatezo.android.im.filetransfer;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;

/**
 * Registers the file notice extensions, one instance per connection. Files themselves go through
 * the file service's REST interface (UploadManager).
 */
public class C5FileTransferManager extends Manager {

	/**
	 * Weak keys let a manager be dropped once its connection is no longer referenced.
	 */
	private static final Map<XMPPConnection, C5FileTransferManager> INSTANCES = new WeakHashMap<>();

	public static synchronized C5FileTransferManager getInstanceFor(XMPPConnection connection) {
		C5FileTransferManager manager = INSTANCES.get(connection);
		if (manager == null) {
			manager = new C5FileTransferManager(connection);
			INSTANCES.put(connection, manager);

			// Both namespaces use the same element name, and the provider's flag decides which
			// notice class is built. ProviderManager registrations are global, not tied to this
			// connection.
			ProviderManager.addExtensionProvider(FileTransferNotification.ELEMENT, FileTransferNotification.NAMESPACE, new FileTransferNotificationProvider(false));
			ProviderManager.addExtensionProvider(FileTransferNotification.ELEMENT, FileTransferForceNotification.NAMESPACE, new FileTransferNotificationProvider(true));

			// Advertises the notice namespace as a feature of this connection's client.
			ServiceDiscoveryManager.getInstanceFor(connection).addFeature(FileTransferNotification.NAMESPACE);
		}
		return manager;
	}

	private C5FileTransferManager(XMPPConnection connection) {
		super(connection);
	}
}
