/*
 * Implements the chat Room database at schema version 5: it builds the SQLite open helper, lists
 * the seven tables for change tracking, empties them on request and hands out one lazily built DAO
 * per entity group. createOpenHelper wraps a delegate in RoomOpenHelper, which creates tables on a
 * new file, drops them for destructive fallback, enables foreign keys on every open and, after
 * migrations, compares each table's live structure with the expected one. The identity hash
 * written into room_master_table is compared with the one passed to RoomOpenHelper when an
 * existing file opens, so table SQL, validation and hash must describe the same schema.
 */
package quatezo.android.datamodel.dao.chat;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDatabase_Impl extends ChatDatabase {
  // Volatile so the unlocked null check in each getter sees a fully built DAO written by another
  // thread; each field starts null and its getter assigns it once.
  private volatile ChatDao _chatDao;

  private volatile ChatPeerDao _chatPeerDao;

  private volatile ChatMessageDao _chatMessageDao;

  private volatile ChatFileDao _chatFileDao;

  private volatile ChatGroupStatusDao _chatGroupStatusDao;

  private volatile ChatRoomDao _chatRoomDao;

  private volatile ChatRoomMemberDao _chatRoomMemberDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 5 is what Room compares with the file's stored version to decide
    // whether to migrate; the two strings after the delegate are the current and a legacy identity
    // hash that RoomOpenHelper accepts for an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Builds the final schema in one step for a new file and after a destructive reset, while
        // validateMigration demands the same shape after migrations, so both paths must agree
        // column by column, e.g. ispinned is NOT NULL here and in MIGRATION_3_4.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatEntity` (`jabberId` TEXT NOT NULL, `lastreadconfirmationsent` INTEGER, `lastreadconfirmationreceived` INTEGER, `notificationdismissed` INTEGER, `ispinned` INTEGER NOT NULL, PRIMARY KEY(`jabberId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatPeerEntity` (`jabberId` TEXT NOT NULL, `subscriptionState` TEXT, PRIMARY KEY(`jabberId`))");
        // The unique index repeats the primary key's uniqueness but belongs to the expected
        // schema; validateMigration looks it up by name.
        _db.execSQL("CREATE UNIQUE INDEX `index_ChatPeerEntity_jabberId` ON `ChatPeerEntity` (`jabberId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatMessageEntity` (`id` TEXT NOT NULL, `_from` TEXT, `_to` TEXT, `timestamp` INTEGER, `state` TEXT, `type` TEXT, `body` TEXT, PRIMARY KEY(`id`))");
        // ON DELETE CASCADE removes a file row together with its message row, but only because
        // onOpen turns foreign keys on for the connection.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatFileEntity` (`id` TEXT NOT NULL, `filename` TEXT, `key` TEXT, `contenttype` TEXT, `size` INTEGER NOT NULL, `haspreview` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `ChatMessageEntity`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatGroupStatusEntity` (`id` TEXT NOT NULL, `jid` TEXT, `mode` TEXT, `name` TEXT, `nick` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `ChatMessageEntity`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatRoomEntity` (`jabberId` TEXT NOT NULL, `name` TEXT, `created` INTEGER, `password` TEXT, `meetingid` TEXT, PRIMARY KEY(`jabberId`))");
        // The composite key lets a user appear once per room; changing or deleting a room's
        // jabberId cascades to its member rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatRoomMemberEntity` (`room_jabberid` TEXT NOT NULL, `user_jabberid` TEXT NOT NULL, `role` TEXT NOT NULL, PRIMARY KEY(`room_jabberid`, `user_jabberid`), FOREIGN KEY(`room_jabberid`) REFERENCES `ChatRoomEntity`(`jabberId`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row, so recreating the tables overwrites the stored
        // hash instead of adding a second one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"157d75176395076ea4db4faea645feb3\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Called for the destructive fallback before createAllTables; room_master_table is left in
        // place and its row is replaced when the tables are recreated.
        _db.execSQL("DROP TABLE IF EXISTS `ChatEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatPeerEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatMessageEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatFileEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatGroupStatusEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatRoomEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatRoomMemberEntity`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Passes the event to every RoomDatabase.Callback registered on the builder, in
        // registration order; mCallbacks is null when none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares invalidation tracking on this connection before user callbacks see it, so DAO
        // observers can learn of table changes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrations; this schema defines no FTS
        // tables, so usually nothing is dropped.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Runs after migrations: for each table it reads the live structure with TableInfo.read and
      // compares it with the expected columns, foreign keys and indices, throwing
      // IllegalStateException with both descriptions at the first mismatch, which stops the
      // database from opening. Example: if MIGRATION_3_4 added ispinned without NOT NULL, a
      // version 3 file would still reach version 5 but fail the ChatEntity check here, since the
      // expected column has notNull true.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsChatEntity = new HashMap<String, TableInfo.Column>(5);
        // Column arguments are name, declared type, NOT NULL, and position in the primary key,
        // where 0 means outside it and 1 the first key column.
        _columnsChatEntity.put("jabberId", new TableInfo.Column("jabberId", "TEXT", true, 1));
        _columnsChatEntity.put("lastreadconfirmationsent", new TableInfo.Column("lastreadconfirmationsent", "INTEGER", false, 0));
        _columnsChatEntity.put("lastreadconfirmationreceived", new TableInfo.Column("lastreadconfirmationreceived", "INTEGER", false, 0));
        // Expected nullable, matching MIGRATION_1_2, which adds the column with a default but
        // without NOT NULL.
        _columnsChatEntity.put("notificationdismissed", new TableInfo.Column("notificationdismissed", "INTEGER", false, 0));
        _columnsChatEntity.put("ispinned", new TableInfo.Column("ispinned", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatEntity = new TableInfo("ChatEntity", _columnsChatEntity, _foreignKeysChatEntity, _indicesChatEntity);
        final TableInfo _existingChatEntity = TableInfo.read(_db, "ChatEntity");
        if (! _infoChatEntity.equals(_existingChatEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatEntity(quatezo.android.datamodel.dao.chat.ChatEntity).\n"
                  + " Expected:\n" + _infoChatEntity + "\n"
                  + " Found:\n" + _existingChatEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatPeerEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsChatPeerEntity.put("jabberId", new TableInfo.Column("jabberId", "TEXT", true, 1));
        _columnsChatPeerEntity.put("subscriptionState", new TableInfo.Column("subscriptionState", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatPeerEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatPeerEntity = new HashSet<TableInfo.Index>(1);
        // Indices are compared too, so a migrated file lacking this unique index on jabberId fails
        // the check below.
        _indicesChatPeerEntity.add(new TableInfo.Index("index_ChatPeerEntity_jabberId", true, Arrays.asList("jabberId")));
        final TableInfo _infoChatPeerEntity = new TableInfo("ChatPeerEntity", _columnsChatPeerEntity, _foreignKeysChatPeerEntity, _indicesChatPeerEntity);
        final TableInfo _existingChatPeerEntity = TableInfo.read(_db, "ChatPeerEntity");
        if (! _infoChatPeerEntity.equals(_existingChatPeerEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatPeerEntity(quatezo.android.datamodel.dao.chat.ChatPeerEntity).\n"
                  + " Expected:\n" + _infoChatPeerEntity + "\n"
                  + " Found:\n" + _existingChatPeerEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatMessageEntity = new HashMap<String, TableInfo.Column>(7);
        _columnsChatMessageEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsChatMessageEntity.put("_from", new TableInfo.Column("_from", "TEXT", false, 0));
        _columnsChatMessageEntity.put("_to", new TableInfo.Column("_to", "TEXT", false, 0));
        _columnsChatMessageEntity.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        _columnsChatMessageEntity.put("state", new TableInfo.Column("state", "TEXT", false, 0));
        _columnsChatMessageEntity.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsChatMessageEntity.put("body", new TableInfo.Column("body", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatMessageEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatMessageEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatMessageEntity = new TableInfo("ChatMessageEntity", _columnsChatMessageEntity, _foreignKeysChatMessageEntity, _indicesChatMessageEntity);
        final TableInfo _existingChatMessageEntity = TableInfo.read(_db, "ChatMessageEntity");
        if (! _infoChatMessageEntity.equals(_existingChatMessageEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatMessageEntity(quatezo.android.datamodel.dao.chat.ChatMessageEntity).\n"
                  + " Expected:\n" + _infoChatMessageEntity + "\n"
                  + " Found:\n" + _existingChatMessageEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatFileEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsChatFileEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsChatFileEntity.put("filename", new TableInfo.Column("filename", "TEXT", false, 0));
        _columnsChatFileEntity.put("key", new TableInfo.Column("key", "TEXT", false, 0));
        _columnsChatFileEntity.put("contenttype", new TableInfo.Column("contenttype", "TEXT", false, 0));
        _columnsChatFileEntity.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        _columnsChatFileEntity.put("haspreview", new TableInfo.Column("haspreview", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatFileEntity = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are parent table, ON DELETE action, ON UPDATE action, then child
        // and parent columns paired by position; here ChatFileEntity.id points to
        // ChatMessageEntity.id.
        _foreignKeysChatFileEntity.add(new TableInfo.ForeignKey("ChatMessageEntity", "CASCADE", "CASCADE", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesChatFileEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatFileEntity = new TableInfo("ChatFileEntity", _columnsChatFileEntity, _foreignKeysChatFileEntity, _indicesChatFileEntity);
        final TableInfo _existingChatFileEntity = TableInfo.read(_db, "ChatFileEntity");
        if (! _infoChatFileEntity.equals(_existingChatFileEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatFileEntity(quatezo.android.datamodel.dao.chat.ChatFileEntity).\n"
                  + " Expected:\n" + _infoChatFileEntity + "\n"
                  + " Found:\n" + _existingChatFileEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatGroupStatusEntity = new HashMap<String, TableInfo.Column>(5);
        _columnsChatGroupStatusEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsChatGroupStatusEntity.put("jid", new TableInfo.Column("jid", "TEXT", false, 0));
        _columnsChatGroupStatusEntity.put("mode", new TableInfo.Column("mode", "TEXT", false, 0));
        _columnsChatGroupStatusEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsChatGroupStatusEntity.put("nick", new TableInfo.Column("nick", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatGroupStatusEntity = new HashSet<TableInfo.ForeignKey>(1);
        // MIGRATION_2_3 created this table with the same foreign key and four columns; nick,
        // expected above as nullable text, comes from MIGRATION_4_5.
        _foreignKeysChatGroupStatusEntity.add(new TableInfo.ForeignKey("ChatMessageEntity", "CASCADE", "CASCADE", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesChatGroupStatusEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatGroupStatusEntity = new TableInfo("ChatGroupStatusEntity", _columnsChatGroupStatusEntity, _foreignKeysChatGroupStatusEntity, _indicesChatGroupStatusEntity);
        final TableInfo _existingChatGroupStatusEntity = TableInfo.read(_db, "ChatGroupStatusEntity");
        if (! _infoChatGroupStatusEntity.equals(_existingChatGroupStatusEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatGroupStatusEntity(quatezo.android.datamodel.dao.chat.ChatGroupStatusEntity).\n"
                  + " Expected:\n" + _infoChatGroupStatusEntity + "\n"
                  + " Found:\n" + _existingChatGroupStatusEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatRoomEntity = new HashMap<String, TableInfo.Column>(5);
        _columnsChatRoomEntity.put("jabberId", new TableInfo.Column("jabberId", "TEXT", true, 1));
        _columnsChatRoomEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsChatRoomEntity.put("created", new TableInfo.Column("created", "INTEGER", false, 0));
        // password and meetingid come from MIGRATION_4_5 as nullable TEXT.
        _columnsChatRoomEntity.put("password", new TableInfo.Column("password", "TEXT", false, 0));
        _columnsChatRoomEntity.put("meetingid", new TableInfo.Column("meetingid", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatRoomEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatRoomEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatRoomEntity = new TableInfo("ChatRoomEntity", _columnsChatRoomEntity, _foreignKeysChatRoomEntity, _indicesChatRoomEntity);
        final TableInfo _existingChatRoomEntity = TableInfo.read(_db, "ChatRoomEntity");
        if (! _infoChatRoomEntity.equals(_existingChatRoomEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatRoomEntity(quatezo.android.datamodel.dao.chat.ChatRoomEntity).\n"
                  + " Expected:\n" + _infoChatRoomEntity + "\n"
                  + " Found:\n" + _existingChatRoomEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatRoomMemberEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsChatRoomMemberEntity.put("room_jabberid", new TableInfo.Column("room_jabberid", "TEXT", true, 1));
        // Key positions 1 and 2 mirror PRIMARY KEY(room_jabberid, user_jabberid); swapping them
        // would fail validation against a correctly built table.
        _columnsChatRoomMemberEntity.put("user_jabberid", new TableInfo.Column("user_jabberid", "TEXT", true, 2));
        _columnsChatRoomMemberEntity.put("role", new TableInfo.Column("role", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatRoomMemberEntity = new HashSet<TableInfo.ForeignKey>(1);
        // Pairs child column room_jabberid with parent column jabberId of ChatRoomEntity.
        _foreignKeysChatRoomMemberEntity.add(new TableInfo.ForeignKey("ChatRoomEntity", "CASCADE", "CASCADE", Arrays.asList("room_jabberid"), Arrays.asList("jabberId")));
        final HashSet<TableInfo.Index> _indicesChatRoomMemberEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatRoomMemberEntity = new TableInfo("ChatRoomMemberEntity", _columnsChatRoomMemberEntity, _foreignKeysChatRoomMemberEntity, _indicesChatRoomMemberEntity);
        final TableInfo _existingChatRoomMemberEntity = TableInfo.read(_db, "ChatRoomMemberEntity");
        if (! _infoChatRoomMemberEntity.equals(_existingChatRoomMemberEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatRoomMemberEntity(quatezo.android.datamodel.dao.chat.ChatRoomMemberEntity).\n"
                  + " Expected:\n" + _infoChatRoomMemberEntity + "\n"
                  + " Found:\n" + _existingChatRoomMemberEntity);
        }
      }
    }, "157d75176395076ea4db4faea645feb3", "b8475be9fb43978ca1f376dba258efcf");
    // The helper opens the configured file name with the RoomOpenHelper as callback, so every
    // create, upgrade and open of the file goes through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqCfg = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqCfg);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps are empty and the tracker watches only the
    // seven listed names; a table left off this list would not notify observers of its changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ChatEntity","ChatPeerEntity","ChatMessageEntity","ChatFileEntity","ChatGroupStatusEntity","ChatRoomEntity","ChatRoomMemberEntity");
  }

  @Override
  public void clearAllTables() {
    // Empties all seven tables in one transaction while keeping their structure and
    // room_master_table; assertNotMainThread rejects calls from the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `ChatEntity`");
      _db.execSQL("DELETE FROM `ChatPeerEntity`");
      _db.execSQL("DELETE FROM `ChatMessageEntity`");
      _db.execSQL("DELETE FROM `ChatFileEntity`");
      _db.execSQL("DELETE FROM `ChatGroupStatusEntity`");
      _db.execSQL("DELETE FROM `ChatRoomEntity`");
      _db.execSQL("DELETE FROM `ChatRoomMemberEntity`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE throws: endTransaction rolls back unless setTransactionSuccessful
      // was reached, and older levels get foreign keys switched back on either way.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Checkpoints the write-ahead log, then VACUUMs to shrink the file only when no enclosing
      // transaction is still open, because VACUUM fails inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked locking: once the DAO exists the fast path returns it without the lock, and the
  // second null check inside the lock stops two racing threads from each building one. The getters
  // below follow the same pattern.
  @Override
  public ChatDao chatDao() {
    if (_chatDao != null) {
      return _chatDao;
    } else {
      synchronized(this) {
        if(_chatDao == null) {
          _chatDao = new ChatDao_Impl(this);
        }
        return _chatDao;
      }
    }
  }

  @Override
  public ChatPeerDao chatPeerDao() {
    if (_chatPeerDao != null) {
      return _chatPeerDao;
    } else {
      synchronized(this) {
        if(_chatPeerDao == null) {
          _chatPeerDao = new ChatPeerDao_Impl(this);
        }
        return _chatPeerDao;
      }
    }
  }

  @Override
  public ChatMessageDao chatMessageDao() {
    if (_chatMessageDao != null) {
      return _chatMessageDao;
    } else {
      synchronized(this) {
        if(_chatMessageDao == null) {
          _chatMessageDao = new ChatMessageDao_Impl(this);
        }
        return _chatMessageDao;
      }
    }
  }

  @Override
  public ChatFileDao chatFileDao() {
    if (_chatFileDao != null) {
      return _chatFileDao;
    } else {
      synchronized(this) {
        if(_chatFileDao == null) {
          _chatFileDao = new ChatFileDao_Impl(this);
        }
        return _chatFileDao;
      }
    }
  }

  @Override
  public ChatGroupStatusDao chatGroupStatusDao() {
    if (_chatGroupStatusDao != null) {
      return _chatGroupStatusDao;
    } else {
      synchronized(this) {
        if(_chatGroupStatusDao == null) {
          _chatGroupStatusDao = new ChatGroupStatusDao_Impl(this);
        }
        return _chatGroupStatusDao;
      }
    }
  }

  @Override
  public ChatRoomDao chatRoomDao() {
    if (_chatRoomDao != null) {
      return _chatRoomDao;
    } else {
      synchronized(this) {
        if(_chatRoomDao == null) {
          _chatRoomDao = new ChatRoomDao_Impl(this);
        }
        return _chatRoomDao;
      }
    }
  }

  // All getters lock on this database object, so a first call building one DAO briefly blocks
  // first calls to the others.
  @Override
  public ChatRoomMemberDao chatRoomMemberDao() {
    if (_chatRoomMemberDao != null) {
      return _chatRoomMemberDao;
    } else {
      synchronized(this) {
        if(_chatRoomMemberDao == null) {
          _chatRoomMemberDao = new ChatRoomMemberDao_Impl(this);
        }
        return _chatRoomMemberDao;
      }
    }
  }
}
