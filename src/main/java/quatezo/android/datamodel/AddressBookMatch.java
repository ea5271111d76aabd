/*
 * Immutable result of AddressBook.getAddressBookMatches, pairing one contact with one of its
 * numbers and how the contact matched the query; a contact with several numbers yields several
 * matches.
 */
package quatezo.android.datamodel;

/**
 * A contact and the number of it that matched a dialer search.
 */
public class AddressBookMatch
{
	public enum MatchType { NO_MATCH, NAME, T9, NUMBER }

	private final Contact mContact;
	private final PhoneNumber mPhoneNumber;
	private final MatchType mMatchType;

	public AddressBookMatch(Contact contact, PhoneNumber phoneNumber, MatchType matchType) {
		mContact = contact;
		mPhoneNumber = phoneNumber;
		mMatchType = matchType;
	}

	public Contact getContact() {
		return mContact;
	}

	public String getNumber() {
		return mPhoneNumber.getNumber();
	}

	public PhoneNumber getPhoneNumber() {
		return mPhoneNumber;
	}

	public MatchType getMatchType() {
		return mMatchType;
	}
}
