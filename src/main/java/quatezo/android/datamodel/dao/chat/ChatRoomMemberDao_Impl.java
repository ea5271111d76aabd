/*
 * Implements ChatRoomMemberDao over a RoomDatabase. An insertion adapter writes the room id, the
 * user id and the role name with INSERT OR REPLACE, and a deletion adapter deletes by the
 * (room_jabberid, user_jabberid) key. Each list call runs all of its rows in one transaction, so a
 * failure on any row rolls back the whole list. getAll reads every row back and turns the stored
 * role name into a ChatRoom.Role through fromString.
 */
package quatezo.android.datamodel.dao.chat;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.datamodel.ChatRoom;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatRoomMemberDao_Impl implements ChatRoomMemberDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<ChatRoomMemberEntity> __insertionAdapterOfChatRoomMemberEntity;

  private final EntityDeletionOrUpdateAdapter<ChatRoomMemberEntity> __deletionAdapterOfChatRoomMemberEntity;

  public ChatRoomMemberDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfChatRoomMemberEntity = new EntityInsertionAdapter<ChatRoomMemberEntity>(__db) {
      @Override
      public String createQuery() {
        // The key is room plus user, so inserting (r, u, role A) and then (r, u, role B) leaves
        // one row with role B, while the same user in two rooms gives two rows.
        return "INSERT OR REPLACE INTO `ChatRoomMemberEntity`(`room_jabberid`,`user_jabberid`,`role`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoomMemberEntity value) {
        // bindString rejects null, so a missing value is bound as SQL NULL.
        if (value.getRoomJabberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRoomJabberId());
        }
        if (value.getUserJabberId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserJabberId());
        }
        if (value.getRole() == null) {
          stmt.bindNull(3);
        } else {
          // The role is stored by its enum name, which getAll hands back to
          // ChatRoom.Role.fromString.
          stmt.bindString(3, value.getRole().name());
        }
      }
    };
    this.__deletionAdapterOfChatRoomMemberEntity = new EntityDeletionOrUpdateAdapter<ChatRoomMemberEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the two key columns are compared, so the role of the passed entity does not matter.
        return "DELETE FROM `ChatRoomMemberEntity` WHERE `room_jabberid` = ? AND `user_jabberid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoomMemberEntity value) {
        if (value.getRoomJabberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRoomJabberId());
        }
        if (value.getUserJabberId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserJabberId());
        }
      }
    };
  }

  @Override
  public void insertAll(final List<ChatRoomMemberEntity> chatRoomMemberEntity) {
    db.beginTransaction();
    try {
      // The statement runs once for each element inside the transaction begun above, and an empty
      // list writes nothing.
      __insertionAdapterOfChatRoomMemberEntity.insert(chatRoomMemberEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteList(final List<ChatRoomMemberEntity> chatRoomMemberEntity) {
    db.beginTransaction();
    try {
      // handleMultiple deletes the row of each element, and a pair with no stored row changes
      // nothing.
      __deletionAdapterOfChatRoomMemberEntity.handleMultiple(chatRoomMemberEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<ChatRoomMemberEntity> getAll() {
    final String _sql = "SELECT * FROM ChatRoomMemberEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(db, _statement, false);
    try {
      // Indexes are resolved by name once, before the loop, so a missing column throws before any
      // row is read.
      final int _cursorIndexOfRoomJabberId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_jabberid");
      final int _cursorIndexOfUserJabberId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_jabberid");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      // Presized to the row count; without ORDER BY the rows come in SQLite's order.
      final List<ChatRoomMemberEntity> _result = new ArrayList<ChatRoomMemberEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatRoomMemberEntity _item;
        _item = new ChatRoomMemberEntity();
        final String _tmpRoomJabberId;
        _tmpRoomJabberId = _cursor.getString(_cursorIndexOfRoomJabberId);
        _item.setRoomJabberId(_tmpRoomJabberId);
        final String _tmpUserJabberId;
        _tmpUserJabberId = _cursor.getString(_cursorIndexOfUserJabberId);
        _item.setUserJabberId(_tmpUserJabberId);
        final String _tmpRole;
        _tmpRole = _cursor.getString(_cursorIndexOfRole);
        _item.setRole(ChatRoom.Role.fromString(_tmpRole));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and statement are released in finally, even when a conversion throws.
      _cursor.close();
      _statement.release();
    }
  }
}
