package quatezo.android.contacts;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.datamodel.Data;

/**
 * Imports the phone's contacts into the address book once reading them is allowed, and keeps
 * them current through the content observers.
 */
public class ContactImportDialog {

    private static final String LOG_TAG = "ContactImportDialog";
    private static ContactImportDialog sInstance;

    public static synchronized ContactImportDialog getInstance() {
        if (sInstance == null) {
            sInstance = new ContactImportDialog();
        }
        return sInstance;
    }

    /** runs on a worker thread: the import reads the whole phone book */
    public void startBackgroundMonitor() {
        if (!Permissions.canReadContacts()) {
            ClientLog.i(LOG_TAG, "startBackgroundMonitor: no permission");
            return;
        }
        ClientLog.i(LOG_TAG, "startBackgroundMonitor");
        Data.getAddressBook().readLocal();
        // The permission may have been granted after start-up registered the observers.
        MobileClientApp.unregisterLocalContentObservers();
        MobileClientApp.registerLocalContentObservers();
    }
}
