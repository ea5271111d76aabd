/*
 * Runs directory searches for contacts over LDAP and hands each result list to a listener. query()
 * queues the work on one background thread, and search() reads the directory URL and login
 * preferences, builds an OR filter with createFilter(), opens a fresh connection and turns each
 * returned entry into a Contact with toContact(). NAME_NUMBER results are kept as the server
 * returns them, while T9 and NUMBER results are checked again against the query. Exceptions are
 * logged and become an empty list, and the listener is called on the worker thread, not the UI
 * thread.
 */
package quatezo.android.contacts;

import android.content.Context;
import android.content.SharedPreferences;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.AddressBookMatch;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.PhoneNumber;

/**
 * Searches the LDAP directory for contacts. The PBX names the directory in the attach answer
 * (ServerInfo ldapUrl: ldap[s]://host:port/baseDN); optional preferences "ldap": "bindDn" and
 * "password". Every query is answered exactly once on the connector's own thread, with an empty
 * list when LDAP is off or fails.
 */
public class LdapConnector
{
	private static final String LOG_TAG = LdapConnector.class.getSimpleName();
	/**
	 * Most entries one search may return; if the server stops there, the entries already sent are
	 * still used.
	 */
	private static final int SIZE_LIMIT = 50;
	/**
	 * Used for both connecting and each response, so an unreachable server gives up after 5
	 * seconds per step.
	 */
	private static final int TIMEOUT_MS = 5000;
	/**
	 * Letters of each phone key, indexed by digit; keys 0 and 1 carry none, so a T9 query starting
	 * with them searches numbers only.
	 */
	private static final String[] T9_LETTERS = { "", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };
	/**
	 * Parallel to NUMBER_TYPES: index i of one gives the type for the other, so both must keep the
	 * same length and order.
	 */
	private static final String[] NUMBER_ATTRIBUTES = { "telephoneNumber", "mobile", "homePhone", "facsimileTelephoneNumber" };
	private static final PhoneNumber.Type[] NUMBER_TYPES = { PhoneNumber.Type.BUSINESS, PhoneNumber.Type.MOBILE, PhoneNumber.Type.HOME, PhoneNumber.Type.FAX };

	public enum QueryType { NAME_NUMBER, T9, NUMBER }

	public interface LdapConnectorListener
	{
		void onLdapQueryComplete(ArrayList<Contact> data);
	}

	private static LdapConnector sInstance;
	/**
	 * A single worker runs queries one at a time in the order they were queued, so results arrive
	 * in request order.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Lazily created and synchronized so concurrent first calls still share one connector and
	 * therefore one queue.
	 */
	public static synchronized LdapConnector getInstance()
	{
		if (sInstance == null)
			sInstance = new LdapConnector();
		return sInstance;
	}

