/*
 * Fills the form from the given meeting or from defaults, keeps the chosen times in two calendars
 * and the participants in a list mirrored by chips, and searches contacts to add more. Save checks
 * the connection and time order, stores the meeting through the PAL service, refreshes the
 * meetings query, and pops back to the previous screen once the store succeeds.
 */
package quatezo.android.meetings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.necxtcom.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.contacts.GenericListViewOptions;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Meeting;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.util.ChipGroupClassListener;
import quatezo.android.util.ChipGroupUtilities;
import quatezo.android.util.Utilities;

/**
 * Edits a meeting, or creates one when given none: name, permanent or scheduled with start and
 * end, and the participants, picked from the PBX contacts. An existing meeting can be joined.
 */
public class EditMeetingFragment extends Fragment implements ChipGroupClassListener {

    public static final String LOG_TAG = "EditMeetingFragment";

    /**
     * Null when creating: the join button is hidden and save sends a null meeting id.
     */
    private final Meeting mMeeting;
    /**
     * Start and end are edited in place by the pickers and read by save.
     */
    private final Calendar mStart = Calendar.getInstance();
    private final Calendar mEnd = Calendar.getInstance();
    /**
     * Kept in step with the chips and passed to the search as contacts to exclude.
     */
    private final List<Contact> mParticipants = new ArrayList<>();
    private final List<Contact> mResults = new ArrayList<>();
    private ChipGroup mChipGroup;
    private ContactsRecyclerViewAdapter mResultsAdapter;

    public EditMeetingFragment(Meeting meeting) {
        mMeeting = meeting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_meeting_fragment, container, false);
        final EditText name = view.findViewById(R.id.meetingName);
        final CompoundButton scheduled = view.findViewById(R.id.scheduledSwitch);
        final Button startButton = view.findViewById(R.id.startButton);
        final Button endButton = view.findViewById(R.id.endButton);
        mChipGroup = view.findViewById(R.id.participantsChips);

        // a new meeting starts at the next full hour and lasts one hour
        mStart.set(Calendar.MINUTE, 0);
        mStart.set(Calendar.SECOND, 0);
        // Example: at 14:37 the minute is set to 0, giving 14:00, and one hour is added, giving
        // 15:00. The end is then 16:00.
        mStart.add(Calendar.HOUR_OF_DAY, 1);
        mEnd.setTimeInMillis(mStart.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
        if (mMeeting != null) {
            name.setText(mMeeting.getName());
            scheduled.setChecked(mMeeting.isScheduled());
            // Stored times replace the defaults only when both are positive.
            if (mMeeting.getStartTime() > 0 && mMeeting.getEndTime() > 0) {
                mStart.setTimeInMillis(mMeeting.getStartTime());
                mEnd.setTimeInMillis(mMeeting.getEndTime());
            }
            for (ConferenceParticipant participant : mMeeting.getParticipants()) {
                // A participant missing from the address book gets a contact built from its name,
                // user id and number, so it can still be shown and saved.
                Contact contact = Data.getAddressBook().getContactByUserId(participant.getUserId());
                if (contact == null) {
                    contact = new Contact(participant.getName(), "");
                    contact.userId = participant.getUserId();
                    contact.addNumber(participant.getNumber(), PhoneNumber.Type.OTHER);
                }
                addParticipant(contact, participant.isAdmin());
            }
        }

        // The listener fires only on changes, so the initial visibility is set right after. Hiding
        // the buttons keeps the calendars, but save sends 0 for both times when not scheduled.
        scheduled.setOnCheckedChangeListener((button, checked) -> {
            startButton.setVisibility(checked ? View.VISIBLE : View.GONE);
            endButton.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        startButton.setVisibility(scheduled.isChecked() ? View.VISIBLE : View.GONE);
        endButton.setVisibility(scheduled.isChecked() ? View.VISIBLE : View.GONE);
        showTime(startButton, R.string.editmeeting_start, mStart);
        showTime(endButton, R.string.editmeeting_end, mEnd);
        // Both buttons share pickTime, each with its own calendar and label.
        startButton.setOnClickListener(v -> pickTime(startButton, R.string.editmeeting_start, mStart));
        endButton.setOnClickListener(v -> pickTime(endButton, R.string.editmeeting_end, mEnd));

        RecyclerView results = view.findViewById(R.id.contactRecyclerView);
        results.setLayoutManager(new LinearLayoutManager(getContext()));
        GenericListViewOptions options = new GenericListViewOptions();
        options.showFavoritesImage = false;
        options.showLocalImage = false;
        mResultsAdapter = new ContactsRecyclerViewAdapter(getActivity(), mResults, options, this);
        final EditText search = view.findViewById(R.id.participantSearch);
        mResultsAdapter.setItemOnClickListener(v -> {
            // The clicked view's tag is an ImageView whose own tag is the contact. Clearing the
            // search text triggers the watcher, which empties the results.
            addParticipant((Contact) ((ImageView) v.getTag()).getTag(), false);
            search.setText("");
        });
        results.setAdapter(mResultsAdapter);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // An empty filter shows no results rather than the whole list.
                String filter = s.toString().trim();
                // PBX contacts only, without those already taking part
                mResultsAdapter.setListItems(filter.isEmpty() ? new ArrayList<>()
                        : Data.getAddressBook().getContactList(1, filter, false, null, mParticipants));
            }
        });

