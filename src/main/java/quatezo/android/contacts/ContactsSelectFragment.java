/*
 * A contact picker list that serves several modes, chosen from the fragment arguments in onCreate:
 * opening a chat with one tapped contact, picking or creating a group chat room, adding favorites,
 * adding contacts to a named dashboard, or editing the members of a contact group. setupItemList
 * rebuilds the row list and a fresh adapter on creation and on every change to the search text.
 * Checked rows are tracked by bookId in mSelectedHash, so a selection survives those rebuilds. The
 * add button's listener rebuilds the unfiltered list, writes the chosen changes locally and to the
 * server, then closes either the popup or the hosting activity.
 */
package quatezo.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.PopupContainer;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.AddressBookMatch;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Dashboard;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Favorite;
import quatezo.android.datamodel.MucChat;
import quatezo.android.home.DashboardItemContact;
import quatezo.android.im.ChatRoomDialog;
import quatezo.android.im.ChatSubscription;
import quatezo.android.util.Utilities;

public class ContactsSelectFragment extends ListFragment {

    private static final String LOG_TAG = ContactsSelectFragment.class.getSimpleName();

    /**
     * Keys for the fragment arguments; the dashboard and contact group names are read under the
     * literal keys "dashboardName" and "contactGroup" instead.
     */
    public static final String ARG_IS_POPUP = "isPopup";
    public static final String ARG_IS_CHAT = "isChat";
    public static final String ARG_IS_GROUPCHAT = "isGroupChat";
    public static final String ARG_ATTACHMENTS = "attachments";
    public static final String ARG_ATTACHMENT_TYPES = "attachmentTypes";


    private boolean                 mIsPopup = false;
    private boolean                 mIsChat = false;
    private boolean                 mIsGroupChat = false;
    /**
     * Set only when the named group was found, so whenever this is true mContactGroup is non-null.
     */
    private boolean                 mIsContactGroup = false;
    private ContactGroup            mContactGroup = null;

    /**
     * Rows currently shown, and the same list backs the adapter, so list positions from click
     * handlers and the section indexer index straight into it.
     */
    private List<ListViewItem>      mItems;

    /**
     * Normally the number of selected bookIds; the save listener zeroes it when offline and then
     * counts membership changes on top of it.
     */
    private int                     mCount;
    private ArrayAdapter            mAdapter;
    private String                  mSearchQuery;

    /**
     * BookIds of checked rows, which outlive each rebuild of mItems and keep checks made under an
     * earlier search.
     */
    private HashSet<String>         mSelectedHash;

    private SearchView              mSearchView;
    private Button                  mAddButton;

    private String                  mDashboardName;

