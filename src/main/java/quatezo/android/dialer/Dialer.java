/*
 * Wires up the dial pad views found under the given root. Keypad keys append their tag text to the
 * number field, the delete key trims or clears it, and every change to the field refilters the
 * address-book match list. The call button dials the field through the module manager's dialer
 * interface, and a match row copies its number into the field. The call-screen button reopens the
 * in-call screen and is shown according to VoipEngine.isCallPresent. The newest instance is kept
 * in the static mDialer so that other code can toggle that button.
 */
package quatezo.android.dialer;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.voip.VoipEngine;

/**
 * The dial pad of the dialer page: number field, keypad, matches from the address book, the
 * call button and the button back to a running call.
 */
public class Dialer {
    private static final String LOG_TAG = "Dialer";

    /**
     * Holds the newest Dialer built, so code outside the page can reach setCallScreenButton; it is
     * null once that instance is released.
     */
    public static Dialer mDialer;

    private final EditText mNumber;
    private final View mCallScreenButton;
    private final DialerMatchListViewAdapter mAdapter;

    Dialer(View root) {
        mNumber = root.findViewById(R.id.dialerNumber);
        mCallScreenButton = root.findViewById(R.id.dialerCallScreenButton);

        ViewGroup keypad = root.findViewById(R.id.dialerKeypad);
        // Every keypad child is treated as a key whose tag is the String to append; for example, a
        // key tagged "5" turns "12" into "125".
        for (int i = 0; i < keypad.getChildCount(); i++) {
            keypad.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNumber.append((String) v.getTag());
                }
            });
        }
        View delete = root.findViewById(R.id.dialerDeleteButton);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the last character is removed, and on an empty field nothing happens.
                Editable text = mNumber.getText();
                if (text.length() > 0)
                    text.delete(text.length() - 1, text.length());
            }
        });
        delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mNumber.setText("");
                return true;
            }
        });
        root.findViewById(R.id.dialerCallButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });
        mCallScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an engine instance there is no call screen to open, so the click does
                // nothing.
                if (VoipEngine.getInstance() != null)
                    VoipEngine.getInstance().creatIncallScreen("");
            }
        });

        RecyclerView matchList = root.findViewById(R.id.dialerMatchList);
        matchList.setLayoutManager(new LinearLayoutManager(root.getContext()));
        // The list starts from the empty filter, the same list that afterTextChanged builds for an
        // empty field.
        mAdapter = new DialerMatchListViewAdapter(true, Data.getAddressBook().getAddressBookMatches("", PhoneNumber.getDialableNumberTypes()));
        mAdapter.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's tag is its number view, and that view's tag is the number, both set by
                // DialerMatchListViewAdapter; setText then fires the watcher, which narrows the
                // list to that number.
                mNumber.setText(((View) v.getTag()).getTag().toString());
            }
        });
        matchList.setAdapter(mAdapter);
        mNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every edit, including the setText calls from call() and from a
                // match click, so the bold filter and the list always follow the field.
                String filter = s.toString();
                mAdapter.setFilter(filter);
                // setListItems does not notify the adapter, so the refresh is triggered on the
                // next line.
                mAdapter.setListItems(Data.getAddressBook().getAddressBookMatches(filter, PhoneNumber.getDialableNumberTypes()));
                mAdapter.notifyDataSetChanged();
            }
        });

        // The button's first visibility comes from VoipEngine.isCallPresent at construction time.
        setCallScreenButton(VoipEngine.isCallPresent);
        mDialer = this;
    }

    /**
     * An empty number field is filled with the last dialed number first.
     */
    private void call() {
        String number = mNumber.getText().toString().trim();
        // Trimming first makes a field of spaces count as empty. With an empty field, the first
        // press shows the last dialed number and a second press dials it.
        if (number.isEmpty()) {
            mNumber.setText(UserInfo.getLastDialedNumber());
            return;
        }
        ClientLog.i(LOG_TAG, "call " + number);
        ModuleManager.getModuleManager().getDialerInterface().placeCall(number, false);
        // The field is cleared only after placeCall returns, and the cleared text resets the match
        // list through the watcher.
        mNumber.setText("");
    }

    public void setCallScreenButton(final boolean show) {
        // post runs the change on the view's UI thread, so this method can be called from other
        // threads.
        mCallScreenButton.post(new Runnable() {
            @Override
            public void run() {
                mCallScreenButton.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    void release() {
        // When an older instance is released after a newer one was built, the newer reference
        // stays in place.
        if (mDialer == this)
            mDialer = null;
    }
}
