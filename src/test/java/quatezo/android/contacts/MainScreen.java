package quatezo.android.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.Supplier;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import pbx.PbxServer;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.auth.LoginActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.voip.VoipUtility;

/** Logs in from the login screen as a user does and opens the main screen (see LoginTest). */
public class MainScreen {
	public static MainPhoneActivity login(PbxServer pbx, String user, String password) throws InterruptedException {
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = screen.get();
		((EditText) login.findViewById(R.id.server_edittext)).setText(pbx.getAddress());
		login.findViewById(R.id.continue_button).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		((EditText) login.findViewById(R.id.username_edittext)).setText(user);
		login.findViewById(R.id.next_button).performClick();
		EditText pw = login.findViewById(R.id.password_edittext);
		waitFor(() -> pw.getVisibility() == View.VISIBLE ? true : null);
		pw.setText(password);
		login.findViewById(R.id.next_button).performClick();
		Intent main = waitFor(() -> Shadows.shadowOf(login).getNextStartedActivity());
		// the main screen comes to the front: the finished login screen pauses
		screen.pause();
		return Robolectric.buildActivity(MainPhoneActivity.class, main).setup().get();
	}

	/** idles the main looper, its clock going on with the wait, until what gives a value (at most 10 s) */
	public static <T> T waitFor(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			T t = what.get();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
		}
		return null;
	}

	/** the texts shown in a view tree, one a line */
	public static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				if (g.getChildAt(i).getVisibility() == View.VISIBLE)
					sb.append(texts(g.getChildAt(i)));
		}
		return sb.toString();
	}

	/**
	 * pauses the screens a test leaves in front, as leaving the app does on a device, so that the listeners
	 * their fragments keep in the app's statics hear nothing of the tests that come after
	 */
	public static void leaveTheApp() {
		for (Activity a : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)))
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
	}

	/**
	 * starts a test from what a logout leaves, with no call engine: the user's settings, Data's stores and the
	 * engine are statics that outlive the application of an earlier test class
	 */
	public static void startLoggedOut() {
		UserInfo.clearUserInfo();
		ServerInfo.clearServerInfo();
		AppUtility.cleanupData();
		VoipUtility.getVoipUtility().stopCallModule();
	}
}
