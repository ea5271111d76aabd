package quatezo.android.datamodel;

/**
 * A number of the user's own, with the user's description of it.
 */
public class MyNumber
{
	private final String mNumber;
	private final String mDescription;

	public MyNumber(String number, String description) {
		mNumber = number;
		mDescription = description;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getDescription() {
		return mDescription;
	}
}
