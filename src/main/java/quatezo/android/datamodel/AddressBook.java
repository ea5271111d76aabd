/*
 * Keeps contacts in an insertion-ordered map keyed by bookId, plus an ordered set of favourite
 * bookIds, both guarded by the instance lock. Contacts arrive by three paths: read() loads the
 * persisted store, merge() applies a PBX answer and readLocal() replaces the Android address-book
 * entries; each ends by notifying listeners through Data.fire. Queries copy the map under the lock
 * and then filter and sort the copy outside it, so callers get snapshots. A second book of the
 * LDAP subclass is created lazily, uses its own store name and is consulted by bookId and number
 * lookups when the main map has no hit.
 */
package quatezo.android.datamodel;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;

/**
 * The contacts of the PBX and of the Android address book, keyed by bookId, and the favourites.
 */
public class AddressBook
{
	private static final String LOG_TAG = AddressBook.class.getSimpleName();
	/** contact filter values of UserInfo.getContactFilter() */
	private static final int FILTER_ENTERPRISE = 1;
	private static final int FILTER_PRIVATE = 2;

	/**
	 * Insertion-ordered, so the lookups by jabber id, user id or number return the earliest-added
	 * contact when several fit; a contact replaced under the same key keeps its original slot, as
	 * LinkedHashMap.put does.
	 */
	private final Map<String, Contact> mContacts = new LinkedHashMap<>();
	/**
	 * Favourite bookIds in the order added; being a set, an id added twice keeps one copy at its
	 * first position. Ids may name contacts absent from mContacts, which getFavoritesAsContacts
	 * then skips.
	 */
	private final Set<String> mFavorites = new LinkedHashSet<>();
	/**
	 * Null until the first getAddressBookLdap call, and while null the bookId and number lookups
	 * have no LDAP fallback.
	 */
	private AddressBookLdap mAddressBookLdap;

	protected AddressBook() {
	}

	private String getStoreName() {
		// Subclass instances persist under a separate key, so the LDAP contacts never overwrite
		// the main store.
		return this instanceof AddressBookLdap ? "contacts_ldap" : "contacts";
	}

	public synchronized AddressBookLdap getAddressBookLdap() {
		if (mAddressBookLdap == null)
			mAddressBookLdap = new AddressBookLdap();
		return mAddressBookLdap;
	}

	public synchronized boolean addContact(Contact contact) {
		// Returns true only when no contact with this bookId was present; an existing one is
		// replaced either way.
		return mContacts.put(contact.bookId, contact) == null;
	}

	public synchronized void removeContact(Contact contact) {
		mContacts.remove(contact.bookId);
	}

	synchronized void clear() {
		mContacts.clear();
		mFavorites.clear();
	}

	public synchronized Collection<Contact> getContactListRaw() {
		// Copies under the lock so callers can iterate while other threads merge or read.
		return new ArrayList<>(mContacts.values());
	}

	public List<Contact> getContactList() {
		return getContactList(-1, null);
	}

	public List<Contact> getContactList(int filter, String query) {
		return getContactList(filter, query, false);
	}

	public List<Contact> getContactList(int filter, String query, boolean requestPictures) {
		return getContactList(filter, query, requestPictures, null, null);
	}

