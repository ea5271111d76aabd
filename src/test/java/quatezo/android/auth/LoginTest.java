package quatezo.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.Supplier;

import pbx.PbxServer;
import quatezo.android.app.necxtcom.R;
import quatezo.android.navigation.MainPhoneActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private PbxServer pbx;

	@Before
	public void startPbx() throws Exception {
		pbx = new PbxServer(new File("stubs/pbx/seed.xml")).start(0);
	}

	@After
	public void stopPbx() {
		pbx.stop();
	}

	static <T> T waitFor(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			T t = what.get();
			if (t != null)
				return t;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void logInReachesTheMainScreen() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.server_edittext)).setText(pbx.getAddress());
		login.findViewById(R.id.continue_button).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		((EditText) login.findViewById(R.id.username_edittext)).setText("alice");
		login.findViewById(R.id.next_button).performClick();
		EditText password = login.findViewById(R.id.password_edittext);
		waitFor(() -> password.getVisibility() == android.view.View.VISIBLE ? true : null);
		password.setText("alice-pw");
		login.findViewById(R.id.next_button).performClick();
		Intent main = waitFor(() -> Shadows.shadowOf(login).getNextStartedActivity());
		assertNotNull(main);
		assertEquals(MainPhoneActivity.class.getName(), main.getComponent().getClassName());
	}
}
