/*
 * Tracks the network state, type name and local IPv4 address across broadcasts and forwards real
 * changes to the app state machine. Each check compares all three values with the last stored
 * ones, stores the new ones and returns if nothing differs. A change on a connected network is
 * sent as NETWORK_DISCONNECTED followed by NETWORK_CONNECTED. The static fields are shared and
 * public, and checkState is synchronized on the single instance.
 */
package quatezo.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Follows connectivity changes and tells the state machine: NETWORK_DISCONNECTED when the
 * network is lost, NETWORK_CONNECTED when one is found. A change of network type or local address
 * counts as a loss followed by a new connection.
 */
public class ConnectionStatusBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = ConnectionStatusBroadcastReceiver.class.getSimpleName();
    private static final String CONNECTED = "CONNECTED";
    private static final String DISCONNECTED = "DISCONNECTED";

    // last state seen; "" until the first check
    public static String previousState = "";
    public static String netWorkType = "";
    // local IPv4 address, 0 if none
    public static int ipaddrsMC = 0;

    private static ConnectionStatusBroadcastReceiver sInstance;

    public static synchronized ConnectionStatusBroadcastReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionStatusBroadcastReceiver();
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ClientLog.d(LOG_TAG, "onReceive " + intent.getAction());
        checkState(context);
    }

    public synchronized void checkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        String state = connected ? CONNECTED : DISCONNECTED;
        String type = connected ? String.valueOf(info.getTypeName()) : "";
        // A connected network without an IPv4 address gives 0.
        int ip = connected ? getLocalIpAddress() : 0;
        ClientLog.i(LOG_TAG, "checkState " + state + " " + type + " ip=" + ip + ", was " + previousState + " " + netWorkType + " ip=" + ipaddrsMC);

        // All three values are stored below even when nothing changed, so the next check compares
        // against this one.
        boolean changed = !state.equals(previousState) || !type.equals(netWorkType) || ip != ipaddrsMC;
        boolean wasConnected = previousState.equals(CONNECTED);
        previousState = state;
        netWorkType = type;
        ipaddrsMC = ip;
        if (!changed) {
            return;
        }
        AppStateMachine stateMachine = MobileClientApp.getAppStateMachine();
        // Wi-Fi to mobile gives DISCONNECTED then CONNECTED; connected to none gives DISCONNECTED
        // only. With no network at the first check, previousState is "", so the else branch sends
        // DISCONNECTED once.
        if (wasConnected) {
            stateMachine.sendEvent(AppStateMachine.Event.NETWORK_DISCONNECTED);
        }
        if (connected) {
            stateMachine.sendEvent(AppStateMachine.Event.NETWORK_CONNECTED);
        } else if (!wasConnected) {
            stateMachine.sendEvent(AppStateMachine.Event.NETWORK_DISCONNECTED);
        }
    }

    private static int getLocalIpAddress() {
        try {
            // Takes the first non-loopback IPv4 address in enumeration order; any exception gives
            // 0.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        byte[] b = address.getAddress();
                        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
                    }
                }
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "getLocalIpAddress: " + e);
        }
        return 0;
    }
}
