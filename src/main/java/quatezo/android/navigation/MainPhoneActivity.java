/*
 * Builds and drives the phone main screen: a navigation drawer, a collapsing toolbar, a floating
 * main button and a five-page view pager with a matching custom tab strip. onCreate wires the
 * views, fills the pager through LocalPagerAdapter and opens the user's default tab. onResume
 * registers data listeners and runs any pending action held by MobileClientApp.sMainActivity;
 * onPause removes those listeners. MyOnPageChangeListener tells the page being left and the page
 * being entered, and adjusts the toolbar, main button and options menu. The page order set in
 * setupViewPager (0 chats or groups, 1 recents, 2 contacts, 3 dialer, 4 features) is relied on by
 * the fixed indices in the open methods, in handleAction and in the tab table.
 */
package quatezo.android.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.AllGroupsFragment;
import quatezo.android.contacts.ContactsFavoritesFragment;
import quatezo.android.contacts.ContactsFragment;
import quatezo.android.contacts.FavoritesFragment;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.dialer.DialerFragment;
import quatezo.android.features.FeatureGroup;
import quatezo.android.im.ChatsContainerFragment;
import quatezo.android.recents.CallLogFragment;
import quatezo.android.recents.RecentsContainerFragment;
import quatezo.android.ui.SwipeControllableViewPager;
import quatezo.android.util.Utilities;

/**
 * This class is the actual main activity for phones.
 * It uses a viewpager and displays the main toolbar as well as the tab tablayout.
 */
public class MainPhoneActivity extends MainActivity implements NavigationView.OnNavigationItemSelectedListener{
	private static final String LOG_TAG = MainPhoneActivity.class.getSimpleName();
	  
    /**
     * Bundle keys under which onSaveInstanceState stores the drawer state and the selected pager
     * page.
     */
    private static final String STATE_DRAWER_ISOPEN = "drawerIsOpen";
	private static final String STATE_CURRENT_TAB = "currentTab";

	private LayoutInflater mLayoutInflater; 

	private ApplicationBar mApplicationBar;
	private DrawerLayout mDrawerLayout;

	private FloatingActionButton mMainButton;

	/**
	 * Assigned in onCreate before setupViewPager runs, because openDefaultTab, called at the end
	 * of that setup, reads this field.
	 */
	private SwipeControllableViewPager mViewPager;
	private LocalPagerAdapter mAdapter;
	private MyOnPageChangeListener mPageChangeListener;

	private Activity mMe;	// the activity
	
	private CollapsingToolbarLayout mCollapsingToolbar;
	private View mToolbarView;
	
	private TextView mChatBadge;
	private TextView mRecentsBadge;

	private Toolbar mToolbar;
	
	private class LocalUserInfoListener extends UserInfo.UserInfoListener {
		@Override
		public void onMakePersistant() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}
	
