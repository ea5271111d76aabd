/*
 * Observes content changes and, on each change, starts an asynchronous re-read of the call logs,
 * passing whether the settings ask to show the local call history.
 */
package quatezo.android.app;

import android.database.ContentObserver;
import android.os.Handler;

import quatezo.android.datamodel.Data;
import quatezo.android.settings.SettingsView;

/**
 * Re-reads the call logs when the phone's call history changes.
 */
public class LocalCallLogContentObserver extends ContentObserver {
    private static final String LOG_TAG = LocalCallLogContentObserver.class.getSimpleName();

    public LocalCallLogContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        ClientLog.d(LOG_TAG, "onChange");
        Data.readCallLogsAsync(SettingsView.getShowLocalCallHistoryStatus());
    }
}
