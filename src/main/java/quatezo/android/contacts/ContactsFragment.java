/*
 * Lists address book contacts, filtered by the search text from SearchHelper. Each search first
 * starts an LDAP query, then reloads the list. A data listener is registered only while the page
 * is shown, and it reloads or redraws on the UI thread when the address book, LDAP results or
 * presence change. After each reload, and whenever scrolling stops, presence is requested for the
 * visible rows whose presence is outdated. Swipe-to-refresh asks the server for the address book
 * and stops the spinner when the contact-group answer arrives.
 */
package quatezo.android.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.util.Utilities;

/**
 * The address book, searched by name, number and T9 digits; the LDAP directory's hits follow the
 * address book's. Presence is asked for the rows on screen.
 */
public class ContactsFragment extends RecyclerViewFragment implements SwipeRefreshLayout.OnRefreshListener,
        OnCreateOptionsMenuListener {

    public static final String LOG_TAG = "ContactsFragment";

    /**
     * The same list object the adapter holds: setupModelAdapter passes it in, and setListItems
     * refills it in place. Row i on screen is therefore mContacts.get(i).
     */
    private final List<Contact> mContacts = new ArrayList<>();
    private ContactsRecyclerViewAdapter mAdapter;
    private SearchHelper mSearchHelper;
    private SwipeRefreshLayout mSwipeContainer;
    private RecyclerView mRecyclerView;
    /**
     * An empty query means no search, and then LDAP hits are not added.
     */
    private String mSearchQuery = "";
    /**
     * Registered in onPageEntered under LOG_TAG and removed in onPageLeft.
     */
    private final LocalDataChangeListener mListener = new LocalDataChangeListener();

    public ContactsFragment() {
        init(R.layout.contacts_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mSwipeContainer = view.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        mRecyclerView = view.findViewById(R.id.contactRecyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Presence is asked for only once scrolling stops, not while rows fly past.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateVisiblePresence();
                }
            }
        });
        mSearchHelper = new SearchHelper(getActivity(), view, query -> {
            mSearchQuery = query;
            // The LDAP query starts before the reload. The reload shows the LDAP hits held so far,
            // and a later LDAP change reloads again through the listener.
            queryLdap();
            reload();
        });
        return view;
    }

    @Override
    public void setupModelAdapter() {
        // mAdapter stays null until this runs, so reload() does nothing before then.
        mContacts.clear();
        mContacts.addAll(getContacts());
        setModels(mContacts);
        mAdapter = new ContactsRecyclerViewAdapter(getActivity(), mContacts, new GenericListViewOptions(), this);
        setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ContactsFavoritesFragment also calls onPageEntered and onPageLeft when tabs switch, so
        // the listener is active only while this list is showing.
        onPageEntered();
    }

    @Override
    public void onPause() {
        super.onPause();
        onPageLeft();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSwipeContainer = null;
    }

    public void onPageEntered() {
        Data.addListener(LOG_TAG, mListener);
        reload();
    }

    public void onPageLeft() {
        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onRefresh() {
        // With no network, no request is sent, so the spinner is stopped here; otherwise nothing
        // would ever stop it.
        if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
            return;
        }
        // The address book request ends with a contact-group query on the same listener.
        MobileClientApp.sPalService.palGetAddressBook(new PalServiceListener() {
            @Override
            public void onQueryContactGroupsResponse(ResponseDataList groups) {
                super.onQueryContactGroupsResponse(groups);
                // The answer can come after the fragment is detached, when getActivity() would be
                // null.
                if (isAdded()) {
                    getActivity().runOnUiThread(() -> {
                        // mSwipeContainer is set to null in onDestroy, which can come before this
                        // posted code runs.
                        if (mSwipeContainer != null) {
                            mSwipeContainer.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu can be requested before onCreateView has created the search helper.
        if (!isAdded() || mSearchHelper == null) {
            return;
        }
        mSearchHelper.inflateMenu(menu, inflater);
        mSearchHelper.setQueryHint(getString(R.string.menu_search_hint) + "...");
    }

    @Override
    public boolean onMainOptionsItemSelected(MenuItem item) {
        // No item is handled here, so false leaves the click to other handlers.
        return false;
    }

    /** address book hits, then the LDAP hits not already shown */
    private List<Contact> getContacts() {
        List<Contact> list = Data.getAddressBook().getContactList(UserInfo.getContactFilter(), mSearchQuery, true);
        if (!mSearchQuery.isEmpty()) {
            for (Contact contact : Data.getAddressBook().getAddressBookLdap().getContactList(-1, mSearchQuery)) {
                if (contact.bookId.startsWith(AddressBookLdap.BOOKID_PREFIX)) {
                    list.add(contact);
                }
            }
        }
        return list;
    }

    /** digits alone are searched as T9 keys, anything else by name and number */
    private void queryLdap() {
        if (!UserInfo.isLdapEnabled()) {
            return;
        }
        AddressBookLdap ldap = Data.getAddressBook().getAddressBookLdap();
        // For example, "0711" goes to queryT9, while "Ann", "+49" and the empty query go to
        // query().
        if (mSearchQuery.matches("[0-9]+")) {
            ldap.queryT9(mSearchQuery);
        } else {
            ldap.query(mSearchQuery);
        }
    }

    private void reload() {
        if (mAdapter != null) {
            // getContacts() builds a new list, which the adapter copies into mContacts.
            mAdapter.setListItems(getContacts());
            // the rows on screen are known after the next layout
            mRecyclerView.post(this::updateVisiblePresence);
        }
    }

    private void updateVisiblePresence() {
        if (mRecyclerView == null || !AppUtility.canSendPalRequests() || !SettingsView.isPresenceAvailable()) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // findFirstVisibleItemPosition gives -1 when no row is shown, so it is raised to 0. For an
        // empty list, last is -1, and the loop does not run.
        int first = Math.max(0, layoutManager.findFirstVisibleItemPosition());
        int last = Math.min(mContacts.size() - 1, layoutManager.findLastVisibleItemPosition());
        List<String> userIds = new ArrayList<>();
        for (int i = first; i <= last; i++) {
            String userId = mContacts.get(i).userId;
            // Rows without a user id have no presence to ask for.
            if (userId != null && !userId.isEmpty()) {
                userIds.add(userId);
            }
        }
        // Only users whose presence Data reports as outdated are queried, so scrolling back over
        // fresh rows sends nothing.
        List<String> outdated = Data.getPresence().getOutdatedPresenceUsers(userIds);
        if (outdated.size() > 0) {
            ClientLog.d(LOG_TAG, "query presence of " + outdated.size() + " users");
            new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(outdated).execute();
        }
    }

    /**
     * Data callbacks are moved to the UI thread because the adapter and views must be changed
     * there.
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {

        private void reloadOnUiThread() {
            if (isAdded()) {
                getActivity().runOnUiThread(ContactsFragment.this::reload);
            }
        }

        @Override
        public void onAddressBookChange(AddressBook addressBook) {
            reloadOnUiThread();
        }

        @Override
        public void onAddressBookLdapChange(AddressBookLdap addressBook) {
            reloadOnUiThread();
        }

        @Override
        public void onUserPresenceChange(String userId) {
            if (isAdded()) {
                // A presence change leaves the list as it is, so the rows are only redrawn, not
                // reloaded.
                getActivity().runOnUiThread(() -> mAdapter.notifyDataSetChanged());
            }
        }
    }
}
