/*
 * Exercises LoginActivity against a local PbxServer: password login, wrong and empty passwords,
 * locked and unlicensed accounts, and dialog cleanup when the screen is destroyed. It also covers
 * OAuth token handling, the browser redirect, and QR-code login. Each test builds a fresh
 * LoginActivity and server. Helpers type into fields and click, then poll with waitFor until a
 * dialog, toast, visible field or started activity appears. The teardown leaves the app, waits for
 * a VoIP engine if this test started a new monitor thread, then stops the call module and the
 * server.
 */
package quatezo.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import pbx.PbxServer;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.WelcomeScreen;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.MainScreen;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.voip.VoipEngine;
import quatezo.android.voip.VoipUtility;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private PbxServer pbx;
	/**
	 * Kept so a test can take the screen through its later lifecycle states.
	 */
	private ActivityController<LoginActivity> screen;
	private LoginActivity login;
	/** the VoIP monitor threads that earlier tests left */
	private long monitorThreads;

	@Before
	public void startPbx() throws Exception {
		// Counted before the test, so the teardown can tell whether this test added a monitor
		// thread.
		monitorThreads = monitorThreads();
		pbx = new PbxServer(new File("stubs/pbx/seed.xml")).start(0);
		// Window focus is granted as well as setup, so the screen behaves as if it were in front.
		screen = Robolectric.buildActivity(LoginActivity.class).setup().windowFocusChanged(true);
		login = screen.get();
	}

	@After
	public void stopPbx() throws Exception {
		MainScreen.leaveTheApp();
		// a login that got through may start the VoIP monitor on a thread of its own: it is let build the engine
		// with this test's app (else a later test's engine could be left half built), and the engine goes with the test
		if (monitorThreads() > monitorThreads)
			assertNotNull(waitFor(() -> VoipEngine.getInstance()));
		// Runs after the wait above, so the engine this test built is stopped with it.
		VoipUtility.getVoipUtility().stopCallModule();
		pbx.stop();
	}

	private static long monitorThreads() {
		// Counts live threads named "voip_monitor_online".
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("voip_monitor_online")).count();
	}

	/**
	 * Same polling as in SessionTest: up to 200 rounds of 50 ms looper time plus 50 ms sleep,
	 * returning the first non-null value or null.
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

	private EditText field(int id) {
		return login.findViewById(id);
	}

	/** enters the server and the user; Next shows the password field unless the user signs in with OAuth */
	private void enterServerAndUser(String user) {
		// The server page comes first; one second of looper time lets the user page appear before
		// the username is typed.
		field(R.id.server_edittext).setText(pbx.getAddress());
		login.findViewById(R.id.continue_button).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		field(R.id.username_edittext).setText(user);
		login.findViewById(R.id.next_button).performClick();
	}

	private void logIn(String user, String password) throws Exception {
		field(R.id.username_edittext).setText(user);
		EditText field = field(R.id.password_edittext);
		// Waits for the password field to show; the result is not checked, so the test goes on
		// after a timeout either way.
		waitFor(() -> field.getVisibility() == View.VISIBLE ? true : null);
		field.setText(password);
		login.findViewById(R.id.next_button).performClick();
	}

	private static Intent started(Activity activity) throws Exception {
		// Fails at once if the activity never started an intent within the polling rounds.
		Intent next = waitFor(() -> Shadows.shadowOf(activity).getNextStartedActivity());
		assertNotNull(next);
		return next;
	}

	/**
	 * True once the newest dialog is showing with exactly this message text, and false when
	 * polling ends without that.
	 */
	private boolean alertShows(int message) throws Exception {
		String text = login.getString(message);
		return waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// A missing or hidden dialog gives null, so polling continues.
			TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
			return m != null && text.equals(m.getText().toString()) ? true : null;
		}) != null;
	}

	private boolean toastShows(int message) throws Exception {
		String text = login.getString(message);
		// Compares against the text of the latest toast only; an earlier toast with the same text
		// does not count.
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? true : null) != null;
	}

	@Test
	public void logInReachesTheMainScreen() throws Exception {
		enterServerAndUser("alice");
		logIn("alice", "alice-pw");
		assertEquals(MainPhoneActivity.class.getName(), started(login).getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsTheAlertAndClearsThePassword() throws Exception {
		enterServerAndUser("alice");
		logIn("alice", "wrong");
		assertTrue(alertShows(R.string.login_authentication_failed));
		// Both the stored password and the field must be empty after the failed attempt.
		assertEquals("", UserInfo.getPassword());
		assertEquals("", field(R.id.password_edittext).getText().toString());
	}

	@Test
	public void emptyPasswordIsRefused() throws Exception {
		enterServerAndUser("alice");
		logIn("alice", "");
		assertTrue(toastShows(R.string.login_required_field_empty));
		// An empty password must not start an attach at all.
		assertFalse(MobileClientApp.getAppStateMachine().isAttachedOrPending());
	}

	@Test
	public void lockedAccountAndMissingLicenceShowTheirMessages() throws Exception {
		enterServerAndUser("carol");
		logIn("carol", "carol-pw");
		assertTrue(toastShows(R.string.login_web_account_locked));
		// a failed attach leaves none pending, so the next login is not dropped
		logIn("dave", "dave-pw");
		assertTrue(alertShows(R.string.feature_warning_text));
	}

	@Test
	public void theSigningDialogGoesWithTheScreenLeftWhileItShows() throws Exception {
		enterServerAndUser("alice");
		logIn("alice", "alice-pw");
		// The first dialog to appear after Next is taken to be the signing-in dialog.
		Dialog signing = waitFor(() -> ShadowDialog.getLatestDialog());
		assertTrue(signing.isShowing());
		// the home key, then the system ends the screen
		screen.pause().stop().destroy();
		// Destroying the activity must also dismiss the dialog it owned.
		assertFalse(signing.isShowing());
	}

	@Test
	public void aTokenAnswerWithoutTheTokensIsNoSignIn() throws Exception {
		// Reaches the PBX's embedded HttpServer through reflection and adds a token endpoint. Its
		// answer has a status of 200 but carries only token_type.
		ReflectionHelpers.<HttpServer>getField(pbx, "http").createContext("/c5oidc/oauth/token", ex -> {
			byte[] body = "{\"token_type\":\"Bearer\"}".getBytes();
			// The length is given up front, so the body is sent with a fixed length.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		OAuth2.getInstance().setHost(pbx.getAddress());
		// A one-element array lets the callback set the result. It stays null until the callback
		// runs, which is what waitFor polls on.
		Boolean[] signedIn = new Boolean[1];
		OAuth2.getInstance().requestToken("a-code", ok -> signedIn[0] = ok);
		assertEquals(Boolean.FALSE, waitFor(() -> signedIn[0]));
	}

	@Test
	public void oauthRedirectLogsIn() throws Exception {
		enterServerAndUser("erin");
		// For this user, Next opens a VIEW intent to the sign-in page instead of showing the
		// password field.
		Intent tab = started(login);
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		// the browser: the user signs in on the sign-in page, which redirects to the app
		HttpURLConnection connection = (HttpURLConnection) new URL(tab.getDataString() + "&password=erin-pw").openConnection();
		// Redirects are not followed, so the Location header still holds the app's redirect URI
		// that a browser would hand over.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		Uri redirect = Uri.parse(connection.getHeaderField("Location"));
		// The redirect reaches the app as a VIEW intent to WelcomeScreen, as a browser would
		// deliver it.
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class,
				new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
		assertEquals(MainPhoneActivity.class.getName(), started(welcome).getComponent().getClassName());
		// no password is stored: the PBX took the token
		assertEquals("", UserInfo.getPassword());
		// The account must read as online on the PBX, confirming the token login there.
		assertEquals("true", PbxServer.text(pbx.account("erin"), "online"));
	}

	@Test
	public void qrCodeLogsIn() throws Exception {
		// Camera permission is granted up front so the scan button opens the scanner directly.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		login.findViewById(R.id.scan_view).performClick();
		Intent scan = Shadows.shadowOf(login).getNextStartedActivity();
		QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class, scan).setup().get();
		// The scanner view is expected as the first child of the content frame.
		ZXingScannerView camera = (ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		int size = 240;
		// The encoded link carries server, user and password.
		BitMatrix qr = new QRCodeWriter().encode("mcapp://" + pbx.getAddress() + "/login?user=alice&password=alice-pw",
				BarcodeFormat.QR_CODE, size, size);
		// An NV21 frame has one luma byte per pixel and half as many chroma bytes: 240 × 240 =
		// 57,600 luma, 86,400 in all.
		byte[] nv21 = new byte[size * size * 3 / 2];
		for (int i = 0; i < nv21.length; i++)
			nv21[i] = i < size * size && qr.get(i % size, i / size) ? 0 : (byte) (i < size * size ? 255 : 128);
		// The frame is fed directly to the view, which must report it as handled.
		assertTrue(camera.onPreviewFrame(nv21, size, size));
		ShadowLooper.idleMainLooper();
		// Hands the scanner's result code and intent back to the login screen as its activity
		// result.
		Shadows.shadowOf(login).receiveResult(scan, Shadows.shadowOf(scanner).getResultCode(),
				Shadows.shadowOf(scanner).getResultIntent());
		// the code fills server, user and password; the password field then shows for Next
		EditText password = field(R.id.password_edittext);
		waitFor(() -> password.getVisibility() == View.VISIBLE ? true : null);
		assertEquals("alice-pw", password.getText().toString());
		login.findViewById(R.id.next_button).performClick();
		assertEquals(MainPhoneActivity.class.getName(), started(login).getComponent().getClassName());
	}
}
