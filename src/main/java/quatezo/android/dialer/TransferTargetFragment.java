/*
 * Asks for the number that a call is transferred to. It lists the address book matches for
 * dialable number types, and the search field re-filters that list on every change. A tapped entry
 * or a submitted query is trimmed and passed to the listener's onNumberSelected, which in
 * TransferDialog performs the transfer.
 */
package quatezo.android.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quatezo.android.app.ClientLog;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GSMCalls;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.util.Utilities;

/**
 * Fragment to prompt the target of the transfer.
 */
public class TransferTargetFragment extends Fragment {
    private static final String LOG_TAG = "TransferTargetFragment";

    /**
     * Interface to communicate user input back to parent fragment.
     */
    public interface TransferTargetFragmentListener {
        void onNumberSelected(String number);
    }

    private TransferTargetFragmentListener mListener = null;        // assign invoking fragment to communicate back to
    /**
     * Used only for the headline; the fragment does not pass it to the listener.
     */
    private String mCallId = "";

    public TransferTargetFragment() {
    }

    public static TransferTargetFragment newInstance(TransferTargetFragmentListener container, String callId) {
        TransferTargetFragment fragment = new TransferTargetFragment();
        fragment.mListener = container;
        fragment.mCallId = callId;
        Bundle arguments = new Bundle();
        // The bundle stays empty, so neither the listener nor the call id survives a re-creation
        // by the framework. A re-created instance has a null listener, and gotInput then drops the
        // input.
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.transfer_target_fragment, container, false);

        // Set the headline for the list.
        GSMCalls.Call call = Data.getGSMCalls().getCallById(mCallId);
        // When the call is no longer found, the headline shows the unknown-call text instead of a
        // name or number.
        String text = getString(R.string.transfer_call_with,
                call != null ? call.getNameOrNumber() : getString(R.string.transfer_call_unknown));
        TextView textView = rootView.findViewById(R.id.text);
        textView.setText(text);

        // Set up RecyclerView
        RecyclerView recyclerView = rootView.findViewById(R.id.contactRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        DialerMatchListViewAdapter adapter = new DialerMatchListViewAdapter(false,
                Data.getAddressBook().getAddressBookMatches("", PhoneNumber.getDialableNumberTypes()));
        adapter.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag;
                try {
                    // The number is the tag of the view that is stored as the clicked view's tag.
                    // Any failure, such as a missing tag or a tag that is not a View, falls back
                    // to "", which TransferDialog.doTransfer rejects with its error toast.
                    tag = ((View) view.getTag()).getTag().toString();
                } catch (Exception e) {
                    tag = "";
                    ClientLog.e(LOG_TAG, "could not retrieve tag for view " + view.toString());
                }
                ClientLog.i(LOG_TAG, "clicked on: " + tag);
                gotInput(tag);
            }
        });
        recyclerView.setAdapter(adapter);

        // add handling of the search field
        SearchView searchView = rootView.findViewById(R.id.search);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(Utilities.getString(R.string.enter_name_or_number));
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String request) {
                // when submitted, use the input as transfer target
                gotInput(request);
                // Returning false leaves the default submit handling to the SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String request) {
                // when changed, update view matches
                adapter.setFilter(request);
                // The match list is fetched again from the address book for each change, using the
                // same dialable number types as the initial list. The filter is set before the
                // items are replaced and the list is redrawn.
                adapter.setListItems(Data.getAddressBook().getAddressBookMatches(request, PhoneNumber.getDialableNumberTypes()));
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        return rootView;
    }

    private void gotInput(String number) {
        ClientLog.i(LOG_TAG, "doTransfer number=" + number);
        if (mListener != null) {
            // Trimming turns " 0123 " into "0123". A query of only spaces becomes "", which the
            // transfer then rejects.
            mListener.onNumberSelected(number.trim());
        }
    }
}
