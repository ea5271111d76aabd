/*
 * Checks that settings survive a process restart. They are saved, the in-memory copies are
 * cleared, and an application object is then built and started the way the platform does it. The
 * user and server settings must be read back, the state machine must be INITIALIZED and the PAL
 * service must be set.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MobileClientAppTest {
	@After
	public void forget() {
		UserInfo.clearUserInfo();
		ServerInfo.clearServerInfo();
	}

	@Test
	public void processStartReadsTheSettingsAndInitialisesTheStateMachine() {
		UserInfo.setUsername("alice");
		UserInfo.setPassword("alice-pw");
		UserInfo.makePersistant();
		ServerInfo.setServerUri("127.0.0.1:8443");
		ServerInfo.makePersistant();
		UserInfo.clearUserInfo();
		ServerInfo.clearServerInfo();

		// a new process: the platform creates the application and calls onCreate
		MobileClientApp app = new MobileClientApp();
		// The hidden attach call gives the application its base context, which onCreate needs to
		// read the saved settings.
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();

		assertEquals("alice", UserInfo.getUsername());
		assertEquals("alice-pw", UserInfo.getPassword());
		assertEquals("127.0.0.1:8443", ServerInfo.getServerUri());
		assertEquals(AppStateMachine.State.INITIALIZED, MobileClientApp.getAppStateMachine().getState());
		assertNotNull(MobileClientApp.sPalService);
	}
}
