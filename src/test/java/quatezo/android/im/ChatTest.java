/*
 * Runs the chat features end to end under Robolectric. Before each test the app's statics are
 * reset and a PBX stub, loaded from a seed file, is started along with an XMPP server tied to it.
 * The app is then driven through its real screens: logging in from the login screen, clicking
 * rows, buttons and dialogs. A second Smack connection acts as the peer and queues what it
 * receives for the assertions. Screens started by an activity are taken from Robolectric's
 * started-intent queue and built by hand. After each test the screens are paused, the chat service
 * is stopped and the stores are emptied, then the peer and both servers are shut down.
 */
package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import pbx.PbxServer;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.app.WelcomeScreen;
import quatezo.android.auth.LoginActivity;
import quatezo.android.contacts.ContactsSelectFragment;
import quatezo.android.contacts.MainScreen;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Meeting;
import quatezo.android.datamodel.ChatRoom;
import quatezo.android.datamodel.MucChat;
import quatezo.android.im.filetransfer.FileTransferNotification;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.ui.SwipeButtonsHelper;
import quatezo.android.util.Utilities;
import quatezo.android.voip.CallScreenActivity;
import quatezo.android.voip.VoipUtility;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private PbxServer pbx;
	private ProsodyServer xmpp;
	private XMPPTCPConnection bob;
	/**
	 * Holds every message with a body that reaches a connection made by peer(), including one
	 * logged in as alice. Smack's listener threads fill it and tests poll it with a timeout.
	 */
	private final BlockingQueue<Message> toBob = new LinkedBlockingQueue<>();

	/**
	 * Runs before the servers start so that settings, stores and the call engine left by an
	 * earlier test class do not reach this test's login.
	 */
	@Before
	public void start() throws Exception {
		MainScreen.startLoggedOut();
		pbx = new PbxServer(new File("stubs/pbx/seed.xml")).start(0);
		// The XMPP server gets the PBX so that both can work with the same accounts.
		xmpp = ProsodyServer.start(pbx);
	}

	@After
	public void stop() throws Exception {
		// Pauses the resumed screens first, so their listeners stop before the connection goes
		// down and the stores are emptied.
		MainScreen.leaveTheApp();
		try {
			MobileClientApp.stopChatService();
			// waitFor gives null, without failing, if the connection is still there after its
			// rounds, so cleanup goes on regardless.
			waitFor(() -> ChatEngine.getInstance().getConnection() == null);
			Thread.sleep(500);
			// as a logout leaves them
			Data.deleteChats();
			Data.deletePresence();
		} finally {
			if (bob != null)
				bob.disconnect();
			// A test that stops the XMPP server itself sets the field to null, so it is not
			// stopped twice here.
			if (xmpp != null)
				xmpp.stop();
			pbx.stop();
		}
	}

	/**
	 * Like MainScreen.waitFor but with 300 rounds. Each round advances the looper clock by 50 ms
	 * and also sleeps 50 ms of real time for the network threads, which gives about 15 s on each
	 * clock. Boolean.FALSE counts as no value, so a check such as () -> count == 1 can be passed
	 * directly and returns TRUE once it holds. A null result means the wait timed out, which is
	 * why callers wrap it in assertNotNull.
	 */
	static <T> T waitFor(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			T t = what.get();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
		}
		return null;
	}

	static boolean isConnected() {
		// The engine is checked for null first, since there may be none before login or after the
		// service stops.
		return MobileClientApp.getChatEngine() != null && MobileClientApp.getChatEngine().isConnected();
	}

	/** logs in from the login screen and opens the main screen it starts */
	MainPhoneActivity logIn(String user) throws Exception {
		return logIn(user, true);
	}

	/**
	 * Walks through the login screen one step at a time: server, username, password. Each step's
	 * button click reveals the next field, and the password is the username with "-pw", matching
	 * peer(). When connected is true, it also waits until the chat engine reports a connection
	 * before building the main screen.
	 */
	MainPhoneActivity logIn(String user, boolean connected) throws Exception {
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = screen.get();
		((EditText) login.findViewById(R.id.server_edittext)).setText(pbx.getAddress());
		login.findViewById(R.id.continue_button).performClick();
		// Gives the work started by continue a second of looper time before the username field is
		// filled.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		((EditText) login.findViewById(R.id.username_edittext)).setText(user);
		login.findViewById(R.id.next_button).performClick();
		EditText password = login.findViewById(R.id.password_edittext);
		waitFor(() -> password.getVisibility() == View.VISIBLE);
		password.setText(user + "-pw");
		// startedWith drops queued intents that do not start the main screen, such as a login
		// screen started by an earlier logout.
		login.findViewById(R.id.next_button).performClick();
		// the main screen's start, passing over the login screen that a logout started
		Intent main = startedWith(login, i -> MainPhoneActivity.class.getName().equals(i.getComponent().getClassName()));
		// the main screen comes to the front: the finished login screen pauses
		screen.pause();
		// Tests whose XMPP server is stopped or refuses the login pass false and check the error
		// notice themselves.
		if (connected)
			assertNotNull(waitFor(ChatTest::isConnected));
		return Robolectric.buildActivity(MainPhoneActivity.class, main).setup().get();
	}

	XMPPTCPConnection peer(String user) throws Exception {
		// Connects over plain TCP to the local server port with security disabled, so the peer
		// needs no certificate.
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(user, user + "-pw").setXmppDomain(xmpp.domain)
				.setHostAddress(java.net.InetAddress.getByName("127.0.0.1")).setPort(xmpp.port)
				.setSecurityMode(XMPPTCPConnectionConfiguration.SecurityMode.disabled).build());
		c.connect().login();
		// Only messages with a body are queued. Chat-state and file notices that carry no body
		// never reach toBob, so tests that poll it see only chat text.
		c.addAsyncStanzaListener(s -> toBob.add((Message) s), s -> s instanceof Message && ((Message) s).getBody() != null);
		return c;
	}

	/** the chat list, on the chats tab */
	static RecyclerView chatList(MainPhoneActivity main) {
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
		// Lets the tab switch attach the chats fragment before the fragment list is searched; null
		// comes back if it is not there.
		ShadowLooper.idleMainLooper();
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof ChatsContainerFragment)
				return f.getView().findViewById(R.id.contactRecyclerView);
		return null;
	}

	static boolean firstRowText(RecyclerView list, String text) {
		// Child 0 is the topmost row laid out. An empty list gives false rather than an exception,
		// so the check can be polled by waitFor.
		return list.getChildCount() > 0
				&& text.equals(((TextView) list.getChildAt(0).findViewById(R.id.chat_item_message)).getText().toString());
	}

	static Message chat(String to, String body) throws Exception {
		Message m = new Message(JidCreate.from(to), Message.Type.chat);
		m.setBody(body);
		return m;
	}

	@Test
	public void messagesReachThePeerAndComeBackIntoTheListAndTheOpenChat() throws Exception {
		MainPhoneActivity main = logIn("alice");
		assertTrue(MobileClientApp.getChatEngine().getConnection().isSecureConnection());
		bob = peer("bob");
		// the chat comes while another page is shown
		bob.sendStanza(chat("alice@" + xmpp.domain, "hi alice"));
		assertNotNull(waitFor(() -> Data.getChats().getByJabberId("bob@" + xmpp.domain)));
		RecyclerView list = chatList(main);
		assertNotNull(waitFor(() -> firstRowText(list, "hi alice")));
		View row = list.getChildAt(0);

		row.performClick();
		// The row click starts the chat screen right away, so the intent is read without waiting.
		Intent open = Shadows.shadowOf(main).getNextStartedActivity();
		HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, open).setup().get();
		ListView messages = helper.findViewById(R.id.chat_messages);
		// The one message is the incoming "hi alice".
		assertNotNull(waitFor(() -> messages.getCount() == 1));
		((EditText) helper.findViewById(R.id.chat_input)).setText("hi bob");
		helper.findViewById(R.id.chat_send).performClick();
		// poll gives null after 10 s, which makes getBody throw and fails the test.
		Message got = toBob.poll(10, TimeUnit.SECONDS);
		assertEquals("hi bob", got.getBody());

		bob.sendStanza(chat("alice@" + xmpp.domain, "how are you"));
		// Three rows: "hi alice", "hi bob" and "how are you".
		assertNotNull(waitFor(() -> messages.getCount() == 3));
		assertNotNull(waitFor(() -> firstRowText(list, "how are you")));
	}

	/** answers the open dialog: the name (if it asks for one), then OK */
	static void answerDialog(String name) {
		// Takes the most recent dialog shown. When a name is given, it fills the first EditText
		// found depth first in the dialog's window.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (name != null)
			((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * A depth-first search in pre-order, so the view itself wins over its children and earlier
	 * children win over later ones.
	 */
	static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	MucChat roomDialog(ChatRoomDialog.Type type, MucChat muc, String name, MainPhoneActivity main) throws Exception {
		BlockingQueue<Object> done = new LinkedBlockingQueue<>();
		// The listener queues the room on OK and false otherwise. Because waitFor treats false as
		// no value, a cancelled dialog ends in null after the timeout and the assertTrue below
		// fails.
		new ChatRoomDialog(type, main).setMucChat(muc).setListener((m, ok) -> done.add(ok ? m : false)).show();
		answerDialog(name);
		Object result = waitFor(done::poll);
		assertTrue(result instanceof MucChat);
		return (MucChat) result;
	}

	@Test
	public void groupChatIsCreatedRenamedChangedLeftAndDeleted() throws Exception {
		MainPhoneActivity main = logIn("alice");
		bob = peer("bob");
		MultiUserChatManager bobMucs = MultiUserChatManager.getInstanceFor(bob);
		BlockingQueue<MultiUserChat> invitations = new LinkedBlockingQueue<>();
		// Collects every room that bob is invited to.
		bobMucs.addInvitationListener((c, room, inviter, reason, pw, m, inv) -> invitations.add(room));

		MucChat team = roomDialog(ChatRoomDialog.Type.ROOM_CREATE, null, "Team", main);
		EntityBareJid room = JidCreate.entityBareFrom(team.getJabberId());
		// Asks the server for the room's info, so the name is checked as bob sees it, not as the
		// app stores it.
		assertEquals("Team", bobMucs.getRoomInfo(room).getName());
		ChatEngine engine = MobileClientApp.getChatEngine();
		assertTrue(engine.changeRoom(team.getJabberId(), Arrays.asList("bob@" + xmpp.domain), true));
		// Bob joins so that being removed later can be seen through his isJoined.
		invitations.poll(10, TimeUnit.SECONDS).join(Resourcepart.from("bob"));

		roomDialog(ChatRoomDialog.Type.ROOM_RENAME, team, "Team 2", main);
		assertEquals("Team 2", bobMucs.getRoomInfo(room).getName());
		// the listed chat (a room query the join started may have replaced the one created)
		assertNotNull(waitFor(() -> "Team 2".equals(Data.getChats().getByRoomJabberId(team.getJabberId()).getChatRoom().getName())));

		// false removes the listed members; bob's side then sees that it has left the room.
		assertTrue(engine.changeRoom(team.getJabberId(), Arrays.asList("bob@" + xmpp.domain), false));
		MultiUserChat bobsRoom = bobMucs.getMultiUserChat(room);
		assertNotNull(waitFor(() -> !bobsRoom.isJoined()));

		Thread.sleep(2000); // the room's notices start room queries of their own: let them end
		roomDialog(ChatRoomDialog.Type.ROOM_DELETE, team, null, main);
		// The delete dialog's listener has reported, and by then the app has already dropped the
		// room's chat.
		assertEquals(null, Data.getChats().getByRoomJabberId(team.getJabberId()));
		try {
			// getRoomInfo throws XMPPErrorException for a room the server no longer has; returning
			// normally means the room still exists.
			bobMucs.getRoomInfo(room);
			fail("room still there");
		} catch (XMPPException.XMPPErrorException e) {
			// gone
		}
	}

	/** the screen that the activity starts */
	static HelperActivity started(Activity from) throws InterruptedException {
		// Waits for the activity's next started intent and builds a chat screen from it.
		return Robolectric.buildActivity(HelperActivity.class, waitFor(() -> Shadows.shadowOf(from).getNextStartedActivity())).setup().get();
	}

	/** the next screen started that is the one asked for (a main screen already shown may be started again) */
	static Intent startedWith(Activity from, java.util.function.Predicate<Intent> wanted) throws InterruptedException {
		return waitFor(() -> {
			// Drains the queue of started intents until one matches. Intents that do not match are
			// dropped, not put back.
			for (Intent i; (i = Shadows.shadowOf(from).getNextStartedActivity()) != null; )
				if (wanted.test(i))
					return i;
			return null;
		});
	}

	/** opens the chat's action list and taps the action with this text */
	static void chatAction(HelperActivity chat, int text) {
		chat.findViewById(R.id.chat_actions_button).performClick();
		ListView actions = chat.findViewById(R.id.chat_action_list);
		for (int i = 0; i < actions.getCount(); i++) {
			// Builds each row from the adapter, so rows that are not laid out can still be matched
			// by their text.
			View row = actions.getAdapter().getView(i, null, actions);
			if (MainScreen.texts(row).contains(chat.getString(text))) {
				actions.performItemClick(row, i, i);
				return;
			}
		}
		fail("no action " + chat.getString(text));
	}

	@Test
	public void onAPhoneTheGroupsFilterMakesAGroupWhoseMembersScreenComesOnce() throws Exception {
		MainPhoneActivity main = logIn("alice");
		bob = peer("bob");
		BlockingQueue<MultiUserChat> invitations = new LinkedBlockingQueue<>();
		MultiUserChatManager.getInstanceFor(bob).addInvitationListener((c, room, inviter, reason, pw, m, inv) -> invitations.add(room));
		Spinner filter = main.findViewById(R.id.toolbar_spinner);
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
		// On the second tab the filter spinner is hidden; chatList switches back to the chats tab,
		// where it shows.
		assertEquals(View.GONE, filter.getVisibility());
		chatList(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
		assertEquals(View.VISIBLE, filter.getVisibility());
		filter.setSelection(1);
		main.findViewById(R.id.main_button).performClick();
		// main_button starts the contact select screen, whose floating button makes a group.
		HelperActivity select = started(main);
		View groupButton = select.findViewById(R.id.floating_button);
		assertNotNull(waitFor(() -> groupButton.getVisibility() == View.VISIBLE));
		groupButton.performClick();
		answerDialog("Team");

		// The next screen started from the main screen is the new group's chat, which first shows
		// its members list.
		HelperActivity chat = started(main);
		ListView members = waitFor(() -> chat.findViewById(R.id.chat_members_list));
		String bobsName = Data.getAddressBook().getContactByJabberId("bob@" + xmpp.domain).getFullName();
		// Checks only the row whose shown name is bob's full name and unchecks every other row.
		for (int i = 0; i < members.getCount(); i++)
			members.setItemChecked(i, bobsName.equals(members.getItemAtPosition(i)));
		chat.findViewById(R.id.chat_members_save).performClick();
		assertNotNull(waitFor(() -> chat.findViewById(R.id.chat_messages)));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After a second more of looper time the members list must not come back once the chat is
		// shown.
		assertEquals(null, chat.findViewById(R.id.chat_members_list));
		// The invitation shows that saving the members added bob on the server.
		MultiUserChat invited = invitations.poll(10, TimeUnit.SECONDS);
		assertEquals("Team", MultiUserChatManager.getInstanceFor(bob).getRoomInfo(invited.getRoom()).getName());
	}

	@Test
	public void theOpenChatShowsTheGroupsNewName() throws Exception {
		MainPhoneActivity main = logIn("alice");
		MucChat team = roomDialog(ChatRoomDialog.Type.ROOM_CREATE, null, "Team", main);
		HelperActivity chat = openChat(main, team.getJabberId(), null);
		TextView title = chat.findViewById(R.id.chat_title);
		assertEquals("Team", title.getText().toString());
		// Renames through the chat's own action list; the title view already shown must follow the
		// new name.
		chatAction(chat, R.string.chat_action_rename_group);
		answerDialog("Team 2");
		assertNotNull(waitFor(() -> "Team 2".equals(title.getText().toString())));
	}

	@Test
	public void aMemberLeavesTheGroupFromItsChat() throws Exception {
		bob = peer("bob");
		// bob's group with the server's default settings, alice a member; it comes with her login's room list
		MultiUserChat other = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom("other@muc." + xmpp.domain));
		// Bob creates the room before alice logs in, so it reaches her only through the room list
		// fetched at login.
		other.create(Resourcepart.from("bob"));
		// The answer form keeps the server's defaults except for the room name.
		Form form = other.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", "Bob's");
		other.sendConfigurationForm(form);
		// Membership is what puts the room on alice's list.
		other.grantMembership(JidCreate.from("alice@" + xmpp.domain));
		MainPhoneActivity main = logIn("alice");
		// The waited-for value is the group chat itself, so it is returned rather than just
		// checked.
		MucChat group = waitFor(() -> Data.getChats().getByRoomJabberId(other.getRoom().toString()));
		HelperActivity chat = openChat(main, group.getJabberId(), null);
		assertEquals(chat.getString(R.string.chat_role_own_member), ((TextView) chat.findViewById(R.id.chat_status)).getText().toString());
		chatAction(chat, R.string.chat_action_leave_group);
		answerDialog(null);
		assertNotNull(waitFor(() -> group.getChatRoom().getRole("alice@" + xmpp.domain) == ChatRoom.Role.LEFT));
		TextView status = chat.findViewById(R.id.chat_status);
		assertNotNull(waitFor(() -> status.getText().toString().equals(chat.getString(R.string.chat_role_own_left))));
		// Leaving from the app gives up the membership on the server as well, so the member list
		// that bob reads is empty.
		assertTrue(other.getMembers().isEmpty());
	}

	/** the chat screen with a contact, as MobileClientApp.openChat opens it */
	static HelperActivity openChat(MainPhoneActivity main, String jabberId, ArrayList<String> attachments) {
		// Uses the contact of an existing chat when there is one, otherwise the address book's
		// contact for the id. With attachments, the second list holds the single type "FILE".
		Chat known = Data.getChats().getByJabberId(jabberId);
		MobileClientApp.openChat(known != null ? known.getContact() : Data.getAddressBook().getContactByJabberId(jabberId), main.getSupportFragmentManager(),
				attachments, attachments == null ? null : new ArrayList<>(Arrays.asList("FILE")));
		// openChat starts the chat screen at once, so the intent is read without waiting.
		Intent open = Shadows.shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(HelperActivity.class, open).setup().get();
	}

	@Test
	public void chatListFiltersAllGroupsAndUnread() throws Exception {
		MainPhoneActivity main = logIn("alice");
		RecyclerView list = chatList(main);
		bob = peer("bob");
		bob.sendStanza(chat("alice@" + xmpp.domain, "unread"));
		roomDialog(ChatRoomDialog.Type.ROOM_CREATE, null, "Group", main);
		// Two entries: bob's unread chat and the new group.
		assertNotNull(waitFor(() -> list.getAdapter().getItemCount() == 2));
		Spinner filter = main.findViewById(R.id.toolbar_spinner);
		// Index 1 of the filter keeps one of the two chats and index 2 keeps one as well; the last
		// check shows that index 2 keeps the unread chat.
		filter.setSelection(1);
		assertNotNull(waitFor(() -> list.getAdapter().getItemCount() == 1));
		filter.setSelection(2);
		assertNotNull(waitFor(() -> list.getAdapter().getItemCount() == 1));
		assertNotNull(waitFor(() -> list.getChildCount() == 1 && firstRowText(list, "unread")));
	}

	@Test
	public void typingAndReadStateGoBothWays() throws Exception {
		MainPhoneActivity main = logIn("alice");
		bob = peer("bob");
		BlockingQueue<ChatState> states = new LinkedBlockingQueue<>();
		// Queues the chat state of every stanza carrying one, whether or not it has a body.
		bob.addAsyncStanzaListener(st -> states.add(((ChatStateExtension) st.getExtension(ChatStateExtension.NAMESPACE)).getChatState()),
				st -> st.getExtension(ChatStateExtension.NAMESPACE) != null);
		bob.sendStanza(chat("alice@" + xmpp.domain, "are you there?"));
		assertNotNull(waitFor(() -> Data.getChats().getByJabberId("bob@" + xmpp.domain)));
		HelperActivity helper = openChat(main, "bob@" + xmpp.domain, null);
		// Opening the chat sends an active state to the peer, and typing in the input sends
		// composing.
		assertEquals(ChatState.active, states.poll(10, TimeUnit.SECONDS));
		((EditText) helper.findViewById(R.id.chat_input)).setText("ye");
		assertEquals(ChatState.composing, states.poll(10, TimeUnit.SECONDS));

		// A bodyless composing notice from bob must show in the open chat's status line.
		Message typing = new Message(JidCreate.from("alice@" + xmpp.domain), Message.Type.chat);
		typing.addExtension(new ChatStateExtension(ChatState.composing));
		bob.sendStanza(typing);
		TextView status = helper.findViewById(R.id.chat_status);
		String composing = helper.getString(R.string.chat_composing);
		assertNotNull(waitFor(() -> composing.equals(status.getText().toString())));
	}

	@Test
	public void messagesAndRoomsStayAndHistoryLoadsAfterARestart() throws Exception {
		MainPhoneActivity main = logIn("alice");
		bob = peer("bob");
		bob.sendStanza(chat("alice@" + xmpp.domain, "before"));
		assertNotNull(waitFor(() -> Data.getChats().getByJabberId("bob@" + xmpp.domain)));
		MucChat room = roomDialog(ChatRoomDialog.Type.ROOM_CREATE, null, "Kept", main);

		// Stops the connection while the chat and room stay stored; the message below is sent
		// while alice is offline.
		MobileClientApp.stopChatService();
		assertNotNull(waitFor(() -> ChatEngine.getInstance().getConnection() == null));
		bob.sendStanza(chat("alice@" + xmpp.domain, "while away"));
		MobileClientApp.startChatService();
		assertNotNull(waitFor(ChatTest::isConnected));
		Chat chat = Data.getChats().getByJabberId("bob@" + xmpp.domain);
		// After reconnecting, the chat holds the stored "before" followed by the message sent
		// while away, in that order.
		assertNotNull(waitFor(() -> chat.getMessages().size() == 2));
		assertEquals("before", chat.getMessages().get(0).getBody());
		assertEquals("while away", chat.getMessages().get(1).getBody());
		assertEquals("Kept", Data.getChats().getByRoomJabberId(room.getJabberId()).getChatRoom().getName());
	}

	@Test
	public void earlierMessagesComeBackAfterLogoutAndANewLogin() throws Exception {
		MainPhoneActivity main = logIn("alice");
		bob = peer("bob");
		bob.sendStanza(chat("alice@" + xmpp.domain, "before"));
		assertNotNull(waitFor(() -> Data.getChats().getByJabberId("bob@" + xmpp.domain)));
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
		assertNotNull(waitFor(() -> Data.getChats().getByJabberId("bob@" + xmpp.domain) == null));
		assertNotNull(waitFor(() -> ChatEngine.getInstance().getConnection() == null));
		// the login screen comes to the front
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);

		// A second login; startedWith skips the login screen that the logout started.
		MainPhoneActivity again = logIn("alice");
		// the chat's archive
		assertNotNull(waitFor(() -> Data.getChats().getByJabberId("bob@" + xmpp.domain)));
		RecyclerView list = chatList(again);
		assertNotNull(waitFor(() -> firstRowText(list, "before")));
	}

	@Test
	public void aPickedFileGoesOutUnderItsOwnNameAndShowsOnce() throws Exception {
		MainPhoneActivity main = logIn("alice");
		bob = peer("bob");
		BlockingQueue<FileTransferNotification> notices = new LinkedBlockingQueue<>();
		bob.addAsyncStanzaListener(st -> notices.add(st.getExtension("x", "urn:teles:im:filetransfer")),
				st -> st.getExtension("x", "urn:teles:im:filetransfer") != null);
		File file = new File(main.getCacheDir(), "notes.txt");
		// "some notes" is 4 + 1 + 5 = 10 bytes, the size the notice must carry.
		Files.write(file.toPath(), "some notes".getBytes());
		HelperActivity helper = openChat(main, "bob@" + xmpp.domain, null);
		helper.findViewById(R.id.chat_attach).performClick();
		// the document picker's answer
		Shadows.shadowOf(helper).receiveResult(Shadows.shadowOf(helper).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		// The notice reaches bob as a file-transfer extension, read by the listener above.
		FileTransferNotification notice = waitFor(notices::poll);
		assertEquals("notes.txt", notice.getFilename());
		assertEquals(Long.valueOf(10), notice.getSize());
		Chat chat = Data.getChats().getByJabberId("bob@" + xmpp.domain);
		// Waits until the chat's message for the notice's download key reports isLocal as false.
		assertNotNull(waitFor(() -> chat.getMessageByDownloadKey(notice.getKey()) != null && !chat.getMessageByDownloadKey(notice.getKey()).isLocal()));
		ListView messages = helper.findViewById(R.id.chat_messages);
		assertNotNull(waitFor(() -> messages.getCount() == 1));
		// The file shows once: one list row and one stored message.
		assertEquals(1, chat.getMessages().size());
		assertEquals("notes.txt", ((ChatMessageFile) chat.getMessages().get(0)).getFileName());
	}

	@Test
	public void aSubscriptionIsRevokedFromTheChat() throws Exception {
		MainPhoneActivity main = logIn("alice");
		// Waits until the address book has bob as a contact who can chat.
		assertNotNull(waitFor(() -> Data.getAddressBook().getContactByJabberId("bob@" + xmpp.domain).canChat()));
		HelperActivity chat = openChat(main, "bob@" + xmpp.domain, null);
		chatAction(chat, R.string.chat_action_revoke_subscription);
		// Revoking closes the chat screen at once.
		assertTrue(chat.isFinishing());
		assertEquals(ChatPeers.SubscriptionState.NONE, Data.getChatPeers().getSubscriptionState("bob@" + xmpp.domain));
	}

	@Test
	public void anUnreachableServerShowsTheNotConnectedNotice() throws Exception {
		// With the XMPP server down, login must pass without a connection, and the chats page then
		// shows the error notice.
		xmpp.stop();
		MainPhoneActivity main = logIn("alice", false);
		chatList(main);
		View error = main.findViewById(R.id.error_layout);
		assertNotNull(waitFor(() -> error.getVisibility() == View.VISIBLE));
		assertEquals(main.getString(R.string.im_not_connected),
				((TextView) main.findViewById(R.id.error_message)).getText().toString());
		// Already stopped here, so stop() must not stop it again.
		xmpp = null;
	}

	@Test
	public void aServerOfferingNoTlsGetsNoLogin() throws Exception {
		xmpp.stop();
		// The server is restarted with false, and the app must not log in to it, unlike the secure
		// connection checked in the first test.
		xmpp = ProsodyServer.start(pbx, false);
		MainPhoneActivity main = logIn("alice", false);
		chatList(main);
		View error = main.findViewById(R.id.error_layout);
		assertNotNull(waitFor(() -> error.getVisibility() == View.VISIBLE));
		assertTrue(!isConnected());
	}

	@Test
	public void aFileFromAContactWithoutAChatMakesTheChat() throws Exception {
		logIn("alice");
		bob = peer("bob");
		// A bodyless file-transfer notice; the chat must be created from the notice alone.
		Message file = new Message(JidCreate.from("alice@" + xmpp.domain), Message.Type.chat);
		file.addExtension(StandardExtensionElement.builder("x", "urn:teles:im:filetransfer").addAttribute("key", "k1")
				.addAttribute("filename", "notes.txt").addAttribute("contentType", "text/plain").addAttribute("size", "10").build());
		bob.sendStanza(file);
		Chat chat = waitFor(() -> Data.getChats().getByJabberId("bob@" + xmpp.domain));
		assertNotNull(chat);
		assertEquals("notes.txt", ((ChatMessageFile) chat.getMessages().get(0)).getFileName());
	}

	@Test
	public void theArchiveWithAFileNoticeStillBringsWhatWasSentElsewhere() throws Exception {
		// A second connection as alice sends a message from elsewhere and disconnects, so the
		// message exists only on the server.
		XMPPTCPConnection elsewhere = peer("alice");
		elsewhere.sendStanza(chat("bob@" + xmpp.domain, "sent elsewhere"));
		elsewhere.disconnect();
		bob = peer("bob");
		// a file notice without a body, kept in the archive
		Message file = new Message(JidCreate.from("alice@" + xmpp.domain), Message.Type.chat);
		file.addExtension(StandardExtensionElement.builder("x", "urn:teles:im:filetransfer").addAttribute("key", "k2")
				.addAttribute("filename", "notes.txt").addAttribute("contentType", "text/plain").addAttribute("size", "10").build());
		// The store hint keeps the bodyless notice in the archive, so the archive fetched at login
		// holds it after the earlier text.
		file.addExtension(new StandardExtensionElement("store", "urn:xmpp:hints"));
		bob.sendStanza(file);
		logIn("alice");
		Chat chat = waitFor(() -> Data.getChats().getByJabberId("bob@" + xmpp.domain));
		assertNotNull(waitFor(() -> chat.getMessages().stream().anyMatch(m -> "sent elsewhere".equals(m.getBody()))));
	}

	@Test
	public void sharedTextLandsInTheChatWithTheChosenContact() throws Exception {
		// the user shares from another app: the main screen is in the background
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(logIn("alice"));
		bob = peer("bob");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		share.setClipData(ClipData.newPlainText("", "shared text"));
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class, share).setup().get();
		// The welcome screen passes the share on to a main screen started with the "sms" action
		// extra.
		Intent mainIntent = startedWith(welcome, i -> "sms".equals(i.getStringExtra("action")));
		MainPhoneActivity main = Robolectric.buildActivity(MainPhoneActivity.class, mainIntent).setup().get();
		HelperActivity select = Robolectric.buildActivity(HelperActivity.class,
				startedWith(main, i -> i.getIntExtra("fragment", 0) == 17)).setup().get();
		ListView contacts = select.findViewById(android.R.id.list);
		// Clicks bob's row, found by its jabber id.
		for (int i = 0; i < contacts.getCount(); i++)
			if (("bob@" + xmpp.domain).equals(((ContactsSelectFragment.ListViewItem) contacts.getItemAtPosition(i)).jabberId))
				contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, i);
		HelperActivity chat = Robolectric.buildActivity(HelperActivity.class,
				waitFor(() -> Shadows.shadowOf(MobileClientApp.sMainActivity).getNextStartedActivity())).setup().get();
		assertEquals("shared text", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
		chat.findViewById(R.id.chat_send).performClick();
		assertEquals("shared text", toBob.poll(10, TimeUnit.SECONDS).getBody());
	}

	/** swipes the first row open and taps its button (0 = rightmost) */
	static void swipeButton(RecyclerView list, int button) throws Exception {
		// Takes the ItemTouchHelper among the list's decorations, since its callback holds the
		// swipe buttons.
		ItemTouchHelper touch = null;
		for (int i = 0; i < list.getItemDecorationCount(); i++)
			if (list.getItemDecorationAt(i) instanceof ItemTouchHelper)
				touch = (ItemTouchHelper) list.getItemDecorationAt(i);
		// mCallback is private in ItemTouchHelper, so reflection is the only way to reach the
		// SwipeButtonsHelper.
		java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
		callback.setAccessible(true);
		SwipeButtonsHelper swipe = (SwipeButtonsHelper) callback.get(touch);
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
		View v = row.itemView;
		// Marks the row swiped left, then draws it moved left by its whole width so the buttons
		// are laid out.
		swipe.onSwiped(row, ItemTouchHelper.LEFT);
		swipe.onChildDraw(new Canvas(Bitmap.createBitmap(v.getWidth(), 400, Bitmap.Config.ARGB_8888)), list, row,
				-v.getWidth(), 0, ItemTouchHelper.ACTION_STATE_SWIPE, false);
		// Buttons are 80 dp wide from the right edge: button 0 is tapped 40 dp and button 1 is
		// tapped 120 dp left of the row's right edge, at the row's mid height.
		float x = v.getRight() - (button + 0.5f) * Utilities.convertDpToPixel(80), y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A down and an up at the same point make a tap; a second of looper time lets its work
		// run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void theChatsPageAsTheDefaultTabShowsItsButton() throws Exception {
		UserInfo.setDefaultTab(UserInfo.Tab.CHAT);
		try {
			MainPhoneActivity main = logIn("alice");
			assertEquals(View.VISIBLE, main.findViewById(R.id.main_button).getVisibility());
		} finally {
			// Set back to DIALER even if the assertion fails, so later tests do not start on the
			// chats tab.
			UserInfo.setDefaultTab(UserInfo.Tab.DIALER);
		}
	}

	@Test
	public void chatsArePinnedUnpinnedAndDeleted() throws Exception {
		MainPhoneActivity main = logIn("alice");
		RecyclerView list = chatList(main);
		bob = peer("bob");
		bob.sendStanza(chat("alice@" + xmpp.domain, "pin me"));
		assertNotNull(waitFor(() -> firstRowText(list, "pin me")));
		Chat chat = Data.getChats().getByJabberId("bob@" + xmpp.domain);
		swipeButton(list, 0);
		assertNotNull(waitFor(chat::isPinned));
		// Pinning reaches the PBX: alice's account data now names bob's chat.
		assertTrue(PbxServer.xml(pbx.account("alice")).contains("bob@" + xmpp.domain));
		// The same button unpins the chat.
		swipeButton(list, 0);
		assertNotNull(waitFor(() -> !chat.isPinned()));

		// Button 1 deletes the chat after its confirm dialog.
		swipeButton(list, 1);
		answerDialog(null);
		assertNotNull(waitFor(() -> list.getAdapter().getItemCount() == 0));
		assertEquals(null, Data.getChats().getByJabberId("bob@" + xmpp.domain));
	}

	@Test
	public void theChatOpensInsideTheConferenceCallScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowTelecomManager telecom = Shadows.shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
		// The telecom and permission settings let the conference call be placed without a prompt.
		telecom.setIsOutgoingCallPermitted(true);
		telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
		// the device's cameras: without them the call screen's video control (a singleton that
		// outlives this test) loses its thread
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		logIn("alice");
		// Fetches the meetings from the PBX; meeting "m1" must come back from the seed data.
		MobileClientApp.sPalService.palQueryMeetings(new PalServiceListener());
		Meeting meeting = waitFor(() -> Data.getMeetings().getMeetingById("m1"));

		ModuleManager.getModuleManager().getDialerInterface().placeConferenceCall(new Conference(meeting));
		// The call screen is started from the application context, so its intent is read from the
		// application.
		Intent call = waitFor(() -> Shadows.shadowOf(app).getNextStartedActivity());
		CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, call).setup().get();
		View chatButton = waitFor(() -> screen.findViewById(R.id.chatButton));
		// the first tap has the PBX make the meeting's room, and opens its chat
		chatButton.performClick();
		assertNotNull(waitFor(() -> screen.findViewById(R.id.chat_input)));
		assertTrue(meeting.hasChat());
		// The call screen shows the meeting's chat under the name "Team call".
		assertEquals("Team call", ((TextView) screen.findViewById(R.id.contactName)).getText().toString());
		// Stops the call engine, a static that would otherwise outlive this test.
		VoipUtility.getVoipUtility().stopCallModule();
	}
}
