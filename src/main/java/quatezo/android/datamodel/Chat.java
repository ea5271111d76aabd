/*
 * Holds one peer's messages in a list ordered by timestamp, locked on the list itself, with
 * read-confirmation times, a notification-dismissed time and a pinned flag. addMessage and the
 * read setters update memory and notify listeners; the stored state is loaded through setStored
 * and saved through write, which hands itself to a background task when called on the main thread.
 * This class is always a single-user chat; isGroupChat and getMucChat return fixed values.
 */
package quatezo.android.datamodel;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatEntity;

/**
 * A chat with one peer: its messages, oldest first, and its read state.
 */
public class Chat
{
	protected Contact mContact;
	/**
	 * Oldest first; every access locks on this list, and readers get copies.
	 */
	private final List<ChatMessage> mMessages = new ArrayList<>();
	/** time up to which I have read the chat */
	private long mLastReadConfirmationSent;
	/** time up to which the peer has read the chat */
	private long mLastReadConfirmationReceived;
	private long mNotificationDismissed;
	private boolean mPinned;

	public Chat(Contact contact) {
		mContact = contact;
	}

	public String getJabberId() {
		return mContact.getJabberId();
	}

	public Contact getContact() {
		return mContact;
	}

	public boolean isGroupChat() {
		return false;
	}

	public boolean isSingleUserChat() {
		return !isGroupChat();
	}

	public MucChat getMucChat() {
		return null;
	}

	public boolean isPinned() {
		return mPinned;
	}

	public void setPinned(boolean pinned) {
		mPinned = pinned;
	}

	/** adds the message in time order; a message with the same id replaces the old one */
	public void addMessage(ChatMessage message) {
		addMessageSorted(message);
		// Listeners are notified after the list lock is released.
		Data.fire(l -> l.onChatChange(this));
		Data.onChatsChanged();
	}

	void addMessageSorted(ChatMessage message) {
		synchronized (mMessages) {
			for (int i = 0; i < mMessages.size(); i++) {
				// Replacement applies only to non-empty ids, so messages without an id are always
				// inserted as new; a replaced message keeps the old position even if its timestamp
				// differs.
				if (mMessages.get(i).getId().equals(message.getId()) && !message.getId().isEmpty()) {
					mMessages.set(i, message);
					return;
				}
			}
			int i = mMessages.size();
			// Walks back from the end past newer messages, so a message with an equal timestamp
			// goes after those present. Example: timestamps 10, 20, 30 and a new 25 stop at index
			// 2, giving 10, 20, 25, 30.
			while (i > 0 && mMessages.get(i - 1).getTimestamp() > message.getTimestamp())
				i--;
			mMessages.add(i, message);
		}
	}

	public void removeMessage(ChatMessage message) {
		synchronized (mMessages) {
			mMessages.remove(message);
		}
		Data.fire(l -> l.onChatChange(this));
	}

	public List<ChatMessage> getMessages() {
		synchronized (mMessages) {
			return new ArrayList<>(mMessages);
		}
	}

	public ChatMessage getLastMessage() {
		synchronized (mMessages) {
			return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
		}
	}

	public ChatMessage getLastMessageReceived() {
		synchronized (mMessages) {
			// Scans from the end, so the newest received message is returned.
			for (int i = mMessages.size() - 1; i >= 0; i--)
				if (mMessages.get(i).isReceived())
					return mMessages.get(i);
		}
		return null;
	}

	public ChatMessageFile getMessageByDownloadKey(String key) {
		// A null key throws here.
		for (ChatMessage m : getMessages())
			if (m instanceof ChatMessageFile && key.equals(((ChatMessageFile) m).getKey()))
				return (ChatMessageFile) m;
		return null;
	}

	/** received messages newer than my last read confirmation */
	public int getUnreadMessageCount() {
		int count = 0;
		// Only messages that canBeUnread accepts and that are newer than my sent confirmation
		// count; a message at exactly that time counts as read.
		for (ChatMessage m : getMessages())
			if (m.canBeUnread() && m.getTimestamp() > mLastReadConfirmationSent)
				count++;
		return count;
	}

	public void setLastReadConfirmationSent() {
		setLastReadConfirmationSent(System.currentTimeMillis());
	}

	public void setLastReadConfirmationSent(long timestamp) {
		// Math.max keeps the time from moving backwards, so an older confirmation arriving late
		// changes nothing.
		mLastReadConfirmationSent = Math.max(mLastReadConfirmationSent, timestamp);
		Data.fire(l -> l.onChatChange(this));
		Data.onChatsChanged();
	}

	public void setLastReadConfirmationReceived() {
		setLastReadConfirmationReceived(System.currentTimeMillis());
	}

	public void setLastReadConfirmationReceived(long timestamp) {
		mLastReadConfirmationReceived = Math.max(mLastReadConfirmationReceived, timestamp);
		Data.fire(l -> l.onChatChange(this));
	}

	public long getLastReadConfirmationReceived() {
		return mLastReadConfirmationReceived;
	}

	public long getNotificationDismissed() {
		return mNotificationDismissed;
	}

	public void setNotificationDismissed(long timestamp) {
		mNotificationDismissed = timestamp;
	}

	void setStored(ChatEntity e) {
		// A missing stored value becomes 0, so every received message then counts as unread.
		mLastReadConfirmationSent = e.getLastReadConfirmationSent() == null ? 0 : e.getLastReadConfirmationSent();
		mLastReadConfirmationReceived = e.getLastReadConfirmationReceived() == null ? 0 : e.getLastReadConfirmationReceived();
		mNotificationDismissed = e.getNotificationDismissed() == null ? 0 : e.getNotificationDismissed();
		mPinned = e.isPinned();
	}

	/** writes the chat's state; Room refuses the main thread, so from there it is written async */
	public void write() {
		// The database insert runs only on a call off the main thread; from the main thread
		// writeAsync hands write to Data.execute.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			writeAsync();
			return;
		}
		// The whole state is saved as one entity built from the current fields.
		Data.getChatDatabase().chatDao().insert(new ChatEntity(getJabberId(), mLastReadConfirmationSent,
				mLastReadConfirmationReceived, mNotificationDismissed, mPinned));
	}

	public void writeAsync() {
		Data.execute(this::write);
	}

	/** removes the chat and its messages from the database */
	public void delete() {
		ChatDatabase db = Data.getChatDatabase();
		// Each message is deleted before the chat entity; the entity used for the delete carries
		// only the jabber id and a false pinned flag.
		for (ChatMessage m : getMessages())
			m.delete();
		db.chatDao().delete(new ChatEntity(getJabberId(), null, null, null, false));
	}
}
