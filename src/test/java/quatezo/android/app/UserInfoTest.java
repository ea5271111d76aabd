/*
 * Checks that UserInfo and ServerInfo values persist across a simulated process restart. Values
 * are set and persisted, then restart() clears memory and reads storage again. The getters must
 * then return what was set, including a password stored unencoded.
 */
package quatezo.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.datamodel.CallLogs;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
	/** what a new process does: nothing in memory, then the stored values read */
	private static void restart() {
		// Memory is cleared first, so anything the getters return afterwards must come from
		// storage.
		UserInfo.clearUserInfo();
		ServerInfo.clearServerInfo();
		// Runs before read(), so stored values are migrated before they are loaded.
		UserInfo.migrateSec();
		UserInfo.read();
		ServerInfo.read();
	}

	@After
	public void forget() {
		UserInfo.clearUserInfo();
		ServerInfo.clearServerInfo();
	}

	@Test
	public void userAndServerAreKeptAcrossARestart() {
		UserInfo.setUsername("alice");
		// The non-ASCII character checks that the stored form keeps every character.
		UserInfo.setPassword("pässword");
		UserInfo.setPresenceNote("in a meeting");
		ServerInfo.setServerUri("127.0.0.1:8443");
		ServerInfo.setFeatures(new String[] {"VOIP"});
		ServerInfo.setFirstAttach(false);
		UserInfo.makePersistant();
		ServerInfo.makePersistant();
		restart();

		assertEquals("alice", UserInfo.getUsername());
		assertEquals("pässword", UserInfo.getPassword());
		assertEquals("in a meeting", UserInfo.getPresenceNote());
		assertEquals("127.0.0.1:8443", ServerInfo.getServerUri());
		assertArrayEquals(new String[] {"VOIP"}, ServerInfo.getFeatures());
		assertFalse(ServerInfo.isFirstAttach());
		// Counts on the values restored above being enough for an attach.
		assertTrue(UserInfo.canAttach());
	}

	@Test
	public void storedValuesComeBackAsTheyWereSet() {
		UserInfo.setCallLogFilter(CallLogs.FILTER_QUEUE);
		UserInfo.makePersistant();
		// a password that an older version stored as it was, not encoded
		MobileClientApp.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("password", "secret!").commit();
		// The raw value is written after makePersistant, so it replaces the password just stored.
		restart();

		assertEquals(CallLogs.FILTER_QUEUE, UserInfo.getCallLogFilter());
		// The unencoded value has to come back unchanged after migration and read.
		assertEquals("secret!", UserInfo.getPassword());
	}
}
