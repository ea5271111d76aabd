/*
 * Declares the Room operations on chat peers: an insert that replaces the stored row for the same
 * jabber id, and a read of all peers.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChatPeerDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChatPeerEntity chatPeerEntity);

    @Query("SELECT * FROM ChatPeerEntity")
    List<ChatPeerEntity> getAll();
}
