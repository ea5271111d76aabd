package quatezo.android.datamodel;

/**
 * A device (phone, softclient) of the user on the PBX.
 */
public class Device
{
	private final String mDeviceId;
	private final String mName;

	public Device(String deviceId, String name) {
		mDeviceId = deviceId;
		mName = name;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getName() {
		return mName.isEmpty() ? mDeviceId : mName;
	}
}