	/**
	 * Contacts of the filter (UserInfo.getContactFilter(): 1 PBX, 2 Android, other all) that match
	 * the query, sorted as the user chose, without the given participants and contacts. With
	 * requestPictures, outdated pictures of the result are requested from the server.
	 */
	public List<Contact> getContactList(int filter, String query, boolean requestPictures,
			List<ConferenceParticipant> excludedParticipants, List<Contact> excludedContacts) {
		List<Contact> list = new ArrayList<>();
		for (Contact c : getContactListRaw()) {
			// Filter 1 drops Android contacts, filter 2 drops PBX contacts; any other value, such
			// as the -1 used by getContactList(), keeps both.
			if ((filter == FILTER_ENTERPRISE && c.isLocal) || (filter == FILTER_PRIVATE && !c.isLocal))
				continue;
			if (c.matches(query) == AddressBookMatch.MatchType.NO_MATCH)
				continue;
			if (excludedContacts != null && excludedContacts.contains(c))
				continue;
			// Participants are compared by user id, so a contact with a null userId is never
			// excluded here.
			if (excludedParticipants != null && isParticipant(c, excludedParticipants))
				continue;
			list.add(c);
			// Only PBX contacts have their pictures fetched; the request is queued, so the list
			// returns before any image arrives.
			if (requestPictures && !c.isLocal && c.hasPicture() && !c.isPictureUpToDate())
				Data.getContactImageStore().queueImageRequest(c.bookId);
		}
		sort(list);
		return list;
	}

	private static boolean isParticipant(Contact c, List<ConferenceParticipant> participants) {
		for (ConferenceParticipant p : participants)
			if (c.userId != null && c.userId.equals(p.getUserId()))
				return true;
		return false;
	}

	static void sort(List<Contact> list) {
		// The sort setting is read once per call, so every comparison in one sort uses the same
		// key form. Example: with last-name sorting, Anna Berg is keyed "Berg Anna" and comes
		// before Carl Dahl, keyed "Dahl Carl", ignoring case.
		final boolean byFirstName = UserInfo.getContactSorting() == UserInfo.ContactSorting.SORT_FIRSTNAME;
		Collections.sort(list, new Comparator<Contact>() {
			@Override
			public int compare(Contact a, Contact b) {
				String ka = byFirstName ? a.getFullName() : a.lastName + " " + a.firstName;
				String kb = byFirstName ? b.getFullName() : b.lastName + " " + b.firstName;
				return ka.compareToIgnoreCase(kb);
			}
		});
	}

	/** contacts one can chat with, as a new list */
	public ArrayList<Contact> getChattableContactList() {
		ArrayList<Contact> list = new ArrayList<>();
		// Uses the unfiltered, sorted list, so PBX and Android contacts both appear in name order.
		for (Contact c : getContactList())
			if (c.canChat())
				list.add(c);
		return list;
	}

	public synchronized ArrayList<Contact> getFavoritesAsContacts() {
		ArrayList<Contact> list = new ArrayList<>();
		// Follows the favourites' order, not name order, and drops ids whose contact is not in
		// this map, LDAP contacts included.
		for (String bookId : mFavorites) {
			Contact c = mContacts.get(bookId);
			if (c != null)
				list.add(c);
		}
		return list;
	}

	public void addFavorite(Favorite favorite) {
		// Only the set update holds the lock; the group update and listener calls run after it is
		// released.
		synchronized (this) {
			mFavorites.add(favorite.getBookId());
		}
		// the Favourites group holds the same contacts
		ContactGroup group = Data.getContactGroups().getFavoritesGroup();
		// The group receives the contact only if it resolves here or in the LDAP book; the
		// favourite id stays in the set either way.
		Contact contact = getContactByBookId(favorite.getBookId());
		if (group != null && contact != null) {
			group.addContact(contact);
			Data.writeContactGroup(group);
		}
		Data.fire(l -> l.onAddressBookChange(this));
	}

	synchronized boolean isFavorite(String bookId) {
		return mFavorites.contains(bookId);
	}

	/** the server's favourites group replaces the non-local favourites */
	void setServerFavorites(Collection<String> bookIds) {
		synchronized (this) {
			// Ids that Favorite reports as local are collected first and appended after the
			// server's list. Example: a set of p1, L5, p2 with L5 local and server ids p3, p1
			// becomes p3, p1, L5.
			List<String> local = new ArrayList<>();
			for (String id : mFavorites)
				if (new Favorite(id).isLocal())
					local.add(id);
			mFavorites.clear();
			mFavorites.addAll(bookIds);
			mFavorites.addAll(local);
		}
		// Persisting and notifying happen after the lock is released.
		writeFavorites();
		Data.fire(l -> l.onAddressBookChange(this));
	}

