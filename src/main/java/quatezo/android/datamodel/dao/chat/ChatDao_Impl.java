/*
 * Implements ChatDao on a RoomDatabase. Inserts and deletes bind an entity into a prepared
 * statement held by an adapter and run inside a transaction, while getAll walks a cursor and
 * builds a new ChatEntity per row. The column order in the insert statement must match bind
 * indexes 1 to 5, and the names read back must match the entity's column names, or rows are
 * written to the wrong columns or reading throws.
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
public final class ChatDao_Impl implements ChatDao {
  private final RoomDatabase db;

  // Built once in the constructor; its statement is insert-or-replace, so a row with an existing
  // jabberId is overwritten in full.
  private final EntityInsertionAdapter<ChatEntity> __insertionAdapterOfChatEntity;

  private final EntityDeletionOrUpdateAdapter<ChatEntity> __deletionAdapterOfChatEntity;

  public ChatDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfChatEntity = new EntityInsertionAdapter<ChatEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholders take, in order, jabberId, sent, received, dismissed and pinned, the
        // same order as the binds below.
        return "INSERT OR REPLACE INTO `ChatEntity`(`jabberId`,`lastreadconfirmationsent`,`lastreadconfirmationreceived`,`notificationdismissed`,`ispinned`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEntity value) {
        // Each null object binds SQL NULL, so an absent timestamp reads back as null, not 0.
        if (value.getJabberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJabberId());
        }
        if (value.getLastReadConfirmationSent() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getLastReadConfirmationSent());
        }
        if (value.getLastReadConfirmationReceived() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getLastReadConfirmationReceived());
        }
        if (value.getNotificationDismissed() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getNotificationDismissed());
        }
        final int _tmp;
        // The pinned flag is stored as the integer 1 or 0.
        _tmp = value.isPinned() ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__deletionAdapterOfChatEntity = new EntityDeletionOrUpdateAdapter<ChatEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletes by primary key alone; the other fields of the passed entity play no part.
        return "DELETE FROM `ChatEntity` WHERE `jabberId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEntity value) {
        if (value.getJabberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJabberId());
        }
      }
    };
  }

  @Override
  public void insert(final ChatEntity chatEntity) {
    // setTransactionSuccessful is reached only if the insert returns, so when it throws,
    // endTransaction in finally ends the transaction without committing it.
    db.beginTransaction();
    try {
      __insertionAdapterOfChatEntity.insert(chatEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final ChatEntity chatEntity) {
    // Same transaction pattern as insert: an exception from handle leaves the delete uncommitted.
    db.beginTransaction();
    try {
      __deletionAdapterOfChatEntity.handle(chatEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<ChatEntity> getAll() {
    final String _sql = "SELECT * FROM ChatEntity";
    // A query with no arguments; the statement is handed back by release in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(db, _statement, false);
    try {
      // Each column index is looked up by name once; a missing column throws before any row is
      // read.
      final int _cursorIndexOfJabberId = CursorUtil.getColumnIndexOrThrow(_cursor, "jabberId");
      final int _cursorIndexOfLastReadConfirmationSent = CursorUtil.getColumnIndexOrThrow(_cursor, "lastreadconfirmationsent");
      final int _cursorIndexOfLastReadConfirmationReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "lastreadconfirmationreceived");
      final int _cursorIndexOfNotificationDismissed = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationdismissed");
      final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "ispinned");
      final List<ChatEntity> _result = new ArrayList<ChatEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatEntity _item;
        // Each row gets a new entity from the no-argument constructor, and every field is then set
        // from the cursor.
        _item = new ChatEntity();
        final String _tmpJabberId;
        _tmpJabberId = _cursor.getString(_cursorIndexOfJabberId);
        _item.setJabberId(_tmpJabberId);
        final Long _tmpLastReadConfirmationSent;
        // The isNull check keeps a NULL column as null rather than reading it as a number.
        if (_cursor.isNull(_cursorIndexOfLastReadConfirmationSent)) {
          _tmpLastReadConfirmationSent = null;
        } else {
          _tmpLastReadConfirmationSent = _cursor.getLong(_cursorIndexOfLastReadConfirmationSent);
        }
        _item.setLastReadConfirmationSent(_tmpLastReadConfirmationSent);
        final Long _tmpLastReadConfirmationReceived;
        if (_cursor.isNull(_cursorIndexOfLastReadConfirmationReceived)) {
          _tmpLastReadConfirmationReceived = null;
        } else {
          _tmpLastReadConfirmationReceived = _cursor.getLong(_cursorIndexOfLastReadConfirmationReceived);
        }
        _item.setLastReadConfirmationReceived(_tmpLastReadConfirmationReceived);
        final Long _tmpNotificationDismissed;
        if (_cursor.isNull(_cursorIndexOfNotificationDismissed)) {
          _tmpNotificationDismissed = null;
        } else {
          _tmpNotificationDismissed = _cursor.getLong(_cursorIndexOfNotificationDismissed);
        }
        _item.setNotificationDismissed(_tmpNotificationDismissed);
        final boolean _tmpIsPinned;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
        // Any non-zero integer reads as pinned.
        _tmpIsPinned = _tmp != 0;
        _item.setPinned(_tmpIsPinned);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and statement are released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }
}
