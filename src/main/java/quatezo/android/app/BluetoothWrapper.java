/*
 * Tells whether a device on the Bluetooth headset profile is connected, through one shared
 * instance that holds the adapter from the system BluetoothManager.
 */
package quatezo.android.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Tells whether a Bluetooth headset or hands-free device is connected.
 */
public class BluetoothWrapper {
    private static final String LOG_TAG = BluetoothWrapper.class.getSimpleName();
    private static BluetoothWrapper sInstance;

    /**
     * Null when the system has no BluetoothManager; every query checks this first.
     */
    private final BluetoothAdapter mAdapter;

    private BluetoothWrapper(Context context) {
        // Uses the application context, so the shared instance does not hold on to the caller's
        // activity.
        BluetoothManager bm = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = bm == null ? null : bm.getAdapter();
    }

    public static synchronized BluetoothWrapper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothWrapper(context);
        }
        return sInstance;
    }

    /**
     * False without an adapter or without the Bluetooth permission.
     */
    public boolean isBTHeadsetConnected() {
        try {
            // A disabled adapter counts as not connected before the profile state is asked.
            return mAdapter != null && mAdapter.isEnabled()
                    && mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            ClientLog.e(LOG_TAG, "isBTHeadsetConnected: " + e.getMessage());
            return false;
        }
    }
}
