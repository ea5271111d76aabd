/*
 * Registers one default-network callback for the whole app while started, and passes each network
 * gain or loss to the VoIP stack through setNetworkStatus when the engine exists and a call is
 * present. startPropagate and stopPropagate are synchronized and idempotent: a second start, or a
 * stop with nothing started, does nothing. Changes that happen while no call is present are only
 * logged.
 */
package quatezo.android.voip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * Passes changes of the default network on to the VoIP stack while calls run, so it can move
 * them to the new network.
 */
public class NetworkAvailability {
	private static final String LOG_TAG = "NetworkAvailability";

	private static ConnectivityManager.NetworkCallback sCallback;

	public static synchronized void startPropagate() {
		if (sCallback != null)
			return;
		ClientLog.d(LOG_TAG, "startPropagate");
		sCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				propagate(true);
			}

			@Override
			public void onLost(Network network) {
				propagate(false);
			}
		};
		connectivityManager().registerDefaultNetworkCallback(sCallback);
	}

	public static synchronized void stopPropagate() {
		if (sCallback == null)
			return;
		ClientLog.d(LOG_TAG, "stopPropagate");
		connectivityManager().unregisterNetworkCallback(sCallback);
		// Cleared after unregistering, so a later startPropagate registers a new callback.
		sCallback = null;
	}

	private static ConnectivityManager connectivityManager() {
		return (ConnectivityManager) MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static void propagate(boolean available) {
		VoipEngine engine = VoipEngine.getInstance();
		ClientLog.i(LOG_TAG, "network available=" + available + " calls=" + VoipEngine.isCallPresent);
		// The flag is read without the engine's lock; a call that starts just after a change
		// misses it.
		if (engine != null && VoipEngine.isCallPresent)
			engine.getVoipPalEng().setNetworkStatus(available);
	}
}
