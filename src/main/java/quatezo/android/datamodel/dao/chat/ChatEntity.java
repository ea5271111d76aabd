/*
 * Room row for one chat's state, keyed by jabber id. The timestamps are nullable Longs, so an
 * unset value is stored as NULL, while the pin flag is a primitive that starts as false.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * Per chat state: read confirmations, notification dismissal (timestamps in ms) and the pin flag.
 */
@Entity
public class ChatEntity {
    /**
     * The key that ChatDao's insert replaces on and its delete matches by.
     */
    @PrimaryKey
    @NonNull
    private String jabberId;
    @ColumnInfo(name = "lastreadconfirmationsent")
    private Long lastReadConfirmationSent;
    @ColumnInfo(name = "lastreadconfirmationreceived")
    private Long lastReadConfirmationReceived;
    @ColumnInfo(name = "notificationdismissed")
    private Long notificationDismissed;
    @ColumnInfo(name = "ispinned")
    private boolean isPinned;

    /**
     * The constructor Room uses when reading rows; jabberId starts as "" so the NonNull key holds
     * a value until the setter runs.
     */
    public ChatEntity() {
        this.jabberId = "";
    }

    /**
     * Ignored by Room and meant for building a full row in code; the jabber id is stored as given,
     * so callers must not pass null for the NonNull key.
     */
    @Ignore
    public ChatEntity(String _jabberId, Long _lastReadConfirmationSent, Long _lastReadConfirmationReceived, Long _notificationDismissed, boolean _isPinned) {
        this.jabberId = _jabberId;
        this.lastReadConfirmationSent = _lastReadConfirmationSent;
        this.lastReadConfirmationReceived = _lastReadConfirmationReceived;
        this.notificationDismissed = _notificationDismissed;
        this.isPinned = _isPinned;
    }

    public String getJabberId() {
        return jabberId;
    }
    public void  setJabberId(String value) {
        jabberId = value;
    }
    public Long getLastReadConfirmationSent() {
        return lastReadConfirmationSent;
    }
    public void  setLastReadConfirmationSent(Long value) {
        lastReadConfirmationSent = value;
    }
    public Long getLastReadConfirmationReceived() {
        return lastReadConfirmationReceived;
    }
    public void  setLastReadConfirmationReceived(Long value) {
        lastReadConfirmationReceived = value;
    }
    public Long getNotificationDismissed() {
        return notificationDismissed;
    }
    public void  setNotificationDismissed(Long value) {
        notificationDismissed = value;
    }
    public boolean isPinned() {
        return isPinned;
    }
    public void  setPinned(boolean value) {
        isPinned = value;
    }
}
