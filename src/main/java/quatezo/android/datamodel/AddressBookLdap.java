package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import quatezo.android.app.ClientLog;
import quatezo.android.contacts.LdapConnector;

public class AddressBookLdap extends AddressBook
{
	public final static String BOOKID_PREFIX = "_LDAP_";
	public final static String BOOKID_PERSISTENT_PREFIX = "_P_LDAP_";

	private static final String LOG_TAG = AddressBookLdap.class.getSimpleName();
	private Contact mLastQuerySyncContact = null;
	
	/**
	 * Add contact to the address book. In case a contact with the same bookID already exists,
	 * the data will be copied to the existing contact.
	 * If a contact exists with the same name and phone number, data will be merged into
	 * this contact. The contact will have the same bookID, but the actual data will be updated
	 * with the new entry.
	 * If the contact does not exists, then a new entry in the address book will be created.
	 * @param contact
	 * @return true if an existing element was updated, otherwise the result of adding the new element.
	 */
	@Override
	public boolean addContact(Contact contact) {
		// The bookId lookup goes through Data.getAddressBook(), while the name match below
		// searches this book.
		Contact oldContact = Data.getAddressBook().getContactByBookId(contact.bookId);
		if (oldContact != null) {
			oldContact.copy(contact);
			return true;
		}

		// Look up contacts with the same name
		Collection<Contact> collectionOfContacts = getContactsByName(contact.getFullName());
		ClientLog.d(LOG_TAG, "addContact "+contact.getFullName()+"/"+contact.bookId);
		// Find contact with same name and number
		for (Contact existingContact: collectionOfContacts) {
			if (existingContact.hasSameNameAndNumber(contact)) {
				// Same name and number found, copy data to existing element
				ClientLog.d(LOG_TAG, "addContact merge data to existing contact "+existingContact.getFullName()+"/"+existingContact.bookId);
				// copy() may overwrite bookId as well, so the existing id is put back and the
				// entry keeps its identity.
				String oldBookId = existingContact.bookId;
				existingContact.copy(contact);
				existingContact.bookId = oldBookId;
				return true;
			}
		}
		
		// Add the new contact
		return super.addContact(contact);
	}

	public void query(String filter)
	{
		// An empty filter clears the temporary results instead of querying. A null filter throws.
		if (filter.isEmpty())
			deleteAllTmpContacts();
		else
			ldapQuery(filter, LdapConnector.QueryType.NAME_NUMBER, false, null);
	}

	public void queryT9(String filter)
	{
		if (filter.isEmpty())
			deleteAllTmpContacts();
		else
			ldapQuery(filter, LdapConnector.QueryType.T9, false, null);
	}

	public void queryNumber(String filter)
	{
		if (filter.isEmpty())
			deleteAllTmpContacts();
		else
			ldapQuery(filter, LdapConnector.QueryType.NUMBER, false, null);
	}
	
	/**
	 * Blocks until the query completes. Returns the first result contact, or null for an empty
	 * filter, no hits or an interrupted wait.
	 */
	public Contact queryNumberSync(String filter, Object lock)
	{
		if (filter.isEmpty())
			return null;
		// Holding lock while the query starts means a listener on another thread can only notify
		// after wait() has released it, so the wakeup is not missed.
		synchronized (lock) {
			mLastQuerySyncContact = null;
			ldapQuery(filter, LdapConnector.QueryType.NUMBER, true, lock);
			try {
				lock.wait();
			} catch (InterruptedException e) {
				ClientLog.d(LOG_TAG, "queryNumberSync: wait interrupted");
			}
		}
		return mLastQuerySyncContact;
	}

	public void deleteAllTmpContacts()
	{
		// Create a copy of the contact list, so call to removeContact will not
		// interfere with a for (Contact c : list) loop
		ArrayList<Contact> workList = new ArrayList<>(getContactListRaw());
		for (Contact c : workList) {
			// Check if data has to be persisted
			if (!c.bookId.startsWith(AddressBookLdap.BOOKID_PERSISTENT_PREFIX)) {
				removeContact(c);
			}
		}
	}

	/**
	 * With ammendContactList true, existing temporary contacts stay and results are stored under
	 * the persistent prefix. When lock is set, it is notified instead of firing the change event.
	 */
	private void ldapQuery(String filter, LdapConnector.QueryType type, boolean ammendContactList, final Object lock) {
		final AddressBookLdap instance = this;
		final boolean persistContact = ammendContactList;
		LdapConnector.getInstance().query(filter, type, new LdapConnector.LdapConnectorListener() {
			@Override
			public void onLdapQueryComplete(ArrayList<Contact> data) {
				ClientLog.d(LOG_TAG, "onLdapQueryComplete called. size="+data.size());
				if (!persistContact)
					deleteAllTmpContacts();
				for (Contact contact : data) {
					ClientLog.d(LOG_TAG, "onLdapQueryComplete: add contact " + contact.getFullName());
					// Check if data has to persisted
					if (persistContact) {
						// Replace BookId prefix
						String newBookId = contact.bookId.replace(AddressBookLdap.BOOKID_PREFIX, "");
						contact.bookId = AddressBookLdap.createPersistentBookId(newBookId);
						if (mLastQuerySyncContact == null)
							mLastQuerySyncContact = contact;
					}
					instance.addContact(contact);
				}
				if (lock != null) {
					synchronized (lock) {
						lock.notifyAll();
					}
				} else {
					Data.onAddressBookLdapChanged();
				}
			}
		});
	}

	public static String createBookId(String id) {
		// A null or empty id gets a random UUID, so each such call yields a distinct id.
		return BOOKID_PREFIX + ((id == null || id.isEmpty()) ? UUID.randomUUID() : id);
	}

	public static String createPersistentBookId(String id) {
		return BOOKID_PERSISTENT_PREFIX + ((id == null || id.isEmpty()) ? UUID.randomUUID() : id);
	}
}
