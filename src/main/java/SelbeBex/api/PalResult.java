package SelbeBex.api;

public interface PalResult {
	void palResultCallback (int pal_id, long transid, String result);
	/** status: 0 for intermediate messages and a successful result, 400 for a failed attach. */
	void palAttachCallback (int pal_id, int status, String desc);
}
