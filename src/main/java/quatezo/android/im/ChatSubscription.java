/*
 * Static helpers around the ChatEngine roster calls. handleUserAction reads the peer's
 * subscription state from Data.getChatPeers() and shows a dialog whose buttons start subscribed,
 * unsubscribed or subscribe on a new thread. revoke runs unsubscribe on a new thread and waits for
 * its result. Both go through getConnectedEngine, which shows a not-connected toast and gives null
 * when there is no connected engine.
 */
package quatezo.android.im;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.util.Utilities;

/**
 * Presence subscription with a peer, which chatting needs: invite a peer, answer an invitation,
 * revoke it.
 */
public class ChatSubscription {

    private static final String LOG_TAG = "ChatSubscription";

    private ChatSubscription() {
    }

    /**
     * The toast is shown here, so callers simply return on null.
     */
    private static ChatEngine getConnectedEngine() {
        ChatEngine engine = MobileClientApp.getChatEngine();
        if (engine == null || !engine.isConnected()) {
            Utilities.showToast(R.string.im_not_connected);
            return null;
        }
        return engine;
    }

    /**
     * Offers to accept a received invitation, or to send one; the roster work runs on a worker thread.
     */
    public static void handleUserAction(Context context, final String jabberId) {
        ChatPeers.SubscriptionState state = Data.getChatPeers().getSubscriptionState(jabberId);
        ClientLog.i(LOG_TAG, "handleUserAction " + jabberId + " state=" + state);
        // An already subscribed peer gets no dialog and, since the connection is not checked yet,
        // no toast either.
        if (state == ChatPeers.SubscriptionState.SUBSCRIBED) {
            return;
        }
        final ChatEngine engine = getConnectedEngine();
        if (engine == null) {
            return;
        }
        Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
        String name = contact != null ? contact.getFullName() : jabberId;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AppUtility.getDialogTheme());
        // Only SUBSCRIBE_RECEIVED offers accept or decline; every other state offers an
        // invitation.
        if (state == ChatPeers.SubscriptionState.SUBSCRIBE_RECEIVED) {
            builder.setMessage(context.getString(R.string.chat_subscription_accept_question, name))
                    .setPositiveButton(R.string.chat_subscription_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Roster calls run off the UI thread, and their result is not reported
                            // back.
                            new Thread(() -> engine.subscribed(jabberId)).start();
                        }
                    })
                    .setNegativeButton(R.string.chat_subscription_decline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread(() -> engine.unsubscribed(jabberId)).start();
                        }
                    });
        } else {
            builder.setMessage(context.getString(R.string.chat_subscription_invite_question, name))
                    .setPositiveButton(R.string.chat_subscription_invite, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread(() -> engine.subscribe(jabberId)).start();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * Ends the subscription in both directions; waits for the roster change (at most 10 s).
     */
    public static boolean revoke(final String jabberId) {
        final ChatEngine engine = getConnectedEngine();
        if (engine == null) {
            return false;
        }
        try {
            FutureTask<Boolean> task = new FutureTask<>(() -> engine.unsubscribe(jabberId));
            new Thread(task).start();
            // Blocks the calling thread for at most 10 seconds. A timeout, an interruption or an
            // exception thrown by unsubscribe ends in the catch and gives false.
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "revoke " + jabberId + " exception " + e.getMessage());
            return false;
        }
    }
}
