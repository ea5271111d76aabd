/*
 * Room access to ChatGroupStatusEntity rows. Both inserts replace a row with a matching key,
 * update and delete act on the row matching the given entity's primary key, and getByMessageId
 * looks up one row by its id column.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ChatGroupStatusDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChatGroupStatusEntity chatGroupStatusEntity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ChatGroupStatusEntity> chatGroupStatusEntity);

    @Delete
    void delete(ChatGroupStatusEntity chatGroupStatusEntity);

    @Update
    void update(ChatGroupStatusEntity chatGroupStatusEntity);

    @Query("SELECT * FROM ChatGroupStatusEntity")
    List<ChatGroupStatusEntity> getAll();

    /**
     * Returns null when no row has the given id.
     */
    @Query("SELECT * FROM ChatGroupStatusEntity WHERE ChatGroupStatusEntity.id = :messageId")
    ChatGroupStatusEntity getByMessageId(String messageId);
}
