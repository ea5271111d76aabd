/*
 * Holds every chat in one map keyed by jabber id, guarded by this object's monitor, plus a sorted
 * set of pinned ids. Listener notifications happen after the lock is released. read rebuilds
 * everything from the chat database in a fixed order: rooms and their members, peer subscription
 * states, then chats (room chats first, so stored rows for rooms reuse them), then file and group
 * status rows joined by message id to turn each message row into the right message kind.
 * getAllWithFilter gives the display order, and setPinnedChats brings pinning in line with the
 * server's stored string.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatEntity;
import quatezo.android.datamodel.dao.chat.ChatFileEntity;
import quatezo.android.datamodel.dao.chat.ChatGroupStatusEntity;
import quatezo.android.datamodel.dao.chat.ChatMessageEntity;
import quatezo.android.datamodel.dao.chat.ChatRoomEntity;
import quatezo.android.datamodel.dao.chat.ChatRoomMemberEntity;

/**
 * All chats, keyed by the peer's or room's jabber id.
 */
public class Chats
{
	public enum Filter { ALL, GROUP_CHAT, SINGLE_USER_CHAT, UNREAD_CHAT }

	private final Map<String, Chat> mChats = new HashMap<>();
	/** jabber ids of the pinned chats; its toString() is what the server stores */
	private final Set<String> mPinned = new TreeSet<>();

	public synchronized Chat getByJabberId(String jabberId) {
		return jabberId == null ? null : mChats.get(jabberId);
	}

	public synchronized MucChat getByRoomJabberId(String jabberId) {
		Chat chat = getByJabberId(jabberId);
		return chat == null ? null : chat.getMucChat();
	}

	/** the chat with the peer, made (and added) for an unknown one */
	Chat getOrCreate(String jabberId) {
		// An unknown peer gets the address book contact if there is one, else a chat-only contact
		// named by the part before '@', e.g. "alice@host" gives "alice".
		Chat chat = getByJabberId(jabberId);
		if (chat == null) {
			Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
			chat = new Chat(contact != null ? contact : new Contact(jabberId.split("@")[0], jabberId));
			add(chat);
		}
		return chat;
	}

	public void add(Chat chat) {
		synchronized (this) {
			mChats.put(chat.getJabberId(), chat);
		}
		// Notified outside the synchronized block, so listeners run without holding this monitor.
		Data.onChatsChanged();
	}

	public void remove(Chat chat) {
		synchronized (this) {
			mChats.remove(chat.getJabberId());
		}
		Data.onChatsChanged();
	}

	synchronized void clear() {
		mChats.clear();
		mPinned.clear();
	}

	public synchronized Collection<Chat> getWithFilter(Filter filter) {
		List<Chat> list = new ArrayList<>();
		for (Chat chat : mChats.values()) {
			// A chat is skipped only when it fails the chosen filter; ALL triggers none of these
			// tests and so keeps every chat.
			if ((filter == Filter.GROUP_CHAT && !chat.isGroupChat())
					|| (filter == Filter.SINGLE_USER_CHAT && !chat.isSingleUserChat())
					|| (filter == Filter.UNREAD_CHAT && chat.getUnreadMessageCount() == 0))
				continue;
			list.add(chat);
		}
		return list;
	}

	/** the filtered chats for display: pinned first, then the newest message first */
	public Collection<Chat> getAllWithFilter(Filter filter) {
		List<Chat> list = new ArrayList<>(getWithFilter(filter));
		// Pinned chats come first; within each group the newest last message comes first, and a
		// chat with no message counts as time 0 and so sinks to the end.
		Collections.sort(list, (a, b) -> {
			if (a.isPinned() != b.isPinned())
				return a.isPinned() ? -1 : 1;
			return Long.compare(lastTime(b), lastTime(a));
		});
		return list;
	}

	private static long lastTime(Chat chat) {
		ChatMessage m = chat.getLastMessage();
		return m == null ? 0 : m.getTimestamp();
	}

	public int getUnreadMessages() {
		int count = 0;
		// Sums over a copy taken under the lock, so the counts are read without holding it.
		for (Chat chat : getWithFilter(Filter.ALL))
			count += chat.getUnreadMessageCount();
		return count;
	}

	/** the contacts of the group chats, as a new list */
	public List<Contact> getGroupContactList() {
		List<Contact> list = new ArrayList<>();
		for (Chat chat : getWithFilter(Filter.GROUP_CHAT))
			list.add(chat.getContact());
		return list;
	}

	public synchronized void addPinnedChat(Chat chat) {
		mPinned.add(chat.getJabberId());
	}

	public synchronized void removePinnedChat(Chat chat) {
		mPinned.remove(chat.getJabberId());
	}

	public synchronized Set<String> getPinnedChats() {
		// A copy, so callers can iterate while pins change.
		return new TreeSet<>(mPinned);
	}

