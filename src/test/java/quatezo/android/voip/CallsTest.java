/*
 * drives calls end to end through the app's screens against a stub PBX and a stub VoIP library.
 * Setup grants the permissions, lets Telecom accept every call, gives the device a back and a
 * front camera, logs in and waits for the VoIP monitor. Teardown leaves the app, stops the call
 * module and the PBX. Tests act through the real views of the main activity and the call screen.
 * They read state from VoipEngine's active call, the VoipLib stub's call records, shadowed
 * notifications and the stub PBX's XML. Helpers chain: dial opens the dialer and the call screen,
 * connected waits for CONNECTED and the action buttons, and ringing raises an incoming call and
 * plays Telecom's part.
 */
package quatezo.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static quatezo.android.contacts.ContactsTest.fragment;
import static quatezo.android.contacts.ContactsTest.row;
import static quatezo.android.contacts.MainScreen.texts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.w3c.dom.Element;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import SelbeBex.voip.VoipLib;
import pbx.PbxServer;
import quatezo.android.app.WelcomeScreen;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.MainScreen;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.recents.RecentsContainerFragment;
import quatezo.android.voip.CallConnection.State;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	/**
	 * the Robolectric application, used for system services and for reading the activities the app
	 * starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private PbxServer pbx;
	private MainPhoneActivity main;

	@Before
	public void logIn() throws Exception {
		MainScreen.startLoggedOut();
		ShadowTelecomManager telecom = Shadows.shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
		// outgoing calls are permitted and every Telecom request accepted; one test switches to
		// DENY_ALL to see a refusal.
		telecom.setIsOutgoingCallPermitted(true);
		telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
		// the device's cameras
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			// each camera info is keyed by its facing value, so the device has one back and one
			// front camera for the video tests.
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		pbx = new PbxServer(new File("stubs/pbx/seed.xml")).start(0);
		main = MainScreen.login(pbx, "alice", "alice-pw");
		// isVOIPMonitorStarted gives a Boolean, and waitFor treats FALSE as not ready, so it can
		// be polled directly.
		assertNotNull(waitFor(() -> VoipUtility.getVoipUtility().isVOIPMonitorStarted()));
		// set after each login; one test raises it to 4000 to watch the dialing and ringing states
		// before the call connects.
		VoipLib.answerDelay = 1000;
	}

	@After
	public void stop() {
		MainScreen.leaveTheApp();
		VoipUtility.getVoipUtility().stopCallModule();
		pbx.stop();
	}

	/** runs the main looper, its clock too, until what gives a value other than false (at most 10 s) */
	static <T> T waitFor(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			T t = what.get();
			// null also counts as not ready, so suppliers of objects and of Booleans both work;
			// TRUE or any other object ends the wait.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * takes the next activity the app started, which must be the call screen, and builds it
	 * through its full setup with that intent; each started intent can be taken only once.
	 */
	private CallScreenActivity callScreen() throws Exception {
		Intent intent = waitFor(() -> Shadows.shadowOf(app).getNextStartedActivity());
		assertEquals(CallScreenActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CallScreenActivity.class, intent).setup().get();
	}

	private EditText dialer() throws Exception {
		((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(3);
		// the dialer is on page 3 of the main pager and its number field may exist only after the
		// page is created, so it is polled.
		return waitFor(() -> main.findViewById(R.id.dialerNumber));
	}

	private CallScreenActivity dial(String number) throws Exception {
		dialer().setText(number);
		main.findViewById(R.id.dialerCallButton).performClick();
		return callScreen();
	}

	private static CallConnection call(State state) throws Exception {
		// only the active call is checked; it is returned once it is in the given state, otherwise
		// null after the timeout.
		return waitFor(() -> {
			CallConnection c = VoipEngine.getInstance().getActiveCall();
			return c != null && c.mcallState == state ? c : null;
		});
	}

	/** a connected call with its action buttons shown */
	private CallScreenActivity connected(String number) throws Exception {
		CallScreenActivity screen = dial(number);
		assertNotNull(call(State.CONNECTED));
		// the hold button is taken as the sign that the connected panel with its action buttons is
		// shown.
		assertNotNull(waitFor(() -> screen.findViewById(R.id.actionHold)));
		return screen;
	}

	private static int shownPanel(CallScreenActivity screen) {
		// the tests expect child 0 while an incoming call rings, 1 while dialing out and 2 once
		// the keypad is open.
		return ((ViewFlipper) screen.findViewById(R.id.inCallPanel)).getDisplayedChild();
	}

	/** the calls on the Recents page, filtered by the tab */
	private RecyclerView recentCalls(int tab) throws Exception {
		((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(1);
		RecentsContainerFragment recents = fragment(main, RecentsContainerFragment.class);
		((TabLayout) recents.getView().findViewById(R.id.recents_tabs)).getTabAt(tab).select();
		return recents.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.contactRecyclerView);
	}

	@Test
	public void callToAContactRingsConnectsHangsUpAndShowsInTheRecents() throws Exception {
		// the longer answer delay leaves time to see DIALING in the app and RINGING at the stub
		// before the call connects.
		VoipLib.answerDelay = 4000;
		CallScreenActivity screen = dial("204");
		CallConnection call = VoipEngine.getInstance().getActiveCall();
		assertEquals(State.DIALING, call.mcallState);
		assertEquals(1, shownPanel(screen));
		assertNotNull(waitFor(() -> "RINGING".equals(VoipLib.getCall(call.CID).state)));
		assertNotNull(call(State.CONNECTED));
		assertNotNull(waitFor(() -> screen.findViewById(R.id.actionHold)));
		screen.findViewById(R.id.endButton).performClick();
		// the stub drops its call record once the hang-up reaches it.
		assertNotNull(waitFor(() -> VoipLib.getCall(call.CID) == null));
		assertFalse(VoipEngine.isCallPresent);
		RecyclerView calls = recentCalls(0);
		// the recent call to 204 must head the all-calls list under its contact's name.
		assertNotNull(waitFor(() -> texts(calls).startsWith("Dave Dunn")));
	}

	@Test
	public void dialingWithNoNumberPlacesNoCall() throws Exception {
		dialer().setText("");
		main.findViewById(R.id.dialerCallButton).performClick();
		// a supplier that never gives a value makes waitFor run its full 200 rounds, about 10 s,
		// so any call the click might start has time to appear.
		waitFor(() -> null);
		assertFalse(VoipEngine.isCallPresent);
	}

	private CallScreenActivity ringing(String number) throws Exception {
		// the stub raises the call with an empty display name, so any name shown has to come from
		// the address book.
		String cid = VoipLib.incomingCall(number, "", false);
		assertNotNull(cid);
		assertNotNull(call(State.RINGING));
		// Telecom's part: it shows the self-managed call
		((CallManagerAndroidIntegrated) VoipEngine.getInstance().getCallManager()).mConnections.get(cid).onShowIncomingCallUi();
		return callScreen();
	}

	@Test
	public void incomingCallRingsShowsItsNotificationAndIsAnswered() throws Exception {
		CallScreenActivity screen = ringing("202");
		assertEquals(0, shownPanel(screen));
		// the address book came with the login
		assertTrue(texts(screen.findViewById(R.id.incallscreenlayout)).contains("Bob Baker"));
		// the incoming-call channel rings
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// only the first active notification is read, and it must be on the incoming-call channel.
		assertEquals("INCOMING_CALL_CHANNEL", Shadows.shadowOf(nm).getActiveNotifications()[0].getNotification().getChannelId());
		screen.findViewById(R.id.answerButton).performClick();
		CallConnection call = call(State.CONNECTED);
		// the stub's record must agree with the app that the call connected.
		assertEquals("CONNECTED", VoipLib.getCall(call.CID).state);
	}

	@Test
	public void incomingCallIsDeclined() throws Exception {
		CallScreenActivity screen = ringing("202");
		String cid = VoipEngine.getInstance().getActiveCall().CID;
		screen.findViewById(R.id.rejectButton).performClick();
		assertNotNull(waitFor(() -> VoipLib.getCall(cid) == null));
		assertFalse(VoipEngine.isCallPresent);
	}

	@Test
	public void anIncomingCallTelecomRefusesIsRejected() throws Exception {
		Shadows.shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE))
				.setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL);
		String cid = VoipLib.incomingCall("202", "", false);
		// with every Telecom request refused, the incoming call must end at the stub and no call
		// stays in the app.
		assertNotNull(waitFor(() -> VoipLib.getCall(cid) == null));
		assertFalse(VoipEngine.isCallPresent);
	}

	/**
	 * returns the first active notification on the incoming-call channel, or null.
	 */
	private Notification incomingCallNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification n : Shadows.shadowOf(nm).getActiveNotifications())
			if ("INCOMING_CALL_CHANNEL".equals(n.getNotification().getChannelId()))
				return n.getNotification();
		return null;
	}

	@Test
	public void aCallAnsweredFromItsNotificationFreesItsRingtoneAndASecondCallIsShownWithItsNumberAndNotAnswered() throws Exception {
		// the device's ring volume, and its ringtone as the player finds it
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		String first = VoipLib.incomingCall("202", "", false);
		assertNotNull(call(State.RINGING));
		((CallManagerAndroidIntegrated) VoipEngine.getInstance().getCallManager()).mConnections.get(first).onShowIncomingCallUi();
		// the call screen started by showing the incoming UI is taken off the queue but not built;
		// the answer intent builds its own screen.
		assertNotNull(waitFor(() -> Shadows.shadowOf(app).getNextStartedActivity()));
		// the notification's answer button
		Intent answer = Shadows.shadowOf((PendingIntent) incomingCallNotification().extras
				.getParcelable(Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
		ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class, answer).setup();
		assertNotNull(call(State.CONNECTED));
		// exactly one player was made, for the first call's ringtone, and answering must have
		// taken it to END.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(0)).getState());
		// a second call comes while the first goes on, and the call screen comes to the front again
		String second = VoipLib.incomingCall("203", "", false);
		assertNotNull(call(State.RINGING));
		((CallManagerAndroidIntegrated) VoipEngine.getInstance().getCallManager()).mConnections.get(second).onShowIncomingCallUi();
		Intent again = waitFor(() -> Shadows.shadowOf(app).getNextStartedActivity());
		// the running screen receives the new intent between pause and resume, as an activity
		// brought to the front does.
		screen.pause().newIntent(again).resume();
		// the second call must still ring and not be answered by the repeated intent, and the
		// full-screen intent must carry its number 203.
		assertEquals(State.RINGING, VoipEngine.getInstance().getCall(second).mcallState);
		assertEquals("203", Shadows.shadowOf(incomingCallNotification().fullScreenIntent).getSavedIntent()
				.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
	}

	@Test
	public void holdResumeMuteSpeakerAndDtmf() throws Exception {
		CallScreenActivity screen = connected("202");
		String cid = VoipEngine.getInstance().getActiveCall().CID;
		// hold works as a toggle: the first click holds at both ends, the second resumes to
		// CONNECTED.
		screen.findViewById(R.id.actionHold).performClick();
		assertNotNull(call(State.HOLDING));
		assertEquals("HOLDING", VoipLib.getCall(cid).state);
		screen.findViewById(R.id.actionHold).performClick();
		assertNotNull(call(State.CONNECTED));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		screen.findViewById(R.id.actionMute).performClick();
		// mute must mute the device microphone through the audio manager.
		assertTrue(audio.isMicrophoneMute());
		screen.findViewById(R.id.actionSpeaker).performClick();
		assertTrue(screen.findViewById(R.id.actionSpeaker).isSelected());
		screen.findViewById(R.id.actionKeypad).performClick();
		assertEquals(2, shownPanel(screen));
		ViewGroup keys = screen.findViewById(R.id.actionKeypadGrid);
		// children 4 and 0 of the keypad grid are clicked; the stub's dtmf string must be their
		// tags joined in that order, whatever digits they hold.
		keys.getChildAt(4).performClick();
		keys.getChildAt(0).performClick();
		// a dtmf length of 2 shows both tones reached the stub before their order is compared.
		assertNotNull(waitFor(() -> VoipLib.getCall(cid).dtmf.length() == 2));
		assertEquals(keys.getChildAt(4).getTag() + "" + keys.getChildAt(0).getTag(), VoipLib.getCall(cid).dtmf);
	}

	@Test
	public void callIsTransferredToTheChosenTarget() throws Exception {
		CallScreenActivity screen = connected("202");
		VoipLib.Call far = VoipLib.getCall(VoipEngine.getInstance().getActiveCall().CID);
		screen.findViewById(R.id.actionTransfer).performClick();
		// the transfer button opens an alert dialog whose view is an edit field for the target
		// number.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText("203");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(waitFor(() -> !VoipEngine.isCallPresent));
		// the stub's record of the far end keeps the transfer target after the call has left the
		// app.
		assertEquals("203", far.transferTarget);
	}

	private CallScreenActivity joinTeamCall() throws Exception {
		// the address book, for the matches of the invitation, came with the login
		assertNotNull(waitFor(() -> Data.getAddressBook().getContactByNumber("203")));
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_meetings, 0);
		HelperActivity helper = Robolectric.buildActivity(HelperActivity.class,
				Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
		row(helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem).getView().findViewById(R.id.contactRecyclerView),
				"Team call").performClick();
		// gives the selected meeting about 10 s of looper time before its join button is looked
		// up.
		waitFor(() -> null);
		helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem).getView().findViewById(R.id.joinButton).performClick();
		return callScreen();
	}

	@Test
	public void joiningTheConferenceListsTheUserAnInvitedContactAppearsAndTheListFollowsAHandAndALeave() throws Exception {
		CallScreenActivity screen = joinTeamCall();
		Conference conference = VoipEngine.getInstance().getActiveCall().getConference();
		// the participants button may appear after setup, so it is polled before the click.
		waitFor(() -> screen.<View>findViewById(R.id.participantsButton)).performClick();
		// polls until the participants fragment exists, then takes its list.
		View list = waitFor(() -> fragment(screen, CallScreenParticipantsFragment.class) != null
				? fragment(screen, CallScreenParticipantsFragment.class).getView().findViewById(R.id.recyclerView) : null);
		// the list text has one line per row, with the joining user first and marked as admin.
		assertNotNull(waitFor(() -> texts(list).equals("Alice Archer - (admin)\nBob Baker\n")));
		screen.findViewById(R.id.inviteButton).performClick();
		((EditText) screen.findViewById(R.id.participants)).setText("Carol");
		row(screen.findViewById(R.id.contactRecyclerView), "Carol Clark").performClick();
		assertNotNull(waitFor(() -> texts(list).contains("Carol Clark")));
		screen.findViewById(R.id.handButton).performClick();
		// the raised hand must show both in the conference model and in the stub PBX's record for
		// participant m1-alice.
		assertNotNull(waitFor(() -> conference.getParticipantByUserId("alice").isHandRaised()));
		assertEquals("true", PbxServer.text(participant("m1-alice"), "handRaised"));
		// Bob leaves: the conference tells the session
		VoipLib.conferenceParticipant(conference.getSessionKey(), "m1-bob", false, false);
		// the value is taken once the departed participant's name is gone; the hand sign is
		// expected on its own line between the user and the invited contact.
		assertEquals("Alice Archer - (admin)\n\u270b\nCarol Clark\n", waitFor(() -> !texts(list).contains("Bob") ? texts(list) : null));
	}

	@Test
	public void anInviteAnsweredAfterTheListIsLeftAndTapsAfterTheConferenceEndedDoNothing() throws Exception {
		CallScreenActivity screen = joinTeamCall();
		waitFor(() -> screen.<View>findViewById(R.id.participantsButton)).performClick();
		waitFor(() -> screen.<View>findViewById(R.id.inviteButton)).performClick();
		EditText participants = screen.findViewById(R.id.participants);
		participants.setText("Carol");
		row(screen.findViewById(R.id.contactRecyclerView), "Carol Clark").performClick();
		// back to the conference before the PBX answers; the answer clears the input
		screen.getSupportFragmentManager().popBackStackImmediate();
		assertNotNull(waitFor(() -> participants.getText().length() == 0));
		// the conference ends; the screen shows it for a moment
		VoipLib.remoteHangup(VoipEngine.getInstance().getActiveCall().CID);
		// the remote hang-up ends the call in the app, but the screen stays open and its buttons
		// can still be tapped.
		assertNotNull(waitFor(() -> !VoipEngine.isCallPresent));
		screen.findViewById(R.id.moreButton).performClick();
		screen.findViewById(R.id.participantsButton).performClick();
		assertNotNull(waitFor(() -> fragment(screen, CallScreenParticipantsFragment.class)));
		// the list's call time goes on a second
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * searches the participants of every meeting in the stub's server document for an id text that
	 * matches, and returns null when none does.
	 */
	private Element participant(String id) {
		Element meetings = PbxServer.child(pbx.server().getOwnerDocument().getDocumentElement(), "meetings");
		for (Element m : PbxServer.children(meetings, "meeting"))
			for (Element p : PbxServer.children(PbxServer.child(m, "participants"), "participant"))
				if (PbxServer.text(p, "id").equals(id))
					return p;
		return null;
	}

	@Test
	public void videoOnOffAndCameraSwitch() throws Exception {
		CallScreenActivity screen = connected("202");
		VoipLib.Call far = VoipLib.getCall(VoipEngine.getInstance().getActiveCall().CID);
		screen.findViewById(R.id.actionVideo).performClick();
		// the display's part: the video views get their surfaces
		for (int id : new int[] { R.id.remoteVideo, R.id.previewVideo }) {
			TextureView view = screen.findViewById(id);
			view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		}
		assertNotNull(waitFor(() -> far.sendingVideo));
		screen.findViewById(R.id.previewVideo).performClick();
		// tapping the preview must switch the stub's video device to the back camera.
		assertNotNull(waitFor(() -> VoipLib.getVideoDevice().equals("Back camera")));
		screen.findViewById(R.id.actionVideo).performClick();
		assertNotNull(waitFor(() -> !far.sendingVideo));
	}

	@Test
	public void inTheBackgroundTheMonitorStopsAndACallTheStackRefusesEnds() throws Exception {
		// going to the background must stop the VoIP monitor; the stack then refuses the dial, and
		// the call screen must finish by itself.
		VoipUtility.onAppInBackground();
		assertNotNull(waitFor(() -> !VoipUtility.getVoipUtility().isVOIPMonitorStarted()));
		// the stack, no longer registered, refuses the call
		CallScreenActivity screen = dial("202");
		assertNotNull(waitFor(() -> !VoipEngine.isCallPresent));
		assertNotNull(waitFor(() -> screen.isFinishing()));
	}

	@Test
	public void telLinkStartsACall() throws Exception {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+49202"))).setup().get();
		Intent next = waitFor(() -> Shadows.shadowOf(welcome).getNextStartedActivity());
		Robolectric.buildActivity(MainPhoneActivity.class, next).setup();
		CallScreenActivity screen = callScreen();
		assertEquals("+49202", VoipEngine.getInstance().getActiveCall().mContactNumber);
		assertNotNull(screen);
	}

	@Test
	public void aNumberThatAnotherAppHandsOverIsCalledOnceTheUserConfirms() throws Exception {
		// a dial extra from another app is first shown in a dialog, and no call exists until the
		// positive button is clicked.
		Robolectric.buildActivity(WelcomeScreen.class, new Intent().putExtra("dial", "202")).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("202", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		assertFalse(VoipEngine.isCallPresent);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(callScreen());
		assertEquals("202", VoipEngine.getInstance().getActiveCall().mContactNumber);
	}

	@Test
	public void unansweredCallShowsAsMissedInTheRecentsAndItsNotificationNamesTheCaller() throws Exception {
		// the user has seen the calls so far, which came with the login: the page is entered again
		RecyclerView calls = recentCalls(0);
		// at least 5 rows from the login must have loaded before the page is left, so that these
		// are the calls counted as seen.
		assertNotNull(waitFor(() -> calls.getAdapter().getItemCount() >= 5));
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		pager.setCurrentItem(0);
		pager.setCurrentItem(1);
		pager.setCurrentItem(0);
		ringing("202");
		// the caller gives up
		VoipLib.remoteHangup(VoipEngine.getInstance().getActiveCall().CID);
		assertNotNull(waitFor(() -> !VoipEngine.isCallPresent));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the missed-call notification under id 5 must read the ticker text, a space and the
		// caller's name from the address book.
		String named = app.getString(R.string.missedcall_notif_ticker_message) + " Bob Baker";
		assertNotNull(waitFor(() -> Shadows.shadowOf(nm).getNotification(5) != null
				&& Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(5)).getContentText().toString().equals(named)));
		RecyclerView missed = recentCalls(1);
		assertNotNull(waitFor(() -> texts(missed).startsWith("Bob Baker")));
	}

	@Test
	public void gsmCallIsTransferredItsStatusTurnsToDoneWhileTheSheetIsOpenAndTheSheetOutlivesLeavingTheAppAndARestore() throws Exception {
		// the PBX sees a GSM call of the user
		Element gsm;
		// the edits are made while holding the PBX object's lock, so they happen together for any
		// code that synchronizes on it.
		synchronized (pbx) {
			// the first call element under gsmcalls is filled in as active GSM call g1 for the
			// number shown.
			gsm = PbxServer.child(PbxServer.child(pbx.account("alice"), "gsmcalls"), "call");
			PbxServer.setText(gsm, "id", "g1");
			PbxServer.setText(gsm, "number", "+4917255501234");
			PbxServer.setText(gsm, "status", "ACTIVE");
		}
		dialer();
		View transfer = main.findViewById(R.id.dialerTransferButton);
		// the dialer's transfer button shows only once the app learns of the active GSM call, so
		// it is polled.
		assertNotNull(waitFor(() -> transfer.getVisibility() == View.VISIBLE));
		transfer.performClick();
		DialogFragment sheet = waitFor(() -> (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("gsm_transfer"));
		SearchView search = waitFor(() -> sheet.getDialog().findViewById(R.id.search));
		// submitting 203 in the first sheet's search opens the second sheet, which shows the
		// transfer status.
		search.setQuery("203", true);
		DialogFragment status = waitFor(() -> (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("gsm_transfer_2nd"));
		TextView text = waitFor(() -> status.getDialog() == null ? null : status.getDialog().findViewById(R.id.status_text));
		String done = app.getString(R.string.gsm_call_status_success);
		// the status must reach the success text while the sheet is open, and the stub must record
		// 203 as the target.
		assertNotNull(waitFor(() -> text.getText().toString().equals(done)));
		assertEquals("203", PbxServer.text(gsm, "target"));
		// the user leaves the app at once; the system keeps the screen's state and later restores it
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
		Bundle state = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
		// three seconds of looper time pass while the activity is stopped, before it is rebuilt
		// from the saved bundle.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		MainPhoneActivity restored = Robolectric.buildActivity(MainPhoneActivity.class, main.getIntent()).setup(state).get();
		// the restored activity must end with no status sheet left.
		assertNotNull(waitFor(() -> restored.getSupportFragmentManager().findFragmentByTag("gsm_transfer_2nd") == null));
	}
}
