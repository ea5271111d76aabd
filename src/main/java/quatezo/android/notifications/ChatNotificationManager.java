/*
 * Posts one system notification per due unread chat, tagged with its jabber id under a shared id,
 * and cancels those no longer due. Every trigger runs update: enable, disable, the on-screen chat
 * changing, a rebuild, or a chats change reported by Data. update computes the set of chats to
 * show and compares it with mShown, the set posted last time.
 */
package quatezo.android.notifications;

import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Chats;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;

/**
 * One notification per chat with unread messages (tagged with the chat's jabber id), kept in step
 * with the chats while enabled. A chat whose newest received message was dismissed stays quiet
 * until a newer one arrives; the chat shown on screen is left out (disableForJabberId).
 */
class ChatNotificationManager {
    private static final String LOG_TAG = ChatNotificationManager.class.getSimpleName();

    /**
     * Shared by all chat notifications; the jabber-id tag tells them apart.
     */
    private static final int CHAT_NOTIFICATION_ID = 8;

    private static ChatNotificationManager sInstance = null;

    /**
     * The first call builds the instance, which registers its Data listener once; nothing here
     * removes it.
     */
    public static ChatNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChatNotificationManager();
        }
        return sInstance;
    }

    private boolean mEnabled = false;
    private String mDisabledJabberId = null;
    private final Set<String> mShown = new HashSet<>();

    private ChatNotificationManager() {
        Data.addListener(LOG_TAG, new GenericDataListener() {
            @Override
            public void onChatsChange() {
                update();
            }

            @Override
            public void onChatChange(Chat chat) {
                update();
            }
        });
    }

    void enable() {
        ClientLog.d(LOG_TAG, "enable");
        mEnabled = true;
        update();
    }

    void disable() {
        ClientLog.d(LOG_TAG, "disable");
        mEnabled = false;
        update();
    }

    void disableForJabberId(String jabberId) {
        mDisabledJabberId = jabberId;
        update();
    }

    void enableForAll() {
        mDisabledJabberId = null;
        update();
    }

    /**
     * Called after all notifications were cancelled: posts the current ones again.
     */
    void rebuild() {
        synchronized (mShown) {
            // With mShown empty, the following update cancels nothing and posts every due chat
            // again.
            mShown.clear();
        }
        update();
    }

    /**
     * While disabled, show stays empty, so every chat in mShown is cancelled.
     */
    private synchronized void update() {
        Set<String> show = new HashSet<>();
        if (mEnabled) {
            for (Chat chat : Data.getChats().getAllWithFilter(Chats.Filter.UNREAD_CHAT)) {
                ChatMessage last = chat.getLastMessageReceived();
                // A chat is skipped when it is the one on screen, has no received message, has no
                // unread count, or its newest received timestamp is not after the dismissal time.
                // Dismissed at 1000 with the newest at 1000 stays quiet; a message at 1500 shows
                // it again.
                if (chat.getJabberId().equals(mDisabledJabberId) || last == null || chat.getUnreadMessageCount() == 0
                        || last.getTimestamp() <= chat.getNotificationDismissed()) {
                    continue;
                }
                show.add(chat.getJabberId());
                notify(chat, last);
            }
        }
        synchronized (mShown) {
            for (String jabberId : mShown) {
                if (!show.contains(jabberId)) {
                    // Cancelled by the same tag and id that notify used.
                    LocalNotificationManager.getInstance().getSystemNotificationManager().cancel(jabberId, CHAT_NOTIFICATION_ID);
                }
            }
            mShown.clear();
            mShown.addAll(show);
        }
    }

    private void notify(Chat chat, ChatMessage last) {
        String jabberId = chat.getJabberId();
        LocalNotificationManager manager = LocalNotificationManager.getInstance();
        // The delete intent carries the jabber id so the dismissed receiver knows which chat was
        // swiped away.
        Bundle extra = new Bundle();
        extra.putString(NotificationDismissedReceiver.ARG_JABBERID, jabberId);
        String title = chat.getContact() != null ? chat.getContact().getFullName() : jabberId;

        // Every update re-posts each due chat. setOnlyAlertOnce keeps re-posts of an existing
        // notification silent, while the unread count and text still refresh.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MobileClientApp.getInstance().getApplicationContext(), LocalNotificationManager.CHANNEL_ID)
                .setSmallIcon(R.drawable.im)
                .setContentTitle(title)
                .setContentText(last.getBody())
                .setNumber(chat.getUnreadMessageCount())
                .setWhen(last.getTimestamp())
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(manager.buildContentIntent("chat-" + jabberId, null))
                .setDeleteIntent(manager.buildDismissedIntent(extra));
        manager.getSystemNotificationManager().notify(jabberId, CHAT_NOTIFICATION_ID, builder.build());
    }
}
