/*
 * Implements ChatMessageDao over a RoomDatabase with two statement adapters built once in the
 * constructor. One binds all seven entity fields into an INSERT OR REPLACE, and the other binds
 * only the id into a DELETE. Each write runs in a transaction that is marked successful only after
 * its statement returns. getAll runs the SELECT and looks up every column index by name once. It
 * then builds one ChatMessageEntity per row, converting the timestamp back through Converters and
 * rebuilding state and type from their stored enum names.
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
import java.util.Date;
import java.util.List;

import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.dao.Converters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatMessageDao_Impl implements ChatMessageDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<ChatMessageEntity> __insertionAdapterOfChatMessageEntity;

  private final EntityDeletionOrUpdateAdapter<ChatMessageEntity> __deletionAdapterOfChatMessageEntity;

  public ChatMessageDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfChatMessageEntity = new EntityInsertionAdapter<ChatMessageEntity>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the placeholder indexes 1 to 7 used in bind below, so reordering
        // one side alone would write values into the wrong columns.
        return "INSERT OR REPLACE INTO `ChatMessageEntity`(`id`,`_from`,`_to`,`timestamp`,`state`,`type`,`body`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatMessageEntity value) {
        // bindString does not accept null, so every nullable field binds an explicit SQL NULL
        // instead.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getFrom() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFrom());
        }
        if (value.getTo() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTo());
        }
        final Long _tmp;
        // The Date becomes a Long through Converters.toTimestamp, and a null result leaves the
        // column NULL.
        _tmp = Converters.toTimestamp(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.getState() == null) {
          stmt.bindNull(5);
        } else {
          // Enums are stored by name(), and getAll later passes that stored name to fromString.
          stmt.bindString(5, value.getState().name());
        }
        if (value.getType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getType().name());
        }
        if (value.getBody() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBody());
        }
      }
    };
    this.__deletionAdapterOfChatMessageEntity = new EntityDeletionOrUpdateAdapter<ChatMessageEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by primary key only, so the other fields of the passed entity play no
        // part.
        return "DELETE FROM `ChatMessageEntity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatMessageEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
  }

  @Override
  public void insert(final ChatMessageEntity chatMessageEntity) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the write back.
    db.beginTransaction();
    try {
      __insertionAdapterOfChatMessageEntity.insert(chatMessageEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final ChatMessageEntity chatMessageEntity) {
    db.beginTransaction();
    try {
      // handle deletes the row whose id matches, and an entity with no stored row changes nothing.
      __deletionAdapterOfChatMessageEntity.handle(chatMessageEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<ChatMessageEntity> getAll() {
    final String _sql = "SELECT * FROM ChatMessageEntity ORDER BY timestamp";
    // The query has no placeholders, so it takes zero arguments; release in finally gives the
    // acquired statement back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(db, _statement, false);
    try {
      // Indexes are resolved by name once, before the loop, so the column order of SELECT * does
      // not matter; a missing column throws here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "_from");
      final int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "_to");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      // Presized to the row count, so an empty table yields an empty list rather than null.
      final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatMessageEntity _item;
        _item = new ChatMessageEntity();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpFrom;
        _tmpFrom = _cursor.getString(_cursorIndexOfFrom);
        _item.setFrom(_tmpFrom);
        final String _tmpTo;
        _tmpTo = _cursor.getString(_cursorIndexOfTo);
        _item.setTo(_tmpTo);
        final Date _tmpTimestamp;
        final Long _tmp;
        // isNull is checked first because getLong returns 0 for a NULL column, which would turn
        // into a real Date instead of null.
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _tmpTimestamp = Converters.fromTimestamp(_tmp);
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpState;
        _tmpState = _cursor.getString(_cursorIndexOfState);
        // A NULL column stays null; any other value is a stored enum name handed to fromString.
        _item.setState(_tmpState == null ? null : ChatMessage.State.fromString(_tmpState));
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType == null ? null : ChatMessage.Type.fromString(_tmpType));
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        _item.setBody(_tmpBody);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both run even when a column lookup or a conversion throws.
      _cursor.close();
      _statement.release();
    }
  }
}
