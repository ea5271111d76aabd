/*
 * Runs the participants panel of a conference call: a header with meeting name and timer, the
 * participant list, a raise-hand toggle and an invite panel with a number field and a contact
 * list. onCreateView reads the active call once, then builds the participant adapter from its
 * conference and registers a listener that refreshes views or single rows on conference events.
 * Each edit of the number field starts a LookupAsyncTask whose background step picks matching
 * contacts and may request presence, and whose UI-thread step refills the contact adapter. Invites
 * go to the service either by a tapped contact's user id or by the typed number, and a successful
 * reply clears and closes the panel. Timer and listener follow onResume, onPause and onDestroy as
 * in the chat screen.
 */
package quatezo.android.voip;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.contacts.GenericListViewOptions;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.meetings.ParticipantsRecyclerViewAdapter;
import quatezo.android.service.PalService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.Utilities;

public class CallScreenParticipantsFragment extends Fragment {

	public static final String LOG_TAG = "CallScreenParticipantsFragment";
	private LinearLayout mParticipantsLayout;
	private EditText mParticipants;
	private TextView mContactName;
	private TextView mCallTime;
	private TextView mConferenceText;
	private View mRootView;
	private CallConnection mCall;
	private ParticipantsRecyclerViewAdapter mAdapter;
	/**
	 * Lets the TextWatcher hand this fragment to the static LookupAsyncTask, which reads its
	 * adapters through it.
	 */
	private CallScreenParticipantsFragment mCallScreenParticipantsFragment;
	private ContactsRecyclerViewAdapter mContactAdapter;
	private RecyclerView mRecyclerView;
	private RecyclerView mContactRecyclerView;
    private ImageButton mAddparticipantButton;
    private ImageButton mHandButton;
    private List<Contact> mContactList;
    private Handler mHandler;
	private TextView mStaticParticipants;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ClientLog.v(LOG_TAG, "onCreateView");

		mHandler = new Handler();
        mCall = VoipEngine.getInstance().getActiveCall();

		View rootView = inflater.inflate(R.layout.callscreen_participantfragment, container, false);
		mRootView = rootView;

		mAddparticipantButton = rootView.findViewById(R.id.add_participant_button);
		// Stays hidden until the typed text passes the phone-number check in afterTextChanged.
		mAddparticipantButton.setVisibility(View.GONE);
		mStaticParticipants = rootView.findViewById(R.id.static_participants);
		mParticipants = rootView.findViewById(R.id.participants);
		mContactRecyclerView = rootView.findViewById(R.id.contactRecyclerView);
		mParticipantsLayout = rootView.findViewById(R.id.participantsLayout);
		// Hidden until the invite button opens it.
		mParticipantsLayout.setVisibility(View.GONE);
		mRecyclerView = rootView.findViewById(R.id.recyclerView);
		mContactName = rootView.findViewById(R.id.contactName);
		mCallTime = rootView.findViewById(R.id.callTime);
		mConferenceText = rootView.findViewById(R.id.conferenceData);
		ImageButton backButton = rootView.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