    /**
     * Last reported scroll state; fast scroll is turned on only while the finger drags the list.
     */
    private int                     mCurrentState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    private ArrayList<String>      mAttachments = null;
    private ArrayList<String>      mAttachmentTypes = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The field initializers act as defaults, so a missing key leaves the flag false.
            mIsPopup = args.getBoolean(ARG_IS_POPUP, mIsPopup);
            mIsChat = args.getBoolean(ARG_IS_CHAT, mIsChat);
            mIsGroupChat = args.getBoolean(ARG_IS_GROUPCHAT, mIsGroupChat);
            // mAttachments stays null when the key is absent, and setupItemList reads null as
            // nothing to forward.
            if(args.getStringArrayList(ARG_ATTACHMENTS) != null) {
                mAttachments =
                    args.getStringArrayList(ARG_ATTACHMENTS);
            }
            if(args.getStringArrayList(ARG_ATTACHMENT_TYPES) != null) {
                mAttachmentTypes =
                    args.getStringArrayList(ARG_ATTACHMENT_TYPES);
            }
            mDashboardName = args.getString("dashboardName");
            String contactGroupName = args.getString("contactGroup");
            if (contactGroupName != null) {
                // If the group name is unknown, mIsContactGroup stays false and the fragment acts
                // in favorites mode instead.
                mContactGroup = Data.getContactGroups().getByName(contactGroupName);
                if (mContactGroup == null) {
                    ClientLog.e(LOG_TAG, "onCreate: contact group not found " + contactGroupName);
                } else {
                    mIsContactGroup = true;
                }
            }
        }

        // Must be non-null before setupItemList runs, because the chat branch calls isEmpty on it;
        // an empty query means no filter.
        mSearchQuery = "";
        mSelectedHash = new HashSet<>();
        // In contact group mode the current members seed the hash once and show as checked, so a
        // member the user unchecks stays unchecked.
        if (mIsContactGroup) {
            for (Contact contact : mContactGroup.getContactList()) {
                mSelectedHash.add(contact.bookId);
            }
        }

        ClientLog.i(LOG_TAG, "onCreate args: isPopup=" + mIsPopup + " isChat=" + mIsChat);

        setupItemList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ClientLog.d(LOG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.contactselectlist, container, false);

        mCount = 0;

        mSearchView = view.findViewById(R.id.search_view);
        mSearchView.setIconifiedByDefault(false);
        // Every submit or keystroke rebuilds the whole list and adapter; returning false leaves
        // the SearchView's default handling in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchQuery = query;
                setupItemList();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchQuery = newText;
                setupItemList();
                return false;
            }
        });

        mAddButton = view.findViewById(R.id.addButton);
        mAddButton.setOnClickListener(new LocalOnClickListener());

        // In chat mode a tap opens the chat at once, so the add/save button row is hidden.
        if (mIsChat)
        {
            View buttonLayout = view.findViewById(R.id.favouriteButtonLayout);
            buttonLayout.setVisibility(View.GONE);
        }


        // Only group chat mode shows the floating button, which opens the room creation dialog.
        if (mIsGroupChat)
        {
            FloatingActionButton floatingButton = view.findViewById(R.id.floating_button);
            floatingButton.setOnClickListener(new FloatingButtonClickListener());
            floatingButton.show();
        }

        final ListView listView = view.findViewById(android.R.id.list);

        listView.setFastScrollEnabled(false); // will be switched on in listener
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The state check means only a change into idle schedules the switch-off, one
                    // second later, and repeated idle callbacks queue nothing.
                    if (mCurrentState != scrollState && listView.isFastScrollEnabled()) {
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.setFastScrollEnabled(false);
                            }
                        }, 1000);
                    }
                }
                mCurrentState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first scroll event of a finger drag shows the fast scroll handle.
                if (mCurrentState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && !listView.isFastScrollEnabled()) {
                    listView.setFastScrollEnabled(true);
                }
            }
        });

        if (mIsGroupChat) {

            listView.setLongClickable(true);
            // A long press offers to delete a room only when the user owns it; returning false in
            // any other case leaves the press unhandled.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
                    ListViewItem item = mItems.get(index);
                    MucChat chat = Data.getChats().getByRoomJabberId(item.jabberId);
                    if (chat != null && chat.isMeOwner()) {
                        new ChatRoomDialog(ChatRoomDialog.Type.ROOM_DELETE, getActivity())
                                .setListener(new ChatRoomChangeListener())
                                .setMucChat(chat)
                                .show();
                        return true;
                    }
                    return false;
                }
            });
        }

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Each row's tag is the ViewHolder set in getView.
        ListViewItem item = mItems.get(position);

        ViewHolder viewHolder = (ViewHolder) v.getTag();
        // a visible checkbox forwards the change through its own listener
        if(viewHolder.addCheckBox.getVisibility() == View.VISIBLE) {
            // setChecked fires the checkbox listener from getView, which then calls
            // selectionChanged with the new value.
            viewHolder.addCheckBox.setChecked(!item.isChecked);
        } else {
            selectionChanged(item, !item.isChecked);
        }
    }

    /*
     * Switch between starting a chat and selecting a name
     */
    private void selectionChanged(ListViewItem item, boolean selected)
    {

        // In chat mode the selected flag is ignored: the fragment looks up a chat by jabber id
        // first, so group rooms resolve to their chat contact, and falls back to the address book
        // by bookId; it is dismissed even when no contact is found.
        if (mIsChat)
        {
            Contact contact;
            Chat chat = Data.getChats().getByJabberId(item.jabberId);

            if (chat != null)
            {
                contact = chat.getContact();
            }
            else
            {
                contact = Data.getAddressBook().getContactByBookId(item.bookId);
            }

            if (contact != null)
            {
                // first try subscribing...
                if (!contact.canChat())
                {
                    ChatSubscription.handleUserAction(getContext(), contact.getJabberId());
                }

                MobileClientApp.openChat(contact, getFragmentManager(),
                                         mAttachments, mAttachmentTypes);

            }

            dismiss();
        }
        else
        {
            item.isChecked = selected;

            // The button text changes only when the set size changes, so adding an id twice or
            // removing an absent one leaves it as it is.
            int oldCount = mSelectedHash.size();

            if(item.isChecked)
            {
                mSelectedHash.add(item.bookId);
            }
            else
            {
                mSelectedHash.remove(item.bookId);
            }

            mCount = mSelectedHash.size();

            if (oldCount != mCount)
            {
                // With three rows checked, the label becomes the menu_add text followed by " (3)";
                // with none, no count is appended; contact group mode always shows the save text.
                String txt = getString(R.string.menu_add);

                if (mIsContactGroup) {
                    txt = getString(R.string.save);
                } else {
                    if ( mCount > 0 )
                    {
                        txt += " (" + mCount + ")";
                    }
                }

                mAddButton.setText(txt);
            }
        }
    }


    /**
     * Setup the item list
     */
    private void setupItemList()
    {
        List<Contact> contactList;

        // Both the row list and the adapter are replaced, so checked state carries over only
        // through mSelectedHash.
        mItems = new ArrayList<ListViewItem>();

        if (mIsChat)
        {
            if (mIsGroupChat)
            {
                contactList = Data.getChats().getGroupContactList();
            }
            else
            {
                contactList = Data.getAddressBook().getChattableContactList();
            }

            //we need a final reference for the inner class to access
            final List<Contact> list = contactList;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(2000);
                    if(mAttachments != null && (list.size() == 0)) {
                        Utilities.showToast(R.string.voip_account_error_server_error);
                        dismiss();
                    }
                }
            };
            // With attachments waiting to be shared and no contact to share them with, an error
            // toast appears after a two-second pause and the picker closes.
            if(mAttachments != null && (contactList.size() == 0)) {
                runnable.run();
            }


            // chat list is filtered here by the search query
            if (!mSearchQuery.isEmpty())
            {
                // The removal goes through the iterator, because removing through the list itself
                // in a for-each loop would break the iteration.
                Iterator<Contact> iterator = contactList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().matches(mSearchQuery) == AddressBookMatch.MatchType.NO_MATCH) {
                        iterator.remove();
                    }
                }
            }
        }
        else
        {
            // In the non-chat modes, the query is passed to the address book rather than filtered
            // here.
            contactList = Data.getAddressBook().getContactList(-1, mSearchQuery);
        }

        for (Contact contact : contactList)
        {
            // This skip applies only in plain favorites mode, not in chat, contact group or
            // dashboard mode.
            if (!mIsChat && !mIsContactGroup && mDashboardName == null && contact.isFavorite())
            {
                // when contacts are selected to be added as favourites they
                // should not be already in the favorites list
                continue;
            }
            if (mIsContactGroup && !mContactGroup.isFavoritesGroup()) {
                // only favorites group can contain local contacts
                if (contact.isLocal) {
                    continue;
                }
            }
            ListViewItem item = new ListViewItem(contact.bookId, contact.getJabberId(), contact.lastName, Html.fromHtml(contact.getFullNameHTML()));

            // A contact checked under an earlier search shows as checked again when it reappears.
            if (mSelectedHash.contains(item.bookId)) {
                item.isChecked = true;
            }

            mItems.add(item);
        }

        // This counts every selected id, including ones hidden by the current filter.
        mCount = mSelectedHash.size();

        mAdapter = new ContactsSelectArrayAdapter(getActivity(), mItems);

        setListAdapter(mAdapter);
    }


    /**
     * Type class for item list view
     */
    public class ListViewItem {

        /**
         * isChecked starts false, and setupItemList sets it from mSelectedHash after construction;
         * lastName drives the section letters and fullName is the rendered HTML name.
         */
        ListViewItem(String bookId, String jabberId, String lastName, Spanned fullName)
        {
            this.bookId = bookId;
            this.jabberId = jabberId;
            this.lastName = lastName;
            this.fullName = fullName;

            this.isChecked = false;
        }

        final public String bookId;
        final public String jabberId;
        final public String lastName;
        final Spanned fullName;
        /**
         * Mutable per-row check state, mirrored into mSelectedHash by selectionChanged.
         */
        public boolean isChecked;
    }


    /**
     * Row adapter that also supplies the letter sections for the fast scroll handle.
     */
    private class ContactsSelectArrayAdapter extends ArrayAdapter<ListViewItem> implements SectionIndexer {

        private String[]          mSections;

        /**
         * Each non-empty last name adds its uppercased first letter, or "#" for a non-letter, and
         * empty names add nothing; the set removes duplicates. For example, "smith", "Adams" and
         * "3M" give sections "#", "A" and "S", since "#" sorts before the letters.
         */
        ContactsSelectArrayAdapter(Context context, List<ListViewItem> items) {
            super(context, R.layout.contactselectlist_item, items);

            // fill array for sections
            Set<String> sections = new HashSet<>();
            for (ListViewItem item: items) {
                if (item.lastName.length() > 0) {
                    char c = item.lastName.charAt(0);
                    if (Character.isLetter(c)) {
                        sections.add(Character.toString(Character.toUpperCase(c)));
                    } else {
                        sections.add("#");
                    }
                }
            }
            mSections = sections.toArray(new String[sections.size()]);
            Arrays.sort(mSections);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row reuses the ViewHolder stored in its tag.
            if (view == null)
            {
                view = LayoutInflater.from(getContext()).inflate(R.layout.contactselectlist_item, parent, false);

                holder = new ViewHolder();

                holder.contactImage = view.findViewById(R.id.contactListImage);
                holder.fullNameTextView = view.findViewById(R.id.fullName);
                holder.addCheckBox = view.findViewById(R.id.addCheckBox);
                holder.chatStateImage = view.findViewById(R.id.chatStateImage);
                holder.localContactImage = view.findViewById(R.id.local_contact_image);

                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            ListViewItem item = getItem(position);

            if (item != null)
            {
                // The default image is set first, so a recycled row never keeps the previous
                // contact's bitmap.
                holder.contactImage.setImageResource(R.drawable.user_profile_image);

                Contact contact = Data.getAddressBook().getContactByBookId(item.bookId);
                if (contact != null)
                {
                    Bitmap bitmap =  contact.getImageBitmap();
                    if ( bitmap != null )
                    {
                        holder.contactImage.setImageBitmap(bitmap);
                    }
                }

                if (mIsChat)
                {
                    Chat chat = Data.getChats().getByJabberId(item.jabberId);
                    // Group chat rows override the picture with either the server group drawable
                    // or the ordinary group drawable.
                    if (chat != null && chat.isGroupChat())
                    {
                        int idRes;
                        if (chat.getMucChat().isServerGroup()) {
                            idRes = R.drawable.group_server_profile_image;
                        } else {
                            idRes = R.drawable.group_profile_image;
                        }
                        holder.contactImage.setImageResource(idRes);
                    }
                }

                holder.fullNameTextView.setText(item.fullName);
                // The tag is set before setChecked, so any listener still attached from an earlier
                // binding reads this row's item.
                holder.addCheckBox.setTag(item);
                holder.addCheckBox.setChecked(item.isChecked);

                holder.addCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        ListViewItem item = (ListViewItem) buttonView.getTag();
                        selectionChanged(item, isChecked);
                    }
                });


                // Hidden by default, because a recycled row may still show the marker from the
                // last contact.
                holder.localContactImage.setVisibility(View.GONE);
                if (contact != null && contact.isLocal() ) {
                    holder.localContactImage.setVisibility(View.VISIBLE);
                }

                if (mIsChat)
                {
                    // The group bubble is the default. In one-to-one mode, an address book contact
                    // shows online or offline if it can chat, and invite otherwise; a row not in
                    // the address book shows invite unless it is a group chat.
                    int idRes = R.drawable.chat_bubble_group;
                    if (!mIsGroupChat)
                    {
                        Contact localContact = Data.getAddressBook().getContactByBookId(item.bookId);
                        if (localContact != null)
                        {
                            if (localContact.canChat())
                            {
                                if (Data.getChatPeers().isOnline(localContact.getJabberId()))
                                {
                                    idRes = R.drawable.chat_bubble_online;
                                }
                                else
                                {
                                    idRes = R.drawable.chat_bubble_offline;
                                }
                            }
                            else
                            {
                                idRes = R.drawable.chat_bubble_invite;
                            }
                        }
                        else
                        {
                            Chat chat = Data.getChats().getByJabberId(item.jabberId);
                            if (chat == null || !chat.isGroupChat())
                            {
                                idRes = R.drawable.chat_bubble_invite;
                            }
                        }
                    }

                    holder.chatStateImage.setImageResource(idRes);
                    holder.chatStateImage.setVisibility(View.VISIBLE);
                }
            }

            // With the checkbox gone, onListItemClick calls selectionChanged directly.
            if (mIsChat)
            {
                holder.addCheckBox.setVisibility(View.GONE);
            }

            return view;
        }


        @Override
        public int getPositionForSection(int section) {
            // The "#" section maps to position 0.
            String sectionTitle = mSections[section];
            if (!Character.isLetter(sectionTitle.charAt(0))) {
                return 0; // "#"
            }

            // Returns the first item whose last name starts with the section letter, in either
            // case, or mItems.size() when none does.
            for (int i=0; i<mItems.size(); i++) {
                if (mItems.get(i).lastName.toUpperCase().startsWith(sectionTitle)) {
                    return i;
                }
            }
            return mItems.size();
        }

        @Override
        public int getSectionForPosition(int position) {
            // Empty and non-letter names map to section 0, which is "#" only if some name starts
            // with a non-letter; a letter not found also falls back to 0.
            ListViewItem item = mItems.get(position);
            if (item.lastName.length() == 0) {
                return 0; // "#"
            }
            char c = item.lastName.charAt(0);
            if (!Character.isLetter(c)) {
                return 0; // "#"
            }
            String sectionTitle = item.lastName.substring(0, 1).toUpperCase();
            for (int i=0; i<mSections.length; i++) {
                if (mSections[i].equals(sectionTitle)) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public Object[] getSections() {
            return mSections;
        }
    }



    /**
     * Caches a row's child views, and is stored as the row tag.
     */
    private class ViewHolder
    {
        ImageView       contactImage;
        TextView        fullNameTextView;
        CheckBox        addCheckBox;
        ImageView       chatStateImage;
        ImageView       localContactImage;
    }

    private class LocalOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v)
        {
            // The rows of every search, checked from mSelectedHash, so picks made under an
            // earlier search are saved too.
            mSearchQuery = "";
            setupItemList();
            // When offline, mCount is zeroed so favorites and dashboard mode save nothing, but
            // contact group mode still goes on because of mIsContactGroup.
            if (!UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity))
            {
                Utilities.showToast(R.string.favourites_not_saved);
                mCount = 0;
            }
            if ( mCount > 0 || mIsContactGroup )
            {
                // Favorites are sent to the server only when it supports contact groups, and local
                // favorites are never sent.
                boolean writeContactGroups = ServerInfo.hasContactGroups();
                ArrayList<Favorite> newFavorites = new ArrayList<>();
                ArrayList<Contact> addedContacts = new ArrayList<>();
                ArrayList<Contact> removedContacts = new ArrayList<>();

                Dashboard dashboard = null;
                if (mDashboardName != null) {
                    dashboard = Data.getDashboard(mDashboardName);
                }
                for (ListViewItem item : mItems)
                {
                    if (item.isChecked)
                    {
                        // Each checked contact is added to the dashboard, and the dashboard list
                        // is written again after every addition.
                        if (dashboard != null) {
                            Contact contact = Data.getAddressBook().getContactByBookId(item.bookId);
                            if (contact != null) {
                                dashboard.addItem(new DashboardItemContact(mDashboardName, contact));
                                Data.writeDashboardList();
                            }
                        }
                        // mCount still holds the selected count here and grows by one per
                        // membership change, so the final toast shows whenever anything was
                        // selected or changed.
                        if (mIsContactGroup) {
                            Contact contact = Data.getAddressBook().getContactByBookId(item.bookId);
                            if (contact != null && !mContactGroup.containsContact(contact)) {
                                ClientLog.i(LOG_TAG, "add contact " + contact.getFullName() + " to contact group " + mContactGroup.getServerName());
                                mContactGroup.addContact(contact);
                                addedContacts.add(contact);
                                mCount++;
                            }
                        } else if (dashboard == null) {
                            // Contacts that were already favorites were left out of the list, so
                            // each checked row here is a new favorite.
                            Favorite favorite = new Favorite(item.bookId);
                            Data.getAddressBook().addFavorite(favorite);
                            if (writeContactGroups && !favorite.isLocal()) {
                                newFavorites.add(favorite);
                            }
                        }
                    }
                    else
                    {
                        // Unchecked rows matter only in contact group mode, where they remove
                        // current members.
                        if (mIsContactGroup) {
                            Contact contact = Data.getAddressBook().getContactByBookId(item.bookId);
                            if (contact != null && mContactGroup.containsContact(contact)) {
                                ClientLog.i(LOG_TAG, "remove contact " + contact.getFullName() + " from contact group " + mContactGroup.getDisplayName());
                                mContactGroup.removeContact(contact);
                                removedContacts.add(contact);
                                mCount++;
                            }
                        }
                    }
                }

                if (!mIsContactGroup && dashboard == null)
                {
                    // Favorites are written locally first, then the new server-side ones are sent
                    // with an empty removal list.
                    Data.writeFavorites();
                    if (writeContactGroups && newFavorites.size() > 0) {
                        MobileClientApp.sPalService.palModifyContactGroup(newFavorites, new ArrayList<Favorite>());
                    }
                } else {
                    // The added and removed lists go to the server, then the group is stored
                    // locally.
                    MobileClientApp.sPalService.palModifyContactGroup(mContactGroup, addedContacts, removedContacts);
                    Data.writeContactGroup(mContactGroup);
                }

                if (mCount > 0)
                {
                    Utilities.showToast(mIsContactGroup ? R.string.contactgroup_saved : R.string.favourites_saved);
                }
            }

            // The picker closes whether or not anything was saved.
            dismiss();
        }
    }

    private class FloatingButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // On success the listener closes this picker and opens the new room with the invite
            // dialog.
            new ChatRoomDialog(ChatRoomDialog.Type.ROOM_CREATE, getActivity())
                .setListener(new ChatRoomChangeListener())
                .show();
        }
    }

    private class ChatRoomChangeListener implements ChatRoomDialog.Listener
    {
        /**
         * Captured when the listener is built, so onComplete uses this manager instead of asking
         * the fragment after dismiss().
         */
        FragmentManager fragmentManager = getFragmentManager();

        @Override
        public void onComplete(MucChat chat, boolean ok)
        {
            // A cancelled or failed dialog does nothing.
            if (ok && chat != null)
            {
                dismiss();
                MobileClientApp.openChatWithInviteDialog(chat.getContact(), fragmentManager);
                ClientLog.i(LOG_TAG, "room created. now invite members");
            }
        }
    }

    private void dismiss()
    {
        // A popup closes through PopupContainer; otherwise the hosting activity finishes with a
        // slide animation, and nothing happens if the fragment is detached.
        if (mIsPopup)
        {
            PopupContainer.dismissPopup();
        }
        else
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                activity.finish();
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        }
    }
}
