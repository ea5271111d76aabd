/*
 * Covers the first launch and the permission flow. With nothing stored, WelcomeScreen must lead to
 * LoginActivity. Permissions' contact and phone-state requests are answered by calling the
 * screen's onRequestPermissionsResult directly. A listener records each outcome in order, and the
 * test checks that each request got exactly one answer.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quatezo.android.auth.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsTheLoginScreen() {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		// Runs two seconds of main-looper time so the welcome screen's delayed start happens.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void permissionRequestsAreAskedAndEachAnsweredOnce() {
		// the requests that earlier tests' main screens left unanswered go
		ReflectionHelpers.setStaticField(Permissions.class, "permissionRequests", new ArrayList<>());
		// Filled by the listener in call order, so the final comparison checks both count and
		// order.
		List<String> answers = new ArrayList<>();
		Permissions.ResultListener listener = new Permissions.ResultListener() {
			@Override
			public void onPermissionGranted(String[] permissions) {
				answers.add("granted " + permissions.length);
			}

			@Override
			public void onPermissionDenied(String[] permissions) {
				answers.add("denied " + permissions.length);
			}
		};
		int yes = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
		String[] contacts = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
		// a screen asks one set of permissions at a time
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).create().get();
		// Each request is answered on the same screen by calling its result callback, as the
		// system would.
		Permissions.requestContacts(screen, listener);
		screen.onRequestPermissionsResult(4711, contacts, new int[] { yes, yes });
		screen = Robolectric.buildActivity(LoginActivity.class).create().get();
		Permissions.requestContacts(screen, listener);
		// One denial among the two contact permissions makes the whole request report as denied,
		// recorded as "denied 2".
		screen.onRequestPermissionsResult(4711, contacts, new int[] { yes, no });
		// the phone state is asked on the first request too
		screen = Robolectric.buildActivity(LoginActivity.class).create().get();
		Permissions.requestPhoneState(screen, listener);
		// The answer uses exactly the permissions the screen asked for, read back from the shadow,
		// so it matches the request.
		String[] phone = Shadows.shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_PHONE_STATE, phone[0]);
		screen.onRequestPermissionsResult(4711, phone, new int[] { yes });
		// One entry per request: two grants and one denial, with lengths 2, 2 and 1.
		assertEquals(Arrays.asList("granted 2", "denied 2", "granted 1"), answers);
	}
}
