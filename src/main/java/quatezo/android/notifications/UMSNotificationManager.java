package quatezo.android.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;

/**
 * Lazily created singleton that keeps the voicemail (id 4) and fax (id 3) notifications in step
 * with the call logs. The constructor registers a data listener, so updates start only once
 * getInstance() has been called.
 */
class UMSNotificationManager {
    private static final String LOG_TAG = UMSNotificationManager.class.getSimpleName();

    private static UMSNotificationManager sInstance = null;

    public static UMSNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new UMSNotificationManager();
        }
        return sInstance;
    }
    ///////////////////////////////////////////////////////////////////////////


    // notifications
    private int mUnreadVoiceMailCount = 0;
    private long mLatestVoiceMailTimestamp = 0;

    private int mUnreadFaxCount = 0;
    private long mLatestFaxTimestamp = 0;


    /**
     * One builder is shared by both notifications. Each update sets every field it relies on
     * before build(), and both must keep setting the same fields so neither inherits the other's
     * values.
     */
    private NotificationCompat.Builder mNotificationBuilder;


    private class MyDataChangeListener extends GenericDataListener {

        @Override
        public void onUmsChange() {
            ClientLog.v(LOG_TAG, "onUmsChange");
            update();
        }
        @Override
        public void onCallLogsSeenChange() {
            ClientLog.v(LOG_TAG, "onCallLogsSeenChange");
            update();
        }
        @Override
        public void onCallLogsChange() {
            ClientLog.v(LOG_TAG, "onCallLogsChange");
            update();
        }
    }


    private UMSNotificationManager() {
        mNotificationBuilder  = new NotificationCompat.Builder(
                MobileClientApp.getInstance().getApplicationContext(),
                LocalNotificationManager.CHANNEL_ID);


        Data.addListener(LOG_TAG, new MyDataChangeListener());
    }

    void rebuild() {
        updateVoiceMailNotification();
        updateFaxNotification();
    }

    /**
     * The timestamp only moves forward, and it is stored even when the count is unchanged.
     * Example: count 2 at 100, then count 2 at 150 stores 150, but the shown notification's delete
     * intent keeps 100 until the count changes or rebuild() runs.
     */
    void setUnreadVoiceMails(int unseenVoiceMailCount, long timestamp) {
        ClientLog.d(LOG_TAG, "setUnreadVoiceMails: count=" + unseenVoiceMailCount + " timestamp=" + timestamp);

        // keep track of update timestamps
        if (timestamp > mLatestVoiceMailTimestamp) {
            mLatestVoiceMailTimestamp = timestamp;
        }

        // An unchanged count does not repost, which avoids redundant notify calls.
        if (unseenVoiceMailCount == mUnreadVoiceMailCount) {
            return;
        }

        mUnreadVoiceMailCount = unseenVoiceMailCount;
        updateVoiceMailNotification();
    }

    void setUnreadFaxes(int unseenFaxCount, long timestamp) {
        ClientLog.d(LOG_TAG, "setUnreadFaxes: count=" + unseenFaxCount + " timestamp=" + timestamp);

        // keep track of update timestamps
        if (timestamp > mLatestFaxTimestamp) {
            mLatestFaxTimestamp = timestamp;
        }

        if (unseenFaxCount == mUnreadFaxCount) {
            return;
        }

        mUnreadFaxCount = unseenFaxCount;
        updateFaxNotification();
    }

    int getNotificationCount() {
        return mUnreadFaxCount + mUnreadVoiceMailCount;
    }


    /////////////////////////////// VoiceMails //////////////////////////////////////////////////////////////////////////////////////////

    private void updateVoiceMailNotification() {
        ClientLog.d(LOG_TAG, "updateVoiceMailNotification: unread=" + mUnreadVoiceMailCount);

        // The id passed to cancel must match the one used in notify below.
        if (mUnreadVoiceMailCount == 0) {
            LocalNotificationManager.getInstance().cancel(LocalNotificationManager.VOICEMAIL_NOTIFICATION_ID);
            return;
        }

        Context ctx = MobileClientApp.getInstance();
        String contentTitle = ctx.getString(R.string.app_name);
        String contentText = null;
        String tickerText = null;

        // Exactly one message uses the singular strings, and any other count uses the plural. For
        // 3 messages the text is "3 " plus the plural content string.
        if (mUnreadVoiceMailCount == 1) {
            tickerText = ctx.getString(R.string.voicemail_notif_title_message);
            contentText = mUnreadVoiceMailCount + " " + ctx.getString(R.string.voicemail_notif_content_message);
        } else {
            tickerText = MobileClientApp.getInstance().getString(R.string.voicemail_notif_title_messages);
            contentText = mUnreadVoiceMailCount + " " + MobileClientApp.getInstance().getString(R.string.voicemail_notif_content_messages);
        }

        // The delete intent carries the newest timestamp, so dismissing the notification records
        // how far the user has seen.
        Bundle extra = new Bundle();
        extra.putLong(NotificationDismissedReceiver.ARG_VOICEMAIL_TIMESTAMP, mLatestVoiceMailTimestamp);
        PendingIntent deleteIntent = LocalNotificationManager.getInstance().buildDismissedIntent(extra);

        // setOnlyAlertOnce keeps reposts with a new count from alerting again.
        mNotificationBuilder
                .setSmallIcon(R.drawable.ic_stat_notify_vm)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(tickerText)
                .setContentIntent(LocalNotificationManager.getInstance().buildContentIntent("voicemail", null))
                .setOnlyAlertOnce(true)
                .setDeleteIntent(deleteIntent)
        ;

        LocalNotificationManager.getInstance().getSystemNotificationManager().notify(LocalNotificationManager.VOICEMAIL_NOTIFICATION_ID, mNotificationBuilder.build());
    }


    /////////////////////////// Faxes ////////////////////////////////////////////////////////////////////////////////////////

    private void updateFaxNotification() {
        ClientLog.d(LOG_TAG, "updateFaxNotification: unread=" + mUnreadFaxCount);

        if (mUnreadFaxCount == 0) {
            LocalNotificationManager.getInstance().cancel(LocalNotificationManager.FAX_NOTIFICATION_ID);

            return;
        }

        Context ctx = MobileClientApp.getInstance();
        String contentTitle = ctx.getString(R.string.app_name);
        String contentText = null;
        String tickerText = null;

        if (mUnreadFaxCount == 1) {
            tickerText = ctx.getString(R.string.fax_notif_title_message);
            contentText = mUnreadFaxCount + " " + ctx.getString(R.string.fax_notif_content_message);
        } else {
            tickerText = MobileClientApp.getInstance().getString(R.string.fax_notif_title_messages);
            contentText = mUnreadFaxCount + " " + MobileClientApp.getInstance().getString(R.string.fax_notif_content_messages);
        }

        Bundle extra = new Bundle();
        extra.putLong(NotificationDismissedReceiver.ARG_FAX_TIMESTAMP, mLatestFaxTimestamp);
        PendingIntent deleteIntent = LocalNotificationManager.getInstance().buildDismissedIntent(extra);

        mNotificationBuilder
                .setSmallIcon(R.drawable.ic_stat_notify_fax)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(tickerText)
                .setContentIntent(LocalNotificationManager.getInstance().buildContentIntent("fax", null))
                .setOnlyAlertOnce(true)
                .setDeleteIntent(deleteIntent)
        ;

        LocalNotificationManager.getInstance().getSystemNotificationManager().notify(LocalNotificationManager.FAX_NOTIFICATION_ID, mNotificationBuilder.build());
    }

    /**
     * Faxes are refreshed before voicemails. Each call reposts only if its own count changed.
     */
    private void update() {
        setUnreadFaxes(Data.getCallLogs().getUnseenFaxCount(), Data.getCallLogs().newestTimestampFaxUnseen());
        setUnreadVoiceMails(Data.getCallLogs().getUnseenVoicemailCount(), Data.getCallLogs().newestTimestampVoicemailUnseen());
    }
}
