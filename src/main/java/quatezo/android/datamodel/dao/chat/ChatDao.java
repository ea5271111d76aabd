/*
 * Room access to ChatEntity rows keyed by jabber id; insert overwrites a row with the same key,
 * delete matches by key, and getAll returns every row.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChatDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChatEntity chatEntity);

    @Delete
    void delete(ChatEntity chatEntity);

    @Query("SELECT * FROM ChatEntity")
    List<ChatEntity> getAll();
}
