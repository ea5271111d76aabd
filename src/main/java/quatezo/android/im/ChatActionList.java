/*
 * Builds the action menu shown for one chat in a ListView and carries out the row the user taps.
 * The constructor fills the list through setupChatActionItemAdapter, which picks rows from the
 * chat kind (single-user or group), room ownership, subscription state, device model and file
 * cache size. Each row view carries an ItemHolder whose itemType the click listener switches on.
 * Actions call the dialer, subscription, meeting data or file cache directly, open dialogs or a
 * fragment, or report back through EventListener, which may be null and is checked before every
 * callback.
 */
package quatezo.android.im;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Meeting;
import quatezo.android.datamodel.MucChat;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.util.Utilities;

class ChatActionList
{
    /**
     * Callbacks to the host screen. onContactDetailsSelected gets a Bundle with "bookId" and
     * "openedFromChat". onChatTerminated follows a successful revoke or room delete.
     * onChatActionClose follows a handled tap. onScreenSharingSelected is for the screen sharing
     * row.
     */
    public interface EventListener
    {
        void onContactDetailsSelected(Bundle extras);
        void onChatTerminated();
        void onChatActionClose();
        void onScreenSharingSelected();
    }
    
    private static final String LOG_TAG = "ChatActionList";
    /**
     * Identifies the action behind each row. The click handler reads it from the row's holder
     * instead of using the position, because the set and order of rows changes from chat to chat.
     */
    private enum ItemType
    {
        DIAL, JOIN_MEETING, CONTACT, ROOM_INVITE_UNINVITE, ROOM_DELETE, GROUP_RENAME, GROUP_LEAVE, INVITE, REVOKE, REMOVE_CACHE,SHARE_SCREEN
    }
    
    /**
     * All five fields are set once in the constructor and shared by the click handler, the dialogs
     * and the adapter setup.
     */
    private EventListener mEventListener;
    private Context mContext;
    private Chat mChat;
    private InstantMessagingFileCache mFileCache;
    private FragmentActivity mActivity;
    
    /**
     * With a null chat the constructor logs and returns before attaching an adapter or click
     * listener, so the ListView is left untouched.
     */
    ChatActionList(final ListView listView, Chat chat, InstantMessagingFileCache fileCache, Context context, FragmentActivity activity, EventListener listener)
    {
        
        this.mContext = context;
        this.mActivity = activity;
        this.mChat = chat;
        this.mFileCache = fileCache;
        this.mEventListener = listener;
        
        if (this.mChat == null)
        {
            ClientLog.e(LOG_TAG, "no chat in constructor");
            return;
        }
        
        listView.setAdapter(setupChatActionItemAdapter());
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                
                // The tag is the ItemHolder set in getView, and its itemType is rewritten on every
                // bind, so a recycled view still reports the action of the row it currently shows.
                ChatActionListAdapter.ItemHolder holder = (ChatActionListAdapter.ItemHolder) view.getTag();
                
                switch (holder.itemType)
                {
                    case DIAL:
                        // DIAL is only added for single-user chats, so getContact is expected to
                        // give the chat partner here.
                        ModuleManager.getModuleManager().getDialerInterface()
                                .placeCall(mChat.getContact().getDefaultNumber(), false);
                        break;
                    
                    case INVITE:
                        ClientLog.e(LOG_TAG, "MAWI----- call invite alert dialog");
                        // On tablets the dialog uses the main activity as context
                        ChatSubscription.handleUserAction(AppUtility.isTablet() ? MobileClientApp.sMainActivity : mContext, mChat.getJabberId());
                        break;

                    case REVOKE:
                        // revoke reports success as a boolean, and only a true result tells the
                        // host the chat has ended.
                        if (ChatSubscription.revoke(mChat.getJabberId()))
                        {
                            if (mEventListener != null)
                            {
                                mEventListener.onChatTerminated();
                            }
                        }
                        break;
                    
                    case JOIN_MEETING:
                        // The meeting is looked up again at tap time rather than trusting the
                        // check made when the list was built; if it is gone, a toast is shown
                        // instead of placing a call.
                        Meeting meeting = Data.getMeetings().getMeetingByJabberId(mChat.getJabberId());
                        if (meeting != null)
                        {
                            Conference conference = new Conference(meeting);
                            ModuleManager.getModuleManager().getDialerInterface().placeConferenceCall(conference);
                        }
                        else
                        {
                            Utilities.showToast(R.string.meeting_error_cannot_join);
                        }
                        break;
                    
                    case CONTACT:
                        // For a group the user first picks a member from a dialog; a single-user
                        // chat opens its one contact directly with isGroupMember false.
                        if (mChat.isGroupChat())
                        {
                            showContactSelectionDialog(mChat.getMucChat());
                        }
                        else
                        {
                            openContactDetails(mChat.getContact().bookId, false);
                        }
                        break;
                    
                    case ROOM_INVITE_UNINVITE:
                        FragmentManager fr_mgr;
                        // If getting the fragment manager throws IllegalStateException, the
                        // handler returns early, so onChatActionClose is not called for this tap.
                        try
                        {
                            fr_mgr = mActivity.getSupportFragmentManager();
                        }
                        catch (IllegalStateException e)
                        {
                            ClientLog.e(LOG_TAG, "openEditMeetingFragment: no fragment manager");
                            return;
                        }
                        // Replaces the content of the drawerItem container with the add/remove
                        // members screen and adds it to the back stack, so Back returns to the
                        // previous screen.
                        fr_mgr.beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right,
                                        R.anim.slide_out_left)
                                .replace
                                (
                                        R.id.drawerItem,
                                        new ChatContactsAddRemoveFragment
                                                (
                                                        mChat.getMucChat()
                                                )
                                
                                ).addToBackStack(null).commit();
                        break;
                    
                    case ROOM_DELETE:
                        // Only the delete dialog gets a listener, so the host hears
                        // onChatTerminated after a successful delete; rename and leave dialogs
                        // report nothing back here.
                        new ChatRoomDialog(ChatRoomDialog.Type.ROOM_DELETE, mContext)
                                .setListener(new ChatRoomDeleteListener()).setMucChat(mChat.getMucChat()).show();
                        break;
                    
                    case GROUP_RENAME:
                        new ChatRoomDialog(ChatRoomDialog.Type.ROOM_RENAME, mContext).setMucChat(mChat.getMucChat()).show();
                        break;
                    
                    case GROUP_LEAVE:
                        new ChatRoomDialog(ChatRoomDialog.Type.ROOM_LEAVE, mContext).setMucChat(mChat.getMucChat()).show();
                        break;
                    
                    case REMOVE_CACHE:
                        // Only offered when getFileStorageSize was above zero when the list was
                        // built.
                        mFileCache.deleteFiles();
                        break;
                    case SHARE_SCREEN:
                        if (mEventListener != null)
                        {
                            mEventListener.onScreenSharingSelected();
                        }
                        break;
                    // Every ItemType value has its own case, so this branch is only reached if a
                    // new value is added without a matching case.
                    default:
                        ClientLog.e(LOG_TAG, "chat action onItemClick unknown position " + position);
                        break;
                }
                
