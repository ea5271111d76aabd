/*
 * Drives MainPhoneActivity, after MainScreen.login, against a local PbxServer, and here also an
 * in-memory LDAP directory and a stub phone-contacts provider. Tests switch ViewPager pages, type
 * into the toolbar's SearchView, and open HelperActivity screens through menu items. They then
 * check both the lists on screen and the groups stored under alice's account on the PBX. Helpers
 * poll until rows or group members show up, because loading happens off the test's thread. Each
 * test gets a fresh server; PhoneBook's rows are static and shared.
 */
package quatezo.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quatezo.android.contacts.MainScreen.texts;
import static quatezo.android.contacts.MainScreen.waitFor;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pbx.PbxServer;
import quatezo.android.app.necxtcom.R;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private PbxServer pbx;

	@Before
	public void startPbx() throws Exception {
		// Paired with MainScreen.leaveTheApp in the teardown.
		MainScreen.startLoggedOut();
		pbx = new PbxServer(new File("stubs/pbx/seed.xml")).start(0);
	}

	@After
	public void stopPbx() {
		MainScreen.leaveTheApp();
		pbx.stop();
	}

	/**
	 * Returns the first attached fragment of that type, or null if there is none.
	 */
	public static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		return null;
	}

	/**
	 * Sets the query without submitting it, so the list filters as it would while typing.
	 */
	static void search(MainPhoneActivity main, String query) {
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, false);
	}

	static void clickMenuItem(MainPhoneActivity main, int id) {
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		// Calls the handler with the toolbar's item directly instead of tapping the view.
		main.onOptionsItemSelected(toolbar.getMenu().findItem(id));
	}

	/** waits until the view shows just that text */
	static void assertShows(String expected, View view) throws InterruptedException {
		// The wait lets the list settle; the assertion then reports the actual text if it never
		// matched.
		waitFor(() -> texts(view).trim().equals(expected));
		assertEquals(expected, texts(view).trim());
	}

	/** the row of a list that shows the text */
	public static View row(ViewGroup list, String text) throws InterruptedException {
		// Searches only the children the list currently has attached, polling until one contains
		// the text.
		return waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (texts(list.getChildAt(i)).contains(text))
					return list.getChildAt(i);
			return null;
		});
	}

	/** the member ids of one of alice's groups on the PBX */
	static String members(PbxServer pbx, String name) {
		// Member ids in document order, space-separated: two members c2 and x1 give "c2 x1", and a
		// group with none gives "".
		StringBuilder ids = new StringBuilder();
		for (Element m : PbxServer.children(group(pbx, name), "member"))
			ids.append(' ').append(PbxServer.text(m, "id"));
		return ids.toString().trim();
	}

	static Element group(PbxServer pbx, String name) {
		// Matches the stored name, not the display name; returns null if alice has no such group.
		for (Element g : PbxServer.children(PbxServer.child(pbx.account("alice"), "contactgroups"), "contactgroup"))
			if (PbxServer.text(g, "name").equals(name))
				return g;
		return null;
	}

	@Test
	public void contactsPageShowsTheAddressBookWithPresenceAndFindsByNameNumberT9AndDirectory() throws Exception {
		// An in-memory directory on a free local port, filled from the LDIF file; true clears it
		// before import.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.importFromLDIF(true, "stubs/ldap/directory.ldif");
		ldap.startListening();
		try {
			// Bob is set online on the PBX before login, so his row should show Online.
			PbxServer.setText(pbx.account("bob"), "online", "true");
			// the PBX names the directory in its attach answer
			PbxServer.setText(pbx.server(), "ldapUrl", "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=com");
			MainPhoneActivity main = MainScreen.login(pbx, "alice", "alice-pw");
			((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(2);
			ContactsFragment contacts = fragment(main, ContactsFragment.class);
			RecyclerView list = contacts.getView().findViewById(R.id.contactRecyclerView);
			// presence comes after the rows it is asked for
			assertNotNull(row(list, "Bob Baker\nOnline"));
			assertNotNull(row(list, "Carol Clark\nOffline"));
			// The count checks that the contacts from the PBX and the directory add up to six
			// rows.
			assertEquals(6, list.getAdapter().getItemCount());
			// The picture for x1 loads asynchronously, so the test polls until a bitmap is there.
			assertNotNull(waitFor(() -> Data.getAddressBook().getContactByBookId("x1").getImageBitmap()));

			// Each query has to narrow the list to one name, and the last one to none.
			search(main, "Yvo");
			assertShows("Yvonne Zeller", list);
			search(main, "5112345");
			assertShows("Xavier Young", list);
			search(main, "9686");
			assertShows("Xavier Young", list);
			search(main, "Quent");
			assertShows("Quentin Quast", list);
			search(main, "5550124");
			assertShows("Quentin Quast", list);
			search(main, "Nobody");
			assertShows("", list);
		} finally {
			// Stops the directory even if an assertion failed.
			ldap.shutDown(true);
		}
	}

	@Test
	public void groupsPageShowsSearchesAndReloadsTheGroups() throws Exception {
		MainPhoneActivity main = MainScreen.login(pbx, "alice", "alice-pw");
		((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(0);
		AllGroupsFragment groups = fragment(main, AllGroupsFragment.class);
		View layout = groups.getView().findViewById(R.id.groups_layout);
		// Both the group and one of its members must appear before the search.
		assertTrue(waitFor(() -> texts(layout).contains("Sales") && texts(layout).contains("Carol")));
		assertTrue(texts(layout).contains("Favourites"));
		search(main, "Carol");
		// Searching for Carol has to hide Bob while leaving Carol.
		assertTrue(waitFor(() -> !texts(layout).contains("Bob")));
		assertTrue(texts(layout).contains("Carol"));
		search(main, "");

		// A deep copy of the sales group, renamed and appended beside it in the PBX data, so the
		// next reload fetches a new group.
		Element support = (Element) group(pbx, "sales").cloneNode(true);
		PbxServer.setText(support, "name", "support");
		PbxServer.setText(support, "displayName", "Support");
		group(pbx, "sales").getParentNode().appendChild(support);
		groups.onRefresh();
		assertTrue(waitFor(() -> texts(layout).contains("Support")));

		// The menu item must flip the grouped-favourites setting, whichever way it started.
		boolean grouped = UserInfo.showFavoritesAsGroupedView();
		clickMenuItem(main, 4);
		assertEquals(!grouped, UserInfo.showFavoritesAsGroupedView());

		// a pull down, and the user goes on to manage the groups before the answer is in: a member
		// for a new group while the page waits to show it
		Element service = (Element) support.cloneNode(true);
		PbxServer.setText(service, "name", "service");
		PbxServer.setText(service, "displayName", "Service");
		support.getParentNode().appendChild(service);
		groups.onRefresh();
		// The main screen pauses while the refresh is still pending, and the new group is then
		// edited.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		assertNotNull(waitFor(() -> Data.getContactGroups().getByName("service")));
		HelperActivity helper = openGroup(main, "Service");
		tick(helper, "Dave", "Dave Dunn");
		helper.findViewById(R.id.addButton).performClick();
		// The copy keeps sales' members c2, c3 and x1; the ticked contact c4 is added at the end.
		assertEquals("c2 c3 x1 c4", waitFor(() -> members(pbx, "service").contains("c4") ? members(pbx, "service") : null));
	}

	/** "manage groups": taps a group; the screen of its members */
	static HelperActivity openGroup(MainPhoneActivity main, String group) throws InterruptedException {
		// The screen opened from the menu is built from the intent main started.
		clickMenuItem(main, 2);
		HelperActivity helper = Robolectric.buildActivity(HelperActivity.class,
				Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
		ListView names = helper.findViewById(android.R.id.list);
		View row = row(names, group);
		// Clicks the row at its own position, as a tap on that group would.
		names.performItemClick(row, names.getPositionForView(row), 0);
		ShadowLooper.idleMainLooper();
		return helper;
	}

	/** searches the members' screen, and taps the contact's tick */
	static void tick(HelperActivity helper, String query, String contact) throws InterruptedException {
		((SearchView) helper.findViewById(R.id.search_view)).setQuery(query, false);
		// The row is found only after the filtered list shows it.
		row(helper.findViewById(android.R.id.list), contact).findViewById(R.id.addCheckBox).performClick();
	}

	@Test
	public void addingAndRemovingFavouritesAndEditingAGroupChangeThePbx() throws Exception {
		MainPhoneActivity main = MainScreen.login(pbx, "alice", "alice-pw");
		((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(0);
		AllGroupsFragment groups = fragment(main, AllGroupsFragment.class);
		// Groups must be loaded before the picker is opened.
		assertTrue(waitFor(() -> Data.getContactGroups().getByName("sales") != null));

		clickMenuItem(main, 1);
		HelperActivity helper = Robolectric.buildActivity(HelperActivity.class,
				Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = helper.findViewById(android.R.id.list);
		// Bob Baker is not offered, since he is a favourite already.
		assertFalse(texts(list).contains("Bob Baker"));
		row(list, "Xavier Young").findViewById(R.id.addCheckBox).performClick();
		helper.findViewById(R.id.addButton).performClick();
		// Polls until x1 is in favourites; it joins the existing member c2.
		assertEquals("c2 x1", waitFor(() -> members(pbx, "favorites").contains("x1") ? members(pbx, "favorites") : null));
		assertTrue(Data.getAddressBook().getContactByBookId("x1").isFavorite());

		// the new favourite is ticked in the Favourites group at once
		HelperActivity favourites = openGroup(main, "Favourites");
		assertTrue(((CheckBox) row(favourites.findViewById(android.R.id.list), "Xavier Young").findViewById(R.id.addCheckBox)).isChecked());
		// Unticking Bob removes c2, leaving only x1.
		tick(favourites, "Bob", "Bob Baker");
		favourites.findViewById(R.id.addButton).performClick();
		assertEquals("x1", waitFor(() -> members(pbx, "favorites").equals("x1") ? "x1" : null));

		// picks of earlier searches are saved; an unticked member stays unticked through a search
		HelperActivity sales = openGroup(main, "Sales");
		tick(sales, "Dave", "Dave Dunn");
		tick(sales, "Carol", "Carol Clark");
		((SearchView) sales.findViewById(R.id.search_view)).setQuery("Clark", false);
		sales.findViewById(R.id.addButton).performClick();
		// Sales starts as c2 c3 x1: the tick on Carol (c3) removes her and the tick on Dave adds
		// c4. Both picks survive the later "Clark" search.
		assertEquals("c2 x1 c4", waitFor(() -> members(pbx, "sales").contains("c4") ? members(pbx, "sales") : null));
	}

	/** the phone's own contacts, as ContactsContract's phone rows (id, name, number, type) */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Static, so the test fills and replaces rows that the provider instance serves; each test
		 * clears it first.
		 */
		static final List<Object[]> ROWS = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor uses whatever projection was asked for, and every row is returned
			// whatever the selection. Rows must therefore match that projection's column count and
			// order.
			MatrixCursor c = new MatrixCursor(projection);
			for (Object[] row : ROWS)
				c.addRow(row);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void phoneContactsAreImportedAndFollowed() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// Registered under the contacts authority, so the app's queries reach this provider.
		Robolectric.buildContentProvider(PhoneBook.class).create(info);
		PhoneBook.ROWS.clear();
		PhoneBook.ROWS.add(new Object[] { 7L, "Paula Phone", "+4917000007", Phone.TYPE_MOBILE });
		MainPhoneActivity main = MainScreen.login(pbx, "alice", "alice-pw");
		// Thirty seconds of looper time lets the import run.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Contact paula = waitFor(() -> Data.getAddressBook().getContactByBookId(Contact.LOCAL_PREFIX + 7));
		// The display name "Paula Phone" gives the last name "Phone".
		assertEquals("Phone", paula.lastName);
		assertTrue(paula.isLocal);

		// The only row is replaced: contact 7 leaves the phone book and contact 8 arrives.
		PhoneBook.ROWS.set(0, new Object[] { 8L, "Quinn Quick", "0301234", Phone.TYPE_HOME });
		// The change notice on the contacts URI is what makes the app import again.
		main.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		assertNotNull(waitFor(() -> Data.getAddressBook().getContactByBookId(Contact.LOCAL_PREFIX + 8)));
		// The contact removed from the phone book must be gone from the address book too.
		assertNull(Data.getAddressBook().getContactByBookId(Contact.LOCAL_PREFIX + 7));
		// Leaves the shared rows empty and tells the app, so the stub serves no contacts
		// afterwards.
		PhoneBook.ROWS.clear();
		main.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}
}
