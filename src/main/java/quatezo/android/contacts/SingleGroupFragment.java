/*
 * Shows the members of one contact group, filtered by a search text, either as a list through the
 * shared contact adapter or as a grid of fixed-size tiles. The group comes from create() or, after
 * recreation, from the groupName argument, and layout and grid size come from further arguments.
 * While resumed, a data listener reloads the members whenever presence, an address book or this
 * group changes. In drag-and-drop mode members can be reordered by dragging, reloads are held
 * back, and leaving the mode stores the shown order into the group.
 */
package quatezo.android.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.AddressBookMatch;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.settings.SettingsView;

/**
 * One contact group: its name and its members as a list (layoutType 0) or as a grid of tiles
 * (1 large, 2 small, 3 XXL) with gridRows rows. A tap on a member offers its numbers and chat.
 */
public class SingleGroupFragment extends Fragment {

    private static final String LOG_TAG = "SingleGroupFragment";

    /**
     * Replaced when the data layer reports a newer copy of the same group.
     */
    private ContactGroup mContactGroup;
    private String mSearchQuery = "";
    private boolean mDragAndDropMode = false;
    /**
     * Matching members in shown order; both adapters, the drag callback and the presence update
     * read this one list, so it is cleared and refilled in place rather than replaced.
     */
    private final List<Contact> mItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter<?> mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private final LocalDataChangeListener mListener = new LocalDataChangeListener();

    /**
     * The group is found again by the argument groupName; contact details open as a popup, so no
     * details container is needed.
     */
    public SingleGroupFragment create(ContactGroup contactGroup, int detailsContainerId) {
        // Returns the fragment itself so the call can follow the constructor; onCreate may still
        // replace the group.
        mContactGroup = contactGroup;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Looking the group up by name lets a fragment recreated by the system find it again,
        // since the field set by create() is not restored.
        if (args != null && args.getString("groupName") != null) {
            mContactGroup = Data.getContactGroups().getByName(args.getString("groupName"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_group_fragment, container, false);
        // Missing arguments fall back to an empty Bundle, which gives a list layout.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int layoutType = args.getInt("layoutType", 0);
        // Clamped to at least one because it becomes the grid's span count.
        int gridRows = Math.max(1, args.getInt("gridRows", 1));
        TextView header = view.findViewById(R.id.groupHeader);
        header.setText(mContactGroup != null ? mContactGroup.getDisplayName() : "");
        mRecyclerView = view.findViewById(R.id.groupRecyclerView);
        // Filled before the adapter is built so the first layout already shows the members.
        loadItems();
        if (layoutType == 0) {
            GenericListViewOptions options = new GenericListViewOptions();
            options.hasCallButton = true;
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mAdapter = new ContactsRecyclerViewAdapter(getActivity(), mItems, options, this);
        } else {
            int orientation = args.getBoolean("horizontalLayout") ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL;
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), gridRows, orientation, false));
            // Example: layoutType 2 gives small square tiles and 3 XXL square tiles, while 1 pairs
            // the large height with the separate large width; any other nonzero value gives a
            // large square tile.
            int heightRes = layoutType == 2 ? R.dimen.gridItemHeightSmall : layoutType == 3 ? R.dimen.gridItemHeightXXL : R.dimen.gridItemHeightLarge;
            int height = Math.round(getResources().getDimension(heightRes));
            int width = layoutType == 1 ? Math.round(getResources().getDimension(R.dimen.gridItemWidthLarge)) : height;
            mAdapter = new TileAdapter(width, height);
        }
        mRecyclerView.setAdapter(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int fromPos = from.getAbsoluteAdapterPosition();
                int toPos = to.getAbsoluteAdapterPosition();
                // Called as the dragged item passes another, so swapping the two positions moves
                // it along step by step.
                Collections.swap(mItems, fromPos, toPos);
                mAdapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        // Puts drag mode back on a view recreated while the mode was active.
        if (mDragAndDropMode) {
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener exists only between onResume and onPause, so the reload here picks up
        // changes made while paused.
        Data.addListener(getListenerKey(), mListener);
        reload();
        updateVisiblePresence();
    }

    @Override
    public void onPause() {
        super.onPause();
        Data.removeListener(getListenerKey());
    }

    /**
     * One key per group lets several group fragments listen at the same time.
     */
    private String getListenerKey() {
        return LOG_TAG + (mContactGroup != null ? mContactGroup.getServerName() : "");
    }

    public void setSearchQuery(String query) {
        mSearchQuery = query == null ? "" : query;
        reload();
    }

    /** sorting ends by storing the shown order as the group's order */
    public void setDragAndDropMode(boolean dragAndDropMode) {
        // Repeated calls are ignored, so the order is stored only when the mode really goes from
        // on to off.
        if (mDragAndDropMode == dragAndDropMode) {
            return;
        }
        mDragAndDropMode = dragAndDropMode;
        if (mItemTouchHelper != null) {
            // Passing null detaches the helper and stops dragging.
            mItemTouchHelper.attachToRecyclerView(dragAndDropMode ? mRecyclerView : null);
        }
        // Skipped while a search is active, since mItems then holds only the matching members, not
        // the whole group.
        if (!dragAndDropMode && mContactGroup != null && mSearchQuery.isEmpty()) {
            mContactGroup.setContactOrder(new ArrayList<>(mItems));
            Data.writeContactGroup(mContactGroup);
        }
    }

    /** redraws the presence and asks the PBX for the outdated presence of the members */
    public void updateVisiblePresence() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Presence is requested only when requests to the PBX are possible and presence is
        // enabled.
        if (AppUtility.canSendPalRequests() && SettingsView.isPresenceAvailable()) {
            List<String> userIds = new ArrayList<>();
            for (Contact contact : mItems) {
                // Members without a user id have no presence and are left out.
                if (contact.userId != null && !contact.userId.isEmpty()) {
                    userIds.add(contact.userId);
                }
            }
            List<String> outdated = Data.getPresence().getOutdatedPresenceUsers(userIds);
            if (outdated.size() > 0) {
                // Only users with outdated presence are queried, and nothing is sent when there
                // are none.
                new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(outdated).execute();
            }
        }
    }

