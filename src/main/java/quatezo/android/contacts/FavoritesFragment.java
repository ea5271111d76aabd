/*
 * Shows the user's favorite contacts in a sortable recycler list and keeps it current. The list is
 * reloaded from the address book on resume, on page entry, on pull-to-refresh and whenever the
 * data listener reports a presence or address-book change. After each page-entry, resume or
 * refresh reload, ids with outdated presence are queried in the background when presence requests
 * are allowed. Pull-to-refresh also requests contact groups, and the spinner stops when that
 * response arrives.
 */
package quatezo.android.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.MainActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.util.Utilities;

public class FavoritesFragment extends RecyclerViewFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String LOG_TAG = "FAVORITESFRAGMENT";

    /**
     * One listener instance is reused for every registration, so each add and remove refers to the
     * same object.
     */
    private LocalDataChangeListener mListener;

    /**
     * Assigned only in setupModelAdapter; onResume and the listener callbacks dereference it
     * without a null check.
     */
    private ContactsRecyclerViewAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;

    public static final int FAVORITES_ADD_MENU_ITEM = 101;

    public FavoritesFragment() {
        init(R.layout.favorites_fragment);

        // Stores, in an inherited field, the container id for detail views: favorites_fragment on
        // tablets, details_container otherwise.
        mDetailsFragmentId = AppUtility.isTablet() ? R.id.favorites_fragment : R.id.details_container;
        mListener = new LocalDataChangeListener();
        mAdapter = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the Add item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = super.onCreateView(inflater, container, savedInstanceState);
         // Returning early skips the swipe setup, so mSwipeContainer stays null.
         if (view == null) {
            ClientLog.e(LOG_TAG,"onCreateView: super returned no view");
            return null;
         }

         mSwipeContainer = view.findViewById(R.id.swipe_container);
         mSwipeContainer.setOnRefreshListener(this);
         mSwipeContainer.setColorSchemeResources(R.color.app_blue);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same reload as updateVisiblePresence, but without its null check on mAdapter.
        List<Contact> contacts = Data.getAddressBook().getFavoritesAsContacts();
        mAdapter.setListItems(contacts);
        updateModels(contacts);

        // This key must match the literal removed in onPause.
        Data.addListener("FavoritesFragment", mListener);

        if (AppUtility.canSendPalRequests() &&
            SettingsView.isPresenceAvailable()) {
            List<String> userIds = new ArrayList<>();
            for (Contact contact : contacts) {
                userIds.add(contact.userId);
            }
            // Only ids whose cached presence is outdated are queried, so a resume with fresh data
            // sends no request.
            List<String> outdatedUserIds = Data.getPresence()
                    .getOutdatedPresenceUsers(userIds);

            if (outdatedUserIds.size() > 0) {
                new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(outdatedUserIds)
                        .execute();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Without network the spinner is stopped at once, because no response would arrive to stop
        // it.
        if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
            return;
        }
        // The spinner keeps turning until LocalPalServiceListener receives the contact-groups
        // response.
        MobileClientApp.sPalService.palQueryContactGroups(new LocalPalServiceListener());
        updateVisiblePresence();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulled so that a late contact-groups response, which checks for null, does not touch a
        // destroyed view.
        mSwipeContainer = null;
    }

    public void onPageEntered() {
        // getSimpleName() yields "FavoritesFragment" for this class, so this shares one
        // registration key with onResume, and either onPause or onPageLeft removes it.
        Data.addListener(getClass().getSimpleName(), mListener);
        updateVisiblePresence();
    }

    /**
     * Does nothing until setupModelAdapter has created the adapter.
     */
    private void updateVisiblePresence() {

        if (mAdapter != null) {
            List<Contact> contacts = Data.getAddressBook().getFavoritesAsContacts();
            mAdapter.setListItems(contacts);
            updateModels(contacts);

            if (AppUtility.canSendPalRequests() &&
                    SettingsView.isPresenceAvailable()) {
                List<String> userIds = new ArrayList<>();
                for (Contact contact : contacts) {
                    userIds.add(contact.userId);
                }
                List<String> outdatedPresenceUsers = Data.getPresence()
                        .getOutdatedPresenceUsers(userIds);
                if (outdatedPresenceUsers.size() > 0) {
                    new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(outdatedPresenceUsers)
                            .execute();
                }
            }
        }
    }

    public void onPageLeft() {
        Data.removeListener(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Data.removeListener("FavoritesFragment");
    }

    @Override
    public void setupModelAdapter() {
        // The same list instance is handed to both setModels and the adapter.
        ArrayList<Contact> contacts = Data.getAddressBook().getFavoritesAsContacts();
        setModels(contacts);

        GenericListViewOptions options = new GenericListViewOptions();
        options.showFavoritesImage = false;
        options.showLocalImage = false;
        options.hasCallButton = true;

        mAdapter = new ContactsRecyclerViewAdapter(getActivity(), contacts, options, this);
        setSortableAdapter(mAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ClientLog.d(LOG_TAG, "onCreateOptionsMenu() called");
        super.onCreateOptionsMenu(menu, inflater);

        // A detached fragment gets no item, since getString needs an attached context.
        if (!isAdded()) {
            return;
        }

        // The id 101 is what onOptionsItemSelected matches.
        menu.add(0, FAVORITES_ADD_MENU_ITEM, 2, getString(R.string.menu_add))
                .setIcon(R.drawable.ic_menu_add_from)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // other items are left to their own handlers
        if (item.getItemId() != FAVORITES_ADD_MENU_ITEM) {
            // Returning false lets other handlers process items this fragment does not own.
            return false;
        }

        MainActivity mainActivity = MobileClientApp.sMainActivity;
        if (mainActivity == null) {
            ClientLog.e(LOG_TAG, "onOptionsItemSelected: no mainActivity");
            // The click is still reported as consumed, even though nothing opens.
            return true;
        }

        // helper activity for adding favorites
        mainActivity.startHelperActivity(10);

        return true;
    }

    /**
     * Callbacks may arrive off the UI thread, so the favorites list is read on the calling thread
     * and applied on the UI thread. The isAdded check avoids a null getActivity after detaching.
     * Every change reloads the whole list, whichever userId changed.
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {

        @Override
        public void onUserPresenceChange(String userId) {
            final List<Contact> list = Data.getAddressBook().getFavoritesAsContacts();
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setListItems(list);
                        updateModels(list);
                    }
                });
            }
        }

        @Override
        public void onAddressBookChange(AddressBook addressBook) {
            final List<Contact> list = Data.getAddressBook().getFavoritesAsContacts();
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setListItems(list);
                        updateModels(list);
                    }
                });
            }
        }
    }

    private class LocalPalServiceListener extends PalServiceListener {
        @Override
        public void onQueryContactGroupsResponse(ResponseDataList responseDataList) {
            // The base listener processes the response first; the spinner is then stopped on the
            // UI thread only if the fragment is still attached.
            super.onQueryContactGroupsResponse(responseDataList);
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeContainer != null) {
                            mSwipeContainer.setRefreshing(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reloads the list and queries outdated presence once scrolling comes to rest.
     */
    private class LocalOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                updateVisiblePresence();
            }
        }
    }
}
