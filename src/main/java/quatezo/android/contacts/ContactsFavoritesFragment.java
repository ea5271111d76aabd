/*
 * Hosts ContactsFragment and FavoritesFragment as children in one container, with only one shown
 * at a time, and a tab layout switches between them. mShowFavorites records the visible child. It
 * routes page-entered calls, menu creation and menu clicks to that child, so the hidden child
 * never adds menu items. After re-creation the children are found again by tag rather than added a
 * second time.
 */
package quatezo.android.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import quatezo.android.app.ClientLog;
import quatezo.android.app.necxtcom.R;
import quatezo.android.navigation.OnCreateOptionsMenuListener;

/**
 * The contacts page when chats take the first page: the address book and the favourites in two
 * tabs. The options menu is the one of the tab shown.
 */
public class ContactsFavoritesFragment extends Fragment implements OnCreateOptionsMenuListener {

    public static final String LOG_TAG = "ContactsFavoritesFragment";

    private static final String TAG_CONTACTS = "contacts";
    private static final String TAG_FAVORITES = "favorites";

    private ContactsFragment mContactsFragment;
    private FavoritesFragment mFavoritesFragment;
    private boolean mShowFavorites = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_favorites_fragment, container, false);
        FragmentManager fm = getChildFragmentManager();
        // The child fragment manager restores its fragments after re-creation, so looking them up
        // by tag keeps them from being added twice.
        mContactsFragment = (ContactsFragment) fm.findFragmentByTag(TAG_CONTACTS);
        mFavoritesFragment = (FavoritesFragment) fm.findFragmentByTag(TAG_FAVORITES);
        if (mContactsFragment == null || mFavoritesFragment == null) {
            mContactsFragment = new ContactsFragment();
            mFavoritesFragment = new FavoritesFragment();
            fm.beginTransaction()
                    .add(R.id.tab_content, mContactsFragment, TAG_CONTACTS)
                    .add(R.id.tab_content, mFavoritesFragment, TAG_FAVORITES)
                    .hide(mFavoritesFragment)
                    .commit();
        }
        // its menu comes through this fragment, not through the fragment manager
        mFavoritesFragment.setMenuVisibility(false);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Tab order matters: position 1 must be favourites, because showTab is called with
        // getPosition() == 1.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.home_tab_contacts));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.favourites));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition() == 1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        return view;
    }

    private void showTab(boolean favorites) {
        ClientLog.d(LOG_TAG, "showTab favorites=" + favorites);
        // Set before onPageEntered, so that call goes to the child that has just been shown.
        mShowFavorites = favorites;
        getChildFragmentManager().beginTransaction()
                .show(favorites ? mFavoritesFragment : mContactsFragment)
                .hide(favorites ? mContactsFragment : mFavoritesFragment)
                .commit();
        // The child being hidden gets onPageLeft, which for ContactsFragment removes its data
        // listener.
        if (favorites) {
            mContactsFragment.onPageLeft();
        } else {
            mFavoritesFragment.onPageLeft();
        }
        onPageEntered();
        if (getActivity() != null) {
            // Rebuilding the activity's menu brings onCreateMainOptionsMenu back here, which
            // builds the menu of the newly shown tab.
            getActivity().invalidateOptionsMenu();
        }
    }

    public void onPageEntered() {
        // Both children are null until onCreateView, so calls that come earlier do nothing.
        if (mContactsFragment == null) {
            return;
        }
        if (mShowFavorites) {
            mFavoritesFragment.onPageEntered();
        } else {
            mContactsFragment.onPageEntered();
        }
    }

    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mContactsFragment == null) {
            return;
        }
        if (mShowFavorites) {
            mFavoritesFragment.onCreateOptionsMenu(menu, inflater);
        } else {
            mContactsFragment.onCreateMainOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onMainOptionsItemSelected(MenuItem item) {
        // Only the favourites' add item is passed on in favourites mode, and any other item
        // returns false. In contacts mode the click goes to ContactsFragment, whose handler
        // returns false.
        if (mShowFavorites && item.getItemId() == FavoritesFragment.FAVORITES_ADD_MENU_ITEM) {
            return mFavoritesFragment.onOptionsItemSelected(item);
        }
        return mContactsFragment != null && !mShowFavorites && mContactsFragment.onMainOptionsItemSelected(item);
    }
}
