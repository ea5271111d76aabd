/*
 * drives the push-message service against a stub PBX. Setup stores the credentials and VoIP call
 * mode an earlier login would have left, without attaching, so each test chooses whether the app
 * is attached before a push arrives. Messages are handed straight to a service instance built by
 * Robolectric. Results are read from the app state machine, shadowed notifications and started
 * activities, and the stub PBX's XML account. The tests cover a call push that wakes the stopped
 * app, a voicemail push with its notification and dismissal, and a push token's registration and
 * removal on logout.
 */
package quatezo.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.TelecomManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.w3c.dom.Element;

import java.io.File;
import java.util.function.Supplier;

import SelbeBex.voip.VoipLib;
import pbx.PbxServer;
import quatezo.android.app.AppStateMachine;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.contacts.MainScreen;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.voip.CallScreenActivity;
import quatezo.android.voip.VoipUtility;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
	private PbxServer pbx;

	@Before
	public void startPbx() throws Exception {
		MainScreen.startLoggedOut();
		pbx = new PbxServer(new File("stubs/pbx/seed.xml")).start(0);
		// what an earlier login left stored
		UserInfo.setUsername("alice");
		UserInfo.setPassword("alice-pw");
		UserInfo.setCallMode(UserInfo.CALLMODE_VOIP);
		ServerInfo.setServerUri(pbx.getAddress());
		ServerInfo.setServerHostname(pbx.getAddress());
	}

	@After
	public void stopPbx() {
		MainScreen.leaveTheApp();
		pbx.stop();
	}

	/**
	 * unlike the timed helpers elsewhere, it runs the main looper without moving its clock
	 * forward; it returns the first non-null value of what, or null after 200 rounds with 50 ms
	 * sleeps, about 10 s.
	 */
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

	private static AppStateMachine asm() {
		return MobileClientApp.getAppStateMachine();
	}

	private void attach() throws InterruptedException {
		asm().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
		// waitFor gives null on timeout, so a failed attach fails this assertion.
		assertNotNull(waitFor(() -> asm().isAttached() ? true : null));
	}

	private static void deliver(RemoteMessage message) {
		// each delivery builds a fresh service through Robolectric's service lifecycle and calls
		// its message handler directly.
		Robolectric.setupService(PushMessagingService.class).onMessageReceived(message);
	}

	/**
	 * reads the test account's pushtokens element in the stub's live DOM and returns the first
	 * token whose type attribute matches, or null, so polling it follows registrations as they
	 * happen.
	 */
	private Element token(String type) {
		for (Element t : PbxServer.children(PbxServer.child(pbx.account("alice"), "pushtokens"), "token"))
			if (t.getAttribute("type").equals(type))
				return t;
		return null;
	}

	@Test
	public void newCallPushStartsTheStoppedAppAndEndsInTheIncomingCallScreen() throws Exception {
		// the app is logged out and not attached at this point, so this message alone has to bring
		// it up; c-17 is the call id the service must keep.
		deliver(new RemoteMessage.Builder("pbx@fcm").addData("msgType", "new_call").addData("callid", "c-17").build());
		assertNotNull(waitFor(() -> asm().isAttached() ? true : null));
		assertTrue(MobileClientApp.getInstance().wasStartedFromPushNotification());
		assertEquals("c-17", PushMessagingService.getAndResetLastIncomingCallId());
		// once the app has registered, the PBX puts the call through
		Application app = RuntimeEnvironment.getApplication();
		// Telecom has to accept the call request here; with DENY_ALL an incoming call is rejected,
		// as the calls test shows.
		shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
		assertNotNull(waitFor(() -> VoipUtility.getVoipUtility().isVOIPMonitorStarted() ? true : null));
		// incomingCall returns the new call's id, so null means the stub placed no call.
		assertNotNull(VoipLib.incomingCall("202", "Bob Baker", false));
		// with no screen of the app in front, the system opens the call notification's full-screen intent
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// the incoming-call notification is polled by its tag and id, then its full-screen intent
		// is sent as the system would send it.
		waitFor(() -> shadowOf(nm).getNotification("INCOMING_CALL_NOTIFICATION", 798)).fullScreenIntent.send();
		Intent screen = waitFor(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(CallScreenActivity.class.getName(), screen.getComponent().getClassName());
	}

	@Test
	public void voicemailPushShowsItsNotificationAndTheList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		attach();
		// the main phone screen is set up before the push arrives.
		Robolectric.buildActivity(MainPhoneActivity.class).setup();
		// a caller leaves a voicemail on the PBX
		Element logs = PbxServer.child(pbx.account("alice"), "calllogs");
		// a new calllog entry for 209 of kind voicemail is added to the account, so the app can
		// only see it by fetching from the PBX.
		Element vm = (Element) logs.appendChild(logs.getOwnerDocument().createElement("calllog"));
		PbxServer.setText(vm, "number", "209");
		PbxServer.setText(vm, "kind", "voicemail");
		PbxServer.setText(vm, "timestamp", String.valueOf(System.currentTimeMillis()));
		Bundle push = new Bundle();
		// the push carries only notification keys with the voicemail body key and no call data;
		// the test expects the 209 voicemail to be fetched after it.
		push.putString("gcm.n.e", "1");
		push.putString("gcm.n.body_loc_key", "voicemail_notif_title_message");
		deliver(new RemoteMessage(push));

		assertNotNull(waitFor(() -> {
			// polls the voicemail-filtered call log list until it holds the entry for 209.
			for (CallLog c : Data.getCallLogs().getList(CallLogs.FILTER_VOICEMAIL))
				if (c.getNumber().equals("209"))
					return c;
			return null;
		}));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// the count is read once the 209 entry is in; with three unseen voicemails the expected
		// prefix is "3 ".
		String count = Data.getCallLogs().getUnseenVoicemailCount() + " ";
		Notification shown = waitFor(() -> {
			// a notification under id 4 whose text does not yet start with that count is not
			// accepted, so polling goes on until the newest count is shown.
			Notification n = shadowOf(nm).getNotification(4);
			return n != null && n.extras.getString(Notification.EXTRA_TEXT).startsWith(count) ? n : null;
		});
		// swiped away, it is remembered as seen up to its newest voicemail
		shown.deleteIntent.send();
		// runs the delete intent's work on the main looper before the stored value is compared.
		ShadowLooper.idleMainLooper();
		// the dismissed mark must equal the newest unseen voicemail's timestamp.
		assertEquals(Data.getCallLogs().newestTimestampVoicemailUnseen(), UserInfo.getLastVoiceMailDismissed());
		assertNull(shadowOf(nm).getNotification(4));
		// logging out takes every notification away (the seed's fax and missed call)
		assertTrue(shadowOf(nm).getActiveNotifications().length > 0);
		ModuleManager.getModuleManager().getAppInterface().logout(null);
		assertEquals(0, shadowOf(nm).getActiveNotifications().length);
	}

	@Test
	public void tokenReachesThePbxAfterLoginAndIsGoneAfterLogout() throws Exception {
		attach();
		// Firebase hands the app its token
		Robolectric.setupService(PushMessagingService.class).onNewToken("fcm-token-1");
		assertNotNull(waitFor(() -> token("VOIP")));
		assertEquals("fcm-token-1", token("VOIP").getTextContent());
		ModuleManager.getModuleManager().getAppInterface().logout(null);
		// after logout both the VOIP and the IM token must be gone from the account, not just the
		// one registered here.
		assertNotNull(waitFor(() -> token("VOIP") == null && token("IM") == null ? true : null));
	}
}
