package quatezo.android.recents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quatezo.android.contacts.MainScreen.texts;
import static quatezo.android.contacts.MainScreen.waitFor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import pbx.PbxServer;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.MainScreen;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.MainPhoneActivity;

@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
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

	@Test
	public void recentsListTheCallLogsAndTheMissedOnesAndTheMessagesArrive() throws Exception {
		MainPhoneActivity main = MainScreen.login(pbx, "alice", "alice-pw");
		((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(1);
		RecentsContainerFragment recents = (RecentsContainerFragment) main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof RecentsContainerFragment).findFirst().get();
		CallLogFragment calls = (CallLogFragment) recents.getChildFragmentManager().getFragments().get(0);
		RecyclerView list = calls.getView().findViewById(R.id.contactRecyclerView);
		// The lambda gives null until there are five rows, so the unboxing cast only ever sees 5.
		assertEquals(5, (int) waitFor(() -> list.getAdapter().getItemCount() == 5 ? 5 : null));
		assertEquals(2, (int) waitFor(() -> Data.getUmsMessages().getList().size() == 2 ? 2 : null));
		View view = recents.getView();
		TabLayout tabs = view.findViewById(R.id.recents_tabs);
		// The same RecyclerView stays in use after the tab changes, so the next lines read its
		// adapter again.
		tabs.getTabAt(1).select();
		// This lambda yields a Boolean rather than a value or null, so the next line asserts the
		// count itself.
		waitFor(() -> list.getAdapter().getItemCount() == 1);
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(texts(list).startsWith("Xavier Young"));
	}
}
