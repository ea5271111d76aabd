/*
 * Central singleton over the system NotificationManager. The constructor fetches the system
 * service and the dialer, voicemail/fax and chat sub-manager singletons, then creates the default
 * and call channels: on API 33 and above only after the user grants the notification permission
 * through the main activity, otherwise right away. Sub-managers use its package-private ids, its
 * cancel method and its builders for content and dismissal PendingIntents. Public methods pass
 * GSM, chat, voicemail and fax state on to them. startRebuildNotificationsAsync runs at most one
 * rebuild task at a time, which cancels everything and asks each sub-manager to post again.
 */
package quatezo.android.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.WelcomeScreen;
import quatezo.android.app.necxtcom.R;
import quatezo.android.util.AndroidSystem;

public class LocalNotificationManager {

	/**
	 * The channel the sub-managers build their notifications on; setupNotificationChannel creates
	 * it with high importance.
	 */
	public static final String CHANNEL_ID = "default";

	/**
	 * Channel id for call notifications.
	 */
	public static final String CALL_CHANNEL_ID = "UC1000-CallChannel";

	/**
	 * Missedcall notification id
	 */
	final static int MISSEDCALL_NOTIFICATION_ID    = 5;

	/**
	 * Voicemail notification id
	 */
	final static	int VOICEMAIL_NOTIFICATION_ID     = 4;

	/**
	 * Fax notification id
	 */
	final static	int FAX_NOTIFICATION_ID					= 3;

	/* ids of the GSM service notifications */
	final static	int GSM_HANDOVER_NOTIFICATION_ID  = 6;
	final static	int GSM_TRANSFER_NOTIFICATION_ID  = 7;

	/**
	 * TAG for logging output
	 */
	private final static String LOG_TAG	= LocalNotificationManager.class.getSimpleName();

	private static LocalNotificationManager sInstance = null;

	/**
	 * Construction may show the permission request, so the first call should come while
	 * MobileClientApp.sMainActivity is set.
	 */
	public static LocalNotificationManager getInstance() {
		if (sInstance == null) {
			sInstance = new LocalNotificationManager();
		}
		return sInstance;
	}

	private UMSNotificationManager 	mUMSNotificationManager;	// voice mail and fax

	private DialerNotificationManager			mDialerNotificationManager;				// call history

	private NotificationManager mSystemNotificationManager;

	private ChatNotificationManager	mChatNotificationManager;

	/**
	 * Lets only one rebuild task run at a time; doInBackground clears it when it finishes.
	 */
	private AtomicBoolean mIsAsyncTaskRunning;

	private int mRequestCode;

