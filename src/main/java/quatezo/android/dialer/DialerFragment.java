/*
 * Inflates the dialer layout, hands it to a Dialer, and shows a transfer button only while Data
 * reports GSM calls, keeping it current through a GenericDataListener registered while the view
 * exists. Entering the page refreshes the call-screen and transfer buttons and opens a
 * TransferDialog when GSM calls exist. onDestroyView removes the listener and releases the Dialer.
 */
package quatezo.android.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import quatezo.android.app.ClientLog;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.voip.VoipEngine;

/**
 * The dialer page of the main screen. While GSM calls run, it offers their transfer.
 */
public class DialerFragment extends Fragment {
    private static final String LOG_TAG = "DialerFragment";
    /**
     * This is the fragment-manager tag used to find a transfer sheet that is already shown.
     */
    private static final String TRANSFER_TAG = "gsm_transfer";

    private Dialer mDialer;
    private View mTransferButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialer_fragment, container, false);
        mDialer = new Dialer(root);
        mTransferButton = root.findViewById(R.id.dialerTransferButton);
        mTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransferDialog();
            }
        });
        // The listener is registered under LOG_TAG and removed under the same key in
        // onDestroyView.
        Data.addListener(LOG_TAG, new GenericDataListener() {
            @Override
            public void onGSMCallsChange() {
                // The callback can arrive when the fragment has no activity, and view changes are
                // moved onto the UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            updateTransferButton();
                        }
                    });
                }
            }
        });
        // Sets the button for the calls present now, without waiting for a change callback.
        updateTransferButton();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Data.removeListener(LOG_TAG);
        // release clears Dialer.mDialer if it still points to this view's Dialer; the fields are
        // nulled so that onPageEntered and updateTransferButton skip the destroyed view.
        mDialer.release();
        mDialer = null;
        mTransferButton = null;
    }

    /**
     * Called when the page is shown, also before the view exists. Running GSM calls open the
     * transfer sheet, as the GSM-transfer notification leads here.
     */
    public void onPageEntered() {
        ClientLog.d(LOG_TAG, "onPageEntered");
        // Before onCreateView and after onDestroyView there is no view to update.
        if (mDialer == null)
            return;
        mDialer.setCallScreenButton(VoipEngine.isCallPresent);
        updateTransferButton();
        if (Data.getGSMCalls().size() > 0)
            showTransferDialog();
    }

    private void updateTransferButton() {
        if (mTransferButton != null)
            mTransferButton.setVisibility(Data.getGSMCalls().size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showTransferDialog() {
        // isAdded guards getParentFragmentManager, which throws while the fragment is not
        // attached, and the tag lookup keeps a second sheet from opening on top of one already
        // shown.
        if (!isAdded() || getParentFragmentManager().findFragmentByTag(TRANSFER_TAG) != null)
            return;
        new TransferDialog().show(getParentFragmentManager(), TRANSFER_TAG);
    }
}
