/*
 * Builds the call screen's action buttons and DTMF keypad, and sends each press to the engine's
 * active call or to the hosting CallScreenActivity. Each press, and each headset change, ends in
 * onCallStateChanged, which reads the active call and sets each button's selected state, text,
 * enabled flag and visibility. The speaker state is kept in this fragment and handed to the
 * activity on each toggle. Keypad digits are sent one at a time as they are pressed and shown in a
 * running strip that closeKeypad clears.
 */
package quatezo.android.voip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.voip.CallConnection.State;

/**
 * The in-call action buttons below the call screen's caller info: mute, speaker, hold, DTMF
 * keypad, transfer, video and local conference.
 */
public class CallScreenActionFragment extends Fragment implements View.OnClickListener {
	private static final String LOG_TAG = "CallScreenActionFragment";

	private View mButtons, mKeypad;
	private Button mMute, mSpeaker, mHold, mVideo, mConference;
	private TextView mDtmfDigits;
	/**
	 * Read once when the fragment is created; after that only the speaker button and a headset
	 * connect change it.
	 */
	private boolean mSpeakerOn = Ringer.isSpeakerOn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.callscreen_actionfragment, container, false);
		mButtons = root.findViewById(R.id.actionButtons);
		mKeypad = root.findViewById(R.id.actionKeypadLayout);
		mDtmfDigits = root.findViewById(R.id.actionDtmfDigits);
		mMute = root.findViewById(R.id.actionMute);
		mSpeaker = root.findViewById(R.id.actionSpeaker);
		mHold = root.findViewById(R.id.actionHold);
		mVideo = root.findViewById(R.id.actionVideo);
		mConference = root.findViewById(R.id.actionConference);
		int[] ids = { R.id.actionMute, R.id.actionSpeaker, R.id.actionHold, R.id.actionKeypad, R.id.actionTransfer,
				R.id.actionVideo, R.id.actionConference };
		// One listener serves all the action buttons; onClick tells them apart by view id.
		for (int id : ids)
			root.findViewById(id).setOnClickListener(this);

		ViewGroup keypad = root.findViewById(R.id.actionKeypadGrid);
		// Each keypad child carries its digit as a String tag, and sendDtmf sends that tag.
		for (int i = 0; i < keypad.getChildCount(); i++) {
			keypad.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendDtmf((String) v.getTag());
				}
			});
		}
		// Sets the first button state before the view is shown; this works because the button
		// fields are assigned above.
		onCallStateChanged();
		return root;
	}

	private CallConnection getCall() {
		VoipEngine engine = VoipEngine.getInstance();
		return engine == null ? null : engine.getActiveCall();
	}

	private CallScreenActivity getCallScreen() {
		return (CallScreenActivity) getActivity();
	}

	@Override
	public void onClick(View v) {
		CallConnection call = getCall();
		// Presses do nothing when there is no active call or the fragment has no activity.
		if (call == null || getCallScreen() == null)
			return;
		int id = v.getId();
		if (id == R.id.actionMute) {
			call.setMuteUnMute();
		} else if (id == R.id.actionSpeaker) {
			mSpeakerOn = !mSpeakerOn;
			getCallScreen().internalDeviceSelector(mSpeakerOn);
		} else if (id == R.id.actionHold) {
			// Asks for hold unless the call is already held, so the same button also resumes.
			getCallScreen().internalHold(call.mcallState != State.HOLDING);
		} else if (id == R.id.actionKeypad) {
			mButtons.setVisibility(View.GONE);
			mKeypad.setVisibility(View.VISIBLE);
			getCallScreen().onKeypadOpened();
		} else if (id == R.id.actionTransfer) {
			askTransferTarget(call.CID);
		} else if (id == R.id.actionVideo) {
			// The video view opens only after camera permission is granted; the callback checks
			// the activity again because the fragment may have been detached by then.
			Permissions.requestCamera(getActivity(), new Permissions.ResultListener() {
				@Override
				public void onPermissionGranted(String[] permissions) {
					if (getCallScreen() != null)
						getCallScreen().showVideoFragment(call, 0);
				}
			});
		} else if (id == R.id.actionConference) {
			VoipEngine.getInstance().conferenceCalls();
		}
		// Refreshes the buttons right after the press, so toggles such as mute show at once.
		onCallStateChanged();
	}

	private void askTransferTarget(final String cid) {
		final EditText target = new EditText(getActivity());
		target.setInputType(InputType.TYPE_CLASS_PHONE);
		target.setHint(R.string.enter_name_or_number);
		new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme())
				.setTitle(R.string.dialer_menu_transfer)
				.setView(target)
				.setPositiveButton(R.string.dialer_menu_transfer, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An entry that is blank after trimming is dropped, and no transfer is
						// sent when the engine is gone.
						String number = target.getText().toString().trim();
						ClientLog.i(LOG_TAG, "transfer to " + number);
						if (number.length() > 0 && VoipEngine.getInstance() != null)
							VoipEngine.getInstance().transferCall(cid, number);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void sendDtmf(String digit) {
		CallConnection call = getCall();
		if (call == null)
			return;
		// The digit is shown before it is sent; the strip keeps all digits until closeKeypad.
		mDtmfDigits.append(digit);
		VoipEngine.getInstance().sendDtmf(call.CID, digit);
	}

	public void onCallStateChanged() {
		CallConnection call = getCall();
		// mMute is null until onCreateView runs, so earlier calls from the activity do nothing.
		if (call == null || mMute == null)
			return;
		boolean connected = call.isConnected();
		mMute.setSelected(call.isMute());
		mSpeaker.setSelected(mSpeakerOn);
		mHold.setText(call.mcallState == State.HOLDING ? R.string.dialer_menu_resume : R.string.dialer_menu_hold);
		mHold.setEnabled(connected);
		// Video is offered only while the call is connected or held and the server lists the VIDEO
		// feature.
		mVideo.setVisibility(ServerInfo.isServerFeatureAvailable("VIDEO") && connected ? View.VISIBLE : View.GONE);
		// Conference is offered only when there are two or more calls and the active call is not
		// already in a local conference.
		mConference.setVisibility(VoipEngine.hasMultipleCalls && !call.isInLocalConference ? View.VISIBLE : View.GONE);
	}

	/**
	 * With a headset connected the audio leaves the speaker.
	 */
	public void onBluetoothStateChanged(boolean btOn) {
		ClientLog.d(LOG_TAG, "onBluetoothStateChanged " + btOn);
		if (btOn)
			mSpeakerOn = false;
		onCallStateChanged();
	}

	public void closeKeypad() {
		// Nothing to close before the view exists.
		if (mKeypad == null)
			return;
		mKeypad.setVisibility(View.GONE);
		mButtons.setVisibility(View.VISIBLE);
		mDtmfDigits.setText("");
	}
}