	/** takes the pinned set as stored on the server ("[jid1, jid2]") and pins those chats */
	public void setPinnedChats(String pinned) {
		synchronized (this) {
			mPinned.clear();
			// Brackets and all whitespace are stripped, e.g. "[a@x, b@x]" becomes "a@x,b@x" and
			// splits into two ids; null or "[]" leaves nothing pinned.
			String list = pinned == null ? "" : pinned.replaceAll("[\\[\\]\\s]", "");
			if (!list.isEmpty())
				mPinned.addAll(Arrays.asList(list.split(",")));
			for (Chat chat : mChats.values()) {
				// Only chats whose flag differs from the new set are flipped and saved in the
				// background.
				if (chat.isPinned() != mPinned.contains(chat.getJabberId())) {
					chat.setPinned(!chat.isPinned());
					chat.writeAsync();
				}
			}
		}
		Data.onChatsChanged();
	}

	/** loads rooms, chats and messages from the chat database */
	void read(ChatDatabase db) {
		// Rooms are built first so their members can be attached before any chat is made.
		Map<String, ChatRoom> rooms = new HashMap<>();
		for (ChatRoomEntity e : db.chatRoomDao().getAll())
			rooms.put(e.getJabberId(), new ChatRoom(e.getJabberId(), e.getName(), e.getCreated(), e.getPassword(), e.getMeetingId()));
		for (ChatRoomMemberEntity e : db.chatRoomMemberDao().getAll()) {
			ChatRoom room = rooms.get(e.getRoomJabberId());
			if (room != null)
				room.addMember(e.getUserJabberId(), e.getRole());
		}
		Data.getChatPeers().read(db);
		synchronized (this) {
			mChats.clear();
			mPinned.clear();
			// Each room becomes a group chat whose contact carries the room name; chat rows for
			// the same id below then find it instead of making a plain chat.
			for (ChatRoom room : rooms.values())
				mChats.put(room.getJabberId(), new MucChat(new Contact(room.getName(), room.getJabberId()), room));
			for (ChatEntity e : db.chatDao().getAll()) {
				Chat chat = mChats.get(e.getJabberId());
				if (chat == null) {
					Contact contact = Data.getAddressBook().getContactByJabberId(e.getJabberId());
					chat = new Chat(contact != null ? contact : new Contact(e.getJabberId().split("@")[0], e.getJabberId()));
					mChats.put(e.getJabberId(), chat);
				}
				// The stored row's fields go onto the chat, and its pinned flag also fills the
				// pinned set.
				chat.setStored(e);
				if (e.isPinned())
					mPinned.add(e.getJabberId());
			}
		}
		Map<String, ChatFileEntity> files = new HashMap<>();
		for (ChatFileEntity e : db.chatFileDao().getAll())
			files.put(e.getId(), e);
		Map<String, ChatGroupStatusEntity> states = new HashMap<>();
		for (ChatGroupStatusEntity e : db.chatGroupStatusDao().getAll())
			states.put(e.getId(), e);
		for (ChatMessageEntity e : db.chatMessageDao().getAll()) {
			// A missing recipient becomes "" so the peer lookup below always gets a key.
			if (e.getTo() == null)
				e.setTo("");
			ChatMessage m = toMessage(e, files.get(e.getId()), states.get(e.getId()));
			// Group messages and any message not in RECEIVED state belong to the recipient's chat;
			// received single messages belong to the sender's chat.
			String peer = isGroup(e) || e.getState() != ChatMessage.State.RECEIVED ? e.getTo() : e.getFrom();
			Chat chat = getOrCreate(peer);
			chat.addMessageSorted(m);
		}
	}

	private static boolean isGroup(ChatMessageEntity e) {
		// Any type whose name starts with GROUP counts as a group message; a null type does not.
		return e.getType() != null && e.getType().name().startsWith("GROUP");
	}

	private static ChatMessage toMessage(ChatMessageEntity e, ChatFileEntity file, ChatGroupStatusEntity status) {
		ChatMessage m;
		// A file row wins over a group status row, which wins over the two subscription types;
		// anything else becomes a plain message with the stored body.
		if (file != null)
			m = new ChatMessageFile(e.getId(), e.getFrom(), e.getTo(), file.getFilename(), file.getContentType(),
					file.getSize(), file.getKey(), isGroup(e));
		else if (status != null)
			m = new ChatMessageGroupStatus(e.getId(), e.getFrom(), e.getTo(), status.getJid(), status.getMode(),
					status.getName(), status.getNick());
		else if (e.getType() == ChatMessage.Type.SUBSCRIBE_SENT || e.getType() == ChatMessage.Type.SUBSCRIBE_RECEIVED)
			m = new ChatMessageSubscriptionStatus(e.getId(), e.getFrom(), e.getTo(), e.getType());
		else {
			m = new ChatMessage(e.getId(), e.getFrom(), e.getTo());
			m.setBody(e.getBody());
		}
		// Timestamp, state and type are set the same way whichever kind was built.
		m.setTimestamp(e.getTimestamp());
		m.setState(e.getState());
		m.setType(e.getType());
		return m;
	}
}
