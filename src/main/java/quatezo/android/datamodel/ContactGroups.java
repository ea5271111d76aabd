/*
 * Keeps the ordered list of contact groups under this object's monitor and caches it as JSON
 * through Data.load and Data.save. merge replaces the list from a PBX answer, saves it, passes the
 * favorites group's members to the address book and notifies listeners. read restores the cached
 * list and also notifies.
 */
package quatezo.android.datamodel;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;

public class ContactGroups
{
	private static final String LOG_TAG = ContactGroups.class.getSimpleName();
	static final String STORE = "contactgroups";

	private final List<ContactGroup> mGroups = new ArrayList<>();

	public synchronized List<ContactGroup> getGroupList() {
		// A copy, so callers can iterate while the list is replaced.
		return new ArrayList<>(mGroups);
	}

	public synchronized ContactGroup getFavoritesGroup() {
		for (ContactGroup g : mGroups)
			if (g.isFavoritesGroup())
				return g;
		return null;
	}

	public synchronized ContactGroup getByName(String serverName) {
		for (ContactGroup g : mGroups)
			if (g.getServerName().equals(serverName))
				return g;
		return null;
	}

	synchronized void clear() {
		mGroups.clear();
	}

	void read() {
		JSONArray groups = Data.load(STORE);
		synchronized (this) {
			mGroups.clear();
			for (int i = 0; i < groups.length(); i++)
				mGroups.add(ContactGroup.fromJson(groups.optJSONObject(i)));
		}
		Data.fire(DataListener::onContactGroupsChange);
	}

	void write() {
		JSONArray groups = new JSONArray();
		try {
			// On a JSON error the groups converted so far are still saved.
			for (ContactGroup g : getGroupList())
				groups.put(g.toJson());
		} catch (JSONException e) {
			ClientLog.e(LOG_TAG, "write: " + e);
		}
		Data.save(STORE, groups);
	}

	/** replaces the groups with the PBX answer: items <contactgroup> */
	public void merge(ResponseDataList response) {
		List<ContactGroup> groups = new ArrayList<>();
		for (ResponseData rd : response)
			if (!rd.getValue("name").isEmpty())
				groups.add(ContactGroup.fromResponse(rd));
		synchronized (this) {
			mGroups.clear();
			mGroups.addAll(groups);
		}
		write();
		// Only the first favorites group is used; with none, the address book's server favorites
		// are left as they were.
		ContactGroup favorites = getFavoritesGroup();
		if (favorites != null)
			Data.getAddressBook().setServerFavorites(favorites.getBookIds());
		Data.fire(DataListener::onContactGroupsChange);
	}
}
