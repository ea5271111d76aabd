/*
 * Room database over seven entity tables at schema version 5, with one abstract accessor per DAO.
 * Any change to an entity's columns changes this schema, which is tied to the version number.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The chat database. Its implementation is the hand-kept ChatDatabase_Impl.
 */
@Database(entities = {ChatEntity.class, ChatPeerEntity.class, ChatMessageEntity.class, ChatFileEntity.class,
        ChatGroupStatusEntity.class, ChatRoomEntity.class, ChatRoomMemberEntity.class}, version = 5)
public abstract class ChatDatabase extends RoomDatabase {
    public abstract ChatDao chatDao();
    public abstract ChatPeerDao chatPeerDao();
    public abstract ChatMessageDao chatMessageDao();
    public abstract ChatFileDao chatFileDao();
    public abstract ChatGroupStatusDao chatGroupStatusDao();
    public abstract ChatRoomDao chatRoomDao();
    public abstract ChatRoomMemberDao chatRoomMemberDao();
}
