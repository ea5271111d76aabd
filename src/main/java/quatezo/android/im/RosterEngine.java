/*
 * Mirrors roster changes into the shared chat-peer store (Data.getChatPeers()), which holds a
 * subscription state and an online flag per bare jabber id. The constructor registers two
 * listeners: a roster listener that recomputes state from the roster items and presence, and a
 * subscribe listener that either approves or records an incoming request. request() reloads the
 * whole roster through the same update path. The four subscription actions send the presence or
 * roster change first and write the local state only once that step succeeds, so the store never
 * runs ahead of what was sent.
 */
package quatezo.android.im;

import java.util.Collection;
import java.util.Collections;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.ChatPeers.SubscriptionState;
import quatezo.android.datamodel.Data;

/**
 * Keeps the chat peers' presence and subscription state in step with the roster. Subscription
 * requests are answered by the user (manual mode), except a peer's answer to our own request,
 * which is approved at once so the subscription is mutual.
 */
class RosterEngine {

    private static final String LOG_TAG = "RosterEngine";

    private final XMPPTCPConnection mConnection;
    private final Roster mRoster;

    RosterEngine(XMPPTCPConnection connection) {
        mConnection = connection;
        mRoster = Roster.getInstanceFor(connection);
        // Manual mode stops the roster from answering requests by itself, so every incoming
        // request reaches the SubscribeListener registered below.
        mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);