        Button joinButton = view.findViewById(R.id.joinButton);
        // Joining is offered only for an existing meeting, as a conference call built from it.
        joinButton.setVisibility(mMeeting != null ? View.VISIBLE : View.GONE);
        joinButton.setOnClickListener(v ->
                ModuleManager.getModuleManager().getDialerInterface().placeConferenceCall(new Conference(mMeeting)));

        view.findViewById(R.id.saveButton).setOnClickListener(v -> {
            String meetingName = name.getText().toString().trim();
            // An empty or blank name blocks saving and marks the field with an error.
            if (meetingName.isEmpty()) {
                name.setError(getString(R.string.editmeeting_name_missing));
            } else {
                save(meetingName, scheduled.isChecked());
            }
        });
        return view;
    }

    /**
     * The chip carries the contact as its tag, which onChipRemoved uses to find it again. isAdmin
     * is passed on to the chip.
     */
    private void addParticipant(Contact contact, boolean isAdmin) {
        mParticipants.add(contact);
        ChipGroupUtilities.addChipToGroup(getActivity(), mChipGroup, contact.getFullName(), contact, null, true, this, isAdmin, false);
    }

    @Override
    public void onChipRemoved(ChipGroup chipGroup, Chip chip) {
        // Removes the contact held by the chip, matched by equals, and then the chip itself.
        mParticipants.remove((Contact) chip.getTag());
        chipGroup.removeView(chip);
    }

    private void showTime(Button button, int labelId, Calendar time) {
        // Shows the label followed by the date and time, formatted for the device's locale.
        button.setText(getString(labelId) + ": " + DateUtils.formatDateTime(getContext(), time.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }

    private void pickTime(final Button button, final int labelId, final Calendar time) {
        // The date is chosen first and written into the calendar, then the time picker opens in
        // 24-hour mode. Both pickers start from the calendar's current values.
        new DatePickerDialog(getContext(), (datePicker, year, month, day) -> {
            time.set(year, month, day);
            new TimePickerDialog(getContext(), (timePicker, hour, minute) -> {
                time.set(Calendar.HOUR_OF_DAY, hour);
                time.set(Calendar.MINUTE, minute);
                showTime(button, labelId, time);
            }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
        }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void save(String name, boolean scheduled) {
        // Gives up early with a toast when PAL requests cannot be sent.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.im_not_connected);
            return;
        }
        // Only a scheduled meeting needs an end strictly after its start. Example: start 15:00 and
        // end 15:00 is rejected.
        if (scheduled && !mEnd.after(mStart)) {
            Utilities.showToast(R.string.editmeeting_end_before_start);
            return;
        }
        ClientLog.i(LOG_TAG, "save meeting " + name + " participants=" + mParticipants.size());
        // A null meeting id asks the service to create a new meeting, and an unscheduled meeting
        // sends 0 for both times.
        MobileClientApp.sPalService.palStoreMeeting(mMeeting != null ? mMeeting.getMeetingId() : null, name, scheduled,
                scheduled ? mStart.getTimeInMillis() : 0, scheduled ? mEnd.getTimeInMillis() : 0, mParticipants,
                new PalServiceListener() {
                    @Override
                    public void onResponse(ResponseData response) {
                        super.onResponse(response);
                        // On failure a toast is shown and the form stays open.
                        if (!response.isSuccess()) {
                            Utilities.showToast(R.string.editmeeting_not_saved);
                            return;
                        }
                        // the meetings list shows the stored meeting once the query answers
                        MobileClientApp.sPalService.palQueryMeetings(new PalServiceListener());
                        // The response may arrive off the UI thread. isAdded is checked again on
                        // the UI thread because the fragment may be detached in between, and
                        // popBackStack needs an attached fragment.
                        if (isAdded()) {
                            getActivity().runOnUiThread(() -> {
                                if (isAdded()) {
                                    getParentFragmentManager().popBackStack();
                                }
                            });
                        }
                    }
                });
    }
}
