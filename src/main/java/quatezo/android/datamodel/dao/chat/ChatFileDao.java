/*
 * Room data access for stored chat file records: insert one, or read them all back.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChatFileDao {
    /**
     * On a key conflict the old row is deleted and this one inserted, so inserting again updates
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChatFileEntity chatFileEntity);

    /**
     * No filter and no ORDER BY, so row order is unspecified; an empty table gives an empty list.
     */
    @Query("SELECT * FROM ChatFileEntity")
    List<ChatFileEntity> getAll();
}