    /**
     * Without a group the list stays empty.
     */
    private void loadItems() {
        mItems.clear();
        if (mContactGroup == null) {
            return;
        }
        for (Contact contact : mContactGroup.getContactList()) {
            if (contact.matches(mSearchQuery) != AddressBookMatch.MatchType.NO_MATCH) {
                mItems.add(contact);
            }
        }
    }

    private void reload() {
        // Does nothing before the view exists and during drag and drop, so a data change cannot
        // undo an order being arranged.
        if (mAdapter != null && !mDragAndDropMode) {
            loadItems();
            mAdapter.notifyDataSetChanged();
        }
    }

    private void reloadOnUiThread() {
        // Callbacks may arrive off the UI thread; the check skips a fragment no longer attached to
        // an activity.
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(this::reload);
        }
    }

    private class TileAdapter extends RecyclerView.Adapter<TileViewHolder> {
        private final int mWidth;
        private final int mHeight;

        TileAdapter(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_grid_item, parent, false);
            // Every tile gets the fixed width and height chosen in onCreateView.
            view.setLayoutParams(new RecyclerView.LayoutParams(mWidth, mHeight));
            return new TileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TileViewHolder holder, int position) {
            final Contact contact = mItems.get(position);
            // A contact with a picture shows it and hides the initials; otherwise its initials
            // show over their background resource.
            if (contact.getImageBitmap() != null) {
                holder.image.setImageBitmap(contact.getImageBitmap());
                holder.initials.setVisibility(View.GONE);
            } else {
                holder.image.setImageResource(contact.getInititialsBackgroundResource());
                holder.initials.setText(contact.getInitials());
                holder.initials.setVisibility(View.VISIBLE);
            }
            holder.name.setText(contact.getFullName());
            // On a tile only the presence colour view is updated.
            ContactsUtility.updatePresenceViewsNoCircle(contact.userId, true, false, null, null,
                    holder.presenceColor, null, null);
            // A tap opens the contact's actions through the child fragment manager.
            holder.itemView.setOnClickListener(v -> ContactsRecyclerViewAdapter.showContactActions(
                    getActivity(), contact, getChildFragmentManager()));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    private static class TileViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView initials;
        final TextView name;
        final View presenceColor;

        TileViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.contactListImage);
            initials = view.findViewById(R.id.initials);
            name = view.findViewById(R.id.fullName);
            presenceColor = view.findViewById(R.id.presenceColor);
        }
    }

    private class LocalDataChangeListener extends GenericDataListener implements DataListener {

        @Override
        public void onUserPresenceChange(String userId) {
            reloadOnUiThread();
        }

        @Override
        public void onAddressBookChange(AddressBook addressBook) {
            reloadOnUiThread();
        }

        @Override
        public void onContactGroupChange(ContactGroup contactGroup) {
            // Groups are matched by server name; a matching copy replaces the held group before
            // the reload.
            if (mContactGroup != null && contactGroup.getServerName().equals(mContactGroup.getServerName())) {
                ClientLog.d(LOG_TAG, "onContactGroupChange " + contactGroup.getServerName());
                mContactGroup = contactGroup;
                reloadOnUiThread();
            }
        }
    }
}