        mRoster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<Jid> addresses) {
                update(addresses);
            }

            @Override
            public void entriesUpdated(Collection<Jid> addresses) {
                update(addresses);
            }

            @Override
            public void entriesDeleted(Collection<Jid> addresses) {
                // A removed entry resets the subscription state to NONE; the online flag is left
                // as it was.
                for (Jid jid : addresses) {
                    Data.getChatPeers().setSubscriptionState(jid.asBareJid().toString(), SubscriptionState.NONE);
                }
            }

            @Override
            public void presenceChanged(Presence presence) {
                BareJid jid = presence.getFrom().asBareJid();
                // Roster.getPresence on the bare JID gives the best presence across all of the
                // peer's resources. One resource going offline therefore does not mark the peer
                // offline while another is still available.
                Data.getChatPeers().setOnline(jid.toString(), mRoster.getPresence(jid).isAvailable());
            }
        });

        mRoster.addSubscribeListener(new SubscribeListener() {
            @Override
            public SubscribeAnswer processSubscribe(Jid from, Presence subscribeRequest) {
                String jabberId = from.asBareJid().toString();
                ClientLog.i(LOG_TAG, "subscribe request from " + jabberId);
                SubscriptionState state = Data.getChatPeers().getSubscriptionState(jabberId);
                // If we already asked this peer, or are already subscribed, the request is the
                // peer's half of a mutual subscription and is approved without asking the user.
                if (state == SubscriptionState.SUBSCRIBE_SENT || state == SubscriptionState.SUBSCRIBED) {
                    return SubscribeAnswer.Approve;
                }
                // Otherwise the request is recorded as SUBSCRIBE_RECEIVED so the user can answer
                // it later through subscribed() or unsubscribed(). Returning null leaves the
                // request unanswered here.
                Data.getChatPeers().setSubscriptionState(jabberId, SubscriptionState.SUBSCRIBE_RECEIVED);
                return null;
            }
        });
    }

    /**
     * Maps each roster item to a state: type both or to gives SUBSCRIBED, a pending outgoing
     * request gives SUBSCRIBE_SENT, and anything else gives NONE. A JID with no roster entry is
     * skipped. Example: an item of type from, not pending, whose peer is stored as
     * SUBSCRIBE_RECEIVED is skipped as well, leaving both its state and online flag untouched.
     */
    private void update(Collection<Jid> addresses) {
        for (Jid jid : addresses) {
            RosterEntry entry = mRoster.getEntry(jid.asBareJid());
            if (entry == null) {
                continue;
            }
            String jabberId = entry.getJid().toString();
            RosterPacket.ItemType type = entry.getType();
            SubscriptionState state;
            if (type == RosterPacket.ItemType.both || type == RosterPacket.ItemType.to) {
                state = SubscriptionState.SUBSCRIBED;
            } else if (entry.isSubscriptionPending()) {
                state = SubscriptionState.SUBSCRIBE_SENT;
            } else if (Data.getChatPeers().getSubscriptionState(jabberId) == SubscriptionState.SUBSCRIBE_RECEIVED) {
                // An incoming request does not show in the roster item, so writing NONE here would
                // erase a request the user has not answered yet.
                continue;
            } else {
                state = SubscriptionState.NONE;
            }
            ClientLog.d(LOG_TAG, "roster entry " + jabberId + " type=" + type + " -> " + state);
            Data.getChatPeers().setSubscriptionState(jabberId, state);
            // The online flag is refreshed together with the state, so a newly added entry also
            // gets its presence.
            Data.getChatPeers().setOnline(jabberId, mRoster.getPresence(entry.getJid()).isAvailable());
        }
    }

    /**
     * Blocks until the server's roster arrives. If the reload fails, the error is logged and the
     * stored states are left unchanged. Each entry is wrapped in a singleton so it runs through
     * the same update as listener events.
     */
    void request() {
        try {
            mRoster.reloadAndWait();
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "request exception " + e.getMessage());
            return;
        }
        for (RosterEntry entry : mRoster.getEntries()) {
            update(Collections.<Jid>singleton(entry.getJid()));
        }
    }

    /**
     * Returns false instead of throwing, whether the jabber id cannot be parsed into a JID or the
     * stanza cannot be sent. Callers use that result to decide whether to touch local state.
     */
    private boolean sendPresence(String jabberId, Presence.Type type) {
        try {
            Presence presence = new Presence(type);
            presence.setTo(JidCreate.bareFrom(jabberId));
            mConnection.sendStanza(presence);
            return true;
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "sendPresence " + type + " to " + jabberId + " exception " + e.getMessage());
            return false;
        }
    }

    /**
     * Adds the peer to the roster, which sends the subscription request.
     */
    boolean subscribe(String jabberId) {
        try {
            // A null name and null groups add a bare entry. The state becomes SUBSCRIBE_SENT only
            // if this call did not throw.
            mRoster.createEntry(JidCreate.bareFrom(jabberId), null, null);
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "subscribe exception " + e.getMessage());
            return false;
        }
        Data.getChatPeers().setSubscriptionState(jabberId, SubscriptionState.SUBSCRIBE_SENT);
        return true;
    }

    /**
     * Accepts the peer's request and asks back unless already subscribed to the peer.
     */
    boolean subscribed(String jabberId) {
        // The approval is sent first, and nothing changes locally if it fails.
        if (!sendPresence(jabberId, Presence.Type.subscribed)) {
            return false;
        }
        Data.getChatPeers().setSubscriptionState(jabberId, SubscriptionState.SUBSCRIBED);
        // A failure to subscribe back is only logged. The method still returns true, because the
        // approval has already gone out.
        try {
            if (!mRoster.iAmSubscribedTo(JidCreate.bareFrom(jabberId))) {
                mRoster.createEntry(JidCreate.bareFrom(jabberId), null, null);
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "subscribed: subscribe back exception " + e.getMessage());
        }
        return true;
    }

    /**
     * Removing the roster entry ends the subscription in both directions.
     */
    boolean unsubscribe(String jabberId) {
        try {
            // With a roster entry, removing it handles the unsubscribe. Without one, a plain
            // unsubscribe presence is sent instead. The state becomes NONE only when either path
            // succeeds.
            RosterEntry entry = mRoster.getEntry(JidCreate.bareFrom(jabberId));
            if (entry != null) {
                mRoster.removeEntry(entry);
            } else if (!sendPresence(jabberId, Presence.Type.unsubscribe)) {
                return false;
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "unsubscribe exception " + e.getMessage());
            return false;
        }
        Data.getChatPeers().setSubscriptionState(jabberId, SubscriptionState.NONE);
        return true;
    }

    /**
     * Declines a request, or cancels the peer's subscription to our presence.
     */
    boolean unsubscribed(String jabberId) {
        // The state becomes NONE only once the unsubscribed presence has been sent.
        if (!sendPresence(jabberId, Presence.Type.unsubscribed)) {
            return false;
        }
        Data.getChatPeers().setSubscriptionState(jabberId, SubscriptionState.NONE);
        return true;
    }
}
