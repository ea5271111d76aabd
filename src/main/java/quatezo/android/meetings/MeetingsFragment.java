/*
 * Shows the user's meetings in a swipe-to-refresh list split across four tabs (active, scheduled,
 * permanent, archived), each tied to an integer filter mode kept in mFilter. onResume fills the
 * list from the shared meeting store, registers a data listener and starts a server query.
 * Data-change callbacks rebuild the list again on the UI thread. setupModelAdapter and updateViews
 * both build the visible list by comparing each meeting's end time with local midnight today,
 * replacing mList, which the swipe buttons, click handler and listener index by adapter position.
 * Tapping a row or the add button opens the meeting editor on the back stack.
 */
package quatezo.android.meetings;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.Meeting;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.ui.SwipeButtonsHelper;
import quatezo.android.util.Utilities;

/**
 * Acts as its own refresh and row-click listener; the no-arg constructor hands the list layout to
 * the base class through init.
 */
public class MeetingsFragment extends RecyclerViewFragment implements SwipeRefreshLayout.OnRefreshListener, MeetingsRecyclerViewAdapter.ItemViewHolder.ClickListener {

    public static final String LOG_TAG = "MeetingsFragment";

    // tab tags
    static private final String TAB_ACTIVE = "ACTIVE";
    static private final String TAB_SCHEDULED = "SCHEDULED";
    static private final String TAB_PERMANENT = "PERMANENT";
    static private final String TAB_ARCHIVED = "ARCHIVED";

    // filter modes
    static private final int FILTER_ACTIVE = 0;
    static private final int FILTER_SCHEDULED = 1;
    static private final int FILTER_PERMANENT = 2;
    static private final int FILTER_ARCHIVED = 3;

    private View                        mEmptyView;
    private TabLayout                   mTabLayout;
    private SwipeRefreshLayout          mSwipeContainer;

    /**
     * Starts at 0 (FILTER_ACTIVE) for a new fragment; because it lives on the fragment rather than
     * the view, it keeps its value when the view is rebuilt.
     */
    private int                         mFilter;                        // current filter mode
    private MeetingsRecyclerViewAdapter mAdapter = null;
    /**
     * Replaced with a new list, not cleared, by setupModelAdapter and updateViews; adapter
     * positions are indices into it, so a removal here must be followed by notifyItemRemoved with
     * the same index.
     */
    private List<Meeting>               mList;                          // list of managed objects
    private RecyclerView                mRecyclerView;
    private SwipeButtonsHelper          swipeButtonsHelper;
    /**
     * Keyed by the TAB_ strings that are also set as tab tags, so a selected tab leads back to its
     * filter mode and unseen indicator.
     */
    private HashMap<String, TabData>    mFilterMap;

    /**
     * unseenView stays null until onCreateView inflates the indicator, and stays null if that
     * inflation fails.
     */
    private class TabData {
        int     filter;
        View    unseenView;
        TabData(int filterTag) {
            filter = filterTag;
            unseenView = null;
        }
    }


