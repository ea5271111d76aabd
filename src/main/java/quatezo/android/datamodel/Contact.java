/*
 * Represents one address book entry, whether from the PBX, from the Android contacts or made for a
 * chat alone, with its names, jabber id, picture version and phone numbers. It answers the UI's
 * questions: display name and initials, the picture (the Android provider for local entries,
 * ContactImageStore otherwise), whether chatting is allowed given the roster subscription state,
 * and whether a search query matches by name, keypad digits or number. fromResponse, toJson and
 * fromJson move it between the PBX answer, the JSON cache and memory.
 */
package quatezo.android.datamodel;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;
import quatezo.android.service.ResponseData;

public class Contact
{
	private static final String LOG_TAG = Contact.class.getSimpleName();
	/** bookId prefix of contacts read from the Android address book */
	public static final String LOCAL_PREFIX = "_LOCAL_";
	/**
	 * Keypad digit for each letter from a to z in order, as used by toT9.
	 */
	private static final String T9_KEYS = "22233344455566677778889999";
	private static final int[] INITIALS_BACKGROUNDS = {
			R.drawable.presence_circle_green, R.drawable.presence_circle_red,
			R.drawable.presence_circle_yellow, R.drawable.presence_circle_grey };

	public String bookId;
	public String userId;
	public String firstName = "";
	public String lastName = "";
	public boolean isLocal;
	private String mJabberId;
	/** picture version on the server, "" when the contact has no picture */
	private String mPictureVersion = "";
	/** made for a chat alone (room, meeting, unknown peer), which needs no subscription */
	private boolean mChatOnly;
	private final List<PhoneNumber> mNumbers = new ArrayList<>();

	public Contact() {
	}

	/**
	 * A chat-only contact: the name goes into lastName, the jabber id doubles as bookId, and
	 * mChatOnly lets it chat without a subscription.
	 */
	public Contact(String name, String jabberId) {
		bookId = jabberId;
		lastName = name == null ? "" : name;
		mJabberId = jabberId;
		mChatOnly = true;
	}

	public String getFullName() {
		// trim drops the separating space when either part is empty.
		return (firstName + " " + lastName).trim();
	}

	public String getFullNameHTML() {
		String first = TextUtils.htmlEncode(firstName);
		// Both parts are HTML-escaped; the last name is bold, and the first name with its space is
		// left out when empty.
		return (first.isEmpty() ? "" : first + " ") + "<b>" + TextUtils.htmlEncode(lastName) + "</b>";
	}

	public String getJabberId() {
		return mJabberId;
	}

	public String getInitials() {
		String initials = (firstName.isEmpty() ? "" : firstName.substring(0, 1))
				+ (lastName.isEmpty() ? "" : lastName.substring(0, 1));
		return initials.toUpperCase();
	}

	public int getInititialsBackgroundResource() {
		// hashCode % 4 lies between -3 and 3, so Math.abs gives an index from 0 to 3, and the same
		// full name always gets the same circle.
		return INITIALS_BACKGROUNDS[Math.abs(getFullName().hashCode() % INITIALS_BACKGROUNDS.length)];
	}

	public boolean isLocal() {
		return isLocal;
	}

	public boolean isFavorite() {
		return Data.getAddressBook().isFavorite(bookId);
	}

	public boolean hasPicture() {
		return !mPictureVersion.isEmpty();
	}

	public boolean isPictureUpToDate() {
		// Up to date when the store recorded the same version; a contact with no picture has ""
		// and so matches a store that has no version for it.
		return mPictureVersion.equals(Data.getContactImageStore().getVersion(bookId));
	}

	String getPictureVersion() {
		return mPictureVersion;
	}