	public void query(final String filter, final QueryType type, final LdapConnectorListener listener)
	{
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Starts empty so a failed search still gives the listener an empty list rather
				// than null.
				ArrayList<Contact> result = new ArrayList<>();
				try {
					result = search(filter, type);
				} catch (Exception e) {
					ClientLog.e(LOG_TAG, "query " + type + " failed: " + e);
				}
				// Runs on the worker thread; a listener that touches views must switch to the UI
				// thread itself.
				listener.onLdapQueryComplete(result);
			}
		});
	}

	private ArrayList<Contact> search(String query, QueryType type) throws LDAPException
	{
		ArrayList<Contact> contacts = new ArrayList<>();
		SharedPreferences prefs = MobileClientApp.getInstance().getSharedPreferences("ldap", Context.MODE_PRIVATE);
		String url = ServerInfo.getLdapUrl();
		// No network work at all when LDAP is off for the user or the PBX named no directory.
		if (!UserInfo.isLdapEnabled() || url.isEmpty())
			return contacts;
		Filter filter = createFilter(query.trim(), type);
		// A null filter comes from a NUMBER query without any digit, which cannot match anything.
		if (filter == null)
			return contacts;

		LDAPURL ldapUrl = new LDAPURL(url);
		LDAPConnectionOptions options = new LDAPConnectionOptions();
		options.setConnectTimeoutMillis(TIMEOUT_MS);
		options.setResponseTimeoutMillis(TIMEOUT_MS);
		// An ldaps URL connects over TLS with the platform's default SSL socket factory; any other
		// scheme uses a plain socket.
		LDAPConnection connection = new LDAPConnection(
				"ldaps".equals(ldapUrl.getScheme()) ? SSLSocketFactory.getDefault() : null, options);
		try {
			// A new connection per query, closed in the finally block even when connect, bind or
			// search fails.
			connection.connect(ldapUrl.getHost(), ldapUrl.getPort());
			String bindDn = prefs.getString("bindDn", "");
			// Without a stored bind DN the search runs without authentication.
			if (!bindDn.isEmpty())
				connection.bind(bindDn, prefs.getString("password", ""));
			// Searches the whole subtree below the URL's base DN and asks only for the attributes
			// toContact() reads.
			SearchRequest request = new SearchRequest(ldapUrl.getBaseDN().toString(), SearchScope.SUB, filter,
					"entryUUID", "cn", "sn", "givenName", "telephoneNumber", "mobile", "homePhone", "facsimileTelephoneNumber");
			request.setSizeLimit(SIZE_LIMIT);
			List<SearchResultEntry> entries;
			try {
				entries = connection.search(request).getSearchEntries();
			} catch (LDAPSearchException e) {
				// e.g. the size limit was hit: keep what came
				entries = e.getSearchEntries();
			}
			for (SearchResultEntry entry : entries) {
				Contact contact = toContact(entry);
				// The filter only narrows by first letter or by the last six digits, so T9 keeps a
				// contact only if it matches the digit query and NUMBER only if it holds the
				// queried number; NAME_NUMBER keeps everything.
				if (type == QueryType.NAME_NUMBER
						|| (type == QueryType.T9 && contact.matches(query) != AddressBookMatch.MatchType.NO_MATCH)
						|| (type == QueryType.NUMBER && contact.getPhoneNumber(query) != null))
					contacts.add(contact);
			}
		} finally {
			connection.close();
		}
		ClientLog.d(LOG_TAG, "search " + type + " '" + query + "': " + contacts.size() + " contacts");
		return contacts;
	}

	/**
	 * NUMBER matches the last digits (national and international forms), T9 the names starting
	 * with a letter of the first key and the numbers holding the digits; both are checked exactly
	 * on the results.
	 */
	private static Filter createFilter(String query, QueryType type)
	{
		List<Filter> filters = new ArrayList<>();
		switch (type) {
			case NAME_NUMBER:
				// The common name and the phone attributes may contain the query anywhere, while
				// surname and given name must begin with it.
				filters.add(Filter.createSubstringFilter("cn", null, new String[] { query }, null));
				filters.add(Filter.createSubstringFilter("sn", query, null, null));
				filters.add(Filter.createSubstringFilter("givenName", query, null, null));
				for (String attribute : NUMBER_ATTRIBUTES)
					filters.add(Filter.createSubstringFilter(attribute, null, new String[] { query }, null));
				break;
			case NUMBER:
				// Example: '+49 (30) 1234-5678' leaves '493012345678', whose tail is '345678', so
				// stored numbers ending in it match with or without country code.
				String digits = query.replaceAll("[^0-9]", "");
				if (digits.isEmpty())
					return null;
				// Shorter inputs are used whole, since Math.max keeps the start index at zero.
				String tail = digits.substring(Math.max(0, digits.length() - 6));
				for (String attribute : NUMBER_ATTRIBUTES)
					filters.add(Filter.createSubstringFilter(attribute, null, null, tail));
				break;
			case T9:
				for (String attribute : NUMBER_ATTRIBUTES)
					filters.add(Filter.createSubstringFilter(attribute, null, new String[] { query }, null));
				// Example: '52' searches numbers containing '52' plus surnames or given names
				// starting with j, k or l.
				char key = query.charAt(0);
				for (char letter : T9_LETTERS[key - '0'].toCharArray()) {
					filters.add(Filter.createSubstringFilter("sn", String.valueOf(letter), null, null));
					filters.add(Filter.createSubstringFilter("givenName", String.valueOf(letter), null, null));
				}
				break;
		}
		// An entry is returned when any one of the alternatives matches.
		return Filter.createORFilter(filters);
	}

	private static Contact toContact(SearchResultEntry entry)
	{
		Contact contact = new Contact();
		String id = entry.getAttributeValue("entryUUID");
		// The entryUUID identifies the contact when the server sends it, otherwise the entry's DN
		// does.
		contact.bookId = AddressBookLdap.createBookId(id != null ? id : entry.getDN());
		contact.userId = "";
		String firstName = entry.getAttributeValue("givenName");
		String lastName = entry.getAttributeValue("sn");
		// Entries without a surname use their common name as last name.
		if (lastName == null) {
			lastName = entry.getAttributeValue("cn");
		}
		// Missing names become empty strings so the contact holds no null names.
		contact.firstName = firstName == null ? "" : firstName;
		contact.lastName = lastName == null ? "" : lastName;
		// A multi-valued attribute adds each of its values, all with the type at the same index.
		for (int i = 0; i < NUMBER_ATTRIBUTES.length; i++) {
			String[] numbers = entry.getAttributeValues(NUMBER_ATTRIBUTES[i]);
			if (numbers != null)
				for (String number : numbers)
					contact.addNumber(number, NUMBER_TYPES[i]);
		}
		return contact;
	}
}
