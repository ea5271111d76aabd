package quatezo.android.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quatezo.android.app.ClientLog;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GSMCalls;

/**
 * Fragment to choose which call to transfer (or if two calls are on-hold, also connect them).
 */
public class TransferSelectFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "TransferSelectFragment";

    /**
     * Interface to communicate user input back to parent fragment.
     */
    public interface TransferSelectListener {
        /**
         * Call selected to be transferred.
         * @param callId Identifier of the call.
         */
        void onCallSelected(String callId);

        /**
         * Two calls have been selected to be connected.
         * @param call1 The first call
         * @param call2 The second call
         */
        void onConnectSelected(GSMCalls.Call call1, GSMCalls.Call call2);
    }

    /**
     * Set only by newInstance and not kept in the arguments. A recreated instance has it null, and
     * then clicks are ignored.
     */
    private TransferSelectListener mListener = null;        // container fragment
    /**
     * Recomputed on every getItemCount call; onBindViewHolder relies on it matching the current
     * call count.
     */
    private boolean hasConnectButton = false;

    /**
     * Public for the framework, which re-creates the fragment with it; only newInstance sets the
     * listener.
     */
    public TransferSelectFragment() {
    }

    public static TransferSelectFragment newInstance(TransferSelectListener container) {
        TransferSelectFragment fragment = new TransferSelectFragment();
        fragment.mListener = container;
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.transfer_select_fragment, container, false);
        // Set up RecyclerView
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(new SelectionViewAdapter());
        return rootView;
    }

    /**
     * Adapter to show the buttons in the RecyclerView.
     */
    private class SelectionViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String LOG_TAG = SelectionViewAdapter.class.getSimpleName();

        @Override
        public int getItemCount() {
            // Example: 2 calls give 3 rows (two calls plus the connect row), 1 call gives 1 row,
            // and 3 calls give 3 rows with no connect row.
            int numCalls = Data.getGSMCalls().size();
            hasConnectButton = numCalls == 2;
            return numCalls + (hasConnectButton ? 1 : 0);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ClientLog.v(LOG_TAG, "onCreateViewHolder: type=" + viewType);
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.transfer_select_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            ClientLog.v(LOG_TAG, "onBindViewHolder: position=" + position);
            ItemViewHolder item = (ItemViewHolder) holder;
            // When the connect row exists it is position 2; otherwise every position is a call.
            boolean isCall = !hasConnectButton || position < 2;

            // Retrieve call, if it is a call button.
            GSMCalls.Call call = null;
            if (isCall) {
                call = Data.getGSMCalls().getCallByPos(position);
                // The call may have ended after the count was taken; the holder is then left as it
                // was last bound.
                if (call == null) {
                    ClientLog.e(LOG_TAG, "no call found at position " + position);
                    return;
                }
            }

            // Set the text above the button.
            String labelText = isCall ? getString(R.string.transfer_call_label, call.getNameOrNumber()) : "";
            item.mTextView.setText(labelText);

            // Set the button text.
            item.mButton.setText(isCall ? R.string.transfer_button : R.string.transfer_attended_button);

            // Add the onClick listener. Capture the is-call-boolean in the listener.
            item.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        if (isCall) {
                            GSMCalls.Call call = Data.getGSMCalls().getCallByPos(position);
                            if (call != null) {
                                mListener.onCallSelected(call.getCallId());
                            }
                        } else {
                            // Connect always pairs the first two calls, which are the two listed
                            // rows.
                            GSMCalls.Call call1 = Data.getGSMCalls().getCallByPos(0);
                            GSMCalls.Call call2 = Data.getGSMCalls().getCallByPos(1);
                            if (call1 != null && call2 != null) {
                                mListener.onConnectSelected(call1, call2);
                            }
                        }
                    }
                }
            });

            // Hide the divider line on the last item.
            boolean isLast = getItemCount() == position + 1;
            item.mDividerLine.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * Custom ViewHolder sub class.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder {
            final TextView mTextView;
            final Button   mButton;
            final View     mDividerLine;

            /**
             * Constructor of ViewHolder. Called when the ViewHolder is created.
             * @param view The - still empty - view, which is extended with the binding operations.
             */
            ItemViewHolder(View view) {
                super(view);
                // get reference to all views
                mTextView = view.findViewById(R.id.text);
                mButton = view.findViewById(R.id.button);
                mDividerLine = view.findViewById(R.id.divider_line);
            }

            @NonNull
            @Override
            public String toString() {
                // Debug text made of the holder plus its label.
                return super.toString() + " '" + mTextView.getText();
            }
        }
    }
}
