/*
 * checks two settings on the hidden settings screen of the helper activity. Choosing debug logging
 * must later show debug lines in the PAL log file once the app attaches. The encryption switch
 * must turn TLS and mandatory SRTP on in the stub PBX account. Each test starts logged out against
 * a fresh stub PBX and leaves the app afterwards.
 */
package quatezo.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import org.w3c.dom.Element;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import pbx.PbxServer;
import quatezo.android.app.AppStateMachine;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.auth.LoginActivity;
import quatezo.android.contacts.MainScreen;
import quatezo.android.navigation.HelperActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {
	private PbxServer pbx;

	@Before
	public void startPbx() throws Exception {
		MainScreen.startLoggedOut();
		pbx = new PbxServer(new File("stubs/pbx/seed.xml")).start(0);
	}

	@After
	public void stopPbx() {
		MainScreen.leaveTheApp();
		pbx.stop();
	}

	/**
	 * depth-first search of the view tree for the first TextView whose whole text equals the given
	 * string; it returns null when none matches, so a changed label turns the caller's click into
	 * a null pointer failure.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void debugLoggingChosenOnTheHiddenScreenWritesThePalLogAtDebugLevel() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View version = login.findViewById(R.id.version_textview);
		// three clicks on the version view are what starts the helper activity in this test.
		for (int i = 0; i < 3; i++)
			version.performClick();
		// two seconds of looper time let any delayed start run before the started intent is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent helper = shadowOf(login).getNextStartedActivity();
		// the helper gets fragment extra 13; the encryption test opens the same screen directly
		// with that value.
		assertEquals(13, helper.getIntExtra("fragment", 0));
		HelperActivity settings = Robolectric.buildActivity(HelperActivity.class, helper).setup().get();
		// the debug option is found by its localised label from the app's strings.
		findText(settings.getWindow().getDecorView(), login.getString(R.string.logging_level_debug)).performClick();
		// the choice must be stored at once, before any attach.
		assertEquals(SettingsView.LOG_LEVEL_DEBUG, SettingsView.getLoggingLevel());

		// the PAL's next work is logged at debug level into its file
		attach();
		// the whole PAL log is read after attaching; a PalHttpClient line at level D proves the
		// chosen level reached the PAL's logger.
		String log = new String(Files.readAllBytes(new File(ClientLog.getLoggingDirFile(), "pal.log").toPath()), "UTF-8");
		assertTrue(log, log.contains(" D Http: PalHttpClient"));
	}

	@Test
	public void encryptionSwitchTurnsOnTlsAndSrtpAtThePbx() throws Exception {
		attach();
		HelperActivity settings = Robolectric.buildActivity(HelperActivity.class, new Intent().putExtra("fragment", 13)).setup().get();
		findText(settings.getWindow().getDecorView(), settings.getString(R.string.settings_encryption)).performClick();
		Element pbxSettings = PbxServer.child(pbx.account("alice"), "settings");
		// polls the account settings for up to about 10 s until srtp reads MANDATORY; tls is
		// asserted only after that, on the same state.
		for (int i = 0; i < 200 && !PbxServer.text(pbxSettings, "srtp").equals("MANDATORY"); i++)
			Thread.sleep(50);
		assertEquals("true", PbxServer.text(pbxSettings, "tls"));
		assertEquals("MANDATORY", PbxServer.text(pbxSettings, "srtp"));
	}

	/**
	 * unlike the attach helpers in the service tests, it asserts nothing; it sets the credentials,
	 * pumps the looper and sleeps until attached or about 10 s pass.
	 */
	private void attach() throws InterruptedException {
		UserInfo.setUsername("alice");
		UserInfo.setPassword("alice-pw");
		ServerInfo.setServerUri(pbx.getAddress());
		MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
		for (int i = 0; i < 200 && !MobileClientApp.getAppStateMachine().isAttached(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}