	/**
	 * Refreshes the application bar when presence data changes; each callback posts its work with
	 * runOnUiThread because it touches views, and runOnUiThread runs the work at once when already
	 * on the UI thread.
	 */
	private class LocalDataListener extends GenericDataListener implements DataListener {
		@Override
		public void onRichPresenceListChange() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mApplicationBar.updateContent();
				}
			});
		}
		
		@Override
		public void onOwnPresenceChange() {
			ClientLog.v(LOG_TAG, "onOwnPresenceChange");
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mApplicationBar.updateContent();
				}
			});
		}
	}

	/**
	 * Both listeners are registered in onResume and removed in onPause, so they only deliver while
	 * the activity is in the foreground.
	 */
	private final LocalUserInfoListener mUserInfoListener = new LocalUserInfoListener();
	private final GenericDataListener mDataListener = new LocalDataListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientLog.d(LOG_TAG, "onCreate this=" + this + " " + savedInstanceState);

		setContentView(R.layout.main_phone);

		mToolbar = findViewById(R.id.toolbar);
		mToolbarView = findViewById(R.id.toolbar_view);
		setSupportActionBar(mToolbar);

		mDrawerLayout = findViewById(R.id.drawer_layout);

		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
		        R.string.mobile_phone, R.string.office_phone);

		mDrawerLayout.addDrawerListener(toggle);
		toggle.syncState();

		// The main button starts hidden; only entering the chats page shows it again.
		mMainButton = findViewById(R.id.main_button);
		mMainButton.hide();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		new NavigationDrawer(mDrawerLayout);

		mMe = this;
		mLayoutInflater = LayoutInflater.from(this);

		// The application bar is created before the pager so that the page-selected handling
		// triggered by the default tab can find it.
		mApplicationBar = new ApplicationBar(mToolbar, this);

		mCollapsingToolbar = findViewById(R.id.collapsing_toolbar);

		// setupViewPager must run before setupTabLayout, since the tab layout builds one tab per
		// adapter page; mLayoutInflater, set above, is used by setupTabLayout.
		mViewPager = findViewById(R.id.main_viewpager);
		setupViewPager(mViewPager, savedInstanceState);
		TabLayout tabLayout = findViewById(R.id.tabs);
		setupTabLayout(tabLayout, mViewPager);

		setMainView(findViewById(R.id.mainLayout));
		
		// Registers the dialer module's call state listener once per activity creation.
		ModuleManager.getModuleManager().getDialerInterface().registerCallStateListener();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home button opens the drawer and consumes the event; other items fall
		// through to the base class.
		if(item.getItemId() == android.R.id.home) {
	        mDrawerLayout.openDrawer(GravityCompat.START);
	      return true;
	    }

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClientLog.d(LOG_TAG, "onResume()");

		mApplicationBar.updateContent();

		UserInfo.addListener(mUserInfoListener);
		// Data listeners are keyed by LOG_TAG, which is why onPause removes by the same key.
		Data.addListener(LOG_TAG, mDataListener);

		// Runs any action left pending on the shared main activity, for example one set by a
		// notification; handled actions are cleared there so they do not run again on the next
		// resume.
		handleAction(MobileClientApp.sMainActivity.getDialingAction(), MobileClientApp.sMainActivity.getAttachments(), MobileClientApp.sMainActivity.getAttachmentTypes());
		
		// Lets the dialer page know it is visible when the activity returns with the dialer as the
		// current page.
		updateDialerTab();
		
		if(AppUtility.canSendPalRequests()) {
			MobileClientApp.sPalService.palMakeSureGSMMonitorIsActiveOrQueryGSMCalls(); 
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ClientLog.d(LOG_TAG, "onPause()");

		UserInfo.removeListener(mUserInfoListener);
		Data.removeListener(LOG_TAG);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves whether the drawer is open and which page is showing (0 when the pager is not set
		// up), then closes the drawer without animation before the base class saves its state.
		boolean isOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);

		ClientLog.i(LOG_TAG, "onSaveInstanceState: isOpen="+isOpen);
		outState.putBoolean(STATE_DRAWER_ISOPEN, isOpen);

		int currentItem = 0;
		if(mViewPager != null) {
			currentItem = mViewPager.getCurrentItem();
		}
		outState.putInt(STATE_CURRENT_TAB, currentItem );

		mDrawerLayout.closeDrawer(GravityCompat.START,  false);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ClientLog.d(LOG_TAG, "onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onNewIntent(Intent intent) {
	  super.onNewIntent(intent);
	  ClientLog.d(LOG_TAG, "onNewIntent");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ClientLog.i(LOG_TAG, "MAWI onKeyDown");
		
		// Back first closes an open drawer and consumes the key; otherwise the base class handles
		// it.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(GravityCompat.START, true);
				return true;
			} 
		}    
		return super.onKeyDown( keyCode, event );
	}

	/**
	 * Maps an action string to a page or to a HelperActivity screen, matching case-insensitively
	 * except for the chat- prefix, which is case-sensitive. Every branch except GSMHandover sets
	 * resetAction, so a GSMHandover action is not cleared by this method; an unknown action
	 * changes nothing.
	 */
	private void handleAction(String action, ArrayList<String> attachments, ArrayList<String> attachmentTypes) {
		ClientLog.d(LOG_TAG, "handleAction: action=" + action);

		boolean resetAction = false;
		if (action.equalsIgnoreCase("viewContacts")) {
			// Page 2 is the contacts page and page 4 the features page, per the order built in
			// setupViewPager.
			mViewPager.setCurrentItem(2, false);
			resetAction = true;
		} else if (action.equalsIgnoreCase("viewFeatures")) {
			mViewPager.setCurrentItem(4, false);
			resetAction = true;
		} else if (action.equalsIgnoreCase("missedCall")) {
			openRecentsTab(CallLogs.FILTER_ALL);
			resetAction = true;
		} else if (action.equalsIgnoreCase("voicemail")) {
			openRecentsTab(CallLogs.FILTER_ALL);
			resetAction = true;
		} else if (action.equalsIgnoreCase("fax")) {
			openRecentsTab(CallLogs.FILTER_FAX);
			resetAction = true;
		} else if (action.startsWith("chat-")) {
			// Drops the five-character prefix, so "chat-abc" yields "abc" as the id passed to the
			// helper screen.
			String jabberId = action.substring(5);
			Intent intent = new Intent(this, HelperActivity.class);
			intent.putExtra("fragment", 16);
			intent.putExtra("jabber_id", jabberId);
			// CLEAR_TOP reuses an existing HelperActivity in the task by clearing the activities
			// above it instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			resetAction = true;
		} else if (action.equalsIgnoreCase("sms")) {
			Intent intent = new Intent(MobileClientApp.sMainActivity, HelperActivity.class);
			intent.putExtra("fragment", 17);
			intent.putExtra("attchments", attachments);
			intent.putExtra("attachment_types", attachmentTypes);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			resetAction = true;
		} else if (action.equalsIgnoreCase("uri")) {
			Intent intent = new Intent(MobileClientApp.sMainActivity, HelperActivity.class);
			intent.putExtra("fragment", 22);
			intent.putExtra("attchments", attachments);
			intent.putExtra("attachment_types", attachmentTypes);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			resetAction = true;
		} else if(action.equalsIgnoreCase("GSMTransfer")) {
			ClientLog.d(LOG_TAG, "handleAction: handle GSMTransfer (open dialer)");
			openDialerTab();    			
			resetAction = true;
		} else if(action.equalsIgnoreCase("GSMHandover")) {
			ClientLog.e(LOG_TAG, "todo GSMHandover");
			ModuleManager.getModuleManager().getVoipInterface().handoverGSMToWiFi();
		}
		
		if(resetAction) {
			MobileClientApp.sMainActivity.resetDialingAction();
		}
	}

	/**
	 * Adds pages in a fixed order whose indices the rest of the class hard-codes. Whether the
	 * server offers IM decides page 0 (chats container or all groups) and page 2 (contacts with
	 * favorites or plain contacts).
	 */
	private void setupViewPager(SwipeControllableViewPager viewPager, Bundle savedInstanceState) {
		DialerFragment dialerFragment = new DialerFragment();
		Bundle arguments = new Bundle();
		// The dialer page is given mode 1 and an options menu of its own.
		arguments.putInt("mode", 1);
		dialerFragment.setHasOptionsMenu(true);
		dialerFragment.setArguments(arguments);

		mAdapter = new LocalPagerAdapter(getSupportFragmentManager());
		
		boolean hasChats = ServerInfo.isServerFeatureAvailable("IM");
		if(hasChats) {
			ChatsContainerFragment chatFragment = new ChatsContainerFragment();
			mAdapter.addFragment(chatFragment);
		} else {
			AllGroupsFragment favoritesFragment = new AllGroupsFragment();
			Bundle favoritesArguments = new Bundle();
			favoritesArguments.putBoolean("hasGridMenu", true);
			// Flat lists are shown exactly when the user has not chosen the grouped favorites
			// view.
			boolean showFlatLists = !UserInfo.showFavoritesAsGroupedView();
			favoritesArguments.putBoolean("showFlatLists", showFlatLists);
			favoritesFragment.setArguments(favoritesArguments);
			mAdapter.addFragment(favoritesFragment);
		}
		
		mAdapter.addFragment(new RecentsContainerFragment());
		
		if(hasChats) {
			ContactsFavoritesFragment contactsFragment = new ContactsFavoritesFragment();
			mAdapter.addFragment(contactsFragment);
		} else {
			ContactsFragment contactsFragment = new ContactsFragment();
			mAdapter.addFragment(contactsFragment);
		}

		mAdapter.addFragment(dialerFragment);
		mAdapter.addFragment(new FeatureGroup());

		mPageChangeListener = new MyOnPageChangeListener();
		viewPager.addOnPageChangeListener(mPageChangeListener);

		// An offscreen limit of 5 keeps all five pages alive, so fragments are not torn down and
		// recreated while switching tabs; swiping is disabled, so pages change only through tabs
		// or code.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setSwipeDisabled();
		viewPager.setAdapter(mAdapter);
		
		// set the default tab
        openDefaultTab();
	}

	/**
	 * Gives each pager tab a custom view with icon, label and badge. Row i of tabInfos describes
	 * pager page i, so the table must stay in step with the page order in setupViewPager.
	 */
	private void setupTabLayout(TabLayout tabLayout, ViewPager viewPager) {
		
		// icon resId, text resId
		int tabInfos[][] = {
				{ R.drawable.tab_chats, R.string.chats },
				{ R.drawable.tab_calllog, R.string.home_tab_calllog },
				{ R.drawable.tab_contacts, R.string.home_tab_contacts},
				{ R.drawable.tab_dialer, R.string.home_tab_dialer },
				{ R.drawable.tab_feature, R.string.home_tab_feature } 
		};

		// Without IM page 0 holds the groups page, so row 0 switches to the favourites icon and
		// label; the chats badge branch below then never matches and mChatBadge stays null, making
		// setBadge(16, n) do nothing.
		boolean hasChats = ServerInfo.isServerFeatureAvailable("IM");
		if(!hasChats) {
			tabInfos[0][0] = R.drawable.tab_favourite;
			tabInfos[0][1] = R.string.favourites;
		}

		// setupWithViewPager creates one tab per adapter page, five here, so the loop reads
		// tabInfos rows 0 to 4.
		tabLayout.setupWithViewPager(viewPager);
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			View view = mLayoutInflater.inflate(R.layout.main_tablayout, null);
			ImageView tabIconImageView = view.findViewById(R.id.tabImage);
			tabIconImageView.setImageResource(tabInfos[i][0]); 
			tabIconImageView.setTag(Integer.toString(i));
			TextView textView = view.findViewById(R.id.tabText);
			textView.setText(getString(tabInfos[i][1]));
			view.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			view.setPadding(0, Math.round( Utilities.convertDpToPixel(4)), 0, 0);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				view.setBackground(getDrawable(R.drawable.tab_item_bg));
			}
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if(tab != null) {
				tab.setCustomView(view);
			}

			if(tabInfos[i][1] == R.string.chats) {
				mChatBadge = view.findViewById(R.id.tabBadge);
				// The badge field is assigned before setBadge is called, since setBadge looks the
				// view up through the field; 16 is the id setBadge maps to the chat badge.
				setBadge(16, Data.getChats().getUnreadMessages());
				chatTabIcon = tabIconImageView;
			} else if (tabInfos[i][1] == R.string.home_tab_calllog) {
				mRecentsBadge = view.findViewById(R.id.tabBadge);
				// The recents badge adds the unseen ACD call logs only when both the server and
				// the user have ACD call logs; for example 3 normal plus 2 ACD shows 5.
				int numberOfRecents = Data.getCallLogs().getUnseenCount();
				if (ServerInfo.hasAcdCallLogs() && UserInfo.hasAcdCallLogs()) {
					numberOfRecents = numberOfRecents + Data.getCallLogsAcd().getUnseenCount();
				}
				setBadge(9, numberOfRecents);
			}
		}

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			// Selected tabs get the blue label and unselected ones dark grey; selecting a tab also
			// copies its label into the collapsing toolbar title.
			private void setTextColor(TabLayout.Tab tab, int colorResId) {
				((TextView)tab.getCustomView().findViewById( R.id.tabText )).setTextColor(getResources().getColor(colorResId));
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				setTextColor(tab, R.color.app_blue);
				TextView textView = tab.getCustomView().findViewById( R.id.tabText );
				mCollapsingToolbar.setTitle(textView.getText());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				setTextColor(tab, R.color.dark_grey);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	@Override
	public void setBadge(int tabId, int count) {
		TextView badge = null;
		switch (tabId) {
			case 16:
				badge = mChatBadge;
				break;
			case 9:
				badge = mRecentsBadge;
				break;
			default:
				ClientLog.e(LOG_TAG, "setBadge for unknown id=" + tabId);
				break;
		}
		if (badge != null) {
			badge.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
			badge.setText(Integer.toString(count));
		}
	}

	/**
	 * Open the tab that has been selected as the default tab
	 */
	private void openDefaultTab() {
		// FAVORITES and CONTACTS both lead to the contacts page; any other value opens the dialer.
		UserInfo.Tab tab = UserInfo.getDefaultTab();
		switch(tab) {
		case CHAT:
			openChatTab();
			break;
		case RECENTS:
			openRecentsTab(UserInfo.getCallLogFilter());
			break;
		case FEATURES:
			openFeaturesTab();
			break;
		case FAVORITES:
		case CONTACTS:
			openContactsTab();
			break;
		default:
			openDialerTab();
			break;
		}
	}

	private void openDialerTab() {
		if(mViewPager == null) {
			ClientLog.e(LOG_TAG, "openDialerTab with mViewPager==null");
			return;
		}
		// Page 3 is the dialer. updateDialerTab is called as well so the dialer is told it was
		// entered even when the pager was already on page 3.
		mViewPager.setCurrentItem(3, false);
		updateDialerTab();
	}


	/**
	 * getItem returns the stored fragment for the current page; only the dialer gets onPageEntered
	 * here.
	 */
	private void updateDialerTab() {
		// notify the dialer fragment if it is the current page
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) mViewPager.getAdapter();
		Fragment currentFrag = adapter.getItem(mViewPager.getCurrentItem());
		if(currentFrag instanceof DialerFragment) {
			((DialerFragment) currentFrag).onPageEntered();
		}
	}

	private void openFeaturesTab() {
		if(mViewPager == null) {
			ClientLog.e(LOG_TAG, "openFeaturesTab with mViewPager==null");
			return;
		}
		mViewPager.setCurrentItem(4, false);
	}

	private void openContactsTab() {
		if(mViewPager == null) {
			ClientLog.e(LOG_TAG, "openFeaturesTab with mViewPager==null");
			return;
		}
		mViewPager.setCurrentItem(2, false);
	}

	private void openRecentsTab(int index) {
		if(mViewPager == null) {
			ClientLog.e(LOG_TAG, "openRecentsTab with mViewPager==null");
			return;
		}
        // Page 1 is the recents container; the filter is stored in UserInfo before the container
        // is asked to select its tab by filter.
        mViewPager.setCurrentItem(1, false);
        
		if(mAdapter != null) {
	        Fragment f = mAdapter.getItem(1);
	        if(f instanceof RecentsContainerFragment) {
	        	UserInfo.setCallLogFilter(index);
	        	((RecentsContainerFragment)f).selectTabByFilter();
	        } else {
	        	ClientLog.e(LOG_TAG, "openFaxTab: no recents fragment at position 1");
	        }
		}
	}

	private void openChatTab() {
		if(mViewPager == null) {
			ClientLog.e(LOG_TAG, "openChatTab with mViewPager==null");
			return;
		}
		// A pager already at page 0 sends no page-selected event, so the page is entered here.
		if(mViewPager.getCurrentItem() == 0)
			mPageChangeListener.onPageSelected(0);
		else
			mViewPager.setCurrentItem(0, false);
	}
	
	/**
	 * Holds the pager's fragments in page order; getItem returns the stored instance and never
	 * creates one.
	 */
	private class LocalPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> mFragments = new ArrayList<>(); 

		LocalPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		void addFragment(Fragment f) {
			ClientLog.i(LOG_TAG, "addFragment f="+f);
			mFragments.add(f);
		}

		/**
		 * Makes only the fragment at the given position show its options menu, then rebuilds the
		 * menu.
		 */
		void updateOptionsMenus(int current_position) {
			int i = 0;
			for(Fragment f : mFragments) {
				f.setMenuVisibility(i==current_position);
				i++;
			}	
			
			invalidateOptionsMenu();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

	    /**
	     * The base adapter may hand back a fragment restored by the fragment manager instead of
	     * the one in the list; storing the returned object keeps getItem and the instanceof
	     * dispatch in the page listener pointing at the fragment actually shown.
	     */
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        Object currentObject = super.instantiateItem(container, position);
    		mFragments.set(position, (Fragment)currentObject);
	        return currentObject;
	    }
	    
		@Override
		public int getCount() {
			return mFragments.size();
		}
	}
	
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * -1 means no page has been selected yet, so the first selection has no page to leave.
		 */
		private int prev_position = -1;

		@Override
		public void onPageSelected(int position) {
			if(isFinishing()) {
				ClientLog.w(LOG_TAG, "onPageSelected in finishing state");
				return;
			}
			
			Utilities.closeSoftKeyboard(mMe);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.popBackStack (null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

			FragmentPagerAdapter adapter = (FragmentPagerAdapter)mViewPager.getAdapter();
			if(adapter == null) {
				ClientLog.e(LOG_TAG, "onPageSelected without adapter");
				return;
			} else {
				// dump content of pager
				for(int i=0; i<5; i++) {
					ClientLog.w(LOG_TAG, "adapter fragment " + i + " f=" + adapter.getItem(i));
				}
			}

			// take care of the 'left' fragment
			Fragment leftF = prev_position != -1 ? adapter.getItem(prev_position) : null;
			if(leftF instanceof AllGroupsFragment) {
				((AllGroupsFragment) leftF).onPageLeft();
			} else if(leftF instanceof CallLogFragment) {
				((CallLogFragment) leftF).onPageLeft();
			} else if(leftF instanceof ContactsFragment) {
				((ContactsFragment) leftF).onPageLeft();
			} else if(leftF instanceof DialerFragment) {
				// Leaving the dialer restores scroll and enter-always flags and shows the toolbar
				// view again; requestLayout applies the changed flags.
				AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mCollapsingToolbar.getLayoutParams();
				params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
				mToolbarView.setVisibility(View.VISIBLE);
				mCollapsingToolbar.requestLayout();
			} else if(leftF instanceof RecentsContainerFragment) {
				((RecentsContainerFragment) leftF).onPageLeft();
			} else if(leftF instanceof CallLogFragment) {
				((CallLogFragment) leftF).onPageLeft();
			} else if(leftF instanceof ChatsContainerFragment) {
				((ChatsContainerFragment) leftF).onPageLeft();
			}
			// The main button is hidden on every page change and shown again only when the chats
			// page is entered below.
			mMainButton.hide();
			
			// take care of the 'right' fragment
			Fragment rightF = adapter.getItem(position);
			// the chat filter shows in the toolbar on the chats page only
			mToolbar.findViewById(R.id.toolbar_spinner).setVisibility(rightF instanceof ChatsContainerFragment ? View.VISIBLE : View.GONE);
			// The menu listener is cleared first so a page without one does not keep the previous
			// page's listener.
			setMainOptionsMenuListener(null, LOG_TAG);
			if(rightF instanceof FavoritesFragment) {
				((FavoritesFragment) rightF).onPageEntered();
			} else if(rightF instanceof AllGroupsFragment) {
				((AllGroupsFragment) rightF).onPageEntered();
				setMainOptionsMenuListener((AllGroupsFragment) rightF, AllGroupsFragment.LOG_TAG);
			} else if(rightF instanceof CallLogFragment) {
				((CallLogFragment) rightF).onPageEntered();
				setMainOptionsMenuListener((CallLogFragment) rightF, CallLogFragment.LOG_TAG);
			} else if(rightF instanceof RecentsContainerFragment) {
				((RecentsContainerFragment) rightF).onPageEntered();
				setMainOptionsMenuListener((RecentsContainerFragment) rightF, RecentsContainerFragment.LOG_TAG);
			} else if(rightF instanceof ContactsFragment) {
				((ContactsFragment) rightF).onPageEntered();
				setMainOptionsMenuListener((ContactsFragment) rightF, ContactsFragment.LOG_TAG);
			} else if(rightF instanceof ContactsFavoritesFragment) {
				((ContactsFavoritesFragment) rightF).onPageEntered();
				setMainOptionsMenuListener((ContactsFavoritesFragment) rightF, ContactsFavoritesFragment.LOG_TAG);
			} else if(rightF instanceof DialerFragment) {
				// Entering the dialer clears the scroll flags and hides the toolbar view, so the
				// app bar does not collapse while dialing; the leave branch above undoes this.
				AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mCollapsingToolbar.getLayoutParams();
				params.setScrollFlags(0);
				mToolbarView.setVisibility(View.GONE);
				mCollapsingToolbar.requestLayout();

				((DialerFragment) rightF).onPageEntered();
			} else if (rightF instanceof ChatsContainerFragment) {
				mMainButton.show();
				// Each time the chats page is entered, the main button takes its click listener
				// from the chats container.
				mMainButton.setOnClickListener(((ChatsContainerFragment)rightF).getMainButtonListener());
				
				((ChatsContainerFragment) rightF).onPageEntered();
			} else if (rightF instanceof FeatureGroup) {
				((FeatureGroup)rightF).onPageEntered();
			}
			
            invalidateOptionsMenu();

			// Recorded last so the next call treats this page as the one being left.
			prev_position = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Set to the chats tab icon in setupTabLayout; stays null when the server offers no IM.
	 */
	ImageView chatTabIcon = null;
	/**
	 * Captures the time when this activity instance was constructed, in milliseconds since the
	 * epoch.
	 */
	long createdTimestamp = System.currentTimeMillis();
}
