package quatezo.android.app;

import android.database.ContentObserver;
import android.os.Handler;

import quatezo.android.datamodel.Data;

/**
 * Re-reads the phone's own contacts into the address book when they change.
 */
public class LocalContactContentObserver extends ContentObserver {
    private static final String LOG_TAG = LocalContactContentObserver.class.getSimpleName();

    public LocalContactContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        ClientLog.d(LOG_TAG, "onChange");
        Data.getAddressBook().readLocal();
    }
}
