package quatezo.android.datamodel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The call queues (ACD groups) the user belongs to; "master" marks those the user supervises.
 */
public class CallQueues
{
	private static final String STORE = "callqueues";
	private JSONArray mQueues = new JSONArray();

	public synchronized void read() {
		mQueues = Data.load(STORE);
	}

	public synchronized void write() {
		Data.save(STORE, mQueues);
	}

	public synchronized CallQueues clear() {
		mQueues = new JSONArray();
		return this;
	}

	/** true if the user supervises a queue, and so sees its call logs */
	public synchronized boolean isMaster() {
		for (int i = 0; i < mQueues.length(); i++) {
			JSONObject q = mQueues.optJSONObject(i);
			if (q != null && q.optBoolean("master"))
				return true;
		}
		return false;
	}
}
