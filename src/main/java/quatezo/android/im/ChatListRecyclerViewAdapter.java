/*
 * Binds each Chat in the caller's list to one chatlist_item row showing a name, a state icon, the
 * newest message body with a relative time, and an unread badge. The RecyclerView calls
 * onCreateViewHolder to inflate a row and cache its five views in a ViewHolder. It then calls
 * onBindViewHolder with a position into the same list, which the adapter holds by reference and
 * does not copy. Tapping a row opens the chat through MobileClientApp, using the fragment manager
 * given at construction.
 */
package quatezo.android.im;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;

/**
 * Rows of the chat list: peer state, name, newest message with its time and the unread count. A
 * tap opens the chat.
 */
public class ChatListRecyclerViewAdapter extends RecyclerView.Adapter<ChatListRecyclerViewAdapter.ViewHolder> {

    /**
     * Read directly by getItemCount and onBindViewHolder, so when its owner changes the list, the
     * adapter has to be notified before the next layout.
     */
    private final List<Chat> mList;
    private final FragmentManager mFragmentManager;

    public ChatListRecyclerViewAdapter(List<Chat> list, FragmentManager fragmentManager) {
        mList = list;
        mFragmentManager = fragmentManager;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView name;
        final TextView message;
        final TextView time;
        final TextView unread;

        ViewHolder(View view) {
            super(view);
            state = view.findViewById(R.id.chat_item_state);
            name = view.findViewById(R.id.chat_item_name);
            message = view.findViewById(R.id.chat_item_message);
            time = view.findViewById(R.id.chat_item_time);
            unread = view.findViewById(R.id.chat_item_unread);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because the RecyclerView adds rows itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chatlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Chat chat = mList.get(position);
        final Contact contact = chat.getContact();
        // When no contact is linked, the row shows the raw Jabber id instead of a name.
        holder.name.setText(contact != null ? contact.getFullName() : chat.getJabberId());

        // The first matching case wins: group, then a contact that cannot chat (invite), then
        // online, then offline. For example, a group chat always shows chat_group, whatever its
        // contact or presence.
        int stateImage;
        if (chat.isGroupChat()) {
            stateImage = R.drawable.chat_group;
        } else if (contact != null && !contact.canChat()) {
            stateImage = R.drawable.chat_bubble_invite;
        } else if (Data.getChatPeers().isOnline(chat.getJabberId())) {
            stateImage = R.drawable.chat_bubble_online;
        } else {
            stateImage = R.drawable.chat_bubble_offline;
        }
        holder.state.setImageResource(stateImage);

        ChatMessage last = chat.getLastMessage();
        // Empty strings clear text left over from the chat this recycled row showed before.
        holder.message.setText(last != null ? last.getBody() : "");
        holder.time.setText(last != null ? DateUtils.getRelativeTimeSpanString(last.getTimestamp()) : "");

        int unread = chat.getUnreadMessageCount();
        holder.unread.setText(String.valueOf(unread));
        // A count of 0 hides the badge with GONE, so it takes no space; any count above 0 shows
        // it.
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);

        // The listener is set again on every bind, so a recycled row opens its current chat. A row
        // without a contact does nothing when tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact != null) {
                    MobileClientApp.openChat(contact, mFragmentManager);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
