/*
 * Fills the drawer's NavigationView from the navigation_drawer menu and handles its taps. Each tap
 * closes the drawer, then opens a HelperActivity screen, signs out or powers off through the
 * hosting MainActivity.
 */
package quatezo.android.navigation;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import quatezo.android.app.ClientLog;
import quatezo.android.app.Profile;
import quatezo.android.app.necxtcom.R;

/**
 * The items of the main drawer (R.id.nav_view) and what they open.
 */
public class NavigationDrawer implements NavigationView.OnNavigationItemSelectedListener
{
	private static final String LOG_TAG = NavigationDrawer.class.getSimpleName();

	private final DrawerLayout mDrawerLayout;

	public NavigationDrawer(DrawerLayout drawerLayout)
	{
		mDrawerLayout = drawerLayout;
		NavigationView navigationView = drawerLayout.findViewById(R.id.nav_view);
		// Cleared first so inflating again into the same view adds no duplicate items.
		navigationView.getMenu().clear();
		navigationView.inflateMenu(R.menu.navigation_drawer);
		navigationView.setNavigationItemSelectedListener(this);
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
	{
		ClientLog.d(LOG_TAG, "onNavigationItemSelected " + item.getTitle());
		mDrawerLayout.closeDrawer(GravityCompat.START);
		// The drawer's context must be a MainActivity, or this cast throws.
		MainActivity activity = (MainActivity) mDrawerLayout.getContext();
		int id = item.getItemId();
		// The numbers are HelperActivity ids: 12 meetings, 13 settings, 11 about.
		if (id == R.id.nav_meetings)
			activity.startHelperActivity(12);
		else if (id == R.id.nav_settings)
			activity.startHelperActivity(13);
		else if (id == R.id.nav_about)
			activity.startHelperActivity(11);
		else if (id == R.id.nav_logout)
			Profile.handleSignOut(activity);
		else if (id == R.id.nav_exit)
			activity.handlePowerOff(null);
		// Returns true for every item, matched or not, so the tapped item is shown as selected.
		return true;
	}
}