		final ImageButton inviteButton = rootView.findViewById(R.id.inviteButton);
        // Shown only by updateConferenceViews when the user is the meeting's admin; nothing here
        // hides it again.
        inviteButton.setVisibility(View.GONE);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel: when it is GONE it becomes VISIBLE with focus and keyboard in
                // the field, otherwise the keyboard is hidden and focus cleared; the button's
                // selected state mirrors the panel.
                boolean show = mParticipantsLayout.getVisibility() == View.GONE;
                mParticipantsLayout.setVisibility(show?View.VISIBLE:View.GONE);
                if (show) {
                    mParticipants.requestFocus();
                    Utilities.showKeyboard(getContext());
                }
                else {
                    Utilities.hideKeyboard(getActivity(), mParticipants);
                    mParticipants.clearFocus();
                }
                inviteButton.setSelected(show);
            }
        });

        // Without a call the hand button, listener, adapters and text watcher are never set up.
        if (mCall == null) {
			ClientLog.e(LOG_TAG, "onCreate no call");
			return rootView;
		}

        // A null participant leaves the hand button unselected.
        ConferenceParticipant conferenceParticipant = mCall.getConference().getParticipantByUserId(UserInfo.getUserId());

        mHandButton = rootView.findViewById(R.id.handButton);
        mHandButton.setSelected(conferenceParticipant != null && conferenceParticipant.isHandRaised());
        mHandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read at click time so the request reflects current state: raised sends
                // UNRAISE_HAND, otherwise RAISE_HAND. The button's selection is not flipped here;
                // updateConferenceViews sets it from the participant record.
                ConferenceParticipant currUserConferenceParticipant = mCall.getConference().getParticipantByUserId(UserInfo.getUserId());
                if (currUserConferenceParticipant == null) {
                    Utilities.showToast(R.string.feature_please_try_again);
                    return;
                }
                boolean raised = currUserConferenceParticipant.isHandRaised();
                MobileClientApp.sPalService.palConferenceParticipantRequest(mCall.getConference(),
                        currUserConferenceParticipant,
                        raised ? PalService.ParticipantRequest.UNRAISE_HAND :
                                PalService.ParticipantRequest.RAISE_HAND,
                        new PalServiceListener());
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in the layout while the call is not
        // connected.
        mHandButton.setVisibility(mCall.isConnected()?View.VISIBLE:View.INVISIBLE);

        View confLayout = rootView.findViewById(R.id.confLayout);
        Utilities.addStatusBarPaddingIfRequired(confLayout);
        Utilities.addNavigationBarPadding(confLayout);

        Data.addListener(LOG_TAG, new GenericDataListener() {
			@Override
			public void onConferenceChange(final Conference conference) {
				ClientLog.d(LOG_TAG, "onConferenceChange");
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
			                updateConferenceViews();
						}
					});
				}
			}

            // Positions in the connected-participant list are used as adapter positions, and each
            // matching index is refreshed; the mAdapter check covers callbacks arriving before the
            // adapter is assigned further down.
            @Override
            public void onConferenceParticipantChange(final Conference conference, final String participantId) {
                ClientLog.d(LOG_TAG, "onConferenceChange");
                if (getActivity() != null && mAdapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            List<ConferenceParticipant> connectedParticipants = mAdapter.getConference().getConnectedParticipantList();
                            for (int index = 0; index < connectedParticipants.size(); index ++) {
								ConferenceParticipant participant = connectedParticipants.get(index);
                                if (participant.getParticipantId().equals(participantId)) {
                                    mAdapter.notifyItemChanged(index);
                                }
                            }
                        }
                    });
                }
            }
		});


		mAdapter = new ParticipantsRecyclerViewAdapter(mCall.getConference(), mRecyclerView, false, false);
		mRecyclerView.setAdapter(mAdapter);

        mContactRecyclerView.setLayoutManager(new LinearLayoutManager(mContactRecyclerView.getContext()));
        mContactList = Data.getAddressBook().getContactList(-1, "-----", true);
        GenericListViewOptions fragmentOptions = new GenericListViewOptions();
        mContactAdapter = new ContactsRecyclerViewAdapter(getActivity(), mContactList, fragmentOptions, null);
		// A tapped contact row invites by that contact's user id, with no typed number.
		mContactAdapter.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				inviteToConferenceCall(v, null);
            }
        });
        mContactRecyclerView.setAdapter(mContactAdapter);

        mAddparticipantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The add button invites by the typed number, with an empty participant id.
            	inviteToConferenceCall(null, mParticipants.getText().toString());
            }
        });

        mCallScreenParticipantsFragment = CallScreenParticipantsFragment.this;

        mParticipants.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit starts a new lookup with the current text. The add button shows only
                // for text of at least 3 characters that passes isGlobalPhoneNumber: "12" is too
                // short and stays GONE, "555" passes and becomes VISIBLE.
                final LookupAsyncTask task = new LookupAsyncTask(mCallScreenParticipantsFragment, editable.toString(), true);
                task.execute();
                mAddparticipantButton.setVisibility(!PhoneNumberUtils.isGlobalPhoneNumber(editable.toString()) ||
                        editable.toString().length() < 3 ?
                        View.GONE: View.VISIBLE);
            }
        });
		return rootView;
	}

	private void inviteToConferenceCall(View view, String dn) {
		final CallConnection call = VoipEngine.getInstance().getActiveCall();
		if (call == null) {
			ClientLog.v(LOG_TAG, "Call does not exit or null...");
			return;
		}
		Conference conf = call.getConference();
		// The row view's tag is an ImageView whose own tag holds the Contact; without a view the
		// id is the empty string.
		String participantId = view != null ? ((Contact) ((ImageView) view.getTag()).getTag()).userId : "";
        MobileClientApp.sPalService.inviteToConferenceCall(conf, participantId, dn,
				new PalServiceListener() {
					@Override
					public void onInviteToConferenceCall(ResponseData data,
							Conference conference) {
						super.onInviteToConferenceCall(data, conference);
						// Failure only shows a retry toast. On success, clearing the field fires
						// the TextWatcher, whose lookup with an empty filter yields an empty list
						// and so empties the contact list; the panel then closes and views
						// refresh.
						if (!data.isSuccess()) {
							Utilities.showToast(R.string.request_retry);
						} else {
                            // Hide the soft keyboard
                            InputMethodManager imm =
                                    (InputMethodManager) mParticipants.getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mParticipants.getWindowToken(),
                                    0);
							mParticipants.setText("");
							mContactRecyclerView.requestFocus();
							mParticipantsLayout.setVisibility(View.GONE);
                            updateConferenceViews();
						}
					}

				});

	}

	@Override
	public void onResume() {
		super.onResume();
		ClientLog.d(LOG_TAG, "onResume");
		updateConferenceViews();
		// Without a call there is no time to show.
		if (mCall == null) {
			return;
		}
		// Same self-reposting one-second timer as the chat screen, stopped by onPause.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mCallTime.setText(mCall.getTime());
				mHandler.postDelayed(this, 1000);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		ClientLog.d(LOG_TAG, "onPause");
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClientLog.d(LOG_TAG, "onDestroy");
		Data.removeListener(LOG_TAG);
	}

	/**
	 * Reads the active call afresh and acts only for conferences: sets the meeting name, shows the
	 * invite button to admins, sets hand visibility from the captured call and selection from the
	 * user's participant record, then redraws the whole participant list.
	 */
	public void updateConferenceViews() {
		final CallConnection call = VoipEngine.getInstance().getActiveCall();
		if (call == null) {
			ClientLog.v(LOG_TAG, "Call does not exit or null...");
			return;
		}
		if (call.isConference()) {
			Conference conference = call.getConference();
			mContactName.setText(conference.getMeeting().getName());
			if (conference.getMeeting().isAdmin()) {
				mRootView.findViewById(R.id.inviteButton).setVisibility(View.VISIBLE);
			}
	        mHandButton.setVisibility(mCall.isConnected()?View.VISIBLE:View.INVISIBLE);
	        ConferenceParticipant participant = conference.getParticipantByUserId(UserInfo.getUserId());
	        if (participant != null) {
	            mHandButton.setSelected(participant.isHandRaised());
	        }
			mAdapter.notifyDataSetChanged();
		}
	}

    /**
     * Static nested task that reaches the fragment through an explicit reference; doInBackground
     * fills list off the UI thread and onPostExecute applies it on the UI thread.
     */
    private static class LookupAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        CallScreenParticipantsFragment mCallScreenParticipantsFragment;
        String mFilter;
        List<Contact> list;

        LookupAsyncTask(CallScreenParticipantsFragment callScreenParticipantsFragment, String filter, boolean addAllNumbers) {
            mCallScreenParticipantsFragment = callScreenParticipantsFragment;
            mFilter = filter;
        }

        @Override
        protected synchronized Boolean doInBackground(Void... params) {
            ClientLog.v(LOG_TAG, "doInBackground");
            ClientLog.v(LOG_TAG, "doInBackground filter=" + mFilter);
            boolean showContactPhoto = true;
            if (mFilter.length() > 0) {
                list = Data.getAddressBook().getContactList(1, mFilter, showContactPhoto,
                        mCallScreenParticipantsFragment.mAdapter.getConference().getParticipantList(), null);
            }
            else {
                list = new ArrayList<Contact>();
            }
            ClientLog.v(LOG_TAG, "doInBackground matches=" + list.size());

            // Presence is requested only for 1 to 10 matches, with presence enabled, network up
            // and no presence monitor in use.
            if (list.size() > 0 && list.size() <= 10 &&
                    SettingsView.isPresenceAvailable() &&
                    UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) &&
                    !AppUtility.usePresenceMonitor() ) {

                // A set drops duplicate user ids and skips null contacts: three matches where two
                // share a user id give two ids.
                Set<String> contacts = new HashSet<>();
                for(Contact contact: list) {
                    if(contact!=null) {
                        contacts.add(contact.userId);
                    }
                }
                List<String> userIds = Arrays.asList(contacts.toArray(new String[0]));

                // Only users whose presence is outdated are queried, and only when there are 1 to
                // 10 of them.
                userIds = Data.getPresence().getOutdatedPresenceUsers(userIds);
                if (userIds.size() > 0 && userIds.size() <= 10) {
                    MobileClientApp.sPalService.palQueryUsersPresence(userIds, new PalServiceListener());
                }
            }
            ClientLog.v(LOG_TAG, "doInBackground done");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            ClientLog.v(LOG_TAG, "onPostExecute start");

            // RecyclerView forbids adapter changes while it computes a layout, so in that case
            // this result is dropped and the old items stay.
            if (!mCallScreenParticipantsFragment.mContactRecyclerView.isComputingLayout()) {
                mCallScreenParticipantsFragment.mContactAdapter.setListItems(list);
                mCallScreenParticipantsFragment.mContactAdapter.notifyDataSetChanged();
            }

            ClientLog.v(LOG_TAG, "onPostExecute done");
        }

    }

}
