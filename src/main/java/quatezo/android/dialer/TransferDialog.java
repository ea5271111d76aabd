/*
 * Runs a GSM call transfer or connect as a sequence of bottom sheets. onCreate reads the shared
 * call data and any preset ids to pick one of three modes, then places the matching child fragment
 * in R.id.content. The child reports back through the listener methods. Each of these dismisses
 * the current sheet and shows a fresh TransferDialog, preset through the setters, whose onCreate
 * then picks the next mode. A transfer or connect request goes to DialerUtility only after the
 * status sheet for it has been shown.
 */
package quatezo.android.dialer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import quatezo.android.app.necxtcom.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GSMCalls;
import quatezo.android.util.Utilities;

public class TransferDialog extends BottomSheetDialogFragment implements TransferTargetFragment.TransferTargetFragmentListener,
        TransferSelectFragment.TransferSelectListener {
    private static final String LOG_TAG = "TransferDialog";

    private enum DialogMode {
        SELECT_CALL,
        SELECT_TRANSFER_TARGET,
        SHOW_STATUS
    }

    /**
     * The call to transfer, or the first call to connect. An empty string means no call has been
     * picked yet.
     */
    private String mCallId = "";
    private String mCallId2 = "";
    private String mTargetNumber = "";
    private DialogMode mDialogMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check whether it has already calls pending transfer
        GSMCalls gsmCalls = Data.getGSMCalls();
        // Pending calls in the shared data take precedence over ids preset through the setters,
        // because the branches below overwrite them.
        GSMCalls.Call callPendingTransfer = gsmCalls.getCallPendingTransfer();
        List<GSMCalls.Call> callListPendingConnect = gsmCalls.getCallListPendingConnect();

        if (callListPendingConnect.size() == 2) {
            // There are two calls pending to be connected
            mCallId = callListPendingConnect.get(0).getCallId();
            mCallId2 = callListPendingConnect.get(1).getCallId();
        } else if (callPendingTransfer != null) {
            mCallId = callPendingTransfer.getCallId();
            // target number is not known here
            if (mTargetNumber.isEmpty()) {
                // Setting "unknown" makes the target non-empty, which selects SHOW_STATUS below. A
                // number preset by setTargetNumber is kept as it is.
                mTargetNumber = "unknown";
            }
        } else if (gsmCalls.size() == 1) {
            // There is just one call, so no need for asking again
            GSMCalls.Call call = gsmCalls.getCallByPos(0);
            if (call != null) {
                mCallId = call.getCallId();
            }
        }
        // A call id with no target and no second call leads to SELECT_TRANSFER_TARGET; for
        // example, the sheet opened by onCallSelected("X") gets this mode. Adding a target or a
        // second call id leads to SHOW_STATUS instead, as in the sheets that doTransfer and
        // doConnect open.
        mDialogMode = DialogMode.SELECT_CALL;
        if (!mCallId.isEmpty()) {
            mDialogMode = DialogMode.SELECT_TRANSFER_TARGET;
            if (!mTargetNumber.isEmpty() || !mCallId2.isEmpty()) {
                mDialogMode = DialogMode.SHOW_STATUS;
            }
        }

        // The child is only added on first creation. On re-creation the child fragment manager
        // restores the existing child, so the computed mode is not used for it.
        if (savedInstanceState == null) {
            Fragment fragment = null;
            switch (mDialogMode) {
                case SELECT_CALL:
                    fragment = TransferSelectFragment.newInstance(this);
                    break;
                case SELECT_TRANSFER_TARGET:
                    fragment = TransferTargetFragment.newInstance(this, mCallId);
                    break;
                case SHOW_STATUS:
                    fragment = TransferStatusFragment.newInstance(this, mCallId, mCallId2, mTargetNumber);
                    break;
                default:
                    ClientLog.e(LOG_TAG, "unknown dialog mode " + mDialogMode);
                    // Returns without committing, which leaves the sheet empty.
                    return;
            }
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment, null)
                    .commit();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // don't use the container as root of the inflated layout
        return inflater.inflate(R.layout.generic_bottom_sheet, null);
    }

    /**
     * The setters only take effect if they are called before show, because onCreate reads the
     * fields when the sheet is created.
     */
    void setCallId(String callId) {
        mCallId = callId;
    }

    void setCallId2(String callId2) {
        mCallId2 = callId2;
    }

    void setTargetNumber(String targetNumber) {
        mTargetNumber = targetNumber;
    }

    @Override
    public void onNumberSelected(String number) {
        dismiss();
        doTransfer(number);
    }

    @Override
    public void onCallSelected(String uid) {
        dismiss();
        // This sheet gets only a call id, so its onCreate selects SELECT_TRANSFER_TARGET, unless
        // the data has pending calls that override it.
        TransferDialog transferDialog = new TransferDialog();
        transferDialog.setCallId(uid);
        transferDialog.show(getParentFragmentManager(), "gsm_transfer_2nd");

    }

    @Override
    public void onConnectSelected(GSMCalls.Call call1, GSMCalls.Call call2) {
        dismiss();
        doConnect(call1, call2);
    }

    private void doTransfer(String targetNumber) {
        GSMCalls.Call call = Data.getGSMCalls().getCallById(mCallId);
        // An empty target or one made only of letters is rejected. For example, "abc" fails this
        // check, while "12a" and "0123" pass.
        if (call == null || targetNumber.isEmpty() || targetNumber.matches("[a-zA-Z]+")) {
            // call is not found anymore or the target number is not valid
            ClientLog.e(LOG_TAG, "doTransfer: call not found anymore");
            Utilities.showToast(R.string.transfer_error_no_call);
            return;
        }
        if (!AppUtility.canSendPalRequests()) {
            ClientLog.e(LOG_TAG, "doTransfer: no network");
            Utilities.showToast(R.string.network_unavailable);
            return;
        }
        // show status dialog, so that the user knows that it is currently transferring
        TransferDialog transferDialog = new TransferDialog();
        // Passing both the call id and the target makes the new sheet open in SHOW_STATUS, where
        // it follows the call's status while the request runs.
        transferDialog.setCallId(mCallId);
        transferDialog.setTargetNumber(targetNumber);
        transferDialog.show(getParentFragmentManager(), "gsm_transfer_2nd");

        DialerUtility.getInstance().doGSMTransfer(call, targetNumber);
    }

    private void doConnect(GSMCalls.Call call1, GSMCalls.Call call2) {
        if (!AppUtility.canSendPalRequests()) {
            ClientLog.e(LOG_TAG, "doTransfer: no network");
            Utilities.showToast(R.string.network_unavailable);
            return;
        }
        // show status dialog, so that the user knows that it is currently connecting
        TransferDialog transferDialog = new TransferDialog();
        // The calls are not null-checked here; TransferSelectFragment only reports a connect when
        // both calls are non-null.
        transferDialog.setCallId(call1.getCallId());
        transferDialog.setCallId2(call2.getCallId());
        transferDialog.show(getParentFragmentManager(), "gsm_transfer_2nd");

        DialerUtility.getInstance().doGSMConnect(call1, call2);
    }

}
