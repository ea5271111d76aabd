/*
 * Declares the Room operations on chat rooms: a single insert that replaces the row with the same
 * key, a bulk insert, a delete and an update matched by primary key, clearing the table, and
 * reading all rows.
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
public interface ChatRoomDao {
    /**
     * With no conflict strategy Room applies ABORT, so a single duplicate key fails the statement
     * and the transaction keeps none of the list.
     */
    @Insert
    void insertAll(List<ChatRoomEntity> chatRoomEntity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChatRoomEntity chatRoomEntity);

    @Delete
    void delete(ChatRoomEntity chatRoomEntitiy);

    @Update
    void update(ChatRoomEntity chatRoomEntitiy);

    /**
     * Through the CASCADE foreign key declared in ChatRoomMemberEntity, clearing the rooms also
     * deletes their member rows.
     */
    @Query("DELETE FROM ChatRoomEntity")
    void deleteAll();

    @Query("SELECT * FROM ChatRoomEntity")
    List<ChatRoomEntity> getAll();
}