	public Bitmap getImageBitmap() {
		if (isLocal) {
			// Local bookIds are LOCAL_PREFIX followed by the Android contact id, e.g. "_LOCAL_42"
			// gives id 42 for the contacts URI.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					Long.parseLong(bookId.substring(LOCAL_PREFIX.length())));
			try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
					MobileClientApp.getInstance().getContentResolver(), uri)) {
				return in == null ? null : BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				ClientLog.w(LOG_TAG, "getImageBitmap " + bookId + ": " + e);
				return null;
			}
		}
		return Data.getContactImageStore().getBitmap(bookId);
	}

	public boolean canChat() {
		if (mJabberId == null || mJabberId.isEmpty())
			return false;
		// Chat-only contacts can always chat; address book contacts only once the roster
		// subscription is SUBSCRIBED.
		return mChatOnly || Data.getChatPeers().getSubscriptionState(mJabberId) == ChatPeers.SubscriptionState.SUBSCRIBED;
	}

	public boolean canChatSubscribe() {
		// Only address book contacts with a jabber id take part in subscriptions.
		return mJabberId != null && !mJabberId.isEmpty() && !mChatOnly;
	}

	/** text for the subscription action of a contact one cannot chat with yet */
	public int getChatSubscribeResourceId() {
		// A null jabber id reads as NONE and so gives the invite text.
		ChatPeers.SubscriptionState state = Data.getChatPeers().getSubscriptionState(mJabberId);
		if (state == ChatPeers.SubscriptionState.SUBSCRIBE_RECEIVED)
			return R.string.chat_subscription_accept;
		if (state == ChatPeers.SubscriptionState.SUBSCRIBE_SENT)
			return R.string.chat_subscription_pending;
		return R.string.chat_subscription_invite;
	}

	public List<PhoneNumber> getPhoneNumbers() {
		return mNumbers;
	}

	public String getDefaultNumber() {
		// The first number of a dialable type, in list order, wins; "" when there is none.
		for (PhoneNumber n : mNumbers)
			if (PhoneNumber.getDialableNumberTypes().contains(n.getType()))
				return n.getNumber();
		return "";
	}

	public PhoneNumber getPhoneNumber(String number) {
		String wanted = PhoneNumber.normalize(number);
		// An empty normalized query matches no number, giving null.
		if (wanted.isEmpty())
			return null;
		for (PhoneNumber n : mNumbers)
			if (numbersMatch(PhoneNumber.normalize(n.getNumber()), wanted))
				return n;
		return null;
	}

	/** equal, or the longer ends with the shorter (national vs. international form) */
	private static boolean numbersMatch(String a, String b) {
		// A leading "+" or leading zeros are stripped first. Example: "+4930123456" and
		// "030123456" give "4930123456" and "30123456"; they differ, the shorter has 8 digits (at
		// least 6), and the longer ends with it, so they match. Two empty strings never match.
		String x = a.replaceFirst("^(\\+|0+)", "");
		String y = b.replaceFirst("^(\\+|0+)", "");
		if (x.equals(y))
			return !x.isEmpty();
		String shorter = x.length() < y.length() ? x : y;
		return shorter.length() >= 6 && (x.endsWith(y) || y.endsWith(x));
	}

	public AddressBookMatch.MatchType matches(String query) {
		// An empty query matches every contact and is reported as a name match.
		if (query == null || query.isEmpty())
			return AddressBookMatch.MatchType.NAME;
		String q = query.toLowerCase();
		if (getFullName().toLowerCase().contains(q))
			return AddressBookMatch.MatchType.NAME;
		// An all-digit query is also tried as keypad input against the start of each name word,
		// e.g. "236" matches "ben" (b=2, e=3, n=6).
		if (q.matches("[0-9]+")) {
			for (String word : getFullName().toLowerCase().split("\\s+"))
				if (toT9(word).startsWith(q))
					return AddressBookMatch.MatchType.T9;
		}
		String digits = PhoneNumber.normalize(q);
		// The number search runs only when the normalized query is as long as the query without
		// spaces, dashes, slashes and parentheses; a match is then a substring of a normalized
		// stored number.
		if (!digits.isEmpty() && digits.length() == q.replaceAll("[\\s\\-/()]", "").length()) {
			for (PhoneNumber n : mNumbers)
				if (PhoneNumber.normalize(n.getNumber()).contains(digits))
					return AddressBookMatch.MatchType.NUMBER;
		}
		return AddressBookMatch.MatchType.NO_MATCH;
	}

	private static String toT9(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// Letters map through T9_KEYS and digits pass through; any other character, including
			// accented letters, is dropped.
			if (c >= 'a' && c <= 'z')
				sb.append(T9_KEYS.charAt(c - 'a'));
			else if (c >= '0' && c <= '9')
				sb.append(c);
		}
		return sb.toString();
	}

	public void copy(Contact c) {
		// Overwrites every field with c's, and the number list takes c's entries in place of its
		// own.
		bookId = c.bookId;
		userId = c.userId;
		firstName = c.firstName;
		lastName = c.lastName;
		isLocal = c.isLocal;
		mJabberId = c.mJabberId;
		mPictureVersion = c.mPictureVersion;
		mChatOnly = c.mChatOnly;
		mNumbers.clear();
		mNumbers.addAll(c.mNumbers);
	}

	public boolean hasSameNameAndNumber(Contact c) {
		// Names equal ignoring case are required; then any shared number, by the loose match of
		// getPhoneNumber, suffices, and two contacts with no numbers at all also count as the
		// same.
		if (!getFullName().equalsIgnoreCase(c.getFullName()))
			return false;
		for (PhoneNumber n : c.mNumbers)
			if (getPhoneNumber(n.getNumber()) != null)
				return true;
		return mNumbers.isEmpty() && c.mNumbers.isEmpty();
	}

	public void addNumber(String number, PhoneNumber.Type type) {
		// null or empty numbers are skipped, so fromResponse can offer every type and keep only
		// those present.
		if (number != null && !number.isEmpty())
			mNumbers.add(new PhoneNumber(number, type));
	}

	/** a <contact> of the PBX address book: id, userId, firstName, lastName, jabberId, picture, numbers.<type> */
	static Contact fromResponse(ResponseData rd) {
		Contact c = new Contact();
		c.bookId = rd.getValue("id");
		c.userId = rd.getValue("userId");
		c.firstName = rd.getValue("firstName");
		c.lastName = rd.getValue("lastName");
		c.mJabberId = rd.getValue("jabberId");
		c.mPictureVersion = rd.getValue("picture");
		// One key per number type: "numbers." followed by the type's key.
		for (PhoneNumber.Type t : PhoneNumber.Type.values())
			c.addNumber(rd.getValue("numbers." + t.key), t);
		return c;
	}

	JSONObject toJson() throws JSONException {
		JSONArray numbers = new JSONArray();
		for (PhoneNumber n : mNumbers)
			numbers.put(new JSONObject().put("type", n.getType().key).put("number", n.getNumber()));
		return new JSONObject().put("bookId", bookId).put("userId", userId).put("firstName", firstName)
				.put("lastName", lastName).put("local", isLocal).put("jabberId", mJabberId)
				.put("picture", mPictureVersion).put("numbers", numbers);
	}

	static Contact fromJson(JSONObject json) {
		Contact c = new Contact();
		c.bookId = json.optString("bookId");
		c.userId = json.optString("userId");
		c.firstName = json.optString("firstName");
		c.lastName = json.optString("lastName");
		c.isLocal = json.optBoolean("local");
		// isNull is true for a missing key as well as for JSON null, so an absent jabber id stays
		// null instead of becoming a string.
		c.mJabberId = json.isNull("jabberId") ? null : json.optString("jabberId");
		c.mPictureVersion = json.optString("picture");
		JSONArray numbers = json.optJSONArray("numbers");
		for (int i = 0; numbers != null && i < numbers.length(); i++) {
			JSONObject n = numbers.optJSONObject(i);
			// Each number's type is restored from the key toJson wrote.
			c.addNumber(n.optString("number"), PhoneNumber.Type.fromKey(n.optString("type")));
		}
		return c;
	}
}
