/*
 * Implements ChatFileDao on a RoomDatabase. insert binds an entity into an insert-or-replace
 * statement inside a transaction, and getAll reads every row through a cursor into new
 * ChatFileEntity objects. The column order in the statement must match bind indexes 1 to 6, and
 * the names read back must match the entity's column names.
 */
package quatezo.android.datamodel.dao.chat;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatFileDao_Impl implements ChatFileDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<ChatFileEntity> __insertionAdapterOfChatFileEntity;

  public ChatFileDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfChatFileEntity = new EntityInsertionAdapter<ChatFileEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholders take, in order, id, filename, key, contenttype, size and haspreview,
        // matching the binds below; a row with an existing id is replaced.
        return "INSERT OR REPLACE INTO `ChatFileEntity`(`id`,`filename`,`key`,`contenttype`,`size`,`haspreview`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatFileEntity value) {
        // Null strings bind SQL NULL and read back as null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getFilename() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFilename());
        }
        if (value.getKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getKey());
        }
        if (value.getContentType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getContentType());
        }
        // Size is a primitive long, so it is bound without a null check.
        stmt.bindLong(5, value.getSize());
        final int _tmp;
        // The preview flag is stored as the integer 1 or 0.
        _tmp = value.hasPreview() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
  }

  @Override
  public void insert(final ChatFileEntity chatFileEntity) {
    db.beginTransaction();
    try {
      __insertionAdapterOfChatFileEntity.insert(chatFileEntity);
      // Committed only if the insert returns; an exception leaves it uncommitted when
      // endTransaction runs.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<ChatFileEntity> getAll() {
    final String _sql = "SELECT * FROM ChatFileEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(db, _statement, false);
    try {
      // A missing column throws here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contenttype");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfHasPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "haspreview");
      final List<ChatFileEntity> _result = new ArrayList<ChatFileEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatFileEntity _item;
        _item = new ChatFileEntity();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpFilename;
        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        _item.setFilename(_tmpFilename);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _item.setKey(_tmpKey);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        _item.setContentType(_tmpContentType);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final boolean _tmpHasPreview;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasPreview);
        // Any non-zero integer reads as having a preview.
        _tmpHasPreview = _tmp != 0;
        _item.setHasPreview(_tmpHasPreview);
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
