/*
 * Shows the chat view of the active call under a header with the meeting name and a running call
 * timer. onCreateView reads the engine's active call once, wires the back button, registers a data
 * listener that refreshes the header on conference changes, and adds a ChatFragment that receives
 * this fragment's own arguments. onResume starts a self-reposting timer on mHandler, onPause
 * clears that handler's queue, and onDestroy removes the listener by its key. With no active call
 * at creation, only the header and back button are set up and the timer is never started.
 */
package quatezo.android.voip;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import quatezo.android.app.ClientLog;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.im.ChatFragment;
import quatezo.android.util.Utilities;

public class CallScreenChatFragment extends Fragment {

    /**
     * Also the key the data listener is added and removed under, so both calls must use this same
     * value.
     */
    public static final String LOG_TAG = "CallScreenChatFragment";
    private TextView mContactName;
    private TextView mCallTime;
    private View mRootView;
    /**
     * Captured once at creation and used by the timer, while updateConferenceViews looks up the
     * active call afresh each time.
     */
    private CallConnection mCall;
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "onCreateView");
        mHandler = new Handler();
        mCall = VoipEngine.getInstance().getActiveCall();

        View rootView = inflater.inflate(R.layout.callscreen_chatfragment, container, false);
        mRootView = rootView;

        mContactName = rootView.findViewById(R.id.contactName);
        mCallTime = rootView.findViewById(R.id.callTime);
        ImageButton backButton = rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, then asks the conference fragment to show its
                // buttons again.
                getActivity().getSupportFragmentManager().popBackStack();
                CallScreenConfFragment.getInstance().showButtons();
            }
        });
        // Returning here skips the padding, the listener and the embedded chat, so only the header
        // and back button work.
        if (mCall == null) {
            ClientLog.e(LOG_TAG, "onCreate no call");
            return rootView;
        }

        View chatFragmentLayout = rootView.findViewById(R.id.chat_fragment_layout);
        Utilities.addStatusBarPaddingIfRequired(chatFragmentLayout);
        Utilities.addNavigationBarPadding(chatFragmentLayout);

        // The view update is marshalled onto the UI thread, and the null check skips it once the
        // fragment is detached from its activity.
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
        });

        // Added through the activity's fragment manager into fragment_container, with the same
        // arguments this fragment received.
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setArguments(getArguments());
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, chatFragment, "chat")
                .commit();

        return rootView;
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
        // The runnable reposts itself 1000 ms later, so the time text refreshes about once a
        // second until onPause empties the queue; clearing there keeps repeated resumes from
        // running two chains.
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
        // A null token removes every pending callback and message, which ends the timer chain.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy");
        Data.removeListener(LOG_TAG);
    }

    /**
     * Non-conference calls leave the header unchanged; only a conference call sets the meeting
     * name.
     */
    public void updateConferenceViews() {
        CallConnection activeCall = VoipEngine.getInstance().getActiveCall();
        if (activeCall == null) {
            ClientLog.v(LOG_TAG, "Call does not exit or null...");
            return;
        }
        if (activeCall.isConference()) {
            final Conference conference = activeCall.getConference();
            mContactName.setText(conference.getMeeting().getName());
        }
    }
}
