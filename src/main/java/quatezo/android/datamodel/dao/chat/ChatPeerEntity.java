/*
 * Room entity holding one chat peer per jabber id together with a free-form subscription state
 * string; jabberId is the primary key and is also covered by a unique index.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Presence subscription state of a chat peer.
 */
@Entity(indices = {@Index(value = {"jabberId"}, unique = true)})
public class ChatPeerEntity {
    // This is the non-null key, and with the REPLACE strategy of ChatPeerDao.insert only one row
    // per jabber id is kept.
    @PrimaryKey
    @NonNull
    private String jabberId;
    private String subscriptionState;

    // Room uses this constructor when reading rows; the key starts as an empty string until
    // setJabberId fills it.
    public ChatPeerEntity() {
        this.jabberId = "";
    }

    @Ignore
    public ChatPeerEntity(String _jabberId, String _subscriptionState) {
        this.jabberId = _jabberId;
        this.subscriptionState = _subscriptionState;
    }

    public String getJabberId() {
        return jabberId;
    }
    public void  setJabberId(String value) {
        jabberId = value;
    }
    public String getSubscriptionState() {
        return subscriptionState;
    }
    public void  setSubscriptionState(String value) {
        subscriptionState = value;
    }
}