	private LocalNotificationManager() {
		Context context = MobileClientApp.getInstance().getApplicationContext();
		mSystemNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mDialerNotificationManager = DialerNotificationManager.getInstance();
		mUMSNotificationManager = UMSNotificationManager.getInstance();
		mChatNotificationManager = ChatNotificationManager.getInstance();

		mIsAsyncTaskRunning = new AtomicBoolean(false);
		mRequestCode = 1;

		// From API 33 on, posting needs the runtime notification permission, so channel creation
		// waits for the grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			/* a MainActivity is needed for the system dialog that requests permissions */
			if (MobileClientApp.sMainActivity == null) {
				ClientLog.e(LOG_TAG, "no main activity to request notification permission");
				return;
			}

			/* create channels after POST_NOTIFICATION permission has been granted by user */
			final Context appContext = context;
			final Permissions.ResultListener listener = new Permissions.ResultListener() {
				@Override
				public void onPermissionGranted(String[] permission) {
					ClientLog.i(LOG_TAG, "notification permission granted");
					setupNotificationChannel(appContext);
				}
			};
			Permissions.requestNotifications(MobileClientApp.sMainActivity, listener);
		} else {
			setupNotificationChannel(context);
		}
	}

	private void setupNotificationChannel(Context context) {
		/*
		 * Create NotificationChannel for Android 8 and above
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mSystemNotificationManager == null) {
				ClientLog.e(LOG_TAG, "cannot get NOTIFICATION_SERVICE");
				return;
			}

			final String app = context.getString(R.string.app_name);
			/*
			* IM channel
			* */
			final int importance = NotificationManager.IMPORTANCE_HIGH;
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, app, importance);
			channel.setDescription(app + " IM channel");
			channel.setShowBadge(true);
			mSystemNotificationManager.createNotificationChannel(channel);

			/*
			 * Call channel
			 */
			final NotificationChannel callChannel = new NotificationChannel(CALL_CHANNEL_ID, app, NotificationManager.IMPORTANCE_DEFAULT);
			callChannel.setDescription(app + " call channel");
			// the call channel plays no sound
			callChannel.setSound(null,null);
			// The importance raised here is applied before createNotificationChannel, so the call
			// channel is created with high importance.
			callChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
			callChannel.setShowBadge(false);
			mSystemNotificationManager.createNotificationChannel(callChannel);
		}
	}

	NotificationManager getSystemNotificationManager() {
		return mSystemNotificationManager;
	}

	/**
	 * Cancels only an untagged notification with this id; the tagged incoming and ongoing call
	 * notifications are not touched.
	 */
	void cancel(int notificationId) {
		ClientLog.d(LOG_TAG, "cancel notification with id=" + notificationId);
		mSystemNotificationManager.cancel(notificationId);
	}

	/**
	 * Removes every notification this app has posted, the tagged call notifications included.
	 */
	public void cancelAll() {
		ClientLog.d(LOG_TAG, "cancel all notifications");
		mSystemNotificationManager.cancelAll();
	}

	public void enableGSMTransfer() {
		mDialerNotificationManager.showGSMTransferNotification();
	}

	public void enableGSMHandover() {
		mDialerNotificationManager.showGSMHandoverNotification();
	}

	public void disableGSMTransfer() {
		mDialerNotificationManager.hideGSMTransferNotification();
	}

	public void disableGSMHandover() {
		mDialerNotificationManager.hideGSMHandoverNotification();
	}

	public void disableChatForJabberId(String jabberId) {
		mChatNotificationManager.disableForJabberId(jabberId);
	}

	public void enableChatForAll() {
		mChatNotificationManager.enableForAll();
	}

	public void enableChat() {
		mChatNotificationManager.enable();
	}

	public void disableChat() {
		mChatNotificationManager.disable();
	}

	public void setUnreadVoiceMails(int numberOfVoiceMails, long timestamp) {
		mUMSNotificationManager.setUnreadVoiceMails(numberOfVoiceMails, timestamp);
	}

	public void setUnreadFaxes(int numberFaxes, long timestamp) {
		mUMSNotificationManager.setUnreadFaxes(numberFaxes, timestamp);
	}

	/**
	 * Rebuild all notification icons from ground up.
	 */
	private void rebuildAllNotifications() {
		ClientLog.d(LOG_TAG, "rebuildAllNotifications");
		cancelAll();
		mDialerNotificationManager.rebuild();
		mUMSNotificationManager.rebuild();
		mChatNotificationManager.rebuild();
	}

	public void onResume() {
		ClientLog.i(LOG_TAG, "onResume");
	}

	/**
	 * Post-increment: the first call returns 1, the next 2, and so on, and the int wraps to
	 * negative after its maximum.
	 */
	public int getRequestCode() {
		return mRequestCode++;
	}

	/**
	 * Extras play no part in PendingIntent matching, so the fresh request code keeps
	 * FLAG_UPDATE_CURRENT from overwriting another notification's action and parent extras.
	 */
	PendingIntent buildContentIntent(String action, String parent) {
		Intent contentIntent = new Intent(MobileClientApp.getInstance(), WelcomeScreen.class);
		contentIntent.putExtra("action", action);

		if (parent != null) {
			contentIntent.putExtra("parent", parent);
		}
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(MobileClientApp.getInstance().getApplicationContext(), LocalNotificationManager.getInstance().getRequestCode(), contentIntent, AndroidSystem.addMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Builds the intent that is broadcast when the user dismisses a notification.
	 */
	PendingIntent buildDismissedIntent(Bundle args) {
		// Every entry of args is copied into the intent's extras. The fresh request code keeps
		// FLAG_CANCEL_CURRENT from cancelling other notifications' delete intents.
		Context context = MobileClientApp.getInstance().getApplicationContext();
		Intent dismissedIntent = new Intent(context, NotificationDismissedReceiver.class);
		dismissedIntent.putExtras(args);

		return PendingIntent.getBroadcast(
																			context,
																			getRequestCode(),
																			dismissedIntent,
																			AndroidSystem.addMutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
	}

	void startRebuildNotificationsAsync() {
		// Only the caller that switches the flag from false to true starts a task; the others
		// return without doing anything.
		if (mIsAsyncTaskRunning.compareAndSet(false, true)) {
			RebuildNotificationsAsyncTask task = new RebuildNotificationsAsyncTask();
			task.execute();
		}
	}

	/**
	 * Async task that rebuilds all notifications after a short delay if the app
	 * is in background.
	 */
	private static class RebuildNotificationsAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected synchronized Boolean doInBackground(Void... params) {

			// Runs only while the app is in the background. After a 2000 ms wait it rebuilds on
			// the worker thread, and an interruption skips the rebuild.
			if(AppUtility.appIsInBackground()) {
				try {
					Thread.sleep(2000);

					LocalNotificationManager.getInstance().rebuildAllNotifications();

				}catch (InterruptedException ex){
					ClientLog.e(LOG_TAG, "RebuildNotificationAsyncTask: sleep interrupted");
				}
			}

			// Cleared on both paths, so a later request can start a new task.
			LocalNotificationManager.getInstance().mIsAsyncTaskRunning.set(false);

			return true;
		}
	}

}
