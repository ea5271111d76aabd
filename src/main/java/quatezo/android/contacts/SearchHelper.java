/*
 * Adds a collapsible search field to an options menu and reports its text changes to a listener.
 * The text is kept in the helper, so when the menu is built again inflateMenu() reopens the field
 * with that text; setQueryHint() only has an effect after inflateMenu() has created the view.
 */
package quatezo.android.contacts;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import quatezo.android.app.necxtcom.R;
import quatezo.android.util.Utilities;

/**
 * Puts a search action (SearchView) into an options menu and reports every change of its text.
 * The text survives a rebuilt menu.
 */
public class SearchHelper {

    public interface SearchHelperListener {
        void onQueryTextChanged(String query);
    }

    private final Activity mActivity;
    private final View mRootView;
    private final SearchHelperListener mListener;
    private SearchView mSearchView;
    /**
     * Last text reported; empty means a freshly built menu shows the search collapsed.
     */
    private String mQuery = "";

    public SearchHelper(Activity activity, View rootView, SearchHelperListener listener) {
        mActivity = activity;
        mRootView = rootView;
        mListener = listener;
    }

    public void inflateMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, R.id.menu_search, 1, R.string.menu_search_hint);
        item.setIcon(android.R.drawable.ic_menu_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        mSearchView = new SearchView(mActivity);
        item.setActionView(mSearchView);
        if (!mQuery.isEmpty()) {
            item.expandActionView();
            // Set before the text listener is attached, so restoring the text does not report it
            // again.
            mSearchView.setQuery(mQuery, false);
        }
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Utilities.hideKeyboard(mActivity, mRootView);
                // Submitting only hides the keyboard; returning true marks the submit as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Reports only real changes, so a callback repeating the current text reaches no
                // listener.
                if (!newText.equals(mQuery)) {
                    mQuery = newText;
                    mListener.onQueryTextChanged(newText);
                }
                return true;
            }
        });
    }

    public void setQueryHint(String hint) {
        if (mSearchView != null) {
            mSearchView.setQueryHint(hint);
        }
    }
}
