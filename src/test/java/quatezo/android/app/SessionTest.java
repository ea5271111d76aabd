/*
 * Runs the app against a local PbxServer with a user and server already stored, so each test
 * starts where a restart after a login lands. The setup stores the credentials and the server
 * address, builds WelcomeScreen, and waits for the activity it starts. The tests then check the
 * attach state held by MobileClientApp's state machine and the "online" flag on alice's PBX
 * account. They cover sign-out, a network drop and return, and encryption settings that are pushed
 * to the PBX. The teardown leaves the app and stops the server.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import pbx.PbxServer;
import quatezo.android.app.necxtcom.R;
import quatezo.android.auth.LoginActivity;
import quatezo.android.contacts.MainScreen;
import quatezo.android.navigation.MainPhoneActivity;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * Started fresh before each test from the seed file, and stopped after it.
	 */
	private PbxServer pbx;
	/**
	 * The intent WelcomeScreen started during setup; tests check its target or use it to build
	 * MainPhoneActivity.
	 */
	private Intent main;

	/**
	 * Polls up to 200 times, each time running 50 ms of main-looper time and then sleeping 50 ms
	 * of real time, so background work can finish. It returns the first non-null value the
	 * supplier gives, or null once all rounds are used. Callers wait on a condition by returning
	 * null until it holds.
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

	/** a restart after a login: the stored user attaches from the launcher, without the login screen */
	@Before
	public void restartWithStoredUser() throws Exception {
		// Paired with MainScreen.leaveTheApp in the teardown.
		MainScreen.startLoggedOut();
		pbx = new PbxServer(new File("stubs/pbx/seed.xml")).start(0);
		UserInfo.setUsername("alice");
		UserInfo.setPassword("alice-pw");
		// Credentials are persisted before WelcomeScreen is built, so it reads them as a returning
		// user would.
		UserInfo.makePersistant();
		ServerInfo.setServerUri(pbx.getAddress());
		// Marks the server as attached before, which, with the stored user, lets the launcher skip
		// the login screen.
		ServerInfo.setFirstAttach(false);
		ServerInfo.makePersistant();
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		// WelcomeScreen starts the next activity asynchronously, so the test polls for it.
		main = waitFor(() -> Shadows.shadowOf(welcome).getNextStartedActivity());
		assertNotNull(main);
	}

	@After
	public void stopPbx() {
		MainScreen.leaveTheApp();
		pbx.stop();
	}

	/**
	 * Reads alice's "online" field from the PBX's own account data, not from the app.
	 */
	private String online() {
		return PbxServer.text(pbx.account("alice"), "online");
	}

	@Test
	public void restartAttachesWithoutTheLoginScreen() {
		assertEquals(MainPhoneActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(AppStateMachine.State.ATTACHED, MobileClientApp.getAppStateMachine().getState());
		assertEquals("true", online());
	}

	@Test
	public void signOutDetachesAndShowsTheLoginScreen() throws Exception {
		MainPhoneActivity activity = Robolectric.buildActivity(MainPhoneActivity.class, main).setup().get();
		NavigationView drawer = activity.findViewById(R.id.nav_view);
		// Triggers the drawer's logout entry as if it had been tapped.
		drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
		Intent login = waitFor(() -> Shadows.shadowOf(activity).getNextStartedActivity());
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(AppStateMachine.State.WAITING_FOR_LOGIN, MobileClientApp.getAppStateMachine().getState());
		// The PBX flag can lag the state change, so the supplier returns null until it reads
		// "false". A timeout yields null and the assertion fails.
		assertEquals("false", waitFor(() -> online().equals("false") ? online() : null));
	}

	/**
	 * Sets the active network to connected or disconnected Wi-Fi, then broadcasts the connectivity
	 * change and runs the main looper so receivers have handled it before the caller asserts.
	 */
	private void network(boolean up) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void networkDownAndUpGoesOfflineAndAttachesAgain() {
		network(false);
		assertEquals(AppStateMachine.State.OFFLINE_MODE, MobileClientApp.getAppStateMachine().getState());
		network(true);
		assertEquals(AppStateMachine.State.ATTACHED, MobileClientApp.getAppStateMachine().getState());
	}

	@Test
	public void encryptionSettingsReachThePbx() throws Exception {
		// Turns encryption on through the app interface; the PBX settings are then expected to
		// change.
		ModuleManager.getModuleManager().getAppInterface().enableEncription(true);
		assertEquals("MANDATORY", waitFor(() -> {
			String srtp = PbxServer.text(PbxServer.child(pbx.account("alice"), "settings"), "srtp");
			// An empty srtp value means the settings have not arrived yet, so it is mapped to null
			// and polling goes on.
			return srtp.isEmpty() ? null : srtp;
		}));
		// Read without waiting, once srtp has shown up.
		assertEquals("true", PbxServer.text(PbxServer.child(pbx.account("alice"), "settings"), "tls"));
	}
}
