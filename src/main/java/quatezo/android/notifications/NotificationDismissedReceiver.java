package quatezo.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Data;
import quatezo.android.voip.VoipEngine;

/**
 * Handles the delete and hang-up intents from notifications. One intent may carry a chat id and
 * several timestamps, and each one present is recorded.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
    private final static String LOG_TAG =
            NotificationDismissedReceiver.class.getSimpleName();

    final static String ARG_JABBERID = NotificationDismissedReceiver.class.getCanonicalName() + ".jabberId";

    final static String ARG_MISSED_TIMESTAMP = NotificationDismissedReceiver.class.getCanonicalName() + ".missedTimestamp";
    final static String ARG_VOICEMAIL_TIMESTAMP = NotificationDismissedReceiver.class.getCanonicalName() + ".voicemailTimestamp";
    final static String ARG_FAX_TIMESTAMP = NotificationDismissedReceiver.class.getCanonicalName() + ".faxTimestamp";

    public final static String ARG_HANGUP_CID = NotificationDismissedReceiver.class.getCanonicalName() + ".hangupCid";

    @Override
    public void onReceive(Context context, Intent intent) {
        ClientLog.i(LOG_TAG, "onReceive");

        Bundle extras = intent.getExtras();
        if (extras == null) {
            ClientLog.e(LOG_TAG, "onReceive: no intent data available");
            return;
        }
        for (String key : extras.keySet()) {
            ClientLog.i(LOG_TAG, "onReceive: key=" + key + " value=" + extras.get(key));
        }

        // A hang-up intent returns here, so any other extras on the same intent are ignored.
        String cid = intent.getExtras().getString(ARG_HANGUP_CID);
        if (cid != null) {
            ClientLog.i(LOG_TAG, "hangup/reject call cid=" + cid);
            DialerNotificationManager.getInstance().hideIncomingCallNotification();
            VoipEngine.getInstance().hungupCall(cid);
            return;
        }

        String jabberId = intent.getExtras().getString(ARG_JABBERID);
        if (jabberId != null) {
            ClientLog.v(LOG_TAG, "onReceive: jabberId=" + jabberId);

            // remember dismiss state for chats
            Chat chat = Data.getChats().getByJabberId(jabberId);
            if (chat != null) {
                ChatMessage chatMessage = chat.getLastMessageReceived();
                // Writes only when the stored value differs, so dismissing the same message twice
                // does not queue another write.
                if (chatMessage != null && chatMessage.getTimestamp() != chat.getNotificationDismissed()) {
                    chat.setNotificationDismissed(chatMessage.getTimestamp());
                    chat.writeAsync();
                }
            } else {
                ClientLog.e(LOG_TAG, "onReceive: no chat for jabberId=" + jabberId);
            }
        }

        long timestamp;

        // remember dismiss state for missed calls
        timestamp = intent.getExtras().getLong(ARG_MISSED_TIMESTAMP, 0);
        // getLong returns 0 when the key is missing, so 0 means "not present". A real timestamp of
        // 0 is never recorded.
        if (timestamp != 0) {
            ClientLog.v(LOG_TAG, "onReceive: missedTimestamp=" + timestamp);

            UserInfo.setLastMissedCallDismissed(timestamp);
            UserInfo.makePersistant();
        }

        // remember dismiss state for voice mails/faxes
        timestamp = intent.getExtras().getLong(ARG_VOICEMAIL_TIMESTAMP, 0);
        if (timestamp != 0) {
            ClientLog.v(LOG_TAG, "onReceive: voicemailTimestamp=" + timestamp);

            UserInfo.setLastVoiceMailDismissed(timestamp);
            UserInfo.makePersistant();

            // Clears the unread voicemail count along with the dismissal, so a later change in the
            // call logs is needed to show the notification again.
            LocalNotificationManager.getInstance().setUnreadVoiceMails(0, 0);
        }
        timestamp = intent.getExtras().getLong(ARG_FAX_TIMESTAMP, 0);
        if (timestamp != 0) {
            ClientLog.v(LOG_TAG, "onReceive: faxTimestamp=" + timestamp);

            UserInfo.setLastFaxDismissed(timestamp);
            UserInfo.makePersistant();

            LocalNotificationManager.getInstance().setUnreadFaxes(0, 0);
        }
    }
}