	synchronized void writeFavorites() {
		Data.save("favorites", new JSONArray(mFavorites));
	}

	public Contact getContactByBookId(String bookId) {
		if (bookId == null)
			return null;
		Contact c;
		synchronized (this) {
			c = mContacts.get(bookId);
		}
		// The LDAP book is asked only when the main map has no entry for the id.
		if (c == null && mAddressBookLdap != null)
			c = mAddressBookLdap.getContactByBookId(bookId);
		return c;
	}

	public Contact getContactByJabberId(String jabberId) {
		// Compared ignoring case; the first contact in insertion order wins.
		if (jabberId != null)
			for (Contact c : getContactListRaw())
				if (jabberId.equalsIgnoreCase(c.getJabberId()))
					return c;
		return null;
	}

	public Contact getContactByUserId(String userId) {
		// A null or empty user id returns null, so contacts with an empty userId are never matched
		// by it.
		if (userId != null && !userId.isEmpty())
			for (Contact c : getContactListRaw())
				if (userId.equals(c.userId))
					return c;
		return null;
	}

	public Contact getContactByNumber(String number) {
		// A non-null getPhoneNumber result means the contact holds that number; PBX and Android
		// contacts are searched before the LDAP book.
		for (Contact c : getContactListRaw())
			if (c.getPhoneNumber(number) != null)
				return c;
		if (mAddressBookLdap != null)
			return mAddressBookLdap.getContactByNumber(number);
		return null;
	}

	public Collection<Contact> getContactsByName(String name) {
		List<Contact> list = new ArrayList<>();
		for (Contact c : getContactListRaw())
			if (c.getFullName().equalsIgnoreCase(name))
				list.add(c);
		return list;
	}

	/** one match per dialable number of every contact matching the query */
	public List<AddressBookMatch> getAddressBookMatches(String query, Set<PhoneNumber.Type> types) {
		List<AddressBookMatch> matches = new ArrayList<>();
		// A null or empty query gives an empty list rather than every number.
		if (query == null || query.isEmpty())
			return matches;
		String digits = PhoneNumber.normalize(query);
		// Matches follow the sorted order of the unfiltered contact list.
		for (Contact c : getContactList()) {
			AddressBookMatch.MatchType type = c.matches(query);
			if (type == AddressBookMatch.MatchType.NO_MATCH)
				continue;
			for (PhoneNumber n : c.getPhoneNumbers()) {
				// A null types set throws here as soon as a matching contact has a number.
				if (!types.contains(n.getType()))
					continue;
				// For a number match only numbers whose normalized form contains the normalized
				// query are kept; a name or T9 match lists every number of an allowed type.
				if (type == AddressBookMatch.MatchType.NUMBER && !PhoneNumber.normalize(n.getNumber()).contains(digits))
					continue;
				matches.add(new AddressBookMatch(c, n, type));
			}
		}
		return matches;
	}

	/** reads the stored PBX contacts and favourites, and the kept LDAP contacts */
	public void read() {
		JSONArray contacts = Data.load(getStoreName());
		synchronized (this) {
			for (int i = 0; i < contacts.length(); i++) {
				Contact c = Contact.fromJson(contacts.optJSONObject(i));
				// Stored entries replace in-memory ones with the same bookId; contacts already
				// present under other ids stay.
				mContacts.put(c.bookId, c);
			}
			// Favourites belong to the main book only.
			if (!(this instanceof AddressBookLdap)) {
				JSONArray favorites = Data.load("favorites");
				for (int i = 0; i < favorites.length(); i++)
					mFavorites.add(favorites.optString(i));
			}
		}
		// The main book reads the LDAP book after releasing its own lock and then notifies
		// listeners once.
		if (!(this instanceof AddressBookLdap)) {
			getAddressBookLdap().read();
			Data.fire(l -> l.onAddressBookChange(this));
		}
	}

