package quatezo.android.datamodel;

public class Favorite
{
	private final String mBookId;

	public Favorite(String bookId) {
		mBookId = bookId;
	}

	public String getBookId() {
		return mBookId;
	}

	/** true for an Android contact, which the server does not know */
	public boolean isLocal() {
		return mBookId.startsWith(Contact.LOCAL_PREFIX);
	}
}
