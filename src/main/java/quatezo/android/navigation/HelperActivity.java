/*
 * Hosts one screen in the helper_activity layout. onCreate reads the int extra "fragment", and
 * createFragment sets the title and builds the fragment; for the chat and share cases it copies
 * arguments from other intent extras. The result goes into R.id.drawerItem, and an unknown id logs
 * an error and closes the activity. The nested ContactGroupListFragment lists the contact groups
 * and, on a tap, swaps in a contact selector for that group in the same container with a
 * back-stack entry.
 */
package quatezo.android.navigation;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.About;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.ContactsSelectFragment;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.im.ChatFragment;
import quatezo.android.meetings.MeetingsFragment;
import quatezo.android.settings.SettingsView;

/**
 * Activity showing one fragment, chosen by the int extra "fragment":
 * 10 add favourites, 11 about, 12 meetings, 13 settings (also before login), 15 new chat,
 * 16 chat, 17 share text, 20 manage contact groups, 22 share files.
 */
public class HelperActivity extends AppCompatActivity
{
	private static final String LOG_TAG = HelperActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated views use it.
		setTheme(AppUtility.getTheme());
		setContentView(R.layout.helper_activity);

		// A missing extra reads as 0, which no case matches, so the activity finishes.
		int id = getIntent().getIntExtra("fragment", 0);
		ClientLog.d(LOG_TAG, "onCreate fragment=" + id);

		Toolbar toolbar = findViewById(R.id.helper_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Runs even on re-creation, where it still sets the title and checks the id although the
		// new fragment is then dropped.
		Fragment fragment = createFragment(id);
		if (fragment == null)
		{
			ClientLog.e(LOG_TAG, "unknown fragment id " + id);
			finish();
			return;
		}
		// the chat has its own title bar
		if (fragment instanceof ChatFragment)
			toolbar.setVisibility(View.GONE);
		// after a re-creation the fragment manager restores the fragment itself
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.drawerItem, fragment).commit();
	}

	private Fragment createFragment(int id)
	{
		// Only cases 15 to 17 and 22 read extras.
		Bundle extras = getIntent().getExtras();
		Bundle args = new Bundle();
		Fragment fragment;
		switch (id)
		{
			case 10:
				setTitle(R.string.menu_add_favorites);
				fragment = new ContactsSelectFragment();
				break;
			case 11:
				setTitle(R.string.nav_about);
				fragment = new About();
				break;
			case 12:
				fragment = new MeetingsFragment();
				break;
			case 13:
				setTitle(R.string.nav_settings);
				fragment = new SettingsView();
				break;
			case 15:
			case 17:
			case 22:
				// 17 and 22 share the attachments with the chosen chat partner
				fragment = new ContactsSelectFragment();
				args.putBoolean(ContactsSelectFragment.ARG_IS_CHAT, true);
				args.putBoolean(ContactsSelectFragment.ARG_IS_GROUPCHAT, extras.getBoolean("isGroupChat", false));
				args.putStringArrayList(ContactsSelectFragment.ARG_ATTACHMENTS, extras.getStringArrayList("attchments"));
				args.putStringArrayList(ContactsSelectFragment.ARG_ATTACHMENT_TYPES, extras.getStringArrayList("attachment_types"));
				break;
			case 16:
				fragment = new ChatFragment();
				args.putBoolean("hasTitleBar", true);
				args.putString("argContactId", extras.getString("contact_id"));
				args.putString("argJabberId", extras.getString("jabber_id"));
				args.putBoolean("argWithInviteDialog", extras.getBoolean("withInviteDialog", false));
				args.putStringArrayList("attachments", extras.getStringArrayList("attchments"));
				args.putStringArrayList("attachmentTypes", extras.getStringArrayList("attachment_types"));
				break;
			case 20:
				setTitle(R.string.menu_manage_groups);
				fragment = new ContactGroupListFragment();
				break;
			default:
				return null;
		}
		// Cases that add nothing still get an empty Bundle as their arguments.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// The up arrow behaves like back, so it first pops a group editor pushed by
			// ContactGroupListFragment before leaving.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish()
	{
		super.finish();
		// The fade is set after super.finish so it applies to this closing transition, including
		// the finish for an unknown id.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * The contact groups; a tap edits the members of that group.
	 */
	public static class ContactGroupListFragment extends ListFragment
	{
		/**
		 * Filled in step with the adapter's names, so a list position indexes the matching group.
		 */
		private final List<ContactGroup> mGroups = new ArrayList<>();

		@Override
		public void onResume()
		{
			super.onResume();
			// Rebuilt on every resume so changed groups show up when returning from the editor.
			mGroups.clear();
			List<String> names = new ArrayList<>();
			for (ContactGroup group : Data.getContactGroups().getGroupList())
			{
				mGroups.add(group);
				names.add(group.getDisplayName());
			}
			setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			Bundle args = new Bundle();
			args.putString("contactGroup", mGroups.get(position).getServerName());
			ContactsSelectFragment fragment = new ContactsSelectFragment();
			fragment.setArguments(args);
			// Uses the activity's container and adds a back-stack entry, so back returns to this
			// list.
			getParentFragmentManager().beginTransaction().replace(R.id.drawerItem, fragment)
					.addToBackStack(null).commit();
		}
	}
}
