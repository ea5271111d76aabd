/*
 * Manages one connection's group chats, built on Smack's multi-user chat support plus a custom
 * room-list query and membership-revoke IQ. getInstanceFor keeps one manager per connection,
 * registers the parsers for room lists, room entries and room-change notices, and advertises the
 * group-chat namespace through service discovery. The constructor listens for invitations and
 * passes each invited room on to the ChatEngine. listRooms, join, leave, create and rename each
 * send stanzas and block for the reply. listRooms also refreshes the service-user address that
 * getServiceUser reports.
 */
package quatezo.android.im.groupchat;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MucChat;
import quatezo.android.im.ChatEngine;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.FormField.Type;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class C5GroupChatManager extends Manager {

	private static final String LOG_TAG = C5GroupChatManager.class.getSimpleName();

	/**
	 * Weak keys let a manager be dropped once its connection is no longer referenced elsewhere.
	 */
	private static final Map<XMPPConnection, C5GroupChatManager> INSTANCES = new WeakHashMap<>();

	public static String							NAMESPACE						= "urn:teles:im:groupchat";
	public static String							NAMESPACE_ROOM					= NAMESPACE + "#room";

	public static String							NAMESPACE_ROOMINFO				= NAMESPACE + "#client";

	public static String							NAMESPACE_SYNC					= NAMESPACE + "#sync";

	public static String							NAMESPACE_REVOKEMEMBERSHIP		= NAMESPACE + "#revokeMembership";

	/**
	 * Default service-user address, replaced whenever a room listing carries a serviceUser
	 * attribute.
	 */
	private String									mServiceUser					= "mucsync@" + ServerInfo.getIMDomain();

	private MultiUserChatManager					mMucManager;

	/**
	 * Nickname used for every join and create: the local part of the logged-in user's JID.
	 */
	private Resourcepart mNickResourcepart;

	/**
	 * Synchronized so two threads cannot build two managers for the same connection. The providers
	 * go into the process-wide ProviderManager and replace any earlier registration for the same
	 * element and namespace, so registering again for a second connection is harmless.
	 */
	public static synchronized C5GroupChatManager getInstanceFor(XMPPConnection connection) {
		C5GroupChatManager manager = INSTANCES.get(connection);
		if (manager == null) {
			manager = new C5GroupChatManager(connection);
			INSTANCES.put(connection, manager);

			ProviderManager.addIQProvider(RoomListQueryIQ.ELEMENT, RoomListQueryIQ.NAMESPACE, new RoomListQueryIQProvider());

			ProviderManager.addExtensionProvider(Room.NAME, Room.NAMESPACE, new RoomProvider());

			ProviderManager.addExtensionProvider(RoomInfoExtension.ELEMENT, RoomInfoExtension.NAMESPACE, new RoomInfoProvider());

			ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
			sdm.addFeature(NAMESPACE);

		}
		return manager;
	}

	private C5GroupChatManager(XMPPConnection connection) {
		super(connection);

		mMucManager = MultiUserChatManager.getInstanceFor(connection);
		// Rooms are not re-entered after a reconnect on their own; the client has to call join
		// again.
		mMucManager.setAutoJoinOnReconnect(false);

		// On an invitation the room is passed to the ChatEngine with the invitation password, then
		// archived messages and the room list are refreshed. If no ChatEngine exists yet, the
		// invitation is only logged and dropped.
		mMucManager.addInvitationListener(new InvitationListener() {

			@Override
			public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason,
					String password, Message message, MUCUser.Invite invitation) {
				ClientLog.i(LOG_TAG, "invitationReceived for room " + room.getRoom().toString() + " from " + inviter.toString());

				String chatJid = room.getRoom().asEntityBareJidString();

				ClientLog.i(LOG_TAG, "received groupchat sync for unknown room -> create new group chat");
				ChatEngine chatEngine = MobileClientApp.getChatEngine();
				if (chatEngine == null) {
					ClientLog.e(LOG_TAG, "invitationReceved but no chatEngine. group=" + chatJid);
					return;
				}

				chatEngine.queryRoom(chatJid, password);
				chatEngine.queryMamAsync();
				chatEngine.queryRooms();
			}
		});

        try {
            // Relies on connection.getUser() being set, so the manager must be created after
            // login.
            mNickResourcepart = Resourcepart.from(connection.getUser().getLocalpart().toString());
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Blocks until the room list reply arrives or the collector times out. No reply or an error
	 * reply is logged and gives null.
	 */
	public List<Room> listRooms() throws NotConnectedException, InterruptedException {
		RoomListQueryIQ iq = new RoomListQueryIQ();
		Stanza result = connection().createStanzaCollectorAndSend(iq).nextResult();

		if (result == null) {
			ClientLog.e(LOG_TAG, "listRooms: no reply");
			return null;
		}
		if (result.getError() != null) {
			ClientLog.e(LOG_TAG, "listRooms: received error " + result.getError());
			return null;
		}

		RoomListQueryIQ listResult = (RoomListQueryIQ) result;
		// Adds any room extensions attached to the reply to the rooms the IQ provider already
		// parsed from child elements.
		for (ExtensionElement receivedExt : listResult.getExtensions()) {
			if (Room.NAMESPACE.equals(receivedExt.getNamespace())) {
				Room roomExt = (Room) receivedExt;
				listResult.rooms.add(roomExt);
			}
		}

		// Side effect: later getServiceUser calls return the address the server reported here.
		if (listResult.getServiceUser() != null) {
			mServiceUser = listResult.getServiceUser();
			ClientLog.i(LOG_TAG, "listRooms: serviceUsers=" + mServiceUser);
		}
		return listResult.getRooms();
	}

    /**
     * Asks the room to revoke this user's membership. The result is false only on an error reply
     * or a send failure. A missing reply counts as success: nextResult returns null after the
     * collector times out, and that passes the check below.
     */
    public boolean leave(EntityBareJid jid) {
	    ClientLog.i(LOG_TAG, "leave " + jid.toString());
        RevokeMembershipIQ iq = new RevokeMembershipIQ();

        iq.setTo(jid);

        try {
            Stanza result = connection().createStanzaCollectorAndSend(iq).nextResult();
           if (result != null && result.getError() != null) {
               return false;
           }
            return true;
        } catch (NotConnectedException | InterruptedException e) {
            ClientLog.e(LOG_TAG, "leave exception: " + e.getMessage());
            return false;
        }
    }

	/**
	 * Uses the password saved with the locally stored chat. It is null when the room is unknown or
	 * the stored room has no password.
	 */
	public MultiUserChat join(EntityBareJid jid) {
		ClientLog.i(LOG_TAG, "join jid=" + jid.toString());

		String roomJid = jid.asEntityBareJidString();
		MucChat mucChat = Data.getChats().getByRoomJabberId(roomJid);
		String password = mucChat != null ? mucChat.getChatRoom().getPassword() : null;

		return join(jid, password);
	}

	public MultiUserChat join(EntityBareJid jid, String password) {
		ClientLog.i(LOG_TAG, "join jid=" + jid.toString());

        MultiUserChat muc = mMucManager.getMultiUserChat(jid);
		if (muc == null) {
		    ClientLog.e(LOG_TAG, "join: no muc found for jabberId " + jid.toString());
			return null;
		}

        if (password != null) {
            ClientLog.i(LOG_TAG, "join with password");
        }
        join(muc, password);
		return muc;
	}

	/**
	 * Returns at once if the room is already joined. Join failures are only logged and not thrown,
	 * so callers should check muc.isJoined() afterwards.
	 */
	public void join(MultiUserChat muc, String password) {

		ClientLog.i(LOG_TAG, "join hasPassword=" + (password != null));

		if (muc.isJoined()) {
			return;
		}

        try {

            MucEnterConfiguration.Builder builder = muc.getEnterConfigurationBuilder(mNickResourcepart);

            // Room history is not replayed on entry.
            builder.requestNoHistory();

            if (password != null) {
                builder.withPassword(password);
            }

            muc.join(builder.build());
        } catch (MultiUserChatException.NotAMucServiceException | XMPPException.XMPPErrorException | SmackException.NoResponseException | NotConnectedException | InterruptedException e) {
            ClientLog.e(LOG_TAG, "exception while joining room: " + e.getMessage());
        }
        ClientLog.i(LOG_TAG, "joined to room: " + muc.getRoom());
    }

	/**
	 * Joins with the password from a room listing entry.
	 */
	public MultiUserChat join(Room room) {
		MultiUserChat muc = mMucManager.getMultiUserChat(room.getJid());
		if (!muc.isJoined()) {
			join(muc, room.getPassword());
		}
		return muc;
	}

	public MultiUserChat create(String name, String description) throws NoResponseException, XMPPException.XMPPErrorException, NotConnectedException, InterruptedException, MultiUserChatException.MucAlreadyJoinedException, MultiUserChatException.NotAMucServiceException {
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException("roomName must not null or empty");
		}

		// get(0) throws if discovery found no MUC service.
		DomainBareJid service = mMucManager.getXMPPServiceDomains().get(0);

		String jidString = UUID.randomUUID() + "@" + service;
		EntityBareJid roomJid;
		try {
            roomJid = JidCreate.entityBareFrom(jidString);
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }
        MultiUserChat muc = mMucManager.getMultiUserChat(roomJid);

        // Creating the room makes this user its owner, and only then can the configuration form be
        // fetched and submitted.
        muc.createOrJoin(mNickResourcepart);
        Form config = muc.getConfigurationForm();

		Form answerForm = config.createAnswerForm();

		answerForm.setAnswer("muc#roomconfig_roomname", name);
		if (description != null && !description.trim().isEmpty()) {
			answerForm.setAnswer("muc#roomconfig_roomdesc", description);
		}

		// Logging off, invites on, private messages none, non-public, maxusers 0, persistent,
		// members-only, and real JIDs visible to anyone.
		setAnswerWithType(answerForm, "muc#roomconfig_enablelogging", Type.text_single, 0);
		setAnswerWithType(answerForm, "muc#roomconfig_allowinvites", Type.text_single, 1);
		answerForm.setAnswer("muc#roomconfig_allowpm", Arrays.asList("none"));
		setAnswerWithType(answerForm, "muc#roomconfig_publicroom", Type.text_single, 0);
		answerForm.setAnswer("muc#roomconfig_maxusers", Arrays.asList("0"));
		setAnswerWithType(answerForm, "muc#roomconfig_persistentroom", Type.text_single, 1);
		setAnswerWithType(answerForm, "muc#roomconfig_membersonly", Type.text_single, 1);
		answerForm.setAnswer("muc#roomconfig_whois", Arrays.asList("anyone"));

		muc.sendConfigurationForm(answerForm);

		ClientLog.i(LOG_TAG, "created room: " + name);

		return muc;
	}

	/**
	 * Overwrites the field's declared type with the given one before setting the int answer, so 0
	 * and 1 go out as plain text values.
	 */
	private void setAnswerWithType(Form form, String name, Type type, int value) {
		FormField field = form.getField(name);
		field.setType(type);
		form.setAnswer(name, value);
	}

	/**
	 * Sends a full new configuration. Apart from the name and description it applies the same
	 * policy as create, using boolean answers. A blank name is logged and ignored. A room JID that
	 * is not a valid bare JID causes a RuntimeException.
	 */
	public void rename(String roomJid, String name, String description) throws NoResponseException, XMPPException.XMPPErrorException, NotConnectedException, InterruptedException {
		ClientLog.i(LOG_TAG, "rename group chat " + roomJid + " to " + name + " description=" + description);
		if (name == null || name.trim().isEmpty()) {
			ClientLog.e(LOG_TAG, "rename: empty group name");
			return;
		}

			DomainBareJid service = mMucManager.getXMPPServiceDomains().get(0);

		EntityBareJid jid;
		try {
            jid = JidCreate.entityBareFrom(roomJid);
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }
        MultiUserChat muc = mMucManager.getMultiUserChat(jid);
		if (muc == null) {
			ClientLog.e(LOG_TAG, "rename: no multi user chat for jid " + jid.toString());
			return;
		}

		Form config = muc.getConfigurationForm();

		Form answerForm = config.createAnswerForm();

		answerForm.setAnswer("muc#roomconfig_roomname", name);
		if (description != null && !description.trim().isEmpty()) {
			answerForm.setAnswer("muc#roomconfig_roomdesc", description);
		}

		answerForm.setAnswer("muc#roomconfig_enablelogging", false);
		answerForm.setAnswer("muc#roomconfig_allowinvites", true);
		answerForm.setAnswer("muc#roomconfig_allowpm", Arrays.asList("none"));
		answerForm.setAnswer("muc#roomconfig_publicroom", false);
		answerForm.setAnswer("muc#roomconfig_maxusers", Arrays.asList("0"));
		answerForm.setAnswer("muc#roomconfig_persistentroom", true);
		answerForm.setAnswer("muc#roomconfig_membersonly", true);
		answerForm.setAnswer("muc#roomconfig_whois", Arrays.asList("anyone"));

		muc.sendConfigurationForm(answerForm);

		ClientLog.i(LOG_TAG, "renamed room: " + name);
	}

	/**
	 * Fetches the full configuration form from the server on each call. Returns the first roomname
	 * value, or null when it has none.
	 */
	public String getRoomName(MultiUserChat muc) throws NoResponseException, XMPPException.XMPPErrorException, NotConnectedException, InterruptedException {
		List<String> values = muc.getConfigurationForm().getField("muc#roomconfig_roomname").getValues();
		if (values != null && !values.isEmpty()) {
			return values.get(0);
		}
		return null;
	}

	/**
	 * Same as getRoomName, but reads the room description field.
	 */
	public String getRoomDescription(MultiUserChat muc) throws NoResponseException, XMPPException.XMPPErrorException, NotConnectedException, InterruptedException {
		List<String> values = muc.getConfigurationForm().getField("muc#roomconfig_roomdesc").getValues();
		if (values != null && !values.isEmpty()) {
			return values.get(0);
		}
		return null;
	}

	public String getServiceUser() {
		return mServiceUser;
	}

}
