/*
 * Wraps one Jabber id and, on each call, decides whether it is a room by looking it up among the
 * rooms in Data.getChats(). One-to-one work uses a Smack Chat created by startChat and kept in
 * mChat; room work sends groupchat stanzas through the ChatEngine singleton. sendMessage and
 * sendChatState call startChat themselves when mChat is missing. Archive pages go into the data
 * model through the engine's archive methods, and live messages reach the listener through
 * onMessageReceived.
 */
package quatezo.android.im;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.im.filetransfer.FileTransferForceNotification;
import quatezo.android.im.filetransfer.FileTransferNotification;

/**
 * A conversation with one peer or room: sends text and chat states, reads the peer's or room's
 * archive and passes live messages on to its listener (the open chat screen).
 */
public class ChatSession {

    private static final String LOG_TAG = "ChatSession";
    /**
     * Number of messages in the single newest page read per archive query; older pages are not
     * fetched here.
     */
    private static final int ARCHIVE_PAGE_SIZE = 100;

    private final String mJabberId;
    /**
     * Null until startChat succeeds for a one-to-one id; it stays null for rooms and while
     * offline.
     */
    private org.jivesoftware.smack.chat.Chat mChat;
    private ChatEngineListener mListener;

    public ChatSession(String jabberId) {
        mJabberId = jabberId;
    }

    public String getJabberId() {
        return mJabberId;
    }

    public void setListener(ChatEngineListener listener) {
        mListener = listener;
    }

    private boolean isRoom() {
        // Looked up on every call, so an id counts as a room as soon as that room appears in the
        // chats.
        return Data.getChats().getByRoomJabberId(mJabberId) != null;
    }

    /**
     * The chat's contact (for a room the one named after the room), else the address book's; null
     * for an unknown peer.
     */
    public Contact getContact() {
        Chat chat = Data.getChats().getByJabberId(mJabberId);
        if (chat != null && chat.getContact() != null) {
            return chat.getContact();
        }
        return Data.getAddressBook().getContactByJabberId(mJabberId);
    }

    /**
     * Joins the room, or opens the one-to-one chat used for chat states.
     */
    public void startChat() {
        final ChatEngine engine = ChatEngine.getInstance();
        // When offline, nothing happens and mChat stays null, so a later one-to-one send is stored
        // as SEND_FAILED.
        if (!engine.isConnected()) {
            ClientLog.w(LOG_TAG, "startChat: not connected " + mJabberId);
            return;
        }
        try {
            final EntityBareJid jid = JidCreate.entityBareFrom(mJabberId);
            if (isRoom()) {
                // joining waits for the room's answer, so it runs off the caller's thread
                new Thread(() -> engine.getC5GroupChatManager().join(jid)).start();
            } else {
                // Kept so that sendMessage and sendChatState reuse the same Smack Chat.
                mChat = engine.getChatmanager().createChat(jid);
            }
        } catch (Exception e) {
            // Catches an id that entityBareFrom rejects or a createChat failure; either is only
            // logged.
            ClientLog.e(LOG_TAG, "startChat exception " + e.getMessage());
        }
    }

    /**
     * Sends a text. A one-to-one message is added to the chat at once (SENT or SEND_FAILED); a room
     * message comes back from the room and is added then.
     */
    public boolean sendMessage(String body) {
        ChatEngine engine = ChatEngine.getInstance();
        boolean isRoom = isRoom();
        // Only one-to-one sends need mChat; startChat can still leave it null.
        if (mChat == null && !isRoom) {
            startChat();
        }
        Message message;
        try {
            message = new Message(JidCreate.entityBareFrom(mJabberId), isRoom ? Message.Type.groupchat : Message.Type.chat);
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "sendMessage: invalid jabberId " + mJabberId);
            return false;
        }
        message.setBody(body);

