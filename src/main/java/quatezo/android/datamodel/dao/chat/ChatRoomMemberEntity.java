/*
 * Room entity linking a user jabber id to a room jabber id with a ChatRoom.Role. The pair is the
 * primary key, and a foreign key to ChatRoomEntity.jabberId cascades both deletes and key changes
 * of a room onto its member rows.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;

import quatezo.android.datamodel.ChatRoom;

/**
 * One member of a room with its role; removed with its room.
 */
@Entity(primaryKeys = {"room_jabberid", "user_jabberid"},
        foreignKeys = @ForeignKey(entity = ChatRoomEntity.class, parentColumns = "jabberId", childColumns = "room_jabberid",
                onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.CASCADE))
public class ChatRoomMemberEntity {
    // This column references ChatRoomEntity.jabberId, so changing a room's key updates it here
    // through CASCADE.
    @NonNull
    @ColumnInfo(name = "room_jabberid")
    private String roomJabberId;
    @NonNull
    @ColumnInfo(name = "user_jabberid")
    private String userJabberId;
    // This is non-null and is stored as the enum name.
    @NonNull
    private ChatRoom.Role role;

    // Room uses this constructor when reading rows; both keys start as empty strings and the role
    // as NONE until the setters fill them.
    public ChatRoomMemberEntity() {
        this.roomJabberId = "";
        this.userJabberId = "";
        this.role = ChatRoom.Role.NONE;
    }

    @Ignore
    public ChatRoomMemberEntity(String _roomJabberId, String _userJabberId, ChatRoom.Role _role) {
        this.roomJabberId = _roomJabberId;
        this.userJabberId = _userJabberId;
        this.role = _role;
    }

    public String getRoomJabberId() {
        return roomJabberId;
    }
    public void  setRoomJabberId(String value) {
        roomJabberId = value;
    }
    public String getUserJabberId() {
        return userJabberId;
    }
    public void  setUserJabberId(String value) {
        userJabberId = value;
    }
    public ChatRoom.Role getRole() {
        return role;
    }
    public void  setRole(ChatRoom.Role value) {
        role = value;
    }
}
