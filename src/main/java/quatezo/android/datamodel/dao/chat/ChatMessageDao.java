/*
 * Declares the chat message operations that Room carries out: an insert that replaces any stored
 * row with the same id, a delete matched by id, and a read of every message sorted ascending by
 * timestamp.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChatMessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChatMessageEntity chatMessageEntity);

    @Delete
    void delete(ChatMessageEntity chatMessageEntity);

    @Query("SELECT * FROM ChatMessageEntity ORDER BY timestamp")
    List<ChatMessageEntity> getAll();
}
