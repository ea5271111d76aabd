/*
 * Sets up a manual start rather than checking anything. It starts the stub PBX from its seed file,
 * an XMPP server tied to it, and an in-memory LDAP directory loaded from an LDIF file. The
 * directory URL goes into the PBX configuration. Then it prints login data and accounts, launches
 * the launcher activity under Robolectric, and follows the activities it starts. It prints every
 * screen's visible text, saves a PNG of the last screen, and stops the three servers.
 */
package quatezo.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import pbx.PbxServer;
import quatezo.android.im.ProsodyServer;
import quatezo.android.app.WelcomeScreen;

/**
 * The start: does the host's part (the servers from stubs/, the device running the launcher
 * activity) and shows what is on screen. Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		File seed = new File("stubs/pbx/seed.xml");
		PbxServer pbx = new PbxServer(seed).start(0);
		ProsodyServer xmpp = ProsodyServer.start(pbx);
		InMemoryDirectoryServerConfig ldapConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 on loopback picks a free port, and the real one is read back through
		// getListenPort.
		ldapConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(ldapConfig);
		ldap.importFromLDIF(true, "stubs/ldap/directory.ldif");
		ldap.startListening();
		String directory = "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=com";
		// Stores the directory URL as ldapUrl text in the PBX server element, after the listener
		// has its port.
		PbxServer.setText(pbx.server(), "ldapUrl", directory);

		System.out.println("Server to enter at login: " + pbx.getAddress());
		System.out.println("Chat (XMPP, prosody): 127.0.0.1:" + xmpp.port);
		System.out.println("Directory (LDAP, stubs/ldap/directory.ldif): " + directory);
		System.out.println("Users (" + seed + "):");
		// Each seeded account is listed with its password and its locked, licensed and OAuth
		// markers.
		for (Element a : pbx.accounts())
			System.out.println("  " + a.getAttribute("name") + " / " + a.getAttribute("password")
					+ (a.hasAttribute("locked") ? "  locked" : "")
					+ (a.hasAttribute("licensed") ? "  licensed=" + a.getAttribute("licensed") : "")
					+ (a.hasAttribute("oauth") ? "  sign-in through the browser (OAuth2)" : ""));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Started with a MAIN/LAUNCHER intent, like a tap on the app icon.
		Activity top = show(Robolectric.buildActivity(WelcomeScreen.class, launch).setup().get());
		// the device: runs the main looper and opens every activity that the one on top starts
		for (int i = 0; i < 10; i++) {
			// Each of the 10 rounds idles the main looper for 500 ms, about 5 s of simulated time
			// in all, and follows at most one started activity. An activity started later by an
			// earlier top is not picked up.
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			Intent next = Shadows.shadowOf(top).getNextStartedActivity();
			if (next != null)
				top = show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get());
		}

		View screen = top.getWindow().getDecorView();
		// The bitmap takes the decor view's size, and the NATIVE graphics mode is what lets draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		// Creates the output directory if it isn't there yet.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: " + png);
		pbx.stop();
		xmpp.stop();
		ldap.shutDown(true);
	}

	private static Activity show(Activity activity) {
		System.out.println("On screen (" + activity.getClass().getSimpleName() + "):");
		print(activity.getWindow().getDecorView());
		return activity;
	}

	private static void print(View v) {
		// Hidden views and everything under them are skipped. A TextView prints its text, or its
		// hint in brackets when the text is empty.
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView textView = (TextView) v;
			if (textView.getText().length() > 0)
				System.out.println("  " + textView.getText());
			else if (textView.getHint() != null && textView.getHint().length() > 0)
				System.out.println("  [" + textView.getHint() + "]");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
