/*
 * Shows a list of six numbering-plan settings, each with its value read from the "MCVoIPAccount"
 * shared preferences, and lets the user edit one value at a time in a numeric dialog. onResume
 * rebuilds the list each time the screen comes back, and a saved edit rebuilds it again so the new
 * value shows. A saved value or a flip of the options-menu switch is stored through Profile. Then,
 * if Profile reports the account ready, an enabled VoIP account is disabled and ModuleManager's
 * getVoipInterface is called. The static instance field holds the most recently created activity
 * of this class.
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import quatezo.android.app.necxtcom.R;

import org.w3c.dom.Document;

public class NumberingPlan extends ListActivity {

	public static final String LOG_TAG = "NUMBERING_PLAN";
	/**
	 * Set in onCreate to the newest activity of this class; nothing in this class clears it.
	 */
	public static NumberingPlan instance;

	String domainDescription;
	PalApi sPbx = null;
	private CompoundButton mStatusSwitchButton;
	private ToggleButton mStatusToggleButton;
	String GlobalError;
	/**
	 * Backing list of the adapter: its labels give the row order and also pick which preference
	 * key each row reads.
	 */
	private ArrayList<String> NumberingPlanList = new ArrayList<>();
	public AppInterface mIApp = null;
	public String contactPictureData = "";
	Document document;
	Bundle bundle;
	ArrayAdapter<String> numberPlanArrayAdapter;
	/**
	 * Holds the dialog built in onItemClick. The focus listener in createAlertBox reads this
	 * field, so it has to be assigned before the dialog is shown.
	 */
	private AlertDialog voipAccountAlertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientLog.v(LOG_TAG, "oem name:"+getString(R.string.oem_name));
		setContentView(R.layout.voipaccountnumberingplan);
		sPbx = MobileClientApp.getPalApi();
		instance = this;
	}


	@Override
	protected void onResume() {
		super.onResume();
		setTitle(getString(R.string.title_numbering_plan));
		// Rebuilding here rather than in onCreate means values changed elsewhere appear whenever
		// the screen returns to the front.
		displayNumberingPlanPage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ClientLog.v(LOG_TAG, "onPause ");
	}

	private void displayNumberingPlanPage() {

		ClientLog.d(LOG_TAG, "Inside displayNumberingPlanPage");
		ListView listView = getListView();
		// The list is disabled while the rows and adapter are rebuilt, and enabled again once the
		// new adapter is set.
		listView.setEnabled(false);
		// Cleared first, so repeated calls keep exactly six rows instead of appending duplicates.
		NumberingPlanList.clear();
		NumberingPlanList.add(getString(R.string.voip_account_numplan_countrycode));
		NumberingPlanList.add(getString(R.string.voip_account_numplan_areacode));
		NumberingPlanList.add(getString(R.string.voip_account_numplan_outsideline));
		NumberingPlanList.add(getString(R.string.voip_account_numplan_exten_length));
		NumberingPlanList.add(getString(R.string.voip_account_numplan_nationalprefix));
		NumberingPlanList.add(getString(R.string.voip_account_numplan_internationalprefix));
		numberPlanArrayAdapter = new ArrayAdapter<String>(this, R.layout.voipaccountnoplanrowlayout, NumberingPlanList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is never reused: each row is inflated fresh, so the grey colour set
				// for an empty value cannot carry over to another row.
				View v = null;
				String label = NumberingPlanList.get(position);
				String value;
				TextView textView = null;
				// A label containing "delimiter" is drawn as a section header that cannot be
				// clicked. substring(9) drops the first nine characters, so "delimiterAccount"
				// shows as "Account".
				if (label.contains("delimiter")) {
					v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
							inflate(R.layout.contactsectionheader, null);
					v.setOnClickListener(null);
					v.setOnLongClickListener(null);
					v.setLongClickable(false);
					textView = v.findViewById(R.id.list_item_section_text);
					textView.setText(label.substring(9, label.length()));
				} else {
					v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
							inflate(R.layout.voipaccountnoplanrowlayout, null);
					if (label != null) {
						TextView voipAccountTitleTextView = v.findViewById(R.id.voipAccountnumplansettingsItem);
						TextView voipAccountTitleTextViewValue = v.findViewById(R.id.voipAccountnumplansettingsItemValue);
						voipAccountTitleTextView.setText(label);

						// Each known label maps to one preference key. A label that matches none
						// of them leaves the value view as it was inflated.
						if (label.equals(getString(R.string.voip_account_numplan_countrycode))) {
							value = getSharedPreferences("MCVoIPAccount", 0).getString("voip_num_country_code","");
							// An empty or absent preference shows the "optional" placeholder in
							// grey. For example, with no country code stored, the row shows the
							// optional text rather than a blank.
							if (value.equals("")) {
								value = getString(R.string.voip_account_optional);
								voipAccountTitleTextViewValue.setTextColor(getResources().getColor(R.color.grey1));
							}
							voipAccountTitleTextViewValue.setText(value);

						} else if (label.equals(getString(R.string.voip_account_numplan_areacode))) {
							value = getSharedPreferences("MCVoIPAccount", 0).getString("voip_num_area_code","");
							if (value.equals("")) {
								value = getString(R.string.voip_account_optional);
								voipAccountTitleTextViewValue.setTextColor(getResources().getColor(R.color.grey1));
							}
							voipAccountTitleTextViewValue.setText(value);

						} else if (label.equals(getString(R.string.voip_account_numplan_outsideline))) {
							value = getSharedPreferences("MCVoIPAccount", 0).getString("voip_num_outside_line","");
							if (value.equals("")) {
								value = getString(R.string.voip_account_optional);
								voipAccountTitleTextViewValue.setTextColor(getResources().getColor(R.color.grey1));
							}
							voipAccountTitleTextViewValue.setText(value);

						} else if (label.equals(getString(R.string.voip_account_numplan_exten_length))) {
							value = getSharedPreferences("MCVoIPAccount", 0).getString("voip_num_ext_num_length","");
							if (value.equals("")) {
								value = getString(R.string.voip_account_optional);
								voipAccountTitleTextViewValue.setTextColor(getResources().getColor(R.color.grey1));
							}
							voipAccountTitleTextViewValue.setText(value);

						} else if (label.equals(getString(R.string.voip_account_numplan_nationalprefix))) {
							value = getSharedPreferences("MCVoIPAccount", 0).getString("voip_num_national_prefix", "");
							if (value.equals("")) {
								value = getString(R.string.voip_account_optional);
								voipAccountTitleTextViewValue.setTextColor(getResources().getColor(R.color.grey1));
							}
							voipAccountTitleTextViewValue.setText(value);

						} else if (label.equals(getString(R.string.voip_account_numplan_internationalprefix))) {
							value = getSharedPreferences("MCVoIPAccount", 0).getString("voip_num_international_prefix", "");
							if (value.equals("")) {
								value = getString(R.string.voip_account_optional);
								voipAccountTitleTextViewValue.setTextColor(getResources().getColor(R.color.grey1));
							}
							voipAccountTitleTextViewValue.setText(value);
						}
					}
				}

				return v;
			}
		};
		listView.setAdapter(numberPlanArrayAdapter);

		listView.setEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				/*
				 * Create Alert Dialog on Item Click with EditText field and Save & Cancel button
				 */
				String itemName = ((TextView) v.findViewById(R.id.voipAccountnumplansettingsItem)).getText().toString();
				// The value view is passed to the dialog along with the title and value text read
				// from the clicked row.
				TextView voipAccountElementValueTextView = v.findViewById(R.id.voipAccountnumplansettingsItemValue);
				String itemValue = voipAccountElementValueTextView.getText().toString();
				ClientLog.d(LOG_TAG, "onItemClick " + itemName);

				// The placeholder is turned back into an empty string. The dialog then opens
				// blank, and Save compares against "" rather than the placeholder text.
				if (itemValue.equals(getString(R.string.voip_account_optional))) {
					itemValue = "";
				}
				// Assigned before show(), so the dialog's focus listener finds a non-null field.
				voipAccountAlertDialog = createAlertBox(itemName, itemValue, voipAccountElementValueTextView);
				voipAccountAlertDialog.show();
			}
		});
	}

	/**
	 * Builds a dialog with a single-line numeric EditText prefilled with dialogValue, but does not
	 * show it. dialogTitle is also the key passed to Profile.saveVoipAccountItem, so it has to be
	 * the row label.
	 */
	private AlertDialog createAlertBox(final String dialogTitle, final String dialogValue, final TextView voipAccountElementValueTextView) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(dialogTitle);
		final EditText inputText = new EditText(this);
		inputText.setText(dialogValue);

		inputText.setSingleLine(true);
		inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The number input class limits the keyboard to digits, which suits values such as an area
		// code or an extension length.
		inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Puts the cursor after the prefilled text, for example after "49" when editing a stored
		// country code.
		inputText.setSelection(inputText.getText().length());
		inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent kEvent) {
				// Only an action that carries an Enter key event hides the keyboard; actions
				// delivered without a KeyEvent pass through. Returning false leaves the default
				// editor handling in place.
				if (kEvent != null) {
					if (kEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				return false;
			}
		});
		inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Forces the soft keyboard open when the field gains focus. This relies on
				// voipAccountAlertDialog already holding this dialog.
				if (hasFocus) {
					voipAccountAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		alertDialogBuilder.setView(inputText);
		//set Save Button
		alertDialogBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String valueAfterHit = inputText.getEditableText().toString();

				// Unchanged text is ignored: nothing is saved and the account is left alone. For
				// example, pressing Save on an empty area code with the field still empty does
				// nothing.
				if (!valueAfterHit.equals(dialogValue)) {
					ClientLog.d(LOG_TAG, "Saving new value");
					/*
					 * If New Value is typed then store it into preference.
					 */
					Profile.saveVoipAccountItem(dialogTitle, valueAfterHit);
					// An active account is disabled, and getVoipInterface called, only when
					// Profile reports the account ready. The return value of getVoipInterface is
					// not used here.
					if (Profile.isReadytoEnableVoipAccount()) {
						if (Profile.getVoIPAccountStatus()) {
							ClientLog.i(LOG_TAG, "Disabling VoIP Account");
							Profile.profile.disableVoIPAccount();
						}
						ModuleManager.getModuleManager().getVoipInterface();
						ClientLog.v(LOG_TAG, "Detaching User and attaching with new values");
					}
					setTitle(getString(R.string.title_numbering_plan));
					// Redraws the list so the row picks up the value just stored in preferences.
					displayNumberingPlanPage();
				}
			}
		});
		//set Cancel button
		alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClientLog.d(LOG_TAG, "Clicked on Cancel :" + dialogValue);
			}
		});

		return alertDialogBuilder.create();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent msg) {
		// Back closes the screen and consumes the key. Menu returns false without reaching super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			ClientLog.v(LOG_TAG, "Menu Pressed");
			return false;
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		ClientLog.v(LOG_TAG, "onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.numberingplanmenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		ClientLog.v(LOG_TAG, "onPrepareOptionsMenu");

		// The switch state is read from Profile on every prepare, not taken from the switch's
		// previous position.
		boolean numberingPlanStatus = Profile.getNumberingPlanStatus();
		ClientLog.v(LOG_TAG, "Numbering plan previous Status : " + numberingPlanStatus);

		MenuItem item = menu.findItem(R.id.numberingplanSwitch);
		mStatusSwitchButton = (CompoundButton) item.getActionView();
		// setChecked runs before the listener below is attached, so setting this initial state
		// does not trigger a toggle.
		mStatusSwitchButton.setChecked(numberingPlanStatus);
		mStatusSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				ClientLog.d(LOG_TAG, "isChecked: " + isChecked);
				// The stored status is flipped rather than set from isChecked: stored false
				// becomes true whatever the switch reports.
				boolean nplanstatus = Profile.getNumberingPlanStatus();
				ClientLog.v(LOG_TAG, "Setting numbering plan status to: " + !nplanstatus);
				Profile.setNumberingPlanStatus(!nplanstatus);
				// Same account handling as a saved value in createAlertBox.
				if (Profile.isReadytoEnableVoipAccount()) {
					if (Profile.getVoIPAccountStatus()) {
						ClientLog.i(LOG_TAG, "Disabling VoIP Account");
						Profile.profile.disableVoIPAccount();
					}
					ModuleManager.getModuleManager().getVoipInterface();
					ClientLog.v(LOG_TAG, "Detaching User and attaching with new values");
				}
			}
		});

		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		try {
			// Home closes the screen. Every item returns true, whether it was handled or not.
			if (item.getItemId() == android.R.id.home)
				finish();
		} catch (Exception e) {
			if (e.getMessage() != null) {
				ClientLog.e(LOG_TAG, "Logout Exception : " + e.getMessage());
			} else {
				ClientLog.e(LOG_TAG, "Logout Exception");
			}
		}
		return true;
	}
}