                // close the action list after the action
                if (mEventListener != null)
                {
                    // Runs after every handled tap, including ones that only opened a dialog, so
                    // the list closes while the dialog stays up.
                    mEventListener.onChatActionClose();
                }
            }
        });
    }
    
    /**
     * Member names are added in the same order as contactList, so the index `which` from the
     * dialog picks the matching Contact. Members open with isGroupMember true, which makes
     * openedFromChat false.
     */
    private void showContactSelectionDialog(MucChat mucChat)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AppUtility.getDialogTheme());
        final ArrayAdapter<String> contactsNameAdapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1);
        final ArrayList<Contact> contactList = mucChat.getContactsList();
        for (Contact contact : contactList)
        {
            contactsNameAdapter.add(contact.getFullName());
        }
        // Add cancel button
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                dialog.dismiss();
            }
        });
        builder.setAdapter(contactsNameAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Contact contact = contactList.get(which);
                openContactDetails(contact.bookId, true);
            }
        });
        
        builder.show();
    }
    
    /**
     * openedFromChat is the inverse of isGroupMember: true when the contact is the partner of a
     * single-user chat, false when picked from a group's member list.
     */
    private void openContactDetails(String bookId, boolean isGroupMember)
    {
        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);
        boolean openedFromChat = !isGroupMember;
        extras.putBoolean("openedFromChat", openedFromChat);
        if (mEventListener != null)
        {
            mEventListener.onContactDetailsSelected(extras);
        }
    }
    
    /**
     * Rows are added in a fixed order: dial, join meeting, contact, rename/add-remove/delete,
     * leave, invite or revoke, share screen, remove files. For example, a single-user chat with a
     * contact who can subscribe and already can chat, on a device where neither isUC1000 nor
     * isUC1000_Tablet holds and the cache size is 0, gives DIAL, CONTACT, REVOKE.
     */
    private ChatActionListAdapter setupChatActionItemAdapter()
    {

        // The contact is read for every chat but only used behind the isSingleUserChat check
        // below, where && stops group chats before contact is dereferenced.
        Contact contact = mChat.getContact();

        ArrayList<ChatActionItem> items = new ArrayList<>();
        
        if (mChat.isSingleUserChat())
        {
            items.add(new ChatActionItem(ItemType.DIAL, android.R.drawable.ic_menu_call, R.string.chat_action_dial));
        }
        
        if (mChat.isGroupChat())
        {
            // Join is offered only when the room is a meeting chat and a matching meeting is
            // currently stored.
            if (mChat.getMucChat().isMeetingChat() && Data.getMeetings().getMeetingByJabberId(mChat.getJabberId()) != null)
            {
                items.add(new ChatActionItem(ItemType.JOIN_MEETING, R.drawable.conference_join, R.string.chat_action_join_meeting));
            }
        }
        
        items.add(new ChatActionItem(ItemType.CONTACT, R.drawable.ic_tab_contact_unselected, R.string.chat_action_open_contact));
        
        if (mChat.isGroupChat())
        {
            MucChat mucChat = mChat.getMucChat();
            
            // Only the room owner gets rename, add/remove members and delete, always in that
            // order.
            if (mucChat.isMeOwner())
            {
                items.add(new ChatActionItem(ItemType.GROUP_RENAME, android.R.drawable.ic_menu_edit, R.string.chat_action_rename_group));
                items.add(new ChatActionItem(ItemType.ROOM_INVITE_UNINVITE, R.drawable.ic_attachment, R.string.chat_action_add_remove_to_from_group));
                items.add(new ChatActionItem(ItemType.ROOM_DELETE, android.R.drawable.ic_menu_delete, R.string.chat_action_group_delete));
            }
            
            // Leaving depends on canILeave, separately from ownership, so an owner may see both
            // delete and leave.
            if (mucChat.canILeave())
            {
                items.add(new ChatActionItem(ItemType.GROUP_LEAVE, android.R.drawable.ic_menu_close_clear_cancel, R.string.chat_action_leave_group));
            }
        }
        
        // Exactly one of invite or revoke is added: invite while the contact cannot chat yet,
        // labelled with the contact's own subscribe string, and revoke once chatting is allowed.
        if (mChat.isSingleUserChat() && contact.canChatSubscribe())
        {
            // the revoke/invite button
            if (!contact.canChat())
            {
                items.add(new ChatActionItem(ItemType.INVITE, R.drawable.ic_more_chat, contact.getChatSubscribeResourceId()));
            }
            else
            {
                items.add(new ChatActionItem(ItemType.REVOKE, android.R.drawable.ic_menu_revert, R.string.chat_action_revoke_subscription));
            }
        }
      //Add screen share icon to chat
        if (mChat.isSingleUserChat() && (AppUtility.isUC1000()  || AppUtility.isUC1000_Tablet()))
        {
           items.add(new ChatActionItem(ItemType.SHARE_SCREEN, R.drawable.ic_tab_screen_sharing, R.string.chat_action_screen_sharing));
        }
        if (mFileCache.getFileStorageSize() > 0)
        {
            items.add(new ChatActionItem(ItemType.REMOVE_CACHE, android.R.drawable.ic_menu_delete, R.string.chat_action_remove_files));
        }
        
        return new ChatActionListAdapter(mContext, R.layout.chat_action_item, items);
    }
    
    /**
     * Passed only to the delete dialog; an unsuccessful delete leaves the chat open and tells the
     * host nothing.
     */
    private class ChatRoomDeleteListener implements ChatRoomDialog.Listener
    {
        
        @Override
        public void onComplete(MucChat mucChat, boolean isSuccessful)
        {
            if (isSuccessful)
            {
                if (mEventListener != null)
                {
                    mEventListener.onChatTerminated();
                }
            }
        }
    }
    
    /**
     * Keeps its own reference to the item list so getView can read the ChatActionItem for a
     * position and copy its type into the holder.
     */
    private class ChatActionListAdapter extends ArrayAdapter<ChatActionItem>
    {
        
        Context context;
        int layoutResourceId;
        ArrayList<ChatActionItem> items;
        
        ChatActionListAdapter(Context context, int layoutResourceId, ArrayList<ChatActionItem> items)
        {
            
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            ItemHolder holder = null;
            
            if (view == null)
            {
                // The context is cast to Activity to get a LayoutInflater, so the adapter must be
                // built with an Activity context or this cast throws.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResourceId, parent, false);
                
                holder = new ItemHolder();
                holder.imgIcon = view.findViewById(R.id.action_image);
                holder.txtTitle = view.findViewById(R.id.action_text);
                
                view.setTag(holder);
            }
            else
            {
                // A recycled view already has its holder as tag, so the child views are not looked
                // up again.
                holder = (ItemHolder) view.getTag();
            }
            
            ChatActionItem item = items.get(position);
            
            // Written on every bind, not only at inflation, because a recycled view may have shown
            // a different action before.
            holder.itemType = item.mItemType;
            holder.txtTitle.setText(item.mStringResource);
            holder.imgIcon.setImageResource(item.mImageResource);
            
            return view;
        }
        
        class ItemHolder
        {
            
            ImageView imgIcon;
            TextView txtTitle;
            ItemType itemType;
        }
    }
    
    /**
     * One menu row: the action type plus the drawable and string resource ids shown for it.
     */
    private class ChatActionItem
    {
        
        int mImageResource;
        int mStringResource;
        ItemType mItemType;
        
        ChatActionItem(ItemType itemType, int imageResource, int stringResource)
        {
            
            this.mItemType = itemType;
            this.mImageResource = imageResource;
            this.mStringResource = stringResource;
        }
    }
}
