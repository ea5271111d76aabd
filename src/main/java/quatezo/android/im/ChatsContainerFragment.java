/*
 * Hosts one ChatListFragment in chats_container and forwards the main button listener and page
 * enter and leave calls to it. onCreateView reuses a list fragment that the child manager
 * restored, or else adds the one created with this fragment. Either way, the forwarded calls reach
 * the list that is actually shown.
 */
package quatezo.android.im;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import quatezo.android.app.ClientLog;
import quatezo.android.app.necxtcom.R;

/**
 * The chats page of the main screen: holds the chat list and passes the page events and the main
 * button on to it.
 */
public class ChatsContainerFragment extends Fragment {
    private static final String LOG_TAG = ChatsContainerFragment.class.getSimpleName();

    /**
     * Replaced by a restored instance in onCreateView; before that, calls go to an instance that
     * is not yet attached.
     */
    private ChatListFragment mChatListFragment = new ChatListFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.chats_container_fragment, container, false);
        // After recreation, the child manager already holds the displayed list, so
        // mChatListFragment is pointed at that one.
        Fragment restored = getChildFragmentManager().findFragmentById(R.id.chats_container);
        if (restored instanceof ChatListFragment) {
            mChatListFragment = (ChatListFragment) restored;
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.chats_container, mChatListFragment).commit();
        }
        return view;
    }

    public View.OnClickListener getMainButtonListener() {
        return mChatListFragment.getMainButtonListener();
    }

    public void onPageEntered() {
        mChatListFragment.onPageEntered();
    }

    public void onPageLeft() {
        mChatListFragment.onPageLeft();
    }
}
