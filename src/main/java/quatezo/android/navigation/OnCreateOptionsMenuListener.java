package quatezo.android.navigation;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Implemented by pages that build the main activity's options menu.
 */
public interface OnCreateOptionsMenuListener
{
	void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater);

	boolean onMainOptionsItemSelected(MenuItem item);
}
