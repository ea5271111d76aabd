/*
 * Keeps the user's devices keyed by device id, in insertion order, and persists them as the JSON
 * array "devices" of {"id", "name"} objects. read replaces the whole map from that file, and write
 * saves a snapshot taken with getAll.
 */
package quatezo.android.datamodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;

/**
 * The user's devices on the PBX.
 */
public class Devices
{
	private static final String STORE = "devices";
	/**
	 * A LinkedHashMap keeps file and insertion order. Adding an existing id replaces that device
	 * in its original position.
	 */
	private final Map<String, Device> mDevices = new LinkedHashMap<>();

	public synchronized Collection<Device> getAll() {
		return new ArrayList<>(mDevices.values());
	}

	public synchronized Device getByDeviceId(String deviceId) {
		return mDevices.get(deviceId);
	}

	public synchronized void add(Device device) {
		mDevices.put(device.getDeviceId(), device);
	}

	/** the call mode this device places calls with */
	public CallMode.Type getCallModeCurrent() {
		return CallMode.Type.fromUserInfo(UserInfo.getCallMode());
	}

	synchronized void clear() {
		mDevices.clear();
	}

	void read() {
		// The file is loaded outside the lock. Clearing and refilling happen under it, so readers
		// see either the old set or the new one.
		JSONArray devices = Data.load(STORE);
		synchronized (this) {
			mDevices.clear();
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.optJSONObject(i);
				add(new Device(device.optString("id"), device.optString("name")));
			}
		}
	}

	void write() {
		JSONArray devices = new JSONArray();
		// The try wraps the whole loop, so a JSONException stops adding further devices. Those
		// already added are still saved.
		try {
			for (Device d : getAll())
				devices.put(new JSONObject().put("id", d.getDeviceId()).put("name", d.getName()));
		} catch (JSONException e) {
			ClientLog.e(Devices.class.getSimpleName(), "write: " + e);
		}
		Data.save(STORE, devices);
	}
}
