package quatezo.android.im;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.Jid;

import quatezo.android.app.ServerInfo;

/**
 * Bare jabber ids of a message's parties, or "" when absent. A group chat message sent by a room
 * occupant (from ROOM/nick) is read as sent to the room by nick@IM domain, the shape ChatEngine
 * expects; the nick is the account's local part.
 */
final class XmppUtility {

    private XmppUtility() {
    }

    private static boolean isFromOccupant(Message message) {
        Jid from = message.getFrom();
        return message.getType() == Message.Type.groupchat && from != null && from.hasResource()
                && !from.getDomain().toString().equals(ServerInfo.getIMDomain());
    }

    static String getFromOrEmpty(Message message) {
        if (isFromOccupant(message)) {
            return message.getFrom().getResourceOrEmpty() + "@" + ServerInfo.getIMDomain();
        }
        return message.getFrom() == null ? "" : message.getFrom().asBareJid().toString();
    }

    static String getToOrEmpty(Message message) {
        if (isFromOccupant(message)) {
            return message.getFrom().asBareJid().toString();
        }
        return message.getTo() == null ? "" : message.getTo().asBareJid().toString();
    }

    static boolean isFromEmpty(Message message) {
        return getFromOrEmpty(message).isEmpty();
    }
}
