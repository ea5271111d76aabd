/*
 * Implements ChatPeerDao over a RoomDatabase. insert binds the jabber id and the subscription
 * state into an INSERT OR REPLACE inside a transaction. getAll maps every row of the table back
 * into a ChatPeerEntity, copying both strings as stored and turning NULL into null.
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
public final class ChatPeerDao_Impl implements ChatPeerDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<ChatPeerEntity> __insertionAdapterOfChatPeerEntity;

  public ChatPeerDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfChatPeerEntity = new EntityInsertionAdapter<ChatPeerEntity>(__db) {
      @Override
      public String createQuery() {
        // Because jabberId is the primary key, REPLACE turns a repeated insert into an update:
        // inserting (a, s1) and then (a, s2) leaves one row holding s2.
        return "INSERT OR REPLACE INTO `ChatPeerEntity`(`jabberId`,`subscriptionState`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatPeerEntity value) {
        // bindString rejects null, so a missing value is bound as SQL NULL.
        if (value.getJabberId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJabberId());
        }
        if (value.getSubscriptionState() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSubscriptionState());
        }
      }
    };
  }

  @Override
  public void insert(final ChatPeerEntity chatPeerEntity) {
    // Success is marked only after insert returns, so an exception lets endTransaction roll the
    // write back.
    db.beginTransaction();
    try {
      __insertionAdapterOfChatPeerEntity.insert(chatPeerEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<ChatPeerEntity> getAll() {
    final String _sql = "SELECT * FROM ChatPeerEntity";
    // The query has no placeholders, so it takes zero arguments; release in finally returns the
    // acquired statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(db, _statement, false);
    try {
      // Indexes are looked up by name once, so the column order of SELECT * does not matter; a
      // missing column throws here.
      final int _cursorIndexOfJabberId = CursorUtil.getColumnIndexOrThrow(_cursor, "jabberId");
      final int _cursorIndexOfSubscriptionState = CursorUtil.getColumnIndexOrThrow(_cursor, "subscriptionState");
      // An empty table gives an empty list, and without ORDER BY the rows come in whatever order
      // SQLite returns them.
      final List<ChatPeerEntity> _result = new ArrayList<ChatPeerEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatPeerEntity _item;
        _item = new ChatPeerEntity();
        final String _tmpJabberId;
        _tmpJabberId = _cursor.getString(_cursorIndexOfJabberId);
        _item.setJabberId(_tmpJabberId);
        final String _tmpSubscriptionState;
        _tmpSubscriptionState = _cursor.getString(_cursorIndexOfSubscriptionState);
        _item.setSubscriptionState(_tmpSubscriptionState);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
