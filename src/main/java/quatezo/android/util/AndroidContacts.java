/*
 * Removes this app's data from the device contacts: removeAll deletes the raw contacts of the
 * account type given to the constructor, and deleteAccount removes the system accounts of the
 * fixed type in ACCOUNT_TYPE. Both log what they did and catch their exceptions, so the caller is
 * never told of a failure.
 */
package quatezo.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * The contacts this app keeps in the Android address book under its own account type.
 */
public class AndroidContacts {
    private static final String LOG_TAG = AndroidContacts.class.getSimpleName();
    private static final String ACCOUNT_TYPE = "com.teles.c5";

    private final String mAccountType;

    public AndroidContacts(String accountType) {
        mAccountType = accountType;
    }

    /**
     * Deletes every raw contact of the account type.
     */
    public void removeAll() {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        try {
            int deleted = MobileClientApp.getInstance().getContentResolver().delete(uri,
                    ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[] {mAccountType});
            ClientLog.i(LOG_TAG, "removeAll: " + deleted + " contacts deleted");
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "removeAll: " + e);
        }
    }

    public static void deleteAccount(Context context) {
        try {
            AccountManager am = AccountManager.get(context);
            for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
                ClientLog.i(LOG_TAG, "deleteAccount " + account.name);
                // Removes the account without asking the user; its return value is not checked.
                am.removeAccountExplicitly(account);
            }
        } catch (SecurityException e) {
            ClientLog.e(LOG_TAG, "deleteAccount: " + e.getMessage());
        }
    }
}
