/*
 * Tablet home screen. Five tabs pick the page shown in R.id.main_master, while showDetailFragment
 * fills R.id.drawerItem beside it. Pages are created on first display and cached, and every tab
 * change goes through showPage, which also hands the page's options-menu handler to the base
 * class. Badges sit on the chats and recents tabs. While resumed, own-presence changes refresh the
 * ApplicationBar, and on each resume a pending dialing action from the base class can switch
 * pages.
 */
package quatezo.android.navigation;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.AllGroupsFragment;
import quatezo.android.contacts.ContactsFavoritesFragment;
import quatezo.android.contacts.ContactsFragment;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.dialer.DialerFragment;
import quatezo.android.features.FeatureGroup;
import quatezo.android.im.ChatsContainerFragment;
import quatezo.android.recents.RecentsContainerFragment;

/**
 * Main activity for tablets: the tabs' page on the left, details (e.g. a chat) on the right.
 */
public class MainTabletActivity extends MainActivity
{
	private static final String LOG_TAG = MainTabletActivity.class.getSimpleName();

	/** page order as on phones: 0 chats or favourites, 1 recents, 2 contacts, 3 dialer, 4 features */
	private final Fragment[] mPages = new Fragment[5];
	/**
	 * Whether the server offers IM; it chooses the fragments for pages 0 and 2 and the first tab's
	 * icon and text.
	 */
	private boolean mHasChats;
	private TabLayout mTabLayout;
	private TextView mChatBadge;
	private TextView mRecentsBadge;
	private ApplicationBar mApplicationBar;

	private final GenericDataListener mDataListener = new LocalDataListener();

	private class LocalDataListener extends GenericDataListener implements DataListener
	{
		@Override
		public void onOwnPresenceChange()
		{
			// Posted with runOnUiThread because ApplicationBar.updateContent is to be called on
			// the UI thread.
			runOnUiThread(() -> mApplicationBar.updateContent());
		}

		@Override
		public void onRichPresenceListChange()
		{
			runOnUiThread(() -> mApplicationBar.updateContent());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tablet);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mApplicationBar = new ApplicationBar(toolbar, this);
		setMainView(findViewById(R.id.mainLayout));

		mHasChats = ServerInfo.isServerFeatureAvailable("IM");
		int[][] tabInfos = {
				{ mHasChats ? R.drawable.tab_chats : R.drawable.tab_favourite, mHasChats ? R.string.chats : R.string.favourites },
				{ R.drawable.tab_calllog, R.string.home_tab_calllog },
				{ R.drawable.tab_contacts, R.string.home_tab_contacts },
				{ R.drawable.tab_dialer, R.string.home_tab_dialer },
				{ R.drawable.tab_feature, R.string.home_tab_feature }
		};
		mTabLayout = findViewById(R.id.tabs);
		for (int[] info : tabInfos)
		{
			// Inflated with no parent because setCustomView attaches the view to the tab.
			View view = getLayoutInflater().inflate(R.layout.main_tablayout, null);
			((ImageView) view.findViewById(R.id.tabImage)).setImageResource(info[0]);
			((TextView) view.findViewById(R.id.tabText)).setText(info[1]);
			// Without IM the first tab carries the favourites string, so mChatBadge stays null and
			// chat badges are skipped.
			if (info[1] == R.string.chats)
				mChatBadge = view.findViewById(R.id.tabBadge);
			else if (info[1] == R.string.home_tab_calllog)
				mRecentsBadge = view.findViewById(R.id.tabBadge);
			// Tabs are added unselected and the listener is added afterwards, so no page shows
			// until selectPage at the end of onCreate.
			mTabLayout.addTab(mTabLayout.newTab().setCustomView(view), false);
		}
		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				showPage(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{}
		});
		if (mChatBadge != null)
			setBadge(16, Data.getChats().getUnreadMessages());
		// Sums the unseen normal call logs and, when both server and user have ACD call logs, the
		// ACD ones too: 2 plus 3 unseen shows 5.
		int recents = Data.getCallLogs().getUnseenCount();
		if (ServerInfo.hasAcdCallLogs() && UserInfo.hasAcdCallLogs())
			recents += Data.getCallLogsAcd().getUnseenCount();
		setBadge(9, recents);

