/*
 * Holds the address-book id of a contact placed on a dashboard; the Contact form of the
 * constructor takes its bookId.
 */
package quatezo.android.home;

import quatezo.android.datamodel.Contact;

/**
 * A contact shown on a dashboard.
 */
public class DashboardItemContact
{
	private final String mBookId;

	public DashboardItemContact(String dashboardName, Contact contact) {
		this(dashboardName, contact.bookId);
	}

	public DashboardItemContact(String dashboardName, String bookId) {
		mBookId = bookId;
	}

	public String getBookId() {
		return mBookId;
	}
}
