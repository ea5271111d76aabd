package quatezo.android.dialer;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import quatezo.android.app.ClientLog;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GSMCalls;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.util.Utilities;

/**
 * Fragment to show the current transfer status. Closes the DialogFragment upon SUCCESS/FAILED
 */
public class TransferStatusFragment extends Fragment {
    private static final String LOG_TAG = "TransferStatusFragment";

    /**
     * Set by newInstance, or by onCreate for a re-created instance; dismissing it closes the whole
     * sheet.
     */
    private DialogFragment mDialog = null;        // container fragment
    private String mCallId = "";
    private String mCallId2 = "";
    private String mTargetNumber = "";
    private boolean mIsDismissPending = false;
    private final Handler mHandler = new Handler();

    private TextView mStatusTextView;
    private ProgressBar mProgressBar;

    public TransferStatusFragment() {
    }

    public static TransferStatusFragment newInstance(DialogFragment container, String callId, String callId2, String targetNumber) {
        TransferStatusFragment fragment = new TransferStatusFragment();
        fragment.mDialog = container;
        fragment.mCallId = callId;
        fragment.mCallId2 = callId2;
        fragment.mTargetNumber = targetNumber;
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created instance has no container from newInstance: it is the sheet holding it.
        if (mDialog == null) {
            mDialog = (DialogFragment) getParentFragment();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.transfer_status_fragment, container, false);

        // Check that call still exists.
        GSMCalls.Call call1 = Data.getGSMCalls().getCallById(mCallId);
        if (call1 == null) {
            Utilities.showToast("Call not found");
            mDialog.dismiss();
            return rootView;
        }
        GSMCalls.Call call2 = null;
        // An empty second id means a single-call transfer; otherwise two calls are being
        // connected.
        if (!mCallId2.isEmpty()) {
            // Second call has been set.
            call2 = Data.getGSMCalls().getCallById(mCallId2);
            if (call2 == null) {
                Utilities.showToast("Call not found");
                mDialog.dismiss();
                return rootView;
            }
        }

        // Set the text above the ProgressBar.
        String labelText;
        if (call2 == null) {
            // Single call transfer.
            Contact contact = Data.getAddressBook().getContactByNumber(mTargetNumber);
            // Falls back to the raw target, e.g. "unknown" when TransferDialog could not know it.
            String nameOrNumber = contact != null ? contact.getFullName() : mTargetNumber;
            labelText = getString(R.string.transfer_status_data, call1.getNameOrNumber(), nameOrNumber);
        } else {
            // Connect two calls.
            labelText = getString(R.string.transfer_status_connect_data, call1.getNameOrNumber(), call2.getNameOrNumber());
        }
        TextView textView = rootView.findViewById(R.id.text);
        textView.setText(labelText);

        // Retrieve references to views.
        mStatusTextView = rootView.findViewById(R.id.status_text);
        mProgressBar = rootView.findViewById(R.id.progress_bar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered in onResume and removed in onPause under the same key, so updates arrive only
        // while the fragment is resumed.
        Data.addListener(LOG_TAG, new GenericDataListener() {
            @Override
            public void onGSMCallsChange() {
                // handle changes of the gsm call data on the UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> updateViews());
                }
            }
        });
        // Shows at once any status reached before the listener was registered.
        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        Data.removeListener(LOG_TAG);
        // A pending dismissal is dropped here and posted again by the updateViews of onResume.
        mHandler.removeCallbacksAndMessages(null);
        mIsDismissPending = false;
    }

    /**
     * Updates the contents according to the underlying data. The data listeners call this method on
     * the UI thread.
     */
    private void updateViews() {
        ClientLog.d(LOG_TAG, "updateViews");

        // Retrieve call info.
        GSMCalls.Call call = Data.getGSMCalls().getCallById(mCallId);
        if (call == null) {
            // Call not found.
            ClientLog.d(LOG_TAG, "GSM call not found: callId=" + mCallId);
            return;
        }
        // Views are not set up when the dialog is being dismissed.
        if (mStatusTextView == null || mProgressBar == null) {
            return;
        }

        // Set the text below the ProgressBar.
        mStatusTextView.setText(getString(call.getLocalizedStatusId()));

        // Check if status is final (no more animation).
        boolean isSuccess = call.getStatus() == GSMCalls.Call.Status.SUCCESS;
        boolean isFailed = call.getStatus() == GSMCalls.Call.Status.FAILED;
        if (isSuccess || isFailed) {
            // Set the color of the ProgressBar: green or red.
            int color = getResources()
                    .getColor(isSuccess ? R.color.contacts_presence_status_green : R.color.swipe_delete_red);
            mProgressBar.setIndeterminate(false);
            // A determinate, full bar replaces the spinner once the result is final.
            mProgressBar.setMax(100);
            mProgressBar.setProgress(100);
            mProgressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

            // Dismiss with 2 second delay, so that user sees result
            dismissWithDelay();
        }
    }

    /**
     * Dismiss the dialog with 2 second delay.
     */
    private void dismissWithDelay() {
        // updateViews keeps running after a final status, so the flag lets only one dismissal be
        // posted. onPause resets it.
        if (!mIsDismissPending) {
            mIsDismissPending = true;
            // The Handler binds to the looper of the thread that made the fragment, the UI
            // thread. 2000 ms is the 2 second delay.
            mHandler.postDelayed(() -> mDialog.dismiss(), 2000);
        }
    }
}