    public MeetingsFragment() {
        super();
        init(R.layout.meetinglist_fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientLog.d( LOG_TAG, "onCreate");
        setHasOptionsMenu(false);
        setAnimation(true);

        // Filled here so every entry exists before onCreateView assigns the unseen views, and the
        // map lives as long as the fragment, not the view.
        mFilterMap = new HashMap<>();
        mFilterMap.put(TAB_ACTIVE, new TabData(FILTER_ACTIVE));
        mFilterMap.put(TAB_SCHEDULED, new TabData(FILTER_SCHEDULED));
        mFilterMap.put(TAB_PERMANENT, new TabData(FILTER_PERMANENT));
        mFilterMap.put(TAB_ARCHIVED, new TabData(FILTER_ARCHIVED));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View    view = super.onCreateView(inflater, container, savedInstanceState);

        ClientLog.d( LOG_TAG, "onCreateView");

        Utilities.setTitle(getActivity(), R.string.meetings);

        // Returning early skips every findViewById below, each of which would fail on a null view.
        if (view == null) {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
            return null;
        }

        {

            // setup mTabLayout tab click listener
            mTabLayout = view.findViewById(R.id.meeting_filter_tab);
            // Each tab is added before its indicator is inflated, because inflateUnseenView finds
            // the tab view by its child index, 0 to 3 in adding order.
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.meetings_active).setTag(TAB_ACTIVE));
            mFilterMap.get(TAB_ACTIVE).unseenView = inflateUnseenView(mTabLayout, 0);

            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.meetings_scheduled).setTag(TAB_SCHEDULED));
            mFilterMap.get(TAB_SCHEDULED).unseenView = inflateUnseenView(mTabLayout, 1);

            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.meetings_permanent).setTag(TAB_PERMANENT));
            mFilterMap.get(TAB_PERMANENT).unseenView = inflateUnseenView(mTabLayout, 2);

            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.meetings_archived).setTag(TAB_ARCHIVED));
            mFilterMap.get(TAB_ARCHIVED).unseenView = inflateUnseenView(mTabLayout, 3);
            // A view made again (e.g. back from the editor) shows the tab of the filter kept; the
            // tabs were added in the order of the filter modes.
            mTabLayout.getTabAt(mFilter).select();

            // Attached after the initial select, so that programmatic selection does not itself
            // call setFilter and updateViews.
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // getTag() returns one of the four TAB_ strings set above, which are exactly
                    // the map's keys.
                    TabData tabData = mFilterMap.get(tab.getTag());
                    setFilter(tabData.filter);                   // remember
                    updateViews();                              // reread data, update view
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });

            mEmptyView = view.findViewById(R.id.empty_layout);

            mRecyclerView = view.findViewById(R.id.contactRecyclerView);

            // setup swipe container
            mSwipeContainer = view.findViewById(R.id.swipe_container);
            mSwipeContainer.setOnRefreshListener(this);
            mSwipeContainer.setColorSchemeResources(R.color.app_blue);

            // The helper asks for buttons whenever a row is swiped open; this subclass picks them
            // from the meeting at that row.
            swipeButtonsHelper = new SwipeButtonsHelper(getContext(), mRecyclerView,
                    new LocalSwipeListener()) {
                @Override
                public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                    // Add buttons according to the current status and the position of the item.
                    int  position = viewHolder.getAbsoluteAdapterPosition();
                    boolean admin = false;
                    boolean hasChat = false;
                    int pinRessourceId = R.string.pin_upin;      // pin/unpin label by default

                    if (position >= 0 && position < mList.size()) {
                        Meeting meeting = mList.get(position);
                        if (meeting != null) {
                            admin = meeting.isAdmin();
                            hasChat = meeting.hasChat();
                            pinRessourceId = meeting.isPinned() ? R.string.unpin : R.string.pin;
                        }
                    }

                    // Order of buttons follows the adds below; for example an admin meeting with
                    // hasChat true gets delete, pin and chat, a non-admin one without chat gets
                    // only pin.
                    if (admin) {
                        underlayButtons.add(new SwipeButtonsHelper.UnderlayButton(
                                        getString(R.string.delete),
                                        0,
                                        Color.parseColor("#CC0000"),
                                        pos -> {
                                            // pos + 1 <= size is the same bound as pos < size; it
                                            // is checked again at click time because mList may
                                            // have been replaced since the buttons were drawn.
                                            if (pos >= 0 && pos + 1 <= mList.size()) {
                                                Meeting meeting = mList.get(pos);
                                                if (meeting.isAdmin()) {
                                                    if (AppUtility.canSendPalRequests()) {
                                                        // The row is removed locally right after the request
                                                        // is sent, without waiting for a reply; updateModels
                                                        // and notifyItemRemoved keep the base class models
                                                        // and the adapter in step with mList.
                                                        MobileClientApp.sPalService.deleteMeeting(meeting, new PalServiceListener());
                                                        ClientLog.i(LOG_TAG, "delete clicked for pos=" + pos);
                                                        mList.remove(pos);
                                                        updateModels(mList);
                                                        mAdapter.notifyItemRemoved(pos);
                                                    } else {
                                                        Utilities.showToast(R.string.im_not_connected);
                                                    }
                                                } else {
                                                    Utilities.showToast( R.string.meeting_delete_no_admin);
                                                    // Redraws the row at pos after the toast.
                                                    mAdapter.notifyItemChanged(pos);
                                                }
                                            } else {
                                                ClientLog.e(LOG_TAG, "swipe delete for invalid pos=" + pos);
                                            }
                                        }
                                ));
                    }
                    // Pin/unpin is added for every row, whatever its admin or chat state.
                    underlayButtons.add(new SwipeButtonsHelper.UnderlayButton(
                            getString(pinRessourceId),
                            0,
                            ResourcesCompat.getColor(getResources(), R.color.app_blue, null),
                            pos -> {
                                if (pos >= 0 && pos + 1 <= mList.size()) {
                                    Meeting meeting = mList.get(pos);
                                    if (AppUtility.canSendPalRequests()) {
                                        // The store's pinned set changes first, so the string sent
                                        // below already holds the new state, while the meeting's
                                        // own pinned flag is flipped only once the store reply
                                        // arrives, or at once when there is no client data store.
                                        if (meeting.isPinned()) {
                                            Data.getMeetings().removePinnedMeeting(meeting);
                                        } else {
                                            Data.getMeetings().addPinnedMeeting(meeting);
                                        }
                                        if (ServerInfo.hasClientDataStore()) {
                                            // Written under the same key that queryMeetings reads
                                            // back, so the pinned set is kept on the server
                                            // between sessions.
                                            MobileClientApp.sPalService.storeClientData(
                                                    "all.meetings.pinned",
                                                    Data.getMeetings().getPinnedMeetings().toString(),
                                                    new PalServiceListener() {
                                                        @Override
                                                        public void onStoreClientDataResponse(ResponseData response) {
                                                            super.onStoreClientDataResponse(response);
                                                            meeting.setPinned(!meeting.isPinned());
                                                            // Store refresh, then persisting the meeting, then
                                                            // notifying data listeners; the offline branch below
                                                            // runs the same three steps in the same order.
                                                            Data.getMeetings().update();
                                                            Data.writeMeeting(meeting);
                                                            Data.onMeetingsChanged();
                                                        }
                                                    }
                                            );
                                        } else {
                                            meeting.setPinned(!meeting.isPinned());
                                            Data.getMeetings().update();
                                            Data.writeMeeting(meeting);
                                            Data.onMeetingsChanged();
                                        }
                                        ClientLog.i(LOG_TAG, "pin/unpin clicked for pos=" + pos);
                                    } else {
                                        Utilities.showToast(R.string.im_not_connected);
                                    }
                                } else {
                                    ClientLog.e(LOG_TAG, "swipe pin for invalid pos=" + pos);
                                }
                            }
                    ));

                    // Opens a chat with a Contact built from the meeting's name and jabber id,
                    // shown through this fragment's child fragment manager.
                    if (hasChat) {
                        underlayButtons.add(new SwipeButtonsHelper.UnderlayButton(
                                        getString(R.string.chat),
                                        0,
                                        ResourcesCompat.getColor(getResources(), R.color.darker_grey, null),
                                        pos -> {
                                            if (pos >= 0 && pos + 1 <= mList.size()) {
                                                Meeting meeting = mList.get(pos);
                                                MobileClientApp.openChat(new Contact(meeting.getName(), meeting.getJabberId()), getChildFragmentManager());
                                            } else {
                                                ClientLog.e(LOG_TAG, "swipe chat for invalid pos=" + pos);
                                            }
                                        }
                                ));
                    }
                }
            };

            // onclick listener functions for the add floating action button
            FloatingActionButton addButton = view.findViewById(R.id.add_button);
            // Passing null opens the editor with no meeting, the same path onItemClicked takes
            // with the meeting of the tapped row.
            addButton.setOnClickListener(v -> {
                openEditMeetingFragment(null);
            });
        }
        return view;
    }

    /**
     * Only stores and logs the mode; callers must call updateViews themselves to rebuild the list.
     */
    private void setFilter(int filter) {
        if (filter != mFilter) {
            ClientLog.i(LOG_TAG, "setFilter " + filter);
            mFilter = filter;
        }
    }

    @Nullable
    private View inflateUnseenView(TabLayout tabLayout, int pos) {
        View    unseen = null;
        try {
            // The tab layout's first child is taken as the strip holding one view per tab, so pos
            // must match the order tabs were added; any exception, such as a failed cast, is
            // logged and leaves the result null.
            View tabView = ((ViewGroup) mTabLayout.getChildAt(0)).getChildAt(pos);

            if (tabView != null) {
                // inflate with a root attaches the indicator to the tab view and returns that
                // root, so the next line looks up the indicator itself, which then starts hidden.
                unseen = getLayoutInflater().inflate(R.layout.unseen_indicator, (ViewGroup) tabView);
                unseen = unseen.findViewById(R.id.unseen);
                unseen.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "inflateUnseenView: pos=" + pos + " exception " + e.getMessage());
        }
        return unseen;
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d( LOG_TAG, "onResume");

        // Shows what the store already holds before registering the listener and starting the
        // query.
        updateViews();
        Data.addListener(LOG_TAG, new LocalDataChangeListener());
        queryMeetings();
    }

    @Override
    public void onPause() {
        super.onPause();
        ClientLog.d( LOG_TAG, "onPause");
        // Stops a refresh spinner left running, and removes the listener by the same LOG_TAG key
        // used to add it in onResume.
        if (mSwipeContainer != null) mSwipeContainer.setRefreshing(false);
        Data.removeListener(LOG_TAG);
     }

    @Override
    public void onRefresh() {
        ClientLog.d( LOG_TAG, "onRefresh");

        // The spinner is stopped by queryMeetings, at once when offline or when the meetings reply
        // arrives.
        queryMeetings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Data.removeListener(LOG_TAG);
        // Nulling the field lets later server replies in queryMeetings see that the view is gone
        // and skip the spinner.
        mSwipeContainer = null;
    }

    /**
     * Build our model list by querying the underlying data store and create a new adapter for it.
     */
    @Override
    public void setupModelAdapter() {
        ClientLog.i(LOG_TAG, "setupModelAdapter");
        // Local midnight today is the cut-off: a scheduled meeting that ended yesterday at 23:00
        // has getEndTime() below afterUnixTime and lands in archived, while one ending today at
        // 00:30 counts as scheduled and active.
        Calendar after = new GregorianCalendar();
        after.set(Calendar.HOUR_OF_DAY, 0);             // start of today
        after.set(Calendar.MINUTE, 0);
        after.set(Calendar.SECOND, 0);
        after.set(Calendar.MILLISECOND, 0);
        long afterUnixTime = after.getTimeInMillis();
        {
            List<Meeting> allMeetings = Data.getMeetings().getMeetingList();

            mList = new ArrayList<>();
            for (Meeting meeting : allMeetings) {
                // For a given mFilter at most one condition can hold, so each meeting is added at
                // most once; active is permanent meetings plus scheduled ones ending today or
                // later, and archived is the scheduled rest.
                if (mFilter == FILTER_ACTIVE && (!meeting.isScheduled() || meeting.getEndTime() >= afterUnixTime)) mList.add(meeting);
                if(meeting.getName().equals("New test meeting 1"))
                    ClientLog.e(LOG_TAG, "MEETING END TIME 1="+meeting.getEndTime()+" "+ afterUnixTime+" "+meeting.isScheduled()+" "+(mFilter == FILTER_ACTIVE && (!meeting.isScheduled() || meeting.getEndTime() >= afterUnixTime)));
                if (mFilter == FILTER_SCHEDULED && meeting.isScheduled() && meeting.getEndTime() >= afterUnixTime) mList.add(meeting);
                if (mFilter == FILTER_PERMANENT && !meeting.isScheduled()) mList.add(meeting);
                if (mFilter == FILTER_ARCHIVED && meeting.isScheduled() && meeting.getEndTime() < afterUnixTime) mList.add(meeting);
            }
            // Unlike updateViews, this creates the adapter; updateViews depends on mAdapter
            // already being set here.
            setModels(mList);
            setAdapter(mAdapter = new MeetingsRecyclerViewAdapter(mList,this));
        }
        ClientLog.i(LOG_TAG, "setupModelAdapter done");
    }

    @Override
    public boolean onItemLongClicked(int position) {
        return false;
    }

    @Override
    public void onItemClicked(int position) {
        // Guards against clicks reported after mList was replaced by a shorter list.
        if (position >= 0 && position < mList.size()) {
            openEditMeetingFragment(mList.get(position));
        }
    }

    private void openEditMeetingFragment(@Nullable Meeting meeting) {
        FragmentManager manager;

        // When the fragment manager cannot be obtained, the editor is not opened.
        try {
            manager = getActivity().getSupportFragmentManager();
        } catch (IllegalStateException e) {
            ClientLog.e(LOG_TAG, "openEditMeetingFragment: no fragment manager");
            return;
        }
        // replace swaps the whole drawer item container and addToBackStack lets Back return here,
        // where onCreateView runs again with mFilter kept.
        manager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.drawerItem, new EditMeetingFragment(meeting))
                .addToBackStack(null)
                .commit();
    }

    /** make sure to keep previously read meetings if no connection is available */
    private void queryMeetings() {
        ClientLog.i(LOG_TAG, "queryMeetings");

        // Locally stored meetings are loaded in both branches, so the list always starts from
        // storage and, when online, the server reply follows.
        if (AppUtility.canSendPalRequests()) {
            Data.setMeetings(Data.readMeetings());
            MobileClientApp.sPalService.palQueryMeetings(new PalServiceListener() {
                @Override
                public void onQueryMeetingsResponse(ResponseDataList responseList, String selectedMeetingId) {
                    // The runnable checks the field again because onDestroy may null it before the
                    // posted code runs.
                    if (mSwipeContainer != null) mSwipeContainer.post(() -> { if (mSwipeContainer != null) mSwipeContainer.setRefreshing(false); });
                    // The participant and pinned-set queries below start only after this reply;
                    // each meeting gets its own participant request, whose handler only calls
                    // super.
                    super.onQueryMeetingsResponse(responseList, selectedMeetingId);

                    // now query all participants
                    List<Meeting> allMeetings = Data.getMeetings().getMeetingList();        // includes archived
                    for (Meeting meeting : allMeetings) {
                        MobileClientApp.sPalService.palQueryMeetingParticipants(meeting.getMeetingId(), new PalServiceListener() {
                            @Override
                            public void onQueryMeetingParticipantsResponse(ResponseDataList responseList, String meetingId) {
                                super.onQueryMeetingParticipantsResponse(responseList, meetingId);
                            }
                        });
                    }

                    if (ServerInfo.hasClientDataStore()) {
                        MobileClientApp.sPalService.queryClientData("all.meetings.pinned", new PalServiceListener() {
                            @Override
                            public void onQueryClientDataResponse(ResponseData response) {
                                super.onQueryClientDataResponse(response);
                                // Restores the pinned set from the value stored under the key the
                                // pin button writes.
                                Data.getMeetings().setPinnedMeetings(response.getValue("kvpairs.kvpair.value"));
                            }
                        });
                    }
                }
            });
        } else {
            // Offline: only the stored meetings are used and the spinner stops at once.
            Data.setMeetings(Data.readMeetings());
            if (mSwipeContainer != null) mSwipeContainer.setRefreshing(false);

        }

    }

    /** react on data model changes */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {
        @Override
        public void onMeetingsChange() {
            Activity activity = getActivity();

            if (activity != null) {
                // updateViews touches views, so it runs on the UI thread, and only while the
                // fragment still has an activity.
                activity.runOnUiThread(() -> {
                    ClientLog.d(LOG_TAG, "onMeetingsChange");
                    updateViews();
                });
            }
        }

        /** react on data model changes for a single meeting */
        @Override
        public void onMeetingChange(Meeting meeting) {
            // indexOf uses Meeting's equality; a meeting not in the current filtered list is
            // ignored, and the index is captured before the runnable is posted.
            int position = mList.indexOf(meeting);
            if (position < 0) return;       // we're not interested

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    mAdapter.notifyItemChanged(position);
                });
            }
        }
    }

    private void updateViews() {
        // The filter below must match setupModelAdapter's exactly, or the list would differ
        // between first display and later refreshes; see the midnight example there.
        Calendar     after = new GregorianCalendar();
        after.set(Calendar.HOUR_OF_DAY, 0);             // start of today
        after.set(Calendar.MINUTE, 0);
        after.set(Calendar.SECOND, 0);
        after.set(Calendar.MILLISECOND, 0);
        long afterUnixTime = after.getTimeInMillis();
        {
            List<Meeting> allMeetings = Data.getMeetings().getMeetingList();

            mList = new ArrayList<>();
            for (Meeting meeting : allMeetings) {
                if (mFilter == FILTER_ACTIVE && (!meeting.isScheduled() || meeting.getEndTime() >= afterUnixTime)) mList.add(meeting);
                if(meeting.getName().equals("New test meeting 1"))
                    ClientLog.e(LOG_TAG, "MEETING END TIME 2="+meeting.getEndTime()+" "+ afterUnixTime+" "+meeting.isScheduled()+" "+(mFilter == FILTER_ACTIVE && (!meeting.isScheduled() || meeting.getEndTime() >= afterUnixTime)));
                if (mFilter == FILTER_SCHEDULED && meeting.isScheduled() && meeting.getEndTime() >= afterUnixTime) mList.add(meeting);
                if (mFilter == FILTER_PERMANENT && !meeting.isScheduled()) mList.add(meeting);
                if (mFilter == FILTER_ARCHIVED && meeting.isScheduled() && meeting.getEndTime() < afterUnixTime) mList.add(meeting);
            }
            setModels(mList);
            // Reuses the adapter built in setupModelAdapter instead of creating a new one.
            mAdapter.setListItems(mList);
        }
        // show empty view if the selected tab has no meetings
        mEmptyView.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * On a full swipe the row is dropped from mList, the base class models and the adapter; no
     * server request is made and the store is not changed here.
     */
    private class LocalSwipeListener implements SwipeButtonsHelper.SwipeHelperListener {

        @Override
        public void onSwiped(int pos) {
            ClientLog.e(LOG_TAG, "SwipeButtonsHelper listener called: swiped pos=" + pos);

            mList.remove(pos);
            updateModels(mList);
            mAdapter.notifyItemRemoved(pos);
        }
    }

}
