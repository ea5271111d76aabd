/*
 * Describes one PBX contact group: names, favorites and collapsed flags, grid layout and an
 * ordered list of member bookIds. Members are resolved against the address book each time they are
 * asked for, so ids with no contact are left out of the list. The member list is guarded by this
 * object's monitor, and addContact and removeContact notify listeners after releasing it.
 * fromResponse, toJson and fromJson carry the group between the PBX answer, the JSON cache and
 * memory.
 */
package quatezo.android.datamodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.service.ResponseData;

/**
 * A contact group of the PBX; its members are bookIds of the address book.
 */
public class ContactGroup
{
	public enum CustomView { DEFAULT, GRID_SMALL, GRID_LARGE, GRID_XXL }

	private String mServerName;
	private String mDisplayName;
	private boolean mIsFavoritesGroup;
	private boolean mCollapsed;
	private int mGridRows = 1;
	private CustomView mCustomView = CustomView.DEFAULT;
	private final List<String> mBookIds = new ArrayList<>();

	public String getServerName() {
		return mServerName;
	}

	public String getDisplayName() {
		// An empty display name falls back to the server name.
		return mDisplayName.isEmpty() ? mServerName : mDisplayName;
	}

	public boolean isFavoritesGroup() {
		return mIsFavoritesGroup;
	}

	public boolean isCollapsed() {
		return mCollapsed;
	}

	public int getGridRows() {
		return mGridRows;
	}

	/** rows needed to show all members with the given number of columns */
	public int getMaxGridRows(int columns) {
		// Ceiling division, e.g. 7 members in 3 columns give (7 + 2) / 3 = 3 rows; with no members
		// the result is still 1, and a column count below 1 is treated as 1 in the divisor.
		return Math.max(1, (getContactList().size() + columns - 1) / Math.max(1, columns));
	}

	public CustomView getCustomizedView() {
		return mCustomView;
	}

	/** the customized view, or the default for the device and group */
	public CustomView getView() {
		// A customized view wins; otherwise tablets get larger grids than phones, and the
		// favorites group gets one size larger than other groups.
		if (mCustomView != CustomView.DEFAULT)
			return mCustomView;
		if (AppUtility.isTablet())
			return mIsFavoritesGroup ? CustomView.GRID_XXL : CustomView.GRID_LARGE;
		return mIsFavoritesGroup ? CustomView.GRID_LARGE : CustomView.GRID_SMALL;
	}

	public synchronized List<Contact> getContactList() {
		List<Contact> list = new ArrayList<>();
		for (String bookId : mBookIds) {
			// Book ids with no contact in the address book are skipped.
			Contact c = Data.getAddressBook().getContactByBookId(bookId);
			if (c != null)
				list.add(c);
		}
		return list;
	}

	synchronized List<String> getBookIds() {
		return new ArrayList<>(mBookIds);
	}

	/** orders the members as given; members not listed keep their order after them */
	public synchronized void setContactOrder(List<Contact> contacts) {
		// Example: members [a, b, c] and contacts [c, x, a] give [c, a, b]; x is not a member and
		// is ignored, and a repeated contact is added once.
		List<String> ordered = new ArrayList<>();
		for (Contact c : contacts)
			if (mBookIds.contains(c.bookId) && !ordered.contains(c.bookId))
				ordered.add(c.bookId);
		for (String bookId : mBookIds)
			if (!ordered.contains(bookId))
				ordered.add(bookId);
		mBookIds.clear();
		mBookIds.addAll(ordered);
	}

	public synchronized boolean containsContact(Contact contact) {
		return mBookIds.contains(contact.bookId);
	}

	public void addContact(Contact contact) {
		synchronized (this) {
			// An already present member is not added twice, but listeners are still notified.
			if (!mBookIds.contains(contact.bookId))
				mBookIds.add(contact.bookId);
		}
		Data.fire(l -> l.onContactGroupChange(this));
	}

	public void removeContact(Contact contact) {
		synchronized (this) {
			mBookIds.remove(contact.bookId);
		}
		Data.fire(l -> l.onContactGroupChange(this));
	}

	static ContactGroup fromResponse(ResponseData rd) {
		ContactGroup g = new ContactGroup();
		g.mServerName = rd.getValue("name");
		g.mDisplayName = rd.getValue("displayName");
		g.mIsFavoritesGroup = "true".equals(rd.getValue("favorites"));
		g.mCollapsed = "true".equals(rd.getValue("collapsed"));
		String rows = rd.getValue("gridRows");
		// Only a plain digit string is parsed; anything else keeps the default of one row.
		if (rows.matches("[0-9]+"))
			g.mGridRows = Integer.parseInt(rows);
		// The view is set only when the answer names an enum constant exactly; otherwise it stays
		// DEFAULT.
		for (CustomView v : CustomView.values())
			if (v.name().equals(rd.getValue("view")))
				g.mCustomView = v;
		// Member order follows the answer.
		for (ResponseData member : rd.getList("member"))
			g.mBookIds.add(member.getValue("id"));
		return g;
	}

	synchronized JSONObject toJson() throws JSONException {
		return new JSONObject().put("name", mServerName).put("displayName", mDisplayName)
				.put("favorites", mIsFavoritesGroup).put("collapsed", mCollapsed).put("gridRows", mGridRows)
				.put("view", mCustomView.name()).put("members", new JSONArray(mBookIds));
	}

	static ContactGroup fromJson(JSONObject json) {
		ContactGroup g = new ContactGroup();
		g.mServerName = json.optString("name");
		g.mDisplayName = json.optString("displayName");
		g.mIsFavoritesGroup = json.optBoolean("favorites");
		g.mCollapsed = json.optBoolean("collapsed");
		// Missing keys give the defaults of one grid row and the DEFAULT view.
		g.mGridRows = json.optInt("gridRows", 1);
		g.mCustomView = CustomView.valueOf(json.optString("view", CustomView.DEFAULT.name()));
		JSONArray members = json.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++)
			g.mBookIds.add(members.optString(i));
		return g;
	}
}
