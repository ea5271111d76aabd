/*
 * Declares the Room operations on room members: a bulk insert that replaces rows with the same
 * room and user pair, a bulk delete matched by that pair, and a read of all members.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChatRoomMemberDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ChatRoomMemberEntity> chatRoomMemberEntity);

    @Delete
    void deleteList(List<ChatRoomMemberEntity> chatRoomMemberEntity);

    @Query("SELECT * FROM ChatRoomMemberEntity")
    List<ChatRoomMemberEntity> getAll();
}
