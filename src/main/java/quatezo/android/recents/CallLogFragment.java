/*
 * Lists the call logs of one filter with name, number and time, and calls the number back on a
 * tap. setupModelAdapter copies the filtered list into mList, which both the adapter and the empty
 * view read. updateViews refreshes them when the filter changes, on resume, and on call-log
 * changes reported while resumed. Pull to refresh or the Refresh menu item asks the main activity
 * to query call logs again, and entering the page marks all logs as seen.
 */
package quatezo.android.recents;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.util.Utilities;

/**
 * The call logs of one filter (UserInfo call-log filter index); a tap calls the number back.
 */
public class CallLogFragment extends RecyclerViewFragment implements OnCreateOptionsMenuListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String LOG_TAG = CallLogFragment.class.getSimpleName();

    /**
     * Menu item id added by onCreateMainOptionsMenu and matched in onMainOptionsItemSelected.
     */
    private static final int MENU_REFRESH = 1;

    private int mFilter = CallLogs.FILTER_ALL;
    private List<CallLog> mList;
    private CallLogAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;
    private View mEmptyView;

    private final GenericDataListener mDataListener = new LocalDataListener();

    private class LocalDataListener extends GenericDataListener implements DataListener {
        @Override
        public void onCallLogsChange() {
            // getActivity is null once the fragment is detached, and then the change is ignored.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> updateViews());
            }
        }
    }

    public CallLogFragment() {
        init(R.layout.calllog_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mEmptyView = view.findViewById(R.id.empty_layout);
        mSwipeContainer = view.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        // mEmptyView must be found before this call, which also reads mList.
        updateEmptyView();
        return view;
    }

    @Override
    public void setupModelAdapter() {
        // A copy, so the list handed to setModels and read by the adapter is not the call-log
        // store's own list.
        mList = new ArrayList<>(Data.getCallLogs().getList(mFilter));
        setModels(mList);
        setAdapter(mAdapter = new CallLogAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        Data.addListener(LOG_TAG, mDataListener);
        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With mAdapter null, updateViews does nothing until a new view builds an adapter again.
        mAdapter = null;
        mSwipeContainer = null;
    }

    /** shows the call logs of filter (UserInfo.getCallLogFilter() index) */
    public void setFilter(int filter) {
        // Stored first so updateViews, and any later setupModelAdapter, read the new filter.
        mFilter = filter;
        updateViews();
    }

    /** the user sees the call logs: they count as seen */
    public void onPageEntered() {
        ClientLog.d(LOG_TAG, "onPageEntered");
        // Marks only the normal call logs as seen, not the ACD ones that the tablet's recents
        // badge also counts.
        Data.getCallLogs().setAllSeen();
    }

    public void onPageLeft() {
        ClientLog.d(LOG_TAG, "onPageLeft");
    }

    private void updateViews() {
        // Before setupModelAdapter or after onDestroyView there is nothing to refresh.
        if (mAdapter == null) {
            return;
        }
        // Rows and the empty view are drawn from mList, so they show fresh data through what
        // updateModels does with that list.
        updateModels(Data.getCallLogs().getList(mFilter));
        mAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void updateEmptyView() {
        mEmptyView.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        // A query needs canSendPalRequests to allow it and a main activity to exist; otherwise a
        // network-unavailable toast is shown.
        if (AppUtility.canSendPalRequests() && MobileClientApp.sMainActivity != null) {
            MobileClientApp.sMainActivity.queryCallLogs();
        } else {
            Utilities.showToast(R.string.network_unavailable);
        }
        // new entries arrive through onCallLogsChange
        mSwipeContainer.setRefreshing(false);
    }

    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_REFRESH, 10, R.string.nav_refresh);
    }

    @Override
    public boolean onMainOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            // The spinner is shown for the menu path too, and onRefresh hides it again right away.
            mSwipeContainer.setRefreshing(true);
            onRefresh();
            return true;
        }
        return false;
    }

    private static class CallLogViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView number;
        final TextView time;

        CallLogViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.calllog_name);
            number = view.findViewById(R.id.calllog_number);
            time = view.findViewById(R.id.calllog_time);
        }
    }

    private class CallLogAdapter extends RecyclerView.Adapter<CallLogViewHolder> {
        @Override
        public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CallLogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.calllog_row, parent, false));
        }

        @Override
        public void onBindViewHolder(CallLogViewHolder holder, int position) {
            final CallLog callLog = mList.get(position);
            String name = callLog.getContactName();
            // An empty or null contact name shows the unknown-caller text.
            holder.name.setText(TextUtils.isEmpty(name) ? getString(R.string.calllog_unknown) : name);
            // Missed calls get the nav_missed colour; it is set on every bind since holders are
            // recycled.
            holder.name.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                    callLog.isMissed() ? R.color.nav_missed : R.color.dark_grey));
            holder.number.setText(callLog.getNumber());
            holder.time.setText(DateUtils.formatDateTime(holder.itemView.getContext(), callLog.getTimestamp(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            // The listener is replaced on each bind and captures this row's entry; rows without a
            // number ignore taps.
            holder.itemView.setOnClickListener(v -> {
                if (!TextUtils.isEmpty(callLog.getNumber())) {
                    ModuleManager.getModuleManager().getDialerInterface().placeCall(callLog.getNumber(), false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }
}