	/** writes the PBX contacts, or for LDAP the kept ones; Android contacts are read anew */
	public void write() {
		JSONArray contacts = new JSONArray();
		try {
			// Android contacts are skipped because readLocal rebuilds them, and ids with the LDAP
			// prefix are skipped; a JSONException ends the loop, and the entries gathered before
			// it are still saved.
			for (Contact c : getContactListRaw())
				if (!c.isLocal && !c.bookId.startsWith(AddressBookLdap.BOOKID_PREFIX))
					contacts.put(c.toJson());
		} catch (JSONException e) {
			ClientLog.e(LOG_TAG, "write: " + e);
		}
		Data.save(getStoreName(), contacts);
	}

	/** reads the Android contacts that have a phone number */
	public void readLocal() {
		// Built in a separate map so the shared map is locked only for the swap at the end.
		Map<String, Contact> local = new HashMap<>();
		String[] projection = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE };
		try (Cursor cursor = Data.getContext().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				// The query returns one row per phone number; rows with the same contact id share
				// one Contact, which gains a number per row.
				String bookId = Contact.LOCAL_PREFIX + cursor.getLong(0);
				Contact c = local.get(bookId);
				if (c == null) {
					c = new Contact();
					c.bookId = bookId;
					c.isLocal = true;
					String name = cursor.getString(1) == null ? "" : cursor.getString(1).trim();
					// The last space splits the display name. Example: "Anna Maria Schmidt" gives
					// first name "Anna Maria" and last name "Schmidt"; "Cher", with no space,
					// gives an empty first name and last name "Cher".
					int split = name.lastIndexOf(' ');
					c.firstName = split > 0 ? name.substring(0, split) : "";
					c.lastName = split > 0 ? name.substring(split + 1) : name;
					local.put(bookId, c);
				}
				c.addNumber(cursor.getString(2), localNumberType(cursor.getInt(3)));
			}
		} catch (SecurityException e) {
			// Without contacts permission the method returns early, keeping the previous Android
			// entries and sending no notification.
			ClientLog.w(LOG_TAG, "readLocal: " + e);
			return;
		}
		synchronized (this) {
			// All earlier Android contacts are removed before the new ones go in, so entries
			// deleted on the phone disappear; the raw list is a copy, so removing while iterating
			// is allowed.
			for (Contact c : getContactListRaw())
				if (c.isLocal)
					mContacts.remove(c.bookId);
			mContacts.putAll(local);
		}
		ClientLog.d(LOG_TAG, "readLocal: " + local.size() + " contacts");
		Data.fire(l -> l.onAddressBookChange(this));
	}

	private static PhoneNumber.Type localNumberType(int type) {
		// Android phone types not listed here, such as pager, become OTHER.
		switch (type) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
				return PhoneNumber.Type.BUSINESS;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
				return PhoneNumber.Type.MOBILE;
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				return PhoneNumber.Type.HOME;
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
				return PhoneNumber.Type.FAX;
			default:
				return PhoneNumber.Type.OTHER;
		}
	}

	/** merges a PBX address book answer: items <contact>, "deleted"="true" removes one */
	public void merge(ResponseDataList response) {
		synchronized (this) {
			for (ResponseData rd : response) {
				Contact c = Contact.fromResponse(rd);
				// Items without a bookId are ignored, since they could not be stored or removed by
				// key.
				if (c.bookId.isEmpty())
					continue;
				// A deleted item needs only its bookId; any other item replaces the stored contact
				// wholesale rather than merging fields.
				if ("true".equals(rd.getValue("deleted")))
					mContacts.remove(c.bookId);
				else
					mContacts.put(c.bookId, c);
			}
		}
		// Persisting and notifying happen once per answer, after the lock is released.
		write();
		Data.fire(l -> l.onAddressBookChange(this));
	}
}
