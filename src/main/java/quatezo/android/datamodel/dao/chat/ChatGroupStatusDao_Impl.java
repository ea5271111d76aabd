/*
 * Stores and reads ChatGroupStatusEntity rows in a Room database through SQLite statements. The
 * constructor builds three adapters. Each one pairs a fixed SQL string with a bind method that
 * copies entity fields into numbered placeholders. Each write method runs one adapter inside its
 * own transaction, while the two read methods bind a query, walk a Cursor and rebuild entities by
 * column name. All of them share the single RoomDatabase handle passed to the constructor, so they
 * take part in that database's transactions.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatGroupStatusDao_Impl implements ChatGroupStatusDao {
  // Database handle used by every adapter and query; each write method begins and ends its
  // transaction on it.
  private final RoomDatabase db;

  // Insert adapter with OR REPLACE semantics, so inserting an entity whose id already exists
  // overwrites the stored row instead of failing.
  private final EntityInsertionAdapter<ChatGroupStatusEntity> __insertionAdapterOfChatGroupStatusEntity;

  private final EntityDeletionOrUpdateAdapter<ChatGroupStatusEntity> __deletionAdapterOfChatGroupStatusEntity;

  private final EntityDeletionOrUpdateAdapter<ChatGroupStatusEntity> __updateAdapterOfChatGroupStatusEntity;

  public ChatGroupStatusDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfChatGroupStatusEntity = new EntityInsertionAdapter<ChatGroupStatusEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order id, jid, mode, name, nick must match bind indices 1 to 5 below;
        // reordering columns here without changing the bind calls would store values in the wrong
        // columns.
        return "INSERT OR REPLACE INTO `ChatGroupStatusEntity`(`id`,`jid`,`mode`,`name`,`nick`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatGroupStatusEntity value) {
        // Each String field is bound with bindNull when null, because Android's bindString rejects
        // a null value; id is declared non-null on the entity, but setId can still be given null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getJid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJid());
        }
        if (value.getMode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMode());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getNick() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNick());
        }
      }
    };
    // Matches rows on id alone; the other fields of the passed entity are ignored, and an id with
    // no stored row deletes nothing.
    this.__deletionAdapterOfChatGroupStatusEntity = new EntityDeletionOrUpdateAdapter<ChatGroupStatusEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ChatGroupStatusEntity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatGroupStatusEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfChatGroupStatusEntity = new EntityDeletionOrUpdateAdapter<ChatGroupStatusEntity>(__db) {
      @Override
      public String createQuery() {
        // SET writes all five columns including id, and the WHERE clause receives the same id at
        // index 6, so the row is found by the entity's current id and its key cannot be changed
        // through update; OR ABORT fails the statement on a constraint conflict.
        return "UPDATE OR ABORT `ChatGroupStatusEntity` SET `id` = ?,`jid` = ?,`mode` = ?,`name` = ?,`nick` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatGroupStatusEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getJid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJid());
        }
        if (value.getMode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMode());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getNick() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNick());
        }
        // Sixth placeholder belongs to the WHERE clause and repeats the value bound at index 1.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getId());
        }
      }
    };
  }

  // setTransactionSuccessful is reached only if the insert did not throw, so on an exception
  // endTransaction in finally rolls the write back.
  @Override
  public void insert(final ChatGroupStatusEntity chatGroupStatusEntity) {
    db.beginTransaction();
    try {
      __insertionAdapterOfChatGroupStatusEntity.insert(chatGroupStatusEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Every list entry is written in one transaction, so either all rows commit or none do; with
  // REPLACE, two entries sharing id "a" leave the second entry's values in the table.
  @Override
  public void insertAll(final List<ChatGroupStatusEntity> chatGroupStatusEntity) {
    db.beginTransaction();
    try {
      __insertionAdapterOfChatGroupStatusEntity.insert(chatGroupStatusEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final ChatGroupStatusEntity chatGroupStatusEntity) {
    db.beginTransaction();
    try {
      // handle runs the DELETE for this entity; the affected-row count it yields is discarded.
      __deletionAdapterOfChatGroupStatusEntity.handle(chatGroupStatusEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(final ChatGroupStatusEntity chatGroupStatusEntity) {
    db.beginTransaction();
    try {
      // If no row has this id, the UPDATE matches nothing and the call completes without error.
      __updateAdapterOfChatGroupStatusEntity.handle(chatGroupStatusEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<ChatGroupStatusEntity> getAll() {
    // Runs outside any explicit transaction and returns rows in whatever order SQLite yields them.
    final String _sql = "SELECT * FROM ChatGroupStatusEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(db, _statement, false);
    try {
      // Columns are resolved by name, so the order of SELECT * does not matter; a missing column
      // throws here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNick = CursorUtil.getColumnIndexOrThrow(_cursor, "nick");
      // Capacity is sized to the row count; an empty table returns an empty list, never null.
      final List<ChatGroupStatusEntity> _result = new ArrayList<ChatGroupStatusEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatGroupStatusEntity _item;
        _item = new ChatGroupStatusEntity();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpJid;
        _tmpJid = _cursor.getString(_cursorIndexOfJid);
        _item.setJid(_tmpJid);
        final String _tmpMode;
        _tmpMode = _cursor.getString(_cursorIndexOfMode);
        _item.setMode(_tmpMode);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        _item.setNick(_tmpNick);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query back to Room's pool happen in finally, so both
      // occur even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up by the primary key id, whatever the parameter name; returns null when no row matches.
  @Override
  public ChatGroupStatusEntity getByMessageId(final String messageId) {
    final String _sql = "SELECT * FROM ChatGroupStatusEntity WHERE ChatGroupStatusEntity.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null messageId binds SQL NULL, and since "id = NULL" is never true, the lookup then always
    // returns null.
    if (messageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, messageId);
    }
    final Cursor _cursor = DBUtil.query(db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNick = CursorUtil.getColumnIndexOrThrow(_cursor, "nick");
      final ChatGroupStatusEntity _result;
      // Only the first row is read; id is the primary key, so at most one row can match.
      if(_cursor.moveToFirst()) {
        _result = new ChatGroupStatusEntity();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpJid;
        _tmpJid = _cursor.getString(_cursorIndexOfJid);
        _result.setJid(_tmpJid);
        final String _tmpMode;
        _tmpMode = _cursor.getString(_cursorIndexOfMode);
        _result.setMode(_tmpMode);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        _result.setNick(_tmpNick);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
