/*
 * Builds and holds the app's single Room chat database. getInstance lazily creates the Databases
 * object, whose constructor calls create. create builds a ChatDatabase from the application
 * context with four stepwise migrations and stores it in a static field that getChatDatabase
 * returns. getChatDatabase therefore yields null until getInstance or create has run, and each
 * further create call swaps in a fresh database object.
 */
package quatezo.android.datamodel.dao;

import android.content.Context;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.datamodel.dao.chat.ChatDatabase;

public class Databases {
    public static final String CHAT_DATABASE = "chat.db";
    private static Databases ourInstance;
    private static ChatDatabase sChatDatabase;

    /**
     * Each migration lifts the schema by one version and Room chains them, so a version 2 file
     * runs 2 to 3, 3 to 4 and 4 to 5 in that order.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL(
                    "ALTER TABLE 'ChatEntity' ADD COLUMN 'notificationdismissed' INTEGER DEFAULT 0");
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Create the new table
            database.execSQL(
                    "CREATE TABLE 'ChatGroupStatusEntity' ('id' TEXT NOT NULL, 'jid' TEXT, 'mode' TEXT, 'name' TEXT, PRIMARY KEY('id'), FOREIGN KEY('id') REFERENCES 'ChatMessageEntity'('id') ON UPDATE CASCADE ON DELETE CASCADE );\n");
        }
    };

    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL(
                    "ALTER TABLE 'ChatEntity' ADD COLUMN 'ispinned' INTEGER NOT NULL DEFAULT 0");
        }
    };

    static final Migration MIGRATION_4_5 = new Migration(4,5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE 'ChatRoomEntity' ADD COLUMN 'password' TEXT DEFAULT null");
            database.execSQL("ALTER TABLE 'ChatRoomEntity' ADD COLUMN 'meetingid' TEXT DEFAULT null");
            database.execSQL("ALTER TABLE 'ChatGroupStatusEntity' ADD COLUMN 'nick' TEXT DEFAULT null");
        }
    };

    /**
     * The first call builds the instance and, through the constructor, the database; later calls
     * return the same object.
     */
    public static Databases getInstance() {
        if (ourInstance == null) {
            ourInstance = new Databases();
        }
        return ourInstance;
    }

    private Databases() {
        create();
    }

    public static ChatDatabase getChatDatabase() {
        return sChatDatabase;
    }

    public static void create() {
        Context context = MobileClientApp.getInstance().getApplicationContext();
        // When no chain of registered migrations reaches the current version,
        // fallbackToDestructiveMigration makes Room drop and recreate the tables, losing stored
        // chats, instead of throwing.
        sChatDatabase = Room.databaseBuilder(context,
                ChatDatabase.class, CHAT_DATABASE)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .fallbackToDestructiveMigration()
                .build();

        ClientLog.i("bla", "dir="+MobileClientApp.getInstance().getDatabasePath(CHAT_DATABASE).getAbsolutePath());
    }

}
