/*
 * Keeps, per jabber id, the roster subscription state and whether the peer is online, both in
 * concurrent collections so they can be read and changed from more than one thread without a lock.
 * Setting a subscription state saves it through the chat database, may add a request message to
 * the peer's chat, and notifies listeners. Presence changes notify only when the online set really
 * changes. read fills the states from the database, and clear empties both collections.
 */
package quatezo.android.datamodel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatPeerEntity;

/**
 * Subscription state and online state of the chat peers (from the XMPP roster).
 */
public class ChatPeers
{
	public enum SubscriptionState { NONE, SUBSCRIBE_SENT, SUBSCRIBE_RECEIVED, SUBSCRIBED }

	private final Map<String, SubscriptionState> mStates = new ConcurrentHashMap<>();
	private final Set<String> mOnline = ConcurrentHashMap.newKeySet();

	public SubscriptionState getSubscriptionState(String jabberId) {
		SubscriptionState state = jabberId == null ? null : mStates.get(jabberId);
		return state == null ? SubscriptionState.NONE : state;
	}

	/** stores the state; a sent or received request also shows as a message in the peer's chat */
	public void setSubscriptionState(String jabberId, SubscriptionState state) {
		// put returns the previous state, so setting the current state again stops here without
		// writing or notifying; as this is a ConcurrentHashMap, neither the id nor the state may
		// be null.
		if (mStates.put(jabberId, state) == state)
			return;
		ChatDatabase db = Data.getChatDatabase();
		db.chatPeerDao().insert(new ChatPeerEntity(jabberId, state.name()));
		if (state == SubscriptionState.SUBSCRIBE_SENT || state == SubscriptionState.SUBSCRIBE_RECEIVED) {
			// For a sent request the message goes from the own user to the peer, for a received
			// one the other way round; it is added to the peer's chat, which is made if needed.
			boolean sent = state == SubscriptionState.SUBSCRIBE_SENT;
			ChatMessage message = new ChatMessageSubscriptionStatus(UUID.randomUUID().toString(),
					sent ? UserInfo.getJabberId() : jabberId, sent ? jabberId : UserInfo.getJabberId(),
					sent ? ChatMessage.Type.SUBSCRIBE_SENT : ChatMessage.Type.SUBSCRIBE_RECEIVED);
			Chat chat = Data.getChats().getOrCreate(jabberId);
			chat.addMessage(message);
			message.write();
		}
		Data.fire(DataListener::onChatPeersChange);
	}

	public boolean isOnline(String jabberId) {
		return jabberId != null && mOnline.contains(jabberId);
	}

	public void setOnline(String jabberId, boolean online) {
		// add and remove return false when nothing changed, so listeners hear only of real
		// transitions.
		if (online ? mOnline.add(jabberId) : mOnline.remove(jabberId))
			Data.fire(l -> l.onUserPresenceChange(jabberId));
	}

	void read(ChatDatabase db) {
		for (ChatPeerEntity e : db.chatPeerDao().getAll())
			mStates.put(e.getJabberId(), SubscriptionState.valueOf(e.getSubscriptionState()));
	}

	void clear() {
		mStates.clear();
		mOnline.clear();
	}
}