		// Defaults to the dialer, page 3; FAVORITES and CONTACTS both open page 2.
		int page = 3;
		switch (UserInfo.getDefaultTab())
		{
			case CHAT: page = 0; break;
			case RECENTS: page = 1; break;
			case FAVORITES:
			case CONTACTS: page = 2; break;
			case FEATURES: page = 4; break;
			default: break;
		}
		selectPage(page);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mApplicationBar.updateContent();
		// Registered under LOG_TAG only while resumed; onPause removes it by the same key.
		Data.addListener(LOG_TAG, mDataListener);
		// handleAction calls equalsIgnoreCase on this value, so getDialingAction must not return
		// null.
		handleAction(getDialingAction());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Data.removeListener(LOG_TAG);
	}

	private void handleAction(String action)
	{
		ClientLog.d(LOG_TAG, "handleAction: action=" + action);
		if (action.equalsIgnoreCase("viewContacts"))
			selectPage(2);
		else if (action.equalsIgnoreCase("viewFeatures"))
			selectPage(4);
		else if (action.equalsIgnoreCase("missedCall") || action.equalsIgnoreCase("voicemail") || action.equalsIgnoreCase("fax"))
		{
			// fax selects the fax filter, while missed calls and voicemail both use FILTER_ALL;
			// the recents page then picks its tab from that filter.
			UserInfo.setCallLogFilter(action.equalsIgnoreCase("fax") ? CallLogs.FILTER_FAX : CallLogs.FILTER_ALL);
			// selectPage reaches showPage synchronously, which creates mPages[1] before the cast
			// on the next line.
			selectPage(1);
			((RecentsContainerFragment) mPages[1]).selectTabByFilter();
		}
		else if (action.equalsIgnoreCase("GSMTransfer"))
			selectPage(3);
		else
			return;
		// Reached only for a recognised action; any other value returns early and stays pending.
		resetDialingAction();
	}

	private void selectPage(int position)
	{
		// Selecting a tab that is already selected only calls the empty onTabReselected, so that
		// case calls showPage directly.
		TabLayout.Tab tab = mTabLayout.getTabAt(position);
		if (tab.isSelected())
			showPage(position);
		else
			tab.select();
	}

	private Fragment createPage(int position)
	{
		switch (position)
		{
			case 0:
				if (mHasChats)
					return new ChatsContainerFragment();
				AllGroupsFragment groups = new AllGroupsFragment();
				Bundle groupsArguments = new Bundle();
				groupsArguments.putBoolean("hasGridMenu", true);
				groupsArguments.putBoolean("showFlatLists", !UserInfo.showFavoritesAsGroupedView());
				groups.setArguments(groupsArguments);
				return groups;
			case 1:
				return new RecentsContainerFragment();
			case 2:
				return mHasChats ? new ContactsFavoritesFragment() : new ContactsFragment();
			case 3:
				DialerFragment dialer = new DialerFragment();
				Bundle arguments = new Bundle();
				arguments.putInt("mode", 1);
				dialer.setArguments(arguments);
				dialer.setHasOptionsMenu(true);
				return dialer;
			default:
				return new FeatureGroup();
		}
	}

	/** shows the page on the left, with its options menu */
	private void showPage(int position)
	{
		// Each page is created once, and the same instance is swapped back in on later visits.
		if (mPages[position] == null)
			mPages[position] = createPage(position);
		Fragment page = mPages[position];
		getSupportFragmentManager().beginTransaction().replace(R.id.main_master, page).commit();
		// Pages that do not implement the interface pass null; invalidateOptionsMenu then rebuilds
		// the menu for the new page.
		setMainOptionsMenuListener(page instanceof OnCreateOptionsMenuListener ? (OnCreateOptionsMenuListener) page : null, LOG_TAG);
		invalidateOptionsMenu();
	}

	/** shows a fragment (e.g. a chat) in the detail pane */
	public void showDetailFragment(Fragment fragment)
	{
		getSupportFragmentManager().beginTransaction().replace(R.id.drawerItem, fragment).commit();
	}

	/** switches to the chats, whose chat is shown in the detail pane */
	public void openChat()
	{
		if (mHasChats)
			selectPage(0);
	}

	@Override
	public void setBadge(int tabId, int count)
	{
		// Tab id 16 is the chats badge and 9 the recents badge; other ids or a missing badge view
		// are ignored. A count of 0 hides the badge.
		TextView badge = tabId == 16 ? mChatBadge : tabId == 9 ? mRecentsBadge : null;
		if (badge != null)
		{
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			badge.setText(Integer.toString(count));
		}
	}
}
