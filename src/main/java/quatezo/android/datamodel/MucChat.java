package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.UserInfo;

/**
 * A group chat in a chat room.
 */
public class MucChat extends Chat
{
	private ChatRoom mChatRoom;
	/** per member: time up to which the member has read the chat */
	private final Map<String, Long> mReadByMember = new ConcurrentHashMap<>();

	public MucChat(Contact contact, ChatRoom chatRoom) {
		super(contact);
		mChatRoom = chatRoom;
	}

	@Override
	public boolean isGroupChat() {
		return true;
	}

	@Override
	public MucChat getMucChat() {
		return this;
	}

	public ChatRoom getChatRoom() {
		return mChatRoom;
	}

	public void setChatRoom(ChatRoom chatRoom) {
		mChatRoom = chatRoom;
	}

	public void setContact(Contact contact) {
		mContact = contact;
	}

	public void setLastReadConfirmationReceived(String memberJabberId) {
		setLastReadConfirmationReceived(memberJabberId, System.currentTimeMillis());
	}

	/** the chat counts as read by the peers once every other member has read it */
	public void setLastReadConfirmationReceived(String memberJabberId, long timestamp) {
		mReadByMember.put(memberJabberId, timestamp);
		long readByAll = timestamp;
		for (String member : mChatRoom.getMembersJabberIdList()) {
			if (member.equals(UserInfo.getJabberId()))
				continue;
			Long t = mReadByMember.get(member);
			readByAll = Math.min(readByAll, t == null ? 0 : t);
		}
		setLastReadConfirmationReceived(readByAll);
	}

	@Override
	public void write() {
		super.write();
		Data.execute(mChatRoom::write);
	}

	public boolean isMeetingChat() {
		return mChatRoom.getMeetingId() != null && !mChatRoom.getMeetingId().isEmpty();
	}

	public boolean isServerGroup() {
		return mChatRoom.isServerRoom();
	}

	public boolean isMeOwner() {
		return mChatRoom.getRole(UserInfo.getJabberId()) == ChatRoom.Role.OWNER;
	}

	public boolean canIDelete() {
		return isMeOwner() && !isServerGroup();
	}

	/** members may leave, an owner only while another owner stays */
	public boolean canILeave() {
		ChatRoom.Role role = mChatRoom.getRole(UserInfo.getJabberId());
		return role == ChatRoom.Role.MEMBER || role == ChatRoom.Role.ADMIN
				|| (role == ChatRoom.Role.OWNER && mChatRoom.getOwnersCount() > 1);
	}

	/** the members as contacts, from the address book where known */
	public ArrayList<Contact> getContactsList() {
		ArrayList<Contact> list = new ArrayList<>();
		for (String jid : mChatRoom.getMembersJabberIdList()) {
			Contact c = Data.getAddressBook().getContactByJabberId(jid);
			list.add(c != null ? c : new Contact(jid.split("@")[0], jid));
		}
		return list;
	}
}
