/*
 * Connects to a paired Bluetooth audio headset and turns the text it sends into button-press
 * callbacks. getInstance keeps one shared helper; setBtheadsetListener stores the listener, finds
 * the first bonded device whose class looks like headset audio and starts a ConnectThread for it.
 * That thread opens an RFCOMM socket, polls its input stream once a second and passes each chunk
 * of text to the listener on the background thread. removeBtheadsetListener closes the socket of
 * the last started thread, which ends the read loop, and clears the listener. The listener field
 * is shared with the thread, which also clears it when no connection can be made.
 */
package quatezo.android.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothHeadsetHelper {
    public Context mContext = null;
    public static BluetoothHeadsetHelper sBluetoothhelper;
    public BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Holds only the most recently started thread, and removeBtheadsetListener cancels only this
     * one.
     */
    public static ConnectThread sConnectThread;
    /**
     * Read by ConnectThread for every chunk of data, and set to null by removeBtheadsetListener
     * and by the thread when connecting fails.
     */
    public BluetoothListener mbtlistener;

    private BluetoothHeadsetHelper() {
    }

    /**
     * The first call creates the instance and keeps its context. Later calls return that same
     * instance and ignore the context they pass.
     */
    public static BluetoothHeadsetHelper getInstance(Context context) {
        if (sBluetoothhelper == null) {
            sBluetoothhelper = new BluetoothHeadsetHelper();
            sBluetoothhelper.mContext = context;
        }
        return sBluetoothhelper;
    }

    public interface BluetoothListener {
        void onButtonPress(String action);
    }

    /**
     * A device qualifies when its class offers the RENDER service or is a wearable headset or
     * hands-free device. The first match in the bonded set's iteration order wins and the loop
     * stops. With no match, the listener is stored but no thread starts, so it is never called.
     */
    public void setBtheadsetListener(BluetoothListener listener) {
        mbtlistener = listener;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = mBluetoothAdapter
                .getBondedDevices();
        if (bonded.size() > 0) {
            for (BluetoothDevice device : bonded) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                // Devices that report no Bluetooth class are skipped.
                if (bluetoothClass != null) {
                    int device_class = bluetoothClass.getDeviceClass();
                    if (bluetoothClass.hasService(BluetoothClass.Service.RENDER)
                            || device_class == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                            || device_class == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                        Log.i("BLUETOOTH_READER","Device name :"+device.getName());
                        sConnectThread = new ConnectThread(device);
                        sConnectThread.start();
                        break;
                    }
                }
            }
        }
    }

    public void removeBtheadsetListener() {
        if(sConnectThread!= null) {
            sConnectThread.cancel();
        }
        mbtlistener = null;
    }

    private class ConnectThread extends Thread {
        BluetoothDevice mDevice;
        BluetoothSocket mClientSocket = null;
        String uuid = "00001108-0000-1000-8000-00805F9B34FB";

        public ConnectThread(BluetoothDevice device) {
            mDevice = device;
            // If socket creation fails, mClientSocket stays null and run returns at once.
            try {
                mClientSocket = device.createRfcommSocketToServiceRecord(UUID
                        .fromString(uuid));
            } catch (IOException e) {
                Log.e("BlueToothReader::ctr()", "Error while creating Socket");
                e.printStackTrace();
            }
        }

        /**
         * Closing the socket from another thread makes the blocking connect or stream calls in run
         * throw IOException, which ends the thread.
         */
        public void cancel() {
            try {
                if(mClientSocket!= null) {
                    mClientSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            InputStream instream = null;
            // No socket could be made for the device: the thread ends as on a failed connect.
            if (mClientSocket == null) {
                mbtlistener = null;
                return;
            }
            try {

                // connect blocks until the link is up or fails. On failure the listener is cleared
                // and the thread ends without reading.
                mClientSocket.connect();
                instream = mClientSocket.getInputStream();

            } catch (IOException e) {
                e.printStackTrace();
                mbtlistener = null;
                return;
            }
            byte[] buffer = new byte[1024];

            // The only way out of this loop is an IOException from available() or from the initial
            // connect.
            while (true) {
                try {
                    while (instream.available() > 0) {
                        try {
                            int read = instream.read(buffer);
                            // The string is built from one byte fewer than was read, so the last
                            // byte of each chunk is dropped; a 5-byte read yields 4 characters.
                            String data = new String(buffer, 0, read - 1);
                            Log.i("BLUETOOTH_READER","data :"+data);
                            // The callback runs on this background thread, so listeners must hand
                            // UI work to the main thread themselves.
                            mbtlistener.onButtonPress(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                instream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    try {
                        // The loop pauses one second between polls. An interrupt is only logged
                        // and the loop goes on, so interrupting does not stop the thread; cancel
                        // is the way to end it.
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (IOException e) {
                    // The socket or its stream is closed: the thread ends.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }
}
