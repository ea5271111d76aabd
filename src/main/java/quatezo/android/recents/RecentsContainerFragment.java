/*
 * Builds the recents page: a tab bar of call-log filters above one child CallLogFragment that
 * shows the list. The first four filters are always offered; voicemail, fax and recordings tabs
 * appear only when the server reports the matching feature. Each tab carries its filter value as
 * its tag, and the stored filter picks the starting tab. Choosing a tab afterwards stores and
 * persists the filter in UserInfo and passes it to the child. Page-lifecycle and main-menu calls
 * go to the child only once it exists.
 */
package quatezo.android.recents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.navigation.OnCreateOptionsMenuListener;

/**
 * The recents page: filter tabs (all, missed, incoming, outgoing, voicemail, fax, recordings)
 * over one CallLogFragment. The selected filter is kept in UserInfo.
 */
public class RecentsContainerFragment extends Fragment implements OnCreateOptionsMenuListener {

    public static final String LOG_TAG = RecentsContainerFragment.class.getSimpleName();

    private TabLayout mTabLayout;
    private CallLogFragment mCallLogFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recents_container, container, false);
        mTabLayout = view.findViewById(R.id.recents_tabs);
        // Tabs are added with select set to false, so adding them selects nothing and the stored
        // filter can choose the starting tab.
        addTab(R.string.nav_recents_all, CallLogs.FILTER_ALL);
        addTab(R.string.nav_recents_missed, CallLogs.FILTER_MISSED);
        addTab(R.string.nav_recents_incoming, CallLogs.FILTER_INCOMING);
        addTab(R.string.nav_recents_outgoing, CallLogs.FILTER_OUTGOING);
        // Because these tabs are optional, a tab's position does not match its filter, which is
        // why the filter travels in the tab tag.
        if (ServerInfo.isServerFeatureAvailable("VOICE_MAIL")) {
            addTab(R.string.nav_recents_voicemail, CallLogs.FILTER_VOICEMAIL);
        }
        if (ServerInfo.isServerFeatureAvailable("FAX_MAIL")) {
            addTab(R.string.nav_recents_fax, CallLogs.FILTER_FAX);
        }
        if (ServerInfo.isServerFeatureAvailable("VOICE_RECORDING")) {
            addTab(R.string.nav_recents_recordings, CallLogs.FILTER_RECORDING);
        }

        // The child fragment manager may already hold a restored CallLogFragment after recreation;
        // reusing it avoids stacking a second list in the same container.
        mCallLogFragment = (CallLogFragment) getChildFragmentManager().findFragmentById(R.id.recents_list);
        if (mCallLogFragment == null) {
            mCallLogFragment = new CallLogFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.recents_list, mCallLogFragment).commit();
        }
        // This runs before the listener is attached, so restoring the saved selection does not
        // write the filter back to UserInfo or persist it again.
        selectTabByFilter();

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int filter = (Integer) tab.getTag();
                ClientLog.d(LOG_TAG, "filter " + filter);
                UserInfo.setCallLogFilter(filter);
                // Persisting here keeps the choice across restarts, when selectTabByFilter reads
                // it back.
                UserInfo.makePersistant();
                mCallLogFragment.setFilter(filter);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return view;
    }

    private void addTab(int textResId, int filter) {
        mTabLayout.addTab(mTabLayout.newTab().setText(textResId).setTag(filter), false);
    }

    /** selects the tab of UserInfo.getCallLogFilter(); before the view exists, onCreateView does it */
    public void selectTabByFilter() {
        // Before onCreateView there are no tabs and no child, so the call does nothing.
        if (mTabLayout == null) {
            return;
        }
        int filter = UserInfo.getCallLogFilter();
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            // The tag is an Integer and is unboxed here, so the comparison is numeric.
            if ((Integer) tab.getTag() == filter) {
                tab.select();
                mCallLogFragment.setFilter(filter);
                return;
            }
        }
        // Fallback for a stored filter with no tab; for example, a saved FILTER_FAX when the
        // server no longer offers FAX_MAIL selects the first tab and shows FILTER_ALL, while
        // UserInfo keeps FILTER_FAX.
        mTabLayout.getTabAt(0).select();
        mCallLogFragment.setFilter(CallLogs.FILTER_ALL);
    }

    public void onPageEntered() {
        if (mCallLogFragment != null) {
            mCallLogFragment.onPageEntered();
        }
    }

    public void onPageLeft() {
        if (mCallLogFragment != null) {
            mCallLogFragment.onPageLeft();
        }
    }

    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mCallLogFragment != null) {
            mCallLogFragment.onCreateMainOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onMainOptionsItemSelected(MenuItem item) {
        // With no child yet the item is reported as not handled.
        return mCallLogFragment != null && mCallLogFragment.onMainOptionsItemSelected(item);
    }
}
