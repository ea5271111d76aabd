/*
 * Drives settings screens hosted by HelperActivity and checks what they show and store. One test
 * reads the version on a screen. The other opens the numbering plan, edits its rows through
 * dialogs, then destroys and rebuilds the screen from the same intent so the values must come back
 * from storage. Finally it flips the plan's switch.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import quatezo.android.app.necxtcom.R;
import quatezo.android.navigation.HelperActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * The integer goes in as the "fragment" extra and picks the screen HelperActivity shows.
	 */
	private static HelperActivity helper(int fragment) {
		Intent intent = new Intent().putExtra("fragment", fragment);
		return Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
	}

	/**
	 * Asks the adapter for a new row view, with no view to recycle, so a row can be read or
	 * clicked whether or not the list has laid it out.
	 */
	private static View row(NumberingPlan plan, int row) {
		return plan.getListView().getAdapter().getView(row, null, plan.getListView());
	}

	private static String value(NumberingPlan plan, int row) {
		return ((TextView) row(plan, row).findViewById(R.id.voipAccountnumplansettingsItemValue)).getText().toString();
	}

	@Test
	public void aboutShowsTheVersion() {
		TextView version = helper(11).findViewById(R.id.versionName);
		assertEquals("Version " + MobileClientApp.getMobileClientVersionName(), version.getText().toString());
	}

	@Test
	public void numberingPlanValuesAreKeptAndEmptyOnesShowAsOptional() {
		HelperActivity settings = helper(13);
		ArrayList<View> found = new ArrayList<>();
		// Finds the entry by its visible title; get(0) needs at least one match.
		settings.getWindow().getDecorView().findViewsWithText(found, settings.getString(R.string.title_numbering_plan), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent open = shadowOf(settings).getNextStartedActivity();

		// The controller is kept so this instance can be taken through pause, stop and destroy
		// later.
		ActivityController<NumberingPlan> controller = Robolectric.buildActivity(NumberingPlan.class, open).setup();
		NumberingPlan plan = controller.get();
		String optional = plan.getString(R.string.voip_account_optional);
		// Each of the six rows starts empty and so shows the optional hint.
		for (int row = 0; row < 6; row++) {
			assertEquals(optional, value(plan, row));
			if (row == 3)
				continue; // the extension length stays empty
			plan.getListView().performItemClick(row(plan, row), row, row);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText("4" + row);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs work posted by the dialog's positive button before the next row.
			ShadowLooper.idleMainLooper();
		}
		controller.pause().stop().destroy();
		// A new instance from the same intent: rows 0, 1, 2, 4 and 5 must read "40", "41", "42",
		// "44" and "45", and row 3 must still show the hint.
		plan = Robolectric.buildActivity(NumberingPlan.class, open).setup().get();
		for (int row = 0; row < 6; row++)
			assertEquals(row == 3 ? optional : "4" + row, value(plan, row));
		// the plan's on/off switch in the action bar
		((CompoundButton) shadowOf(plan).getOptionsMenu().findItem(R.id.numberingplanSwitch).getActionView()).performClick();
		// One click has to leave the plan on, so the switch is expected to start off.
		assertTrue(Profile.getNumberingPlanStatus());
	}
}
