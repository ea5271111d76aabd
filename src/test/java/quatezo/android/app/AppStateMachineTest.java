/*
 * Drives AppStateMachine with events and checks the states it passes through. A freshly built
 * machine ignores events before it has started, and the shared machine refuses to attach without
 * credentials. A locked account refused by the local stub PBX leaves the machine free for the next
 * attach. After each test the user and server settings are cleared, so the shared machine's checks
 * don't see earlier credentials.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import pbx.PbxServer;
import quatezo.android.app.AppStateMachine.Event;
import quatezo.android.app.AppStateMachine.State;

@RunWith(RobolectricTestRunner.class)
public class AppStateMachineTest {
	/**
	 * Runs up to 1200 rounds of idling the main looper and sleeping 50 ms, about 60 s. Idling lets
	 * main-thread work posted by the attach run under Robolectric, and the check is made once more
	 * at the end.
	 */
	static boolean waitFor(BooleanSupplier what) throws InterruptedException {
		for (int i = 0; i < 1200 && !what.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		return what.getAsBoolean();
	}

	@After
	public void forget() {
		UserInfo.clearUserInfo();
		ServerInfo.clearServerInfo();
	}

	@Test
	public void eventsDriveTheStates() {
		ServerInfo.setServerUri("127.0.0.1:8443");
		UserInfo.setUsername("alice");
		UserInfo.setPassword("alice-pw");
		AppStateMachine asm = MobileClientApp.getAppStateMachine();
		assertEquals(State.INITIALIZED, asm.getState());
		asm.sendEvent(Event.LOGIN_REQUIRED);
		assertEquals(State.WAITING_FOR_LOGIN, asm.getState());
		// Needs both events, quick attach and network, before ATTACHED_QUICK is reached.
		asm.sendEvent(Event.ATTACH_QUICK_DONE);
		asm.sendEvent(Event.NETWORK_CONNECTED);
		assertEquals(State.ATTACHED_QUICK, asm.getState());
		asm.sendEvent(Event.ATTACH_DONE);
		assertEquals(State.ATTACHED, asm.getState());
		// Losing the network goes to OFFLINE_MODE, and getting it back returns to ATTACHED.
		asm.sendEvent(Event.NETWORK_DISCONNECTED);
		assertEquals(State.OFFLINE_MODE, asm.getState());
		asm.sendEvent(Event.NETWORK_CONNECTED);
		assertEquals(State.ATTACHED, asm.getState());
		asm.sendEvent(Event.LOGOUT);
		assertEquals(State.WAITING_FOR_LOGIN, asm.getState());
		assertFalse(asm.isAttached());
	}

	@Test
	public void eventsTheStateDoesNotAllowAreIgnored() {
		// A new machine stays in NONE whatever event comes.
		AppStateMachine fresh = new AppStateMachine();
		fresh.sendEvent(Event.LOGIN_REQUIRED);
		fresh.sendEvent(Event.ATTACH_FAILED);
		assertEquals(State.NONE, fresh.getState());

		UserInfo.clearUserInfo();
		ServerInfo.clearServerInfo();
		AppStateMachine asm = MobileClientApp.getAppStateMachine();
		asm.sendEvent(Event.APP_STARTED);
		asm.sendEvent(Event.ATTACH_REQUIRED);	// no credentials: no attach
		assertEquals(State.INITIALIZED, asm.getState());
		assertFalse(asm.isAttachPending());
		asm.sendEvent(Event.NETWORK_CONNECTED);	// no credentials: login
		assertEquals(State.WAITING_FOR_LOGIN, asm.getState());
	}

	@Test
	public void aRefusedAttachLetsTheNextOneRun() throws Exception {
		PbxServer pbx = new PbxServer(new File("stubs/pbx/seed.xml")).start(0);
		try {
			ServerInfo.setServerUri(pbx.getAddress());
			UserInfo.setUsername("carol");	// locked
			UserInfo.setPassword("carol-pw");
			AppStateMachine asm = MobileClientApp.getAppStateMachine();
			asm.sendEvent(Event.ATTACH_REQUIRED);
			// Waits until the attach result is 4, the value expected for the locked account, and
			// then checks that nothing is left pending.
			assertTrue(waitFor(() -> asm.getAttachResult() == 4));
			assertEquals(State.INITIALIZED, asm.getState());
			assertFalse(asm.isAttachPending());

			UserInfo.setUsername("alice");
			UserInfo.setPassword("alice-pw");
			asm.sendEvent(Event.ATTACH_REQUIRED);
			// With valid credentials, the same machine reaches ATTACHED after the refused attach.
			assertTrue(waitFor(() -> asm.getState() == State.ATTACHED));
		} finally {
			pbx.stop();
		}
	}
}
