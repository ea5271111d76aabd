/*
 * Holds a named list of dashboard contacts and converts it to and from a JSON object of the form
 * {"name": ..., "items": [bookId, ...]}, which Data collects into its "dashboards" store. Only the
 * book ids are persisted; each item is rebuilt from its id and the dashboard name.
 */
package quatezo.android.datamodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.home.DashboardItemContact;

/**
 * A named home screen page of contacts.
 */
public class Dashboard
{
	private final String mName;
	private final List<DashboardItemContact> mItems = new ArrayList<>();

	Dashboard(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Ignores an item whose book id is already present, so each book id appears at most once
	 * through this path. It finds duplicates with a linear scan under the instance lock.
	 */
	public synchronized void addItem(DashboardItemContact item) {
		for (DashboardItemContact i : mItems)
			if (i.getBookId().equals(item.getBookId()))
				return;
		mItems.add(item);
	}

	synchronized JSONObject toJson() {
		JSONArray items = new JSONArray();
		for (DashboardItemContact i : mItems)
			items.put(i.getBookId());
		try {
			// Only the book ids are written, not the whole items. The keys are constants, so the
			// JSONException branch falls back to an empty object rather than failing the save.
			return new JSONObject().put("name", mName).put("items", items);
		} catch (JSONException e) {
			ClientLog.e(Dashboard.class.getSimpleName(), "toJson: " + e);
			return new JSONObject();
		}
	}

	static Dashboard fromJson(JSONObject json) {
		// A missing name becomes "" through optString.
		Dashboard d = new Dashboard(json.optString("name"));
		JSONArray items = json.optJSONArray("items");
		// A missing or non-array "items" value gives an empty dashboard. Entries are added
		// directly, without addItem's duplicate check.
		for (int i = 0; items != null && i < items.length(); i++)
			d.mItems.add(new DashboardItemContact(d.mName, items.optString(i)));
		return d;
	}
}
