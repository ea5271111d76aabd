/*
 * Inflates the application_bar layout into the given toolbar and keeps its name and presence
 * views. updateContent then refills them with the user's display name and own presence.
 */
package quatezo.android.navigation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.ContactsUtility;

/**
 * Content of the main toolbar: the user's name and own presence.
 */
public class ApplicationBar
{
	private final TextView mName;
	private final TextView mPresence;
	private final ImageView mPresenceIcon;
	private final View mPresenceRow;

	public ApplicationBar(Toolbar toolbar, Activity activity)
	{
		// Inflated without attaching so the layout params come from the toolbar, then added as its
		// child explicitly.
		View content = LayoutInflater.from(toolbar.getContext()).inflate(R.layout.application_bar, toolbar, false);
		toolbar.addView(content);
		mName = content.findViewById(R.id.appbar_name);
		mPresence = content.findViewById(R.id.appbar_presence);
		mPresenceIcon = content.findViewById(R.id.appbar_presence_icon);
		mPresenceRow = content.findViewById(R.id.appbar_presence_row);
	}

	/** shows the current name and own presence; call on the UI thread */
	public void updateContent()
	{
		mName.setText(UserInfo.getDisplayName());
		// The presence views are filled through the shared contacts helper, keyed by the user's
		// own id.
		ContactsUtility.updatePresenceViewsNoCircle(UserInfo.getUserId(), false, true,
				mPresence, mPresenceIcon, null, mPresenceRow, null);
	}
}
