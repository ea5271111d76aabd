/*
 * Reads and writes ChatRoomEntity rows in Room's SQLite database, converting the Date creation
 * time to and from a Long through Converters. Two insertion adapters differ only in their conflict
 * clause: insertAll uses INSERT OR ABORT and insert uses INSERT OR REPLACE. Delete and update find
 * rows by jabberId. deleteAll empties the table through a reusable shared statement, and getAll
 * rebuilds every row from a Cursor. Each write runs in its own transaction on the one RoomDatabase
 * given to the constructor.
 */
package quatezo.android.datamodel.dao.chat;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quatezo.android.datamodel.dao.Converters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatRoomDao_Impl implements ChatRoomDao {
  private final RoomDatabase db;

  // OR ABORT adapter, used only by insertAll; a jabberId that already exists makes the insert
  // throw.
  private final EntityInsertionAdapter<ChatRoomEntity> __insertionAdapterOfChatRoomEntity;

  // OR REPLACE adapter, used only by single insert, so an existing jabberId is overwritten.
  private final EntityInsertionAdapter<ChatRoomEntity> __insertionAdapterOfChatRoomEntity_1;

  private final EntityDeletionOrUpdateAdapter<ChatRoomEntity> __deletionAdapterOfChatRoomEntity;

  private final EntityDeletionOrUpdateAdapter<ChatRoomEntity> __updateAdapterOfChatRoomEntity;

  // Compiled once and reused across deleteAll calls through acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ChatRoomDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfChatRoomEntity = new EntityInsertionAdapter<ChatRoomEntity>(__db) {
      @Override
      public String createQuery() {
        // The SQL names the last column meetingid, and getAll reads it back with that same
        // spelling; placeholder order must match bind indices 1 to 5.
        return "INSERT OR ABORT INTO `ChatRoomEntity`(`jabberId`,`name`,`created`,`password`,`meetingid`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoomEntity value) {
        if (value.getJabberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJabberId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final Long _tmp;
        // Converters.toTimestamp turns the Date into a Long; when it yields null, column 3 is
        // stored as NULL.
        _tmp = Converters.toTimestamp(value.getCreated());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getPassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPassword());
        }
        if (value.getMeetingId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMeetingId());
        }
      }
    };
    // Binding is identical to the OR ABORT adapter above; only the conflict clause differs.
    this.__insertionAdapterOfChatRoomEntity_1 = new EntityInsertionAdapter<ChatRoomEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ChatRoomEntity`(`jabberId`,`name`,`created`,`password`,`meetingid`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoomEntity value) {
        if (value.getJabberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJabberId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final Long _tmp;
        _tmp = Converters.toTimestamp(value.getCreated());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getPassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPassword());
        }
        if (value.getMeetingId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMeetingId());
        }
      }
    };
    this.__deletionAdapterOfChatRoomEntity = new EntityDeletionOrUpdateAdapter<ChatRoomEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on jabberId alone; the entity's other fields are ignored.
        return "DELETE FROM `ChatRoomEntity` WHERE `jabberId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoomEntity value) {
        if (value.getJabberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJabberId());
        }
      }
    };
    this.__updateAdapterOfChatRoomEntity = new EntityDeletionOrUpdateAdapter<ChatRoomEntity>(__db) {
      @Override
      public String createQuery() {
        // All five columns are rewritten, and the WHERE clause uses the jabberId bound again at
        // index 6, so an update cannot move a row to a new key.
        return "UPDATE OR ABORT `ChatRoomEntity` SET `jabberId` = ?,`name` = ?,`created` = ?,`password` = ?,`meetingid` = ? WHERE `jabberId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoomEntity value) {
        if (value.getJabberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJabberId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final Long _tmp;
        _tmp = Converters.toTimestamp(value.getCreated());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getPassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPassword());
        }
        if (value.getMeetingId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMeetingId());
        }
        if (value.getJabberId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getJabberId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ChatRoomEntity";
        return _query;
      }
    };
  }

  // Uses ABORT, so for a list [A, B, A2] where A2 shares A's jabberId, the third insert throws,
  // setTransactionSuccessful is skipped, and endTransaction rolls back A and B too; the same
  // happens if a list entry's jabberId is already stored.
  @Override
  public void insertAll(final List<ChatRoomEntity> chatRoomEntity) {
    db.beginTransaction();
    try {
      __insertionAdapterOfChatRoomEntity.insert(chatRoomEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Uses REPLACE, unlike insertAll, so re-inserting a known jabberId overwrites that row instead
  // of throwing.
  @Override
  public void insert(final ChatRoomEntity chatRoomEntity) {
    db.beginTransaction();
    try {
      __insertionAdapterOfChatRoomEntity_1.insert(chatRoomEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final ChatRoomEntity chatRoomEntitiy) {
    db.beginTransaction();
    try {
      __deletionAdapterOfChatRoomEntity.handle(chatRoomEntitiy);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(final ChatRoomEntity chatRoomEntitiy) {
    db.beginTransaction();
    try {
      __updateAdapterOfChatRoomEntity.handle(chatRoomEntitiy);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction starts and released in finally after
    // endTransaction, so it returns for reuse even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    db.beginTransaction();
    try {
      // Removes every row; the returned count is discarded.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Reads without a transaction and returns an empty list, not null, for an empty table.
  @Override
  public List<ChatRoomEntity> getAll() {
    final String _sql = "SELECT * FROM ChatRoomEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(db, _statement, false);
    try {
      final int _cursorIndexOfJabberId = CursorUtil.getColumnIndexOrThrow(_cursor, "jabberId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfMeetingId = CursorUtil.getColumnIndexOrThrow(_cursor, "meetingid");
      final List<ChatRoomEntity> _result = new ArrayList<ChatRoomEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatRoomEntity _item;
        _item = new ChatRoomEntity();
        final String _tmpJabberId;
        _tmpJabberId = _cursor.getString(_cursorIndexOfJabberId);
        _item.setJabberId(_tmpJabberId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final Date _tmpCreated;
        final Long _tmp;
        // NULL is checked before getLong so that a NULL created column reaches fromTimestamp as
        // null rather than as a number.
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreated);
        }
        _tmpCreated = Converters.fromTimestamp(_tmp);
        _item.setCreated(_tmpCreated);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.setPassword(_tmpPassword);
        final String _tmpMeetingId;
        _tmpMeetingId = _cursor.getString(_cursorIndexOfMeetingId);
        _item.setMeetingId(_tmpMeetingId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and query are freed in finally even if converting a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
