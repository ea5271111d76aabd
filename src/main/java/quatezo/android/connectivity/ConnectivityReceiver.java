/*
 * Watches connectivity broadcasts and tells a listener only when the state switches between
 * connected and disconnected, not on every broadcast. The static isConnected check also works on
 * its own, without a receiver instance.
 */
package quatezo.android.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import quatezo.android.app.ClientLog;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = ConnectivityReceiver.class.getSimpleName();
    private ConnectivityReceiverListener mConnectivityReceiverListener;
    /**
     * This starts as false, so a first broadcast that finds a connection notifies the listener,
     * while a first broadcast without one stays silent.
     */
    private boolean wasConnected;

    ConnectivityReceiver(ConnectivityReceiverListener listener) {
        mConnectivityReceiverListener = listener;
        wasConnected = false;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = isConnected(context);
        ClientLog.v(LOG_TAG, "onReceive: " + isConnected);
        // For example, broadcasts that read true, true, false notify the listener twice: first
        // with true, then with false.
        if (wasConnected != isConnected) {
            wasConnected = isConnected;
            mConnectivityReceiverListener.onNetworkConnectionChanged(isConnected);
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			ClientLog.e(LOG_TAG, "no connectivity_service");
			return true; // we always "assume" connected then
		}
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as disconnected, and a network that is still connecting
        // counts as connected.
        return activeNetwork != null
		       && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
