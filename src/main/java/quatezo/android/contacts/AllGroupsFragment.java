/*
 * Shows every contact group as its own SingleGroupFragment, stacked vertically, and rebuilds that
 * stack whenever the shared Data model reports a change to the group list. addFragments is the
 * single rebuild path: it tears down the child fragments and their FrameLayout containers, then
 * creates one per group with arguments for list or grid layout. It runs from onResume when
 * mNeedUpdate is set, from the first global layout pass once the container's size has changed the
 * row count, from the grid toggle, and from the data listener. mFragmentsMap links group server
 * names to their child fragments so search text, drag-and-drop mode and presence refreshes reach
 * each child. Pull-to-refresh asks the service for the address book; the response stops the
 * spinner and refreshes presence.
 */
package quatezo.android.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.MainActivity;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.Utilities;

/**
 * Implements OnCreateOptionsMenuListener so the main activity can forward its own menu callbacks,
 * which are routed into the regular onCreateOptionsMenu and onOptionsItemSelected.
 */
public class AllGroupsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
    OnCreateOptionsMenuListener {

  public static final String LOG_TAG = AllGroupsFragment.class.getSimpleName();

  /**
   * 30 dp converted to pixels once, at class load. It is the height of a group's header, and the
   * whole height of a collapsed group.
   */
  private static final int HEIGHT_HEADER = Math.round(Utilities.convertDpToPixel(30));

  /**
   * Menu item ids that onOptionsItemSelected switches on. Their display order (10, 20, 40, 30) is
   * set separately in onCreateOptionsMenu.
   */
  private static final int MENUITEM_ADD_FAVORITES = 1;
  private static final int MENUITEM_MANAGE_GROUPS = 2;
  private static final int MENUITEM_SORT = 3;
  private static final int MENUITEM_GRID = 4;

  /**
   * Argument keys read in onCreate. A missing key leaves its field at the default of false.
   */
  public static final String ARG_SHOW_FLATLISTS = "showFlatLists";
  public static final String ARG_HAS_GRIDMENU = "hasGridMenu";
  public static final String ARG_HAS_TITLE = "hasTitleBar";

  /**
   * Pairs a child fragment with the FrameLayout that hosts it, so a later group change can animate
   * that container's height.
   */
  private class GroupFragmentData {

    View view;
    SingleGroupFragment fragment;
  }

  private boolean mShowFlatLists;
  private boolean mDragAndDropMode;
  private boolean mHasGridMenu;
  private boolean mHasTitle;

  /**
   * Defaults of 1 row and 2 columns until the first global layout pass measures the container.
   * They are only consulted when useCompleteHeight is true.
   */
  private int mMaxRows;
  private int mMaxColumns;

  private SearchHelper mSearchHelper;
  /**
   * Keyed by group server name and replaced with a fresh map on every rebuild. If two groups share
   * a server name, the later one overwrites the earlier entry.
   */
  private HashMap<String, GroupFragmentData> mFragmentsMap;
  private LocalDataChangeListener mListener;

  private LinearLayout mGroupsLayout;

  private SwipeRefreshLayout mSwipeContainer;
  /**
   * Set in onCreateView so the first onResume builds the groups. The data listener also sets it
   * when a change arrives while the fragment is not resumed.
   */
  private boolean mNeedUpdate;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.mShowFlatLists = false;
    this.mDragAndDropMode = false;
    this.mHasGridMenu = false;
    this.mHasTitle = false;
    this.mMaxRows = 1;
    this.mMaxColumns = 2;
    this.mNeedUpdate = false;
    // The framework menu is not requested here; items are only added when the main activity calls
    // onCreateMainOptionsMenu.
    this.setHasOptionsMenu(false);
    ClientLog.i(LOG_TAG, "onCreate: flat=" + this.mShowFlatLists);
    this.mFragmentsMap = new HashMap<String, GroupFragmentData>();
    // Created once per fragment instance. It is registered in onCreateView and unregistered in
    // onDestroy, both times under LOG_TAG.
    this.mListener = new LocalDataChangeListener();
    final Bundle arguments = this.getArguments();
    if (arguments != null) {
      // Each lookup falls back to the field's current value, so an absent key keeps false.
      this.mShowFlatLists = arguments.getBoolean(AllGroupsFragment.ARG_SHOW_FLATLISTS, this.mShowFlatLists);
      this.mHasGridMenu = arguments.getBoolean(AllGroupsFragment.ARG_HAS_GRIDMENU, this.mHasGridMenu);
      this.mHasTitle = arguments.getBoolean(AllGroupsFragment.ARG_HAS_TITLE, this.mHasTitle);
      ClientLog.i(LOG_TAG, "onCreate: args flat=" + this.mShowFlatLists);
    }
  }


  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    ClientLog.i(LOG_TAG, "onCreateView");
    // Inflated without attaching to the container; the fragment manager attaches the returned
    // view.
    final View contactGroupsView = inflater.inflate(R.layout.contactgroups_fragment, container, false);
    if (contactGroupsView == null) {
      ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
      return null;
    }
    this.mGroupsLayout = contactGroupsView.findViewById(R.id.groups_layout);
    // The toolbar is only shown when ARG_HAS_TITLE was passed. Its title is blanked and the menu
    // resource is inflated straight into it.
    if (this.mHasTitle) {
      final View titleLayout = contactGroupsView.findViewById(R.id.title_layout);
      titleLayout.setVisibility(View.VISIBLE);
      final Toolbar toolbar = contactGroupsView.findViewById(R.id.toolbar);
      toolbar.setTitle("");
      toolbar.inflateMenu(R.menu.allgroupsmenu);
    }
    // Each query change is pushed to every child fragment that is in mFragmentsMap at that moment.
    this.mSearchHelper = new SearchHelper(this.getActivity(), contactGroupsView, new SearchHelper.SearchHelperListener() {

      @Override
      public void onQueryTextChanged(final String query) {
        ClientLog.d(LOG_TAG, "onQueryTextChanged listener called: query=" + query);
        for (final GroupFragmentData groupFragmentData : AllGroupsFragment.this.mFragmentsMap.values()) {
          groupFragmentData.fragment.setSearchQuery(query);
        }
      }

    });

    // Large grid item size in dp, used below to estimate how many rows and columns of items fit in
    // the container.
    final int item_width = Utilities.convertPixelsToDp(this.getResources().getDimension(R.dimen.gridItemWidthLarge));
    final int item_height = Utilities.convertPixelsToDp(this.getResources().getDimension(R.dimen.gridItemHeightLarge));
    // Measures the parent container rather than the inflated view. The container must be non-null
    // here, or the next line throws.
    final View sizedView = container;
    ViewTreeObserver vto = container.getViewTreeObserver();
    // A one-shot listener: it unregisters itself at the end of its first callback.
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        final int layoutHeight = sizedView.getHeight();
        final int layoutWidth = sizedView.getWidth();
        ClientLog.v(LOG_TAG, "container layout dp h=" + Utilities.convertPixelsToDp(layoutHeight) + " w="
            + Utilities.convertPixelsToDp(layoutWidth));
        ClientLog.v(LOG_TAG, "item height=" + item_height + " width=" + item_width);
        // Example: a 600 dp high container with 100 dp items gives (600+30)/100 = 6.3, which
        // rounds to 6; subtracting 1 gives 5 rows, and the result is never below 1. Columns use
        // integer division: 400 dp wide with 120 dp items gives 430/120 = 3, and the count never
        // drops below 2.
        final int maxRows = Math.max(1, Math.round((Utilities.convertPixelsToDp(layoutHeight) + 30f) / item_height) - 1);
        final int maxColumns = Math.max(2, ((Utilities.convertPixelsToDp(layoutWidth) + 30) / item_width));
        // The groups are only rebuilt when the row count changes. A changed column count alone is
        // not stored and triggers no rebuild.
        if (maxRows != AllGroupsFragment.this.mMaxRows) {
          ClientLog.e(LOG_TAG,
              "MAWI setting max rows=" + maxRows + " col=" + maxColumns + " was " + AllGroupsFragment.this.mMaxRows + " "
                  + AllGroupsFragment.this.mMaxColumns);
          ClientLog.e(LOG_TAG,
              String.format("value=%f", (Utilities.convertPixelsToDp(layoutHeight) + 30f) / item_height));
          AllGroupsFragment.this.mMaxRows = maxRows;
          AllGroupsFragment.this.mMaxColumns = maxColumns;
          AllGroupsFragment.this.addFragments();
        }
        sizedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
    this.mSwipeContainer = contactGroupsView.findViewById(R.id.swipe_container);
    this.mSwipeContainer.setOnRefreshListener(this);
    this.mSwipeContainer.setColorSchemeResources(R.color.app_blue);
    // Makes onResume build the groups. The Data listener is added here but removed only in
    // onDestroy, so a recreated view registers again under the same key.
    this.mNeedUpdate = true;
    Data.addListener(LOG_TAG, this.mListener);
    return contactGroupsView;
  }

  @Override
  public void onResume() {
    ClientLog.i(LOG_TAG, "onResume");
    super.onResume();
    // Cleared before the rebuild so a later resume does not repeat it unless the data listener
    // sets it again.
    if (this.mNeedUpdate) {
      this.mNeedUpdate = false;
      this.addFragments();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    ClientLog.i(LOG_TAG, "onDestroy");
    this.mSwipeContainer = null;
    // Unregisters by the same key used in onCreateView.
    Data.removeListener(LOG_TAG);
  }

  @Override
  public void onPause() {
    ClientLog.i(LOG_TAG, "onPause");
    super.onPause();
  }

  @Override
  public void onRefresh() {
    ClientLog.i(LOG_TAG, "onRefresh");
    // With no network no response will arrive, so the spinner is stopped immediately.
    if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
      Utilities.showToast(R.string.network_unavailable);
      this.mSwipeContainer.setRefreshing(false);
    } else {
      // The model's data change event will update the gui contents.
      MobileClientApp.sPalService.palGetAddressBook(new LocalPalServiceListener());
    }
  }

  /**
   * the page was entered, check if a presence update is necessary.
   */
  public void onPageEntered() {
    // Asks each child fragment currently in the map to refresh presence for its visible contacts.
    for (final GroupFragmentData groupFragmentData : this.mFragmentsMap.values()) {
      groupFragmentData.fragment.updateVisiblePresence();
    }
  }

  public void onPageLeft() {
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    ClientLog.i(LOG_TAG, "onSaveInstanceState");
  }

  @Override
  public void onCreateMainOptionsMenu(final Menu menu, final MenuInflater inflater) {
    ClientLog.d(LOG_TAG, "onCreateMainOptionsMenu");
    this.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onMainOptionsItemSelected(final MenuItem item) {
    return this.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    ClientLog.d(LOG_TAG, "onCreateOptionsMenu called " + isVisible());
    super.onCreateOptionsMenu(menu, inflater);
    // Getting strings below needs the fragment to be attached, so nothing is added when it is not.
    if (!this.isAdded()) {
      return;
    }
    ClientLog.i(LOG_TAG, "create options menu");
    this.mSearchHelper.inflateMenu(menu, inflater);
    this.mSearchHelper.setQueryHint(this.getString(R.string.menu_search_hint) + "...");

    // Order values place add favorites (10), manage groups (20), grid (30) and then sort (40).
    MenuItem menuItem = menu.add(Menu.NONE, AllGroupsFragment.MENUITEM_ADD_FAVORITES, 10, this
        .getString(R.string.menu_add_favorites));
    menuItem.setIcon(R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

    menuItem = menu.add(Menu.NONE, AllGroupsFragment.MENUITEM_MANAGE_GROUPS, 20, this.getString(R.string.menu_manage_groups));
    menuItem.setIcon(R.drawable.chat_group);
    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

    if (this.mShowFlatLists) {
      menuItem = menu.add(Menu.NONE, AllGroupsFragment.MENUITEM_SORT, 40, this.getString(R.string.menu_sort));
      // Sort appears only in flat list mode. Its icon switches to the okay icon while
      // drag-and-drop is active; the toggle in onOptionsItemSelected invalidates the menu so this
      // is redrawn.
      menuItem.setIcon(this.mDragAndDropMode ? R.drawable.ic_okay : R.drawable.ic_sort);
      menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
      menuItem.setCheckable(true);
      menuItem.setChecked(this.mDragAndDropMode);
    }
    if (this.mHasGridMenu) {
      final MenuItem menuItemTiles = menu.add(Menu.NONE, AllGroupsFragment.MENUITEM_GRID, 30, "Grid view");
      // The grid item is checked when groups are shown as grids, that is, when flat lists are off.
      menuItemTiles.setIcon(this.mDragAndDropMode ? R.drawable.ic_okay : R.drawable.ic_sort);
      menuItemTiles.setCheckable(true);
      menuItemTiles.setChecked(!this.mShowFlatLists);
      menuItemTiles.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // The result of the superclass call is ignored; this method decides what to return.
    super.onOptionsItemSelected(item);
    final MainActivity mainActivity = MobileClientApp.sMainActivity;
    // Without the main activity the click is still reported as handled.
    if (mainActivity == null) {
      ClientLog.e(LOG_TAG, "onOptionsItemSelected: no mainActivity");
      return true;
    }
    ClientLog.i(LOG_TAG, "OptionItem clicked " + item.getItemId());
    switch (item.getItemId()) {
      case AllGroupsFragment.MENUITEM_ADD_FAVORITES:
        mainActivity.startHelperActivity(10);
        return true;

      case AllGroupsFragment.MENUITEM_MANAGE_GROUPS:
        mainActivity.startHelperActivity(20);
        return true;

      case AllGroupsFragment.MENUITEM_GRID:
        // Flips between flat and grouped views. Example: with flat lists on, the item becomes
        // checked and useGroupedContactView(true) turns flat lists off. The saved preference then
        // records true for grouped view.
        item.setChecked(this.mShowFlatLists);
        this.useGroupedContactView(this.mShowFlatLists);
        UserInfo.setShowFavoritesAsGroupedView(!this.mShowFlatLists);
        UserInfo.makePersistant();
        return true;

      case AllGroupsFragment.MENUITEM_SORT:
        // Toggles drag-and-drop and applies the new mode to every child fragment in the map.
        this.mDragAndDropMode = !this.mDragAndDropMode;
        item.setChecked(this.mDragAndDropMode);
        for (final GroupFragmentData groupFragmentData : this.mFragmentsMap.values()) {
          groupFragmentData.fragment.setDragAndDropMode(this.mDragAndDropMode);
        }
        if (this.getActivity() != null) {
          // update icon
          this.getActivity().invalidateOptionsMenu();
        }
        return true;

      default:
        break;
    }
    return false;
  }

  void useGroupedContactView(final boolean useGroupedView) {
    // Inverts the flag and rebuilds every group container in the new mode.
    this.mShowFlatLists = !useGroupedView;
    this.addFragments();
  }

  private void addFragments() {
    ClientLog.i(LOG_TAG, "addFragments");
    // The first loop only logs. Each removal is committed asynchronously, while the container
    // views are dropped from the layout immediately.
    if (!this.mFragmentsMap.isEmpty()) {
      ClientLog.i(LOG_TAG, "remove old fragments");
      for (final GroupFragmentData groupFragmentData : this.mFragmentsMap.values()) {
        if (!groupFragmentData.fragment.isAdded()) {
          ClientLog.i(LOG_TAG, "addFragments: not yet added, do nothing");
          continue;
        }
      }
      for (final String keyName : this.mFragmentsMap.keySet()) {
        final GroupFragmentData groupFragmentData = this.mFragmentsMap.get(keyName);
        final Fragment fragment = groupFragmentData.fragment;
        ClientLog.i(LOG_TAG, "addFragments: remove " + keyName);
        ClientLog.i(LOG_TAG, "addFragments: isAdded=" + fragment.isAdded());
        this.getChildFragmentManager().beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
            remove(fragment)
            .commit();

      }
      this.mGroupsLayout.removeAllViews();
    }
    // A fresh map is used, so a group that gets no container below has no entry afterwards.
    this.mFragmentsMap = new HashMap<String, AllGroupsFragment.GroupFragmentData>();

    ClientLog.i(LOG_TAG, "addFragment: groups=" + Data.getContactGroups().getGroupList().size());
    // view id of the container of the first group, following groups use increasing ids
    int containerId = 837463;
    for (final ContactGroup contactGroup : Data.getContactGroups().getGroupList()) {
      ClientLog.i(LOG_TAG, "addFragments: add " + contactGroup.getServerName() + " size="
          + contactGroup.getContactList().size());
      SingleGroupFragment singleGroupFragment = new SingleGroupFragment().create(contactGroup, R.id.details_container);

      final int gridRows = this.calculateGridRows(contactGroup);
      final Bundle extras = new Bundle();
      extras.putString("groupName", contactGroup.getServerName());
      extras.putBoolean("openDetailsAsPopup", AppUtility.isTablet());
      // Flat mode uses layout type 0, shows all contacts, and asks the child to create no menu.
      if (this.mShowFlatLists) {
        // list layout
        extras.putInt("layoutType", 0);
        extras.putBoolean("isShowAll", true);
        extras.putBoolean("noMenu", true);
      } else {
        // Grid mode maps the group's customized view to a type; unmatched values fall to the
        // default branch. Example: on a phone a non-favorites group gets 2 (small) and the
        // favorites group gets 1 (large); on a tablet the favorites group gets 3 and the others
        // keep 1.
        extras.putBoolean("horizontalLayout", true);
        // 1 = large grid, 2 = small grid, 3 = XXL grid
        int layoutType = 1;
        switch (contactGroup.getCustomizedView()) {
          case GRID_SMALL:
            layoutType = 2;
            break;
          case GRID_LARGE:
            layoutType = 1;
            break;
          case GRID_XXL:
            layoutType = 3;
            break;
          default:
            if (AppUtility.isTablet()) {
              if (contactGroup.isFavoritesGroup()) {
                layoutType = 3;
              }
            } else {
              layoutType = 2;
              if (contactGroup.isFavoritesGroup()) {
                layoutType = 1;
              }
            }
            break;
        }
        extras.putInt("layoutType", layoutType);
      }
      extras.putInt("gridRows", gridRows);
      singleGroupFragment.setArguments(extras);

      // With no activity the group gets neither a container nor a map entry, but its id is still
      // consumed below.
      if (this.getActivity() != null) {
        final FrameLayout layout = new FrameLayout(this.getActivity());
        final int layoutHeight = this.calculateLayoutHeight(contactGroup, gridRows);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, layoutHeight);
        layout.setLayoutParams(layoutParams);
        layout.setId(containerId);
        this.mGroupsLayout.addView(layout);

        ClientLog.i(LOG_TAG, "addFragments: add " + contactGroup.getServerName());
        // Puts the child into the FrameLayout just added, which is found by containerId.
        this.getChildFragmentManager().beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(containerId, singleGroupFragment).commit();

        final GroupFragmentData groupFragmentData = new GroupFragmentData();
        groupFragmentData.fragment = singleGroupFragment;
        groupFragmentData.view = layout;
        this.mFragmentsMap.put(contactGroup.getServerName(), groupFragmentData);
      }

      containerId++;
    }
  }

  /**
   * Picks the item height in pixels from the group's view type, with unknown types treated as
   * large, and adds the header height for each grid row. Later rules override earlier ones: flat
   * lists wrap their content, a collapsed group shrinks to its header, and full-height mode
   * replaces both. Example: a 60 px header, 200 px items and 2 rows give 460 px.
   */
  private int calculateLayoutHeight(final ContactGroup contactGroup, final int gridRows) {
    ClientLog.v(LOG_TAG, "calculateLayoutHeight");
    int sizeOfGridItem = 0;
    switch (contactGroup.getView()) {
      case GRID_SMALL:
        sizeOfGridItem = Math.round(this.getResources().getDimension(R.dimen.gridItemHeightSmall));
        break;
      case GRID_LARGE:
        sizeOfGridItem = Math.round(this.getResources().getDimension(R.dimen.gridItemHeightLarge));
        break;
      case GRID_XXL:
        sizeOfGridItem = Math.round(this.getResources().getDimension(R.dimen.gridItemHeightXXL));
        break;
      default:
        ClientLog.e(LOG_TAG, "unknown group layout " + contactGroup.getView());
        sizeOfGridItem = Math.round(this.getResources().getDimension(R.dimen.gridItemHeightLarge));
        break;
    }
    int groupHeight;
    if (contactGroup.getView() == ContactGroup.CustomView.GRID_LARGE
        || contactGroup.getView() == ContactGroup.CustomView.GRID_XXL) {
      // this will take space as grid layout is completely filled with items
      groupHeight = HEIGHT_HEADER + sizeOfGridItem * gridRows;
    } else {
      // this will take space as grid layout is completely filled with items
      groupHeight = HEIGHT_HEADER + sizeOfGridItem * gridRows;
    }
    if (this.mShowFlatLists) {
      groupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    if (contactGroup.isCollapsed()) {
      groupHeight = HEIGHT_HEADER;
    }
    // In full-height mode with more than one measured row, the rows are sized explicitly;
    // otherwise the single group fills its parent.
    if (this.useCompleteHeight()) {
      if (this.mMaxRows > 1) {
        groupHeight = HEIGHT_HEADER + sizeOfGridItem * gridRows;
      } else {
        groupHeight = ViewGroup.LayoutParams.MATCH_PARENT;
      }
      ClientLog.e(LOG_TAG,
          "MAWI setting height to " + groupHeight + " for gridRows=" + gridRows + " (maxRows=" + this.mMaxRows
              + " maxColumns=" + this.mMaxColumns + ")");
    }
    ClientLog.v(LOG_TAG, "calculateLayoutHeight: height=" + groupHeight);
    return groupHeight;
  }

  /**
   * Normally the group's own row count. In full-height mode it is capped by the measured rows and
   * by the rows the group needs at mMaxColumns. Example: with 5 rows measured and a group that
   * needs 3 rows at 3 columns, the result is 3. With a single measured row, it is forced to
   * exactly 1.
   */
  private int calculateGridRows(final ContactGroup contactGroup) {
    ClientLog.v(LOG_TAG, "calculateGridRows");
    int gridRows = contactGroup.getGridRows();
    if (this.useCompleteHeight()) {
      gridRows = Math.min(this.mMaxRows, contactGroup.getMaxGridRows(this.mMaxColumns));
      if (this.mMaxRows == 1) {
        gridRows = 1;
      }
    }
    ClientLog.v(LOG_TAG, "calculateGridRows: rows=" + gridRows);
    return gridRows;
  }

  /**
   * True only in grouped mode, when exactly one group exists and a favorites group is present.
   */
  private boolean useCompleteHeight() {
    if (this.mShowFlatLists) {
      return false;
    }
    // if only the favorites group exists, show it with max height
    return Data.getContactGroups().getGroupList().size() == 1
        && Data.getContactGroups().getFavoritesGroup() != null;
  }


  /**
   * Reacts to model changes by posting any UI work to the activity's UI thread through
   * runOnUiThread.
   */
  private class LocalDataChangeListener extends GenericDataListener implements DataListener {

    @Override
    public void onContactGroupsChange() {
      // update the complete container
      ClientLog.d(LOG_TAG, "onContactGroupsChange groups=" + Data.getContactGroups().getGroupList().size());
      // An empty list is only logged; the rebuild still runs and removes every container.
      if (Data.getContactGroups().getGroupList().size() == 0) {
        ClientLog.i(LOG_TAG, "empty");
      }
      // Without an activity, nothing happens and mNeedUpdate stays unchanged, so this change does
      // not cause a rebuild on a later resume.
      if (AllGroupsFragment.this.getActivity() == null) {
        return;
      }
      // Rebuilds at once only while resumed. Otherwise the rebuild is deferred to the next
      // onResume through mNeedUpdate.
      if (AllGroupsFragment.this.getLifecycle().getCurrentState()
          .isAtLeast(Lifecycle.State.RESUMED)) {
        AllGroupsFragment.this.getActivity().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            AllGroupsFragment.this.addFragments();
          }

        });
      } else {
        AllGroupsFragment.this.mNeedUpdate = true;
      }
    }

    @Override
    public void onContactGroupChange(final ContactGroup contactGroup) {
      ClientLog.d(LOG_TAG, "onContactGroupChange group=" + contactGroup.getDisplayName());
      // Rows are computed on the calling thread, before the resize is posted to the UI thread.
      final int gridRows = AllGroupsFragment.this.calculateGridRows(contactGroup);
      if (AllGroupsFragment.this.getActivity() != null) {
        AllGroupsFragment.this.getActivity().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            // resize the container of the changed group; a group not yet in the map gets its
            // container with the next rebuild
            final GroupFragmentData groupFragmentData = AllGroupsFragment.this.mFragmentsMap.get(contactGroup.getServerName());
            if (groupFragmentData != null) {
              Utilities.animateHeight(groupFragmentData.view, AllGroupsFragment.this.calculateLayoutHeight(contactGroup, gridRows));
            }
          }

        });
      }
    }
  }

  private class LocalPalServiceListener extends PalServiceListener {

    @Override
    public void onQueryContactGroupsResponse(final ResponseDataList responseDataList) {
      ClientLog.d(LOG_TAG, "onQueryContactGroupsResponse");
      super.onQueryContactGroupsResponse(responseDataList);
      if (!AllGroupsFragment.this.isAdded() || AllGroupsFragment.this.getActivity() == null) {
        return;
      }
      AllGroupsFragment.this.getActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // onDestroy clears mSwipeContainer, so a response arriving after that only refreshes
          // presence.
          if (AllGroupsFragment.this.mSwipeContainer != null) {
            AllGroupsFragment.this.mSwipeContainer.setRefreshing(false);
          }
          // update presence
          for (final GroupFragmentData groupFragmentData : AllGroupsFragment.this.mFragmentsMap.values()) {
            groupFragmentData.fragment.updateVisiblePresence();
          }
        }

      });
    }
  }
}
