/*
 * Shows the recent chats from the shared chat data as a filtered list, with pull-to-refresh, an
 * empty-state view and an error banner that follows the chat engine's connection. Each rebuild
 * copies Data.getChats().getAllWithFilter(filter) into mList, which the adapter and the swipe
 * buttons both index by adapter position. Swiping a row reveals pin/unpin, join and delete
 * buttons. Pinning is mirrored to the server's client data store under the key all.chats.pinned
 * when that store exists, and queryClientData reads it back on resume and refresh. Listeners on
 * the service manager, chat engine and data model post their updates to the UI thread; data
 * listeners are attached only between onPageEntered and onPageLeft, and the chat engine listener
 * between onResume and onDestroy.
 */
package quatezo.android.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.PopupContainer;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Chats;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.Meeting;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ServiceManager;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.ui.SwipeButtonsHelper;
import quatezo.android.util.Utilities;

/**
 * Recycler view showing the list of recent chats
 *
 */
public class ChatListFragment extends RecyclerViewFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Besides logging, this tag is the key of the service manager listener and the tag of the
     * tablet popup fragment.
     */
    private static final String LOG_TAG = ChatListFragment.class.getSimpleName();
    
    /* context menu item ids */
    public static final int CHAT_ADD_MENU_ITEM = 4812;
    /**
     * Both ids are compared against MenuItem.getItemId in onOptionsItemSelected;
     * onCreateOptionsMenu puts only the add id into the menu.
     */
    public static final int CHAT_GROUP_MENU_ITEM = 4813;

    // list filter to use
    private Chats.Filter filter;
    
    // empty list view and layout
    private View mEmptyLayout;
    // UI for displaying server errors
    private TextView mErrorText;
    /**
     * Both are filled by updateErrorView: the layout shows while the chat engine is not connected,
     * and the text holds the engine's error message resource.
     */
    private View mErrorLayout;

    // data of this fragment
    private List<Chat> mList;
    /**
     * Null until setupModelAdapter runs; updateViews and updatePresenceViews dereference it, so
     * neither may run before the adapter exists.
     */
    private ChatListRecyclerViewAdapter mAdapter;
    
    // pull to refresh
    private SwipeRefreshLayout mSwipeContainer;

    /**
     * Passed to SwipeButtonsHelper, which attaches the swipe buttons to its rows.
     */
    private RecyclerView mRecyclerView;
    // swipe buttons handler 
    private SwipeButtonsHelper swipeButtonsHelper;
    // instance id used to register as ChatEngine listener
    private String mInstanceId;
    
    /**
     * ChatList constructor
     */
    public ChatListFragment() {
        // Hands the layout resource to the base class, which inflates it in its onCreateView.
        init(R.layout.chatlist_fragment);
        mAdapter = null;
        // The instance's own string is the key under which it registers with the chat engine, and
        // onDestroy unregisters the same key.
        mInstanceId = toString();
        // When no chat engine exists yet, LocalServiceManagerListener registers the engine
        // listener once a service starts, and chatAttach is requested if the chat service is
        // already there.
        if (MobileClientApp.getChatEngine() == null) {
            // wait for the chat service and attach to it
            MobileClientApp.getServiceManager().addListener(LOG_TAG, new LocalServiceManagerListener());
            if (MobileClientApp.getChatService() != null)
                MobileClientApp.getChatService().chatAttach();

        }

        // Matches spinner position 0, so the spinner's first selection does not trigger a rebuild.
        this.filter = Chats.Filter.ALL;
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientLog.v(LOG_TAG, "onCreate");
        // The fragment asks for no options menu here; the add action is also reachable through
        // getMainButtonListener.
        setHasOptionsMenu(false);
        setAnimation(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout passed to init in the constructor.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ClientLog.v(LOG_TAG, "onCreateView");
        
        // Without a view or a host activity nothing can be looked up, so the container is returned
        // in place of a view and no listeners, error view or swipe buttons are set up.
        if (view == null || getActivity() == null) {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view or activity");
            return container;
        }
        
        // the spinner is only set up when the arguments do not disable the toolbar
        boolean hasSpinner = true;
        // A null bundle keeps hasSpinner true.
        Bundle args = getArguments();
        if (args != null)
            hasSpinner = args.getBoolean("hasToolbar", true);
        
        // the spinner changing the filter
        View spinnerParent = (AppUtility.isTablet()) ? view : getActivity().findViewById(R.id.toolbar);
        // on a phone the toolbar's spinner is the filter: the list's own does not show
        view.findViewById(R.id.toolbar_spinner).setVisibility(AppUtility.isTablet() ? View.VISIBLE : View.GONE);
        ClientLog.i(LOG_TAG, "onCreateView: spinnerParent=" + spinnerParent);
        // On a tablet the spinner is looked up in this fragment's view, on a phone in the
        // activity's toolbar; a null parent skips the whole spinner setup.
        if (spinnerParent != null && hasSpinner) {
            final Spinner spinner = spinnerParent.findViewById(R.id.toolbar_spinner);
            
            // Create adapter from array ids of filter types
            String[] filterStrings = new String[] {getString(R.string.chat_filter_all),
                    getString(R.string.chat_filter_groups), getString(R.string.chat_filter_unread)};
            // The order of the three strings fixes the positions used in onItemSelected: 0 is all,
            // 1 is groups and 2 is unread.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.toolbar_spinner_item, filterStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        
            // Spinner selections replace filter directly; the options menu cycles the same field a
            // different way.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ClientLog.i(LOG_TAG, "onItemSelected: i=" + position);
                    // The old filter is kept so the list is rebuilt only on a real change. For
                    // example, the spinner's first selection at position 0 leaves ALL as ALL and
                    // skips updateViews.
                    Chats.Filter prevFilter = filter;
                    switch (position) {
                        case 1:
                            filter = Chats.Filter.GROUP_CHAT;
                            spinner.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            break;
                        case 2:
                            filter = Chats.Filter.UNREAD_CHAT;
                            spinner.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            break;
                        // Any position other than 1 or 2, including 0, falls back to all chats.
                        default:
                            filter = Chats.Filter.ALL;
                            spinner.getLayoutParams().width = -100;
                            break;
                    }
                    // Applies the width just set on the layout params.
                    spinner.requestLayout();
                    if (filter != prevFilter)
                        updateViews();
                }
    
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        
        // make pull refresh work    
        mSwipeContainer = view.findViewById(R.id.swipe_container);
        // A pull gesture calls onRefresh on this fragment.
        mSwipeContainer.setOnRefreshListener(this);
        // Configure the refreshing colors
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);

        // the view to show server errors
        mErrorLayout = view.findViewById(R.id.error_layout);
        mErrorText = view.findViewById(R.id.error_message);
        // updateErrorView does nothing until the fragment is added, and otherwise applies the
        // banner change on the UI thread.
        updateErrorView();
        
        mRecyclerView = view.findViewById(R.id.contactRecyclerView);
        // the empty view
        mEmptyLayout = view.findViewById(R.id.empty_layout);

        // The anonymous subclass decides per row which underlay buttons appear. Every callback
        // takes the clicked position and reads mList, so mList must match the adapter's rows.
        swipeButtonsHelper = new SwipeButtonsHelper(getContext(), mRecyclerView, new LocalSwipeListener()) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                // The position can be -1 when the holder is not bound, which the range check below
                // turns into a row without join or delete.
                int pos = viewHolder.getAbsoluteAdapterPosition();
                boolean showDelete = false;
                boolean showJoin = false;
                // Used only when the position is out of range or the chat is null; the pin button
                // is then still added with this label.
                int pinUnpinText = R.string.pin_upin; // the default (should not be used)
                if (pos >= 0 && pos < mList.size()) {
                    Chat chat = mList.get(pos);
                    if (chat != null) {
                        pinUnpinText = chat.isPinned() ? R.string.unpin : R.string.pin;
                        // Join is offered only for group chats that are meeting chats. Delete is
                        // offered for single-user chats, and for group chats only where canIDelete
                        // holds. Buttons are added in the order pin, join, delete.
                        showJoin = chat.isGroupChat() && chat.getMucChat().isMeetingChat();
                        showDelete = chat.isSingleUserChat() || (chat.isGroupChat() && chat.getMucChat().canIDelete());
                    }
                }

                underlayButtons.add(new SwipeButtonsHelper.UnderlayButton(
                        ChatListFragment.this.getString(pinUnpinText),
                        0, ResourcesCompat.getColor(ChatListFragment.this.getResources(), R.color.app_blue, null),
                        clickedPos -> {
                            // clickedPos + 1 <= size is the same as clickedPos < size: with 3
                            // chats, positions 0 to 2 pass and 3 is logged.
                            if (clickedPos >= 0 && clickedPos + 1 <= mList.size()) {
                                Chat chat = mList.get(clickedPos);
                                // Without a connection nothing changes and only a toast is shown.
                                if (AppUtility.canSendPalRequests()) {
                                    // The pinned collection is changed first, so the string stored
                                    // below already holds the new set, while the chat's own flag
                                    // is flipped afterwards.
                                    if (chat.isPinned())
                                        Data.getChats().removePinnedChat(chat);
                                    else
                                        Data.getChats().addPinnedChat(chat);
                                    // With a client data store, the pinned set's string form is
                                    // stored under all.chats.pinned, and the flag flip, write and
                                    // change notice wait for the server's response. Without a
                                    // store they happen at once.
                                    if (ServerInfo.hasClientDataStore()) {
                                        MobileClientApp.sPalService.storeClientData("all.chats.pinned",
                                                Data.getChats().getPinnedChats().toString(),
                                                new PalServiceListener() {
                                                    @Override
                                                    public void onStoreClientDataResponse(ResponseData response) {
                                                        super.onStoreClientDataResponse(response);
                                                        // Flips the flag relative to its value at response
                                                        // time; if the flag was already flipped before the
                                                        // response, this flips it back.
                                                        chat.setPinned(!chat.isPinned());
                                                        chat.write();
                                                        // Announces the changed chat order to the data
                                                        // model's listeners.
                                                        Data.onChatsChanged();
                                                    }
                                                });
                                    } else {
                                        chat.setPinned(!chat.isPinned());
                                        chat.write();
                                        Data.onChatsChanged();
                                    }
                                    ClientLog.i(LOG_TAG, "pin/unpin clicked for pos=" + clickedPos);
                                } else {
                                    Utilities.showToast(R.string.im_not_connected);
                                    return;
                                }
                            } else {
                                ClientLog.e(LOG_TAG, "swipe pin for invalid pos=" + clickedPos);
                            }
                            return;
                        })
                );
                if (showJoin) {
                    underlayButtons.add(new SwipeButtonsHelper.UnderlayButton(
                            ChatListFragment.this.getString(R.string.editmeeting_join),
                            0,
                            ResourcesCompat.getColor(ChatListFragment.this.getResources(), R.color.contacts_presence_status_green, null),
                            clickedPos -> {
                                if (clickedPos >= 0 && clickedPos + 1 <= mList.size()) {
                                    Chat chat = mList.get(clickedPos);
                                    // A meeting chat is matched to its meeting by the chat's
                                    // jabber id; if no meeting is found, a toast replaces the
                                    // call.
                                    Meeting meeting = Data.getMeetings().getMeetingByJabberId(chat.getJabberId());
                                    if (meeting != null) {
                                        // The dialer is given a Conference built from the meeting.
                                        Conference conf = new Conference(meeting);
                                        ModuleManager.getModuleManager().getDialerInterface()
                                                .placeConferenceCall(conf);
                                    } else {
                                        Utilities.showToast(R.string.meeting_error_cannot_join);
                                    }
                                } else {
                                    ClientLog.e(LOG_TAG, "swipe pin for invalid pos=" + clickedPos);
                                }
                                return;
                            })
                    );
                }
                if (showDelete) {
                    underlayButtons.add(new SwipeButtonsHelper.UnderlayButton(
                            ChatListFragment.this.getString(R.string.delete),
                            0,
                            ResourcesCompat.getColor(ChatListFragment.this.getResources(), R.color.contacts_presence_status_red, null),
                            clickedPos -> {
                                if (clickedPos >= 0 && clickedPos + 1 <= mList.size()) {
                                Chat chat = mList.get(clickedPos);
                                // Nothing is deleted here: a ROOM_DELETE dialog is opened for the
                                // chat, and any removal happens through it.
                                ChatRoomDialog dialog = new ChatRoomDialog(
                                        ChatRoomDialog.Type.ROOM_DELETE, ChatListFragment.this.getContext());
                                dialog.setChat(chat).show();
                            } else {
                                ClientLog.e(LOG_TAG, "swipe delete for invalid pos=" + clickedPos);
                            }
                            return;
                        })
                        );
                }
            }
        };

        return view;
    }
        
    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume");
        
        // The chat engine listener is registered on each resume under the same key and is
        // unregistered only in onDestroy.
        ChatEngine chatEngine = MobileClientApp.getChatEngine();
        if (chatEngine != null) {
            chatEngine.registerListener(mInstanceId, new LocalChatEngineListener());
            ClientLog.i(LOG_TAG, "onResume chat engine listener registered");
            // A disconnected engine is told to reconnect every time the list becomes visible.
            if (!chatEngine.isConnected())
                chatEngine.reconnect(); // force reconnection
        }
        
        // Pinned chats are re-read from the server asynchronously; the rebuild below uses the
        // pinned state already held locally. updateViews needs mAdapter and mEmptyLayout to be
        // set.
        queryClientData();    
        updateViews();
        updateErrorView();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        ClientLog.v(LOG_TAG, "onPause");
        // Clears the refresh indicator so it is not left spinning across a pause; the null check
        // covers the state after onDestroy.
        if (mSwipeContainer != null)
            mSwipeContainer.setRefreshing(false);
    }
    
    @Override
    public void onRefresh() {      
        // The banner is refreshed even when the refresh is refused below.
        updateErrorView();
        
        // Each early return clears the refresh indicator itself, since no request is sent.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
            return;
        }    
        
        ChatEngine chatEngine = MobileClientApp.getChatEngine();
        if (chatEngine == null) {
            ClientLog.e(LOG_TAG, "onRefresh: chatEngine null");
            mSwipeContainer.setRefreshing(false);
            return;
        }
        
        // Both queries run asynchronously and their results arrive through listeners.
        queryClientData();
        chatEngine.queryMamAsync();     
        
        // The indicator stops as soon as the requests are sent, without waiting for their results.
        mSwipeContainer.setRefreshing(false);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so onPause's null check skips it after destruction.
        mSwipeContainer = null;
        setAdapter(null);
        // Unregisters under the same mInstanceId used in onResume and onServiceStarted.
        ChatEngine chatEngine = MobileClientApp.getChatEngine();
        if (chatEngine != null)
            chatEngine.unregisterListener(mInstanceId);
    }
            
    public void onPageEntered() {
        ClientLog.i(LOG_TAG, "onPageEntered");
        // The listener key is the class name, so onPageLeft removes it with the same key. Data
        // changes are only seen while the page is entered, so the list is rebuilt to catch up.
        Data.addListener(getClass().getSimpleName(), new LocalDataChangeListener());
        // mEmptyLayout is set only once onCreateView has run, so a page entered before the view
        // exists skips the rebuild that would dereference it.
        if (mEmptyLayout != null)
            updateViews();
    }
    
    public void onPageLeft() {
        ClientLog.i(LOG_TAG, "onPageLeft");
        // Same key as in onPageEntered, so page changes stop list and presence updates.
        Data.removeListener(getClass().getSimpleName());  
    }

    /**
     * Read client data key for pinned chats
     */
    private void queryClientData() {
        // get the pinned chats from the client data store
        if (ServerInfo.hasClientDataStore() && AppUtility.canSendPalRequests()) {
            // The response's value at kvpairs.kvpair.value replaces the local pinned set; the list
            // is not rebuilt by this callback.
            MobileClientApp.sPalService.queryClientData("all.chats.pinned", new PalServiceListener() {
                @Override
                public void onQueryClientDataResponse(ResponseData response) {
                    super.onQueryClientDataResponse(response);
                    Data.getChats().setPinnedChats(response.getValue("kvpairs.kvpair.value"));
                }
            });
        }
    }

    @Override
    public void setupModelAdapter() {
        // The filtered chats are copied into a new list that is handed to both setModels and the
        // adapter, so the adapter's rows and mList are one object.
        mList = new ArrayList<>(Data.getChats().getAllWithFilter(filter));
        setModels(mList);
        mAdapter = new ChatListRecyclerViewAdapter(mList, getFragmentManager());
        setAdapter(mAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ClientLog.v(LOG_TAG, "onCreateOptionsMenu called");
        
        // getString needs an attached fragment, so no item is added before the fragment is added.
        if (!isAdded()) {
            ClientLog.e(LOG_TAG, "onCreateOptionsMenu() called: not added");
            return;
        }
        
        MenuItem item;
        // menu item to add a new chat
        item = menu.add(Menu.NONE,  CHAT_ADD_MENU_ITEM, 1, getString(R.string.menu_add));
        item.setIcon(R.drawable.ic_menu_chat_add);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                
        super.onCreateOptionsMenu(menu, inflater);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class result is ignored; handling is decided by the ids below.
        super.onOptionsItemSelected(item);
        
        if (item.getItemId() == CHAT_ADD_MENU_ITEM) {
            openChatAddFragment();
            return true; // consume here
        } else if (item.getItemId() == CHAT_GROUP_MENU_ITEM) {
            // Cycles ALL to GROUP_CHAT to SINGLE_USER_CHAT and back to ALL; any other value, such
            // as UNREAD_CHAT set by the spinner, goes to ALL.
            if (filter == Chats.Filter.ALL)
                filter = Chats.Filter.GROUP_CHAT;
            else if (filter == Chats.Filter.GROUP_CHAT)
                filter = Chats.Filter.SINGLE_USER_CHAT;
            else
                filter = Chats.Filter.ALL;
            updateViews();
            return true;
        }
        // Returning false lets other handlers receive the item.
        ClientLog.e(LOG_TAG, "onOptionsItemSelected: unknown menu item " + item.getItemId());
        return false;
    }
    
    
    /**
     * Gives the main button the same action as the add menu item.
     */
    View.OnClickListener getMainButtonListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                openChatAddFragment();
            }
        };
    }

    /**
     * Open the ChatAddFragment in a tablet popup or in the Helper Activity
     */
    private void openChatAddFragment() {
        // The app-wide main activity starts the helper activity, not this fragment's host.
        Activity mainActivity = MobileClientApp.sMainActivity;
        if (mainActivity == null) {
            ClientLog.e(LOG_TAG, "openChatAddFragment: no mainActivity");
            return;
        }

        // A tablet opens a popup with the popup type and group flag in its arguments; a phone
        // starts HelperActivity with the group flag as an extra.
        if (AppUtility.isTablet()) {
            Bundle args = new Bundle();
            args.putInt("popupType", PopupContainer.POPUP_CHAT_ADD);
            // add the current filter setting
            args.putBoolean("isGroupChat", (filter == Chats.Filter.GROUP_CHAT));
            // Nothing opens when getFragmentManager returns null.
            PopupContainer newFragment = new PopupContainer();
            newFragment.setArguments(args);
            FragmentManager fm = getFragmentManager();
            if (fm != null)
                newFragment.show(fm, LOG_TAG);
        } else {
            Intent intent = new Intent(mainActivity, HelperActivity.class);
            intent.putExtra("fragment", 15);
            // add the current filter setting
            intent.putExtra("isGroupChat", (filter == Chats.Filter.GROUP_CHAT));
            mainActivity.startActivity(intent);
            // The fade is applied to the main activity, which started the new activity.
            mainActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
    
    /**
     * Rebuilds at once, so it may only be called after the adapter and empty layout exist.
     */
    void setFilter(Chats.Filter newFilter) {
        this.filter = newFilter;
        updateViews();
    }
    
    /**
     * Update the models with a filtered list and notify the model adapter
     */
    private void updateViews() {
        // Every rebuild makes a fresh copy from the data model and rebinds all rows, so pin order,
        // new chats and rows hidden by a swipe all come back from the data.
        mList = new ArrayList<>(Data.getChats().getAllWithFilter(filter));
        updateModels(mList);
        mAdapter.notifyDataSetChanged();
                
        // The empty layout is raised above the list when no chat matches; for example, the unread
        // filter with zero unread chats shows it.
        if (mList.isEmpty()) {
            ClientLog.i(LOG_TAG, "updateViews: empty list");
            mEmptyLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.bringToFront();
        } else
            mEmptyLayout.setVisibility(View.GONE);
    }
    
    /**
     * Only show the presence, no change of order
     */
    private void updatePresenceViews() {
        // The list is not re-read, so rows keep their order and membership and are only rebound to
        // show new presence.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Show the last server error, if any, or hide the error UI
     */
    private void updateErrorView() {
        // Listeners may call this off the UI thread, so the view change is posted to it; a null
        // engine leaves the banner as it is.
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatEngine chatEngine = MobileClientApp.getChatEngine();
                    if (chatEngine == null)
                        return;
                    ClientLog.d(LOG_TAG, "updateErrorView isConnected=" + chatEngine.isConnected());
                    if (chatEngine.isConnected()) {
                        mErrorLayout.setVisibility(View.GONE); // no errors
                    } else {
                        mErrorLayout.setVisibility(View.VISIBLE);
                        // The engine supplies a string resource id, which setText resolves.
                        mErrorText.setText(chatEngine.getErrorMessageId());
                        // Keeps the banner drawn above the list.
                        mErrorLayout.bringToFront();
                    }
                }
            });
        }
    }

    /**
     * The listener class for changes in the swipe-able item
     */
    private class LocalSwipeListener implements SwipeButtonsHelper.SwipeHelperListener {

        @Override
        public void onSwiped(int pos) {
            ClientLog.e(LOG_TAG, "SwipeButtonsHelper listener called: swiped pos=" + pos);

            // Only the local copy loses the row; the chat stays in the data model, so the next
            // updateViews shows it again.
            mList.remove(pos);
            updateModels(mList);
            // notify model adapter
            mAdapter.notifyItemRemoved(pos);
        }
    }

    
    /**
     * The listener for service changes
     */
    private class LocalServiceManagerListener extends ServiceManager.ServiceManagerListener {
        
        @Override
        public void onServiceStarted(String name) {
            // Reacts to any started service: the banner is refreshed and the chat engine listener
            // registered if an engine now exists.
            ClientLog.d(LOG_TAG, "onServiceStarted: name=" + name);
            updateErrorView();
            ChatEngine chatEngine = MobileClientApp.getChatEngine();
            if (chatEngine != null)
                chatEngine.registerListener(mInstanceId, new LocalChatEngineListener());
        }
    }

    /**
     * Only connection changes are handled, and each one updates the error banner.
     */
    private class LocalChatEngineListener extends ChatEngineListener {
        @Override
        public void onConnectionStatusChanged() {
            ClientLog.i(LOG_TAG, "LocalChatEngineListener: onConnectionStatusChange");
            updateErrorView();
        }
    }
    
    /**
     * GenericDataListener implementation class 
     */
    private class LocalDataChangeListener extends GenericDataListener {
             
        @Override
        public void onUserPresenceChange(String jabberId) {
            // Each data callback is dropped when no activity is attached and otherwise runs on the
            // UI thread. Presence only rebinds rows, while peer and chat changes rebuild the
            // filtered list.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClientLog.v(LOG_TAG, "onUserPresenceChange");
                        updatePresenceViews(); 
                    }
                });
            }
        }
        
        @Override
        public void onChatPeersChange() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClientLog.v(LOG_TAG, "onChatPeersChange");
                        updateViews(); 
                    }
                });
            }
        }

        @Override
        public void onChatsChange() {
            ClientLog.d(LOG_TAG, "onChatsChange");
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClientLog.v(LOG_TAG, "update views");
                        updateViews();
                    }
                });
            }
        }

        @Override
        public void onChatChange(Chat chat) {
            ClientLog.d(LOG_TAG, "onChatChange");
            // A null contact only skips the extra log line; the rebuild still happens.
            Contact contact = chat.getContact();
            if (contact != null) {
                ClientLog.d(LOG_TAG, "onChatChange for contact " + contact.getFullName());
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // change the order of views
                        ClientLog.v(LOG_TAG, "update views");
                        updateViews();
                    }
                });
            }
        }
    }
}