        // sent stays false when offline, or when a one-to-one send has no mChat.
        boolean sent = false;
        if (engine.isConnected()) {
            if (isRoom) {
                sent = engine.sendPacket(message);
            } else if (mChat != null) {
                try {
                    mChat.sendMessage(message);
                    sent = true;
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "sendMessage exception " + e.getMessage());
                }
            }
        }
        // A room message that was sent is not stored here, because its copy comes back from the
        // room. An unsent room message, for example one sent while offline, is stored as a
        // GROUP_MESSAGE with SEND_FAILED, and the method returns false.
        if (isRoom && sent) {
            return true;
        }

        // The stanza id ties the stored record to the sent stanza; the sender is the user's own id
        // and the recipient is the peer or room.
        ChatMessage chatMessage = new ChatMessage(message.getStanzaId(), UserInfo.getJabberId(), mJabberId);
        chatMessage.setBody(body);
        chatMessage.setState(sent ? ChatMessage.State.SENT : ChatMessage.State.SEND_FAILED);
        if (isRoom) {
            chatMessage.setType(ChatMessage.Type.GROUP_MESSAGE);
        }
        Chat chat = Data.getChats().getByJabberId(mJabberId);
        // With no Chat for this id, the message is not added to any chat but is still written.
        if (chat != null) {
            chat.addMessage(chatMessage);
        }
        // Written in both states, SENT and SEND_FAILED.
        chatMessage.writeAsync();
        return sent;
    }

    /**
     * ACTIVE also tells the peer that its messages were read.
     */
    public void sendChatState(ChatState state) {
        ChatEngine engine = ChatEngine.getInstance();
        if (!engine.isConnected()) {
            return;
        }
        try {
            if (isRoom()) {
                // Rooms have no Smack Chat, so the state goes out as a groupchat stanza carrying
                // only the state extension.
                Message message = new Message(JidCreate.entityBareFrom(mJabberId), Message.Type.groupchat);
                message.addExtension(new ChatStateExtension(state));
                engine.sendPacket(message);
            } else {
                if (mChat == null) {
                    startChat();
                }
                engine.getChatStateManager().setCurrentState(state, mChat);
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "sendChatState exception " + e.getMessage());
        }
    }

    /**
     * Reads the newest archive page of a peer (from the own archive) or of a room (from the
     * room's archive) into the chats.
     */
    public void queryMessageArchive(String jabberId) {
        ChatEngine engine = ChatEngine.getInstance();
        ClientLog.i(LOG_TAG, "queryMessageArchive " + jabberId);
        MamManager.MamQueryResult result;
        try {
            if (Data.getChats().getByRoomJabberId(jabberId) != null) {
                // A known room is queried at the room's own archive. Any other id queries the
                // engine's own archive, filtered to that peer, and nothing happens without an
                // engine MamManager.
                result = MamManager.getInstanceFor(engine.getConnection(), JidCreate.entityBareFrom(jabberId))
                        .mostRecentPage(null, ARCHIVE_PAGE_SIZE);
            } else if (engine.getMamManager() != null) {
                result = engine.getMamManager().mostRecentPage(JidCreate.entityBareFrom(jabberId), ARCHIVE_PAGE_SIZE);
            } else {
                return;
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "queryMessageArchive " + jabberId + " exception " + e.getMessage());
            return;
        }

        for (Forwarded forwarded : result.forwardedMessages) {
            // Forwarded stanzas that are not messages are skipped.
            if (!(forwarded.getForwardedStanza() instanceof Message)) {
                continue;
            }
            Message message = (Message) forwarded.getForwardedStanza();
            // Without delay information, the message is stamped with the current time.
            Date timestamp = forwarded.getDelayInformation() != null ? forwarded.getDelayInformation().getStamp() : new Date();

            // The force namespace is checked first, so when both extensions are present the force
            // notification is the one processed.
            FileTransferNotification ftn = message.getExtension(FileTransferNotification.ELEMENT, FileTransferForceNotification.NAMESPACE);
            if (ftn == null) {
                ftn = message.getExtension(FileTransferNotification.ELEMENT, FileTransferNotification.NAMESPACE);
            }
            if (ftn != null) {
                // The notification is linked to its enclosing message before the engine processes
                // it.
                ftn.setWrappingMessage(message);
                engine.processFileTransferNotificationFromArchive(ftn, timestamp);
            } else if (message.getBody() != null) {
                engine.processChatContentMessageFromArchive(message, timestamp);
            }
        }
    }

    public void onMessageReceived(ChatMessage message) {
        // Without a listener the message is not passed on here.
        if (mListener != null) {
            mListener.onMessageReceived(message);
        }
    }
}
