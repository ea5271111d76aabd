/*
 * Checks the chat database's schema in two ways. A fresh database opened by Data must report
 * version 5 and store a room and a group status through the model classes' write methods. A
 * version 1 file built by hand must be migrated to version 5 with its room row kept and the group
 * status table usable. Each read and write goes through offMain, so the test thread waits for it
 * to finish.
 */
package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import quatezo.android.datamodel.dao.Databases;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatGroupStatusEntity;
import quatezo.android.datamodel.dao.chat.ChatRoomEntity;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {
	private static final String ROOM = "team@conference.pbx.example";

	/** Room refuses queries on the main thread, as the app's callers know */
	private static <T> T offMain(Callable<T> work) throws Exception {
		// get blocks until the work has run and rethrows any failure inside an ExecutionException,
		// so a failing write or query fails the test.
		return Executors.newSingleThreadExecutor().submit(work).get();
	}

	@Test
	public void opensAtVersion5AndKeepsARoomAndAGroupStatus() throws Exception {
		Data.initChatDatabase();
		ChatDatabase db = Data.getChatDatabase();
		// getVersion reads the SQLite user version, which the open helper sets to the schema
		// version once its creation or migrations have run.
		assertEquals(5, db.getOpenHelper().getWritableDatabase().getVersion());

		offMain(() -> {
			new ChatRoom(ROOM, "Team").write();
			// The assertions below show the order of the arguments: "m1" is the key for
			// getByMessageId, and the fourth, fifth and seventh arguments come back as jid, mode
			// and nick.
			new ChatMessageGroupStatus("m1", ROOM, "alice@pbx.example", "bob@pbx.example", "JOINED", "Team", "Bob").write();
			return null;
		});
		List<ChatRoomEntity> rooms = offMain(() -> db.chatRoomDao().getAll());
		ChatGroupStatusEntity status = offMain(() -> db.chatGroupStatusDao().getByMessageId("m1"));

		assertEquals(1, rooms.size());
		assertEquals("Team", rooms.get(0).getName());
		assertEquals("bob@pbx.example", status.getJid());
		assertEquals("JOINED", status.getMode());
		assertEquals("Bob", status.getNick());
	}

	@Test
	public void aVersion1DatabaseIsMigratedWithItsData() throws Exception {
		// The file lives at the path the chat database is opened from, so the next
		// initChatDatabase finds an existing database instead of creating one.
		File file = RuntimeEnvironment.getApplication().getDatabasePath(Databases.CHAT_DATABASE);
		// The databases folder may not exist yet in a fresh test application, and opening the file
		// would then fail.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE `ChatEntity` (`jabberId` TEXT NOT NULL, `lastreadconfirmationsent` INTEGER, `lastreadconfirmationreceived` INTEGER, PRIMARY KEY(`jabberId`))");
		old.execSQL("CREATE TABLE `ChatPeerEntity` (`jabberId` TEXT NOT NULL, `subscriptionState` TEXT, PRIMARY KEY(`jabberId`))");
		old.execSQL("CREATE UNIQUE INDEX `index_ChatPeerEntity_jabberId` ON `ChatPeerEntity` (`jabberId`)");
		old.execSQL("CREATE TABLE `ChatMessageEntity` (`id` TEXT NOT NULL, `_from` TEXT, `_to` TEXT, `timestamp` INTEGER, `state` TEXT, `type` TEXT, `body` TEXT, PRIMARY KEY(`id`))");
		old.execSQL("CREATE TABLE `ChatFileEntity` (`id` TEXT NOT NULL, `filename` TEXT, `key` TEXT, `contenttype` TEXT, `size` INTEGER NOT NULL, `haspreview` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `ChatMessageEntity`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
		old.execSQL("CREATE TABLE `ChatRoomEntity` (`jabberId` TEXT NOT NULL, `name` TEXT, `created` INTEGER, PRIMARY KEY(`jabberId`))");
		old.execSQL("CREATE TABLE `ChatRoomMemberEntity` (`room_jabberid` TEXT NOT NULL, `user_jabberid` TEXT NOT NULL, `role` TEXT NOT NULL, PRIMARY KEY(`room_jabberid`, `user_jabberid`), FOREIGN KEY(`room_jabberid`) REFERENCES `ChatRoomEntity`(`jabberId`) ON UPDATE CASCADE ON DELETE CASCADE )");
		// The one row that must survive the migration; the check after reopening reads its name
		// back.
		old.execSQL("INSERT INTO ChatRoomEntity (jabberId, name, created) VALUES (?, ?, ?)", new Object[] {ROOM, "Team", 0});
		// A user version of 1 makes the open helper run every migration from 1 up to 5 instead of
		// the create path.
		old.setVersion(1);
		old.close();

		Data.initChatDatabase();
		ChatDatabase db = Data.getChatDatabase();
		assertEquals(5, db.getOpenHelper().getWritableDatabase().getVersion());
		assertEquals("Team", offMain(() -> db.chatRoomDao().getAll()).get(0).getName());
		offMain(() -> {
			// The version 1 schema has no group status table, so this write and the read below
			// pass only if the migrations added it.
			new ChatMessageGroupStatus("m1", ROOM, "alice@pbx.example", "bob@pbx.example", "JOINED", "Team", "Bob").write();
			return null;
		});
		assertEquals("Bob", offMain(() -> db.chatGroupStatusDao().getByMessageId("m1")).getNick());
	}
}
