/*
 * checks that a client-data value stored through the PAL service can be read back. Before each
 * test the app starts logged out, signs in to a fresh stub PBX and is attached. The test then
 * chains a store and a query through listener callbacks, pumping the main looper until the queried
 * value arrives.
 */
package quatezo.android.service;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import pbx.PbxServer;
import quatezo.android.app.AppStateMachine;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.contacts.MainScreen;

@RunWith(RobolectricTestRunner.class)
public class PalServiceTest {
	private PbxServer pbx;

	/**
	 * polls what up to 200 times; each round runs the main looper for 50 ms of its clock, then
	 * sleeps 50 ms of real time. It returns the first non-null value, or null after about 10 s.
	 */
	static <T> T waitFor(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			T t = what.get();
			if (t != null)
				return t;
			Thread.sleep(50);
		}
		return null;
	}

	@Before
	public void attach() throws Exception {
		MainScreen.startLoggedOut();
		pbx = new PbxServer(new File("stubs/pbx/seed.xml")).start(0);
		UserInfo.setUsername("alice");
		UserInfo.setPassword("alice-pw");
		ServerInfo.setServerUri(pbx.getAddress());
		AppStateMachine asm = MobileClientApp.getAppStateMachine();
		asm.sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
		// false is turned into null because waitFor counts only null as not ready; the result is
		// not asserted here.
		waitFor(() -> asm.isAttached() ? true : null);
	}

	@After
	public void stopPbx() {
		pbx.stop();
	}

	@Test
	public void clientDataIsStoredAndQueried() throws Exception {
		AtomicReference<String> value = new AtomicReference<>();
		// the query is sent only from inside the store's callback, so it reads after the store was
		// answered; value stays null until the query's answer comes.
		MobileClientApp.sPalService.storeClientData("all.chats.pinned", "a;b", new PalServiceListener() {
			@Override
			public void onStoreClientDataResponse(ResponseData stored) {
				MobileClientApp.sPalService.queryClientData("all.chats.pinned", new PalServiceListener() {
					@Override
					public void onQueryClientDataResponse(ResponseData response) {
						value.set(response.getValue("kvpairs.kvpair.value"));
					}
				});
			}
		});
		assertEquals("a;b", waitFor(value::get));
	}
}
