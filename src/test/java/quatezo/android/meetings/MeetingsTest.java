package quatezo.android.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static quatezo.android.contacts.MainScreen.texts;
import static quatezo.android.contacts.MainScreen.waitFor;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pbx.PbxServer;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.MainScreen;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.ui.SwipeButtonsHelper;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {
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

	private static Object get(Object o, Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	/** clicks the button a swipe of the row uncovers */
	private static void swipeButton(MeetingsFragment meetings, RecyclerView list, int pos, String text) throws Exception {
		List<SwipeButtonsHelper.UnderlayButton> buttons = new ArrayList<>();
		// the row as laid out after the list's last change (a row still being rebound has no position and no buttons)
		RecyclerView.ViewHolder row = waitFor(() -> {
			RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(pos);
			return h != null && h.getAbsoluteAdapterPosition() == pos ? h : null;
		});
		((SwipeButtonsHelper) get(meetings, MeetingsFragment.class, "swipeButtonsHelper")).instantiateUnderlayButton(row, buttons);
		for (SwipeButtonsHelper.UnderlayButton b : buttons)
			if (get(b, SwipeButtonsHelper.UnderlayButton.class, "mText").equals(text))
				((SwipeButtonsHelper.UnderlayButtonClickListener) get(b, SwipeButtonsHelper.UnderlayButton.class, "mClickListener")).onClick(pos);
	}

	private static String meetingIds(PbxServer pbx) {
		StringBuilder ids = new StringBuilder();
		for (org.w3c.dom.Element m : PbxServer.children(PbxServer.child(pbx.server().getOwnerDocument().getDocumentElement(), "meetings"), "meeting"))
			ids.append(' ').append(PbxServer.text(m, "meetingId"));
		return ids.toString().trim();
	}

	/** logs the user in and opens Meetings from the drawer */
	HelperActivity meetingsPage(String user) throws Exception {
		MainPhoneActivity main = MainScreen.login(pbx, user, user + "-pw");
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_meetings, 0);
		return Robolectric.buildActivity(HelperActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void renamingAMeetingKeepsItsOutsideParticipant() throws Exception {
		HelperActivity helper = meetingsPage("alice");
		RecyclerView list = helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem).getView().findViewById(R.id.contactRecyclerView);
		// Team call: alice, bob and the outside participant Xavier Young (a name and a number)
		View row = waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (texts(list.getChildAt(i)).contains("Team call") && Data.getMeetings().getMeetingById("m1").getParticipants().size() == 3)
					return list.getChildAt(i);
			return null;
		});
		row.performClick();
		ShadowLooper.idleMainLooper();
		EditMeetingFragment editor = (EditMeetingFragment) helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
		assertTrue(texts(editor.getView().findViewById(R.id.participantsChips)).contains("Xavier Young"));
		((EditText) editor.getView().findViewById(R.id.meetingName)).setText("Team sync");
		editor.getView().findViewById(R.id.saveButton).performClick();
		org.w3c.dom.Element m1 = (org.w3c.dom.Element) pbx.server().getOwnerDocument().getElementsByTagName("meeting").item(0);
		assertTrue(waitFor(() -> PbxServer.text(m1, "name").equals("Team sync")));
		StringBuilder ids = new StringBuilder();
		for (org.w3c.dom.Element p : PbxServer.children(PbxServer.child(m1, "participants"), "participant"))
			ids.append(' ').append(PbxServer.text(p, "id"));
		assertEquals("m1-alice m1-bob m1-x1", ids.toString().trim());
	}

	@Test
	public void meetingsPageListsTabsPinsDeletesCreatesAndRefreshes() throws Exception {
		HelperActivity helper = meetingsPage("alice");
		MeetingsFragment meetings = (MeetingsFragment) helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
		RecyclerView list = meetings.getView().findViewById(R.id.contactRecyclerView);
		TabLayout tabs = meetings.getView().findViewById(R.id.meeting_filter_tab);
		String[] expected = { "Team call\nPlanning 2099", "Planning 2099", "Team call", "Kick-off 2023" };
		for (int tab = 3; tab >= 0; tab--) {
			tabs.getTabAt(tab).select();
			String names = expected[tab];
			waitFor(() -> texts(list).contains(names.split("\n")[0]) && list.getAdapter().getItemCount() == names.split("\n").length);
			assertEquals(tab + ": " + texts(list), names.split("\n").length, list.getAdapter().getItemCount());
		}

		swipeButton(meetings, list, 1, "Pin");
		assertTrue(waitFor(() -> PbxServer.xml(PbxServer.child(pbx.account("alice"), "kvpairs")).contains("[m2]")));
		assertTrue(waitFor(() -> texts(list).startsWith("Planning 2099")));

		swipeButton(meetings, list, 1, "Delete");
		assertEquals("m2 m3", waitFor(() -> meetingIds(pbx).equals("m2 m3") ? "m2 m3" : null));
		// the row goes once its removal has run
		assertTrue(waitFor(() -> !texts(list).contains("Team call")));
		// the PBX's answer takes it out of the stored meetings: another tab and this one again leave it out
		assertNotNull(waitFor(() -> Data.getMeetings().getMeetingById("m1") == null));
		tabs.getTabAt(2).select();
		tabs.getTabAt(0).select();
		assertNotNull(waitFor(() -> list.findViewHolderForAdapterPosition(0)));
		assertFalse(texts(list).contains("Team call"));

		// the editor opened from the Scheduled tab: back in the list, that tab is the one shown
		tabs.getTabAt(1).select();
		assertNotNull(waitFor(() -> list.findViewHolderForAdapterPosition(0)));
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		ShadowLooper.idleMainLooper();
		EditMeetingFragment editor = (EditMeetingFragment) helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
		String chips = texts(editor.getView().findViewById(R.id.participantsChips));
		assertTrue(chips, chips.contains("Bob Baker"));

		helper.getSupportFragmentManager().popBackStackImmediate();
		meetings = (MeetingsFragment) helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
		tabs = meetings.getView().findViewById(R.id.meeting_filter_tab);
		assertEquals(1, tabs.getSelectedTabPosition());
		tabs.getTabAt(0).select();
		meetings.getView().findViewById(R.id.add_button).performClick();
		ShadowLooper.idleMainLooper();
		editor = (EditMeetingFragment) helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
		((EditText) editor.getView().findViewById(R.id.meetingName)).setText("Retro");
		editor.getView().findViewById(R.id.saveButton).performClick();
		assertNotNull(waitFor(() -> Data.getMeetings().getMeetingList().stream()
				.filter(m -> m.getName().equals("Retro") && m.isAdmin()).findFirst().orElse(null)));

		org.w3c.dom.Element standup = (org.w3c.dom.Element) pbx.server().getOwnerDocument().getDocumentElement()
				.getElementsByTagName("meeting").item(0).cloneNode(true);
		PbxServer.setText(standup, "meetingId", "m9");
		PbxServer.setText(standup, "name", "Standup");
		standup.getOwnerDocument().getElementsByTagName("meetings").item(0).appendChild(standup);
		meetings = (MeetingsFragment) helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
		SwipeRefreshLayout swipe = meetings.getView().findViewById(R.id.swipe_container);
		swipe.setRefreshing(true);
		meetings.onRefresh();
		RecyclerView shown = meetings.getView().findViewById(R.id.contactRecyclerView);
		assertTrue(waitFor(() -> texts(shown).contains("Standup")));
		assertFalse(swipe.isRefreshing());
		// the pin is stored (read last: reading replaces the meetings the page shows)
		assertTrue(Data.readMeetings().getMeetingById("m2").isPinned());
	}

	@Test
	public void meetingsOfAnotherUserAreStoredInHisDatabaseOfAnOlderVersion() throws Exception {
		// bob's database as the schema of version 22 left it (no unique_name, no group_id); the
		// store emptied before each test has opened a user database of this process before
		File file = RuntimeEnvironment.getApplication().getDatabasePath("user_bob.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE meetings(_id integer primary key autoincrement, meeting_id text, name text, type text,"
				+ " last_usage_timestamp long, start_timestamp long, end_timestamp long, user_token text, user_pin text,"
				+ " user_url text, user_passphrase text, admin_token text, admin_pin text, admin_url text,"
				+ " admin_passphrase text, pinned long)");
		old.setVersion(22);
		old.close();
		HelperActivity helper = meetingsPage("bob");
		View list = helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem).getView().findViewById(R.id.contactRecyclerView);
		assertTrue(waitFor(() -> texts(list).contains("Team call")));
		assertNotNull(Data.readMeetings().getMeetingById("m1"));
		// bob signs out, as before another user signs in: the app's data go with him
		ModuleManager.getModuleManager().getAppInterface().logout(null);
	}
}
