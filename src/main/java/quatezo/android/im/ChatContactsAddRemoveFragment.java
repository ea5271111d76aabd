/*
 * Edits the members of a group chat. The view lists every chattable contact except the own user,
 * ticked when the contact's jabber id is in the member list read at view creation. Saving compares
 * the ticks with that snapshot, sends additions and then removals through the chat engine on a
 * background thread, rewrites the room and notifies data listeners, while the screen closes at
 * once.
 */
package quatezo.android.im;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MucChat;
import quatezo.android.util.Utilities;

/**
 * Lets the group owner tick the chat contacts who belong to the group; saving invites the newly
 * ticked and removes the unticked members.
 */
public class ChatContactsAddRemoveFragment extends Fragment {
    private static final String LOG_TAG = ChatContactsAddRemoveFragment.class.getSimpleName();

    private final MucChat mMucChat;
    /**
     * Row i of the list is mContacts.get(i), since both are filled in the same loop.
     */
    private final List<Contact> mContacts = new ArrayList<>();

    public ChatContactsAddRemoveFragment(MucChat mucChat) {
        mMucChat = mucChat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_contacts_add_remove, container, false);
        ((TextView) view.findViewById(R.id.chat_members_title)).setText(mMucChat.getChatRoom().getName());

        // Snapshot of the members when the view was made; saving diffs against it, not against the
        // live room.
        final List<String> members = mMucChat.getChatRoom().getMembersJabberIdList();
        List<String> names = new ArrayList<>();
        for (Contact contact : Data.getAddressBook().getChattableContactList()) {
            // The own jabber id is left out, so the user is never listed to be ticked or unticked.
            if (!contact.getJabberId().equals(UserInfo.getJabberId())) {
                mContacts.add(contact);
                names.add(contact.getFullName());
            }
        }
        final ListView listView = view.findViewById(R.id.chat_members_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
        // Rows start ticked for contacts already in the room.
        for (int i = 0; i < mContacts.size(); i++) {
            listView.setItemChecked(i, members.contains(mContacts.get(i).getJabberId()));
        }

        view.findViewById(R.id.chat_members_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<String> added = new ArrayList<>();
                final List<String> removed = new ArrayList<>();
                for (int i = 0; i < mContacts.size(); i++) {
                    String jabberId = mContacts.get(i).getJabberId();
                    boolean checked = listView.isItemChecked(i);
                    // Only changes are collected: an unticked member lands in removed, a ticked
                    // non-member in added, unchanged rows in neither.
                    if (checked && !members.contains(jabberId)) {
                        added.add(jabberId);
                    } else if (!checked && members.contains(jabberId)) {
                        removed.add(jabberId);
                    }
                }
                save(added, removed);
                // The screen closes without waiting for the background work.
                getParentFragmentManager().popBackStack();
            }
        });
        return view;
    }

    private void save(final List<String> added, final List<String> removed) {
        final ChatEngine engine = MobileClientApp.getChatEngine();
        // Without a connected engine nothing is sent and the user sees a toast, while the screen
        // still closes.
        if (engine == null || !engine.isConnected()) {
            Utilities.showToast(R.string.im_not_connected);
            return;
        }
        ClientLog.i(LOG_TAG, "save: add " + added.size() + ", remove " + removed.size());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String jabberId = mMucChat.getJabberId();
                // Short-circuiting means removals run only if additions succeeded or there were
                // none; an empty list skips its engine call.
                boolean ok = (added.isEmpty() || engine.changeRoom(jabberId, added, true))
                        && (removed.isEmpty() || engine.changeRoom(jabberId, removed, false));
                // rewriting the room replaces its member rows with the current members
                mMucChat.getChatRoom().write();
                // Listeners such as the chat screen's group status line are notified even if a
                // change failed.
                Data.onChatsChanged();
                if (!ok) {
                    // A failure is only logged; the user is not told.
                    ClientLog.e(LOG_TAG, "changing members of " + jabberId + " failed");
                }
            }
        }).start();
    }
}
