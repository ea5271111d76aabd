/*
 * Holds one phone number with its type; each Type pairs the key used to look it up with a string
 * resource, and the label shown for a number is resolved through the app instance.
 */
package quatezo.android.datamodel;

import java.util.EnumSet;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;

public class PhoneNumber
{
	public enum Type
	{
		BUSINESS("business", R.string.number_type_business),
		MOBILE("mobile", R.string.number_type_mobile),
		HOME("home", R.string.number_type_home),
		FAX("fax", R.string.number_type_fax),
		OTHER("other", R.string.number_type_other);

		/** name of the field in the PBX answer and in the stored contact */
		public final String key;
		final int labelId;

		Type(String key, int labelId) {
			this.key = key;
			this.labelId = labelId;
		}

		/**
		 * Compares ignoring case, and a key matching no type, null included, gives OTHER; e.g.
		 * "Mobile" gives MOBILE and "pager" gives OTHER.
		 */
		static Type fromKey(String key) {
			for (Type t : values())
				if (t.key.equalsIgnoreCase(key))
					return t;
			return OTHER;
		}
	}

	private final String mNumber;
	private final Type mType;

	public PhoneNumber(String number, Type type) {
		mNumber = number;
		mType = type;
	}

	public String getNumber() {
		return mNumber;
	}

	public Type getType() {
		return mType;
	}

	/** the number types one can call */
	public static EnumSet<Type> getDialableNumberTypes() {
		// Every type except FAX, so a type added to the enum counts as dialable unless it is
		// excluded here.
		return EnumSet.complementOf(EnumSet.of(Type.FAX));
	}

	public String getLanguageString() {
		return MobileClientApp.getInstance().getString(mType.labelId);
	}

	/** the number with only digits, '+', '*' and '#' */
	static String normalize(String number) {
		// A null number gives "" rather than throwing; e.g. "+49 (30) 123-4" becomes "+49301234".
		return number == null ? "" : number.replaceAll("[^0-9+*#]", "");
	}
}
