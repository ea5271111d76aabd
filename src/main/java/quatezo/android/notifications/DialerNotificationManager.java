/*
 * Posts and removes the app's call notifications. On API 31 and above, incoming and ongoing calls
 * get platform CallStyle notifications on two channels that the constructor creates. GSM handover,
 * GSM transfer and a missed-call count notification are posted through LocalNotificationManager's
 * system manager on its default channel. The constructor registers a data listener, so every
 * call-log change recomputes the missed-call notification. That recomputation caches the count,
 * the dismissal timestamp and the first unseen entry, so it does not repost when none of them
 * changed. rebuild replays the show methods for the visibility flags that are still set.
 */
package quatezo.android.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.util.AndroidSystem;
import quatezo.android.util.Utilities;
import quatezo.android.voip.CallConnection;
import quatezo.android.voip.CallScreenActivity;

/**
 * DialerNotificationManager handles creation and removal of notifications about incoming
 * calls, ongoing calls, missed calls and GSM handover and transfer.
 */
public class DialerNotificationManager {

	private static final String LOG_TAG = DialerNotificationManager.class.getSimpleName();

	/**
	 * Tag used for notifications posted for an incoming call.
	 */
	private static final String TAG_INCOMING_CALL = "INCOMING_CALL_NOTIFICATION";

	/**
	 * Id for notifications posted for an incoming call
	 */
	private static final int INCOMING_CALL_ID = 798;

	/**
	 * Channel ID for incoming call notifications
	 */
	private static final String CHANNEL_ID_INCOMING_CALL = "INCOMING_CALL_CHANNEL";

	/**
	 * Tag used for notifications posted for the ongoing call.
	 */
	private static final String TAG_ONGOING_CALL = "ONGOING_CALL_NOTIFICATION";

	/**
	 * Id for notifications posted for the ongoing call
	 */
	private static final int ONGOING_CALL_ID = 799;

	/**
	 * Channel ID for ongoing call notifications
	 */
	private static final String CHANNEL_ID_ONGOING_CALL = "ONGOING_CALL_CHANNEL";

	private static DialerNotificationManager sInstance = null;

	/**
	 * The first call runs the constructor, which reads MobileClientApp's instance and registers a
	 * Data listener, so the application object must already exist.
	 */
	public static DialerNotificationManager getInstance() {
		if (sInstance == null) {
			sInstance = new DialerNotificationManager();
		}
		return sInstance;
	}

	/**
	 * One builder is reused for every missed-call post, so a setting made on one post carries over
	 * to the next unless it is set again.
	 */
	private final NotificationCompat.Builder mNotificationBuilder;

	/**
	 * Set by the show method and cleared by the hide method; rebuild reads it to decide whether to
	 * post the handover notification again.
	 */
	private boolean mIsGSMHandoverVisible;

	/**
	 * Guards showGSMTransferNotification against reposting, and rebuild reads it as well.
	 */
	private boolean mIsGSMTransferVisible;

	/**
	 * Count, dismissal timestamp and named call last acted on. Together they let
	 * updateMissedCallNotification skip reposting when none changed.
	 */
	private int mMissedCallsCount;

	private long mMissedCallsSince;

	/**
	 * Compared by reference with getFirstUnseen(), so a different CallLog object counts as a
	 * change even when its content is equal.
	 */
	private CallLog mMissedCall;

	/**
	 * Returns true if the device runs API level 31 or greater.
	 */
	public static boolean useAndroidCallNotifications() {
		// Each CallStyle method below returns early when this is false, because
		// Notification.CallStyle and the two call channels are used only from this level up.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}

	private DialerNotificationManager() {
		ClientLog.i(LOG_TAG, "create instance");
		mIsGSMHandoverVisible = false;
		mIsGSMTransferVisible = false;
		mMissedCallsCount = 0;
		mMissedCallsSince = 0;

		/* build the notification*/
		mNotificationBuilder = new NotificationCompat.Builder(MobileClientApp.getInstance().getApplicationContext(),
				LocalNotificationManager.CHANNEL_ID);

		// The default ringtone becomes the incoming channel's sound; together with FLAG_INSISTENT
		// it keeps ringing until the notification is cancelled.
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		if (useAndroidCallNotifications()) {
			// Creating a channel whose id already exists does not change its sound, vibration or
			// importance, so edits here reach only installs where the channel has not been created
			// yet.
			NotificationChannel channelIncoming = new NotificationChannel(CHANNEL_ID_INCOMING_CALL, "incoming calls", NotificationManager.IMPORTANCE_HIGH);
			channelIncoming.setDescription(Utilities.getString(R.string.app_name) + " incoming calls");
			channelIncoming.setVibrationPattern(new long[]{0L, 0L});
			channelIncoming.setSound(uri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			NotificationManager manager = MobileClientApp.getInstance().getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channelIncoming);

			// The ongoing channel has default importance and sets no sound, so it gets the
			// platform defaults for such a channel.
			NotificationChannel channelOngoing = new NotificationChannel(CHANNEL_ID_ONGOING_CALL, "active calls", NotificationManager.IMPORTANCE_DEFAULT);
			channelOngoing.setDescription(Utilities.getString(R.string.app_name) + " active calls");
			manager = MobileClientApp.getInstance().getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channelOngoing);
		}

		// Only the constructor registers this listener, and the class is a singleton, so call-log
		// changes trigger one update per event.
		Data.addListener(LOG_TAG, new MyDataChangeListener());
	}

	/**
	 * Needs API 31 or above. Answer opens CallScreenActivity with ACTION_ANSWER and
	 * ARG_ANSWERCALL. Decline sends the hang-up broadcast. Tapping the notification or showing it
	 * full screen opens the plain call screen for terminatingNumber.
	 */
	public void showIncomingCallNotification(CallConnection call, String terminatingNumber) {
		ClientLog.d(LOG_TAG, "showIncomingCallNotification");
		if (!useAndroidCallNotifications()) return;

		Context context = MobileClientApp.getInstance().getApplicationContext();

		Intent acceptIntent = new Intent(context, CallScreenActivity.class);
		acceptIntent.setAction(Intent.ACTION_ANSWER);
		acceptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		acceptIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, terminatingNumber);
		acceptIntent.putExtra(CallScreenActivity.ARG_ANSWERCALL, true);
		// Request code 88 and ACTION_ANSWER keep this intent apart from the ACTION_MAIN one, which
		// uses code 1. FLAG_UPDATE_CURRENT makes a newer call's number replace the extras of an
		// earlier intent that matches.
		PendingIntent acceptPendingIntent = PendingIntent.getActivity(
				context, 88, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		PendingIntent fullScreenPendingIntent = createCallScreenActivityIntent(terminatingNumber);
		Notification notification = new Notification.Builder(context, CHANNEL_ID_INCOMING_CALL)
				.setStyle(Notification.CallStyle.forIncomingCall(
						createPerson(call),
						createHangupIntent(call),
						acceptPendingIntent
				))
				.setCategory(Notification.CATEGORY_CALL)
				.setSmallIcon(R.drawable.call_active)
				.setContentTitle(Utilities.getString(R.string.call_incoming))
				.setContentText(Utilities.getString(R.string.call_incoming) + " " + terminatingNumber)
				.setAutoCancel(true)
				.setOngoing(true)
				.setContentIntent(fullScreenPendingIntent)
				.setFullScreenIntent(fullScreenPendingIntent, /* highPriority */ true)
				.setChannelId(CHANNEL_ID_INCOMING_CALL)
				.build();

		// FLAG_INSISTENT repeats the channel sound until the user acts on the notification or it
		// is cancelled.
		notification.flags |= Notification.FLAG_INSISTENT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		// Posting under the same tag and id replaces any incoming notification already shown;
		// hideIncomingCallNotification cancels exactly this pair.
		notificationManager.notify(TAG_INCOMING_CALL, INCOMING_CALL_ID, notification);

		// stop the app's own call screen ringing
		ClientLog.i(LOG_TAG, "showIncomingCallNotification: stop own ringing");
		// This runs only after notify, so the app's own ringing stops once the system notification
		// and its ringing sound are already posted.
		call.stopRinging();
	}

	/**
	 * getActiveNotifications lists only this app's notifications. Only the id is compared, so any
	 * of them with id 798 counts, whatever its tag. Below API 31 the result is always false.
	 */
	public static boolean isIncomingCallNotificationVisible() {
		if (!useAndroidCallNotifications()) return false;

		Context context = MobileClientApp.getInstance().getApplicationContext();
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
			if (notification.getId() == INCOMING_CALL_ID) {
				ClientLog.i(LOG_TAG, "isIncomingCallNotificationVisible: true");
				return true;
			}
		}
		ClientLog.i(LOG_TAG, "isIncomingCallNotificationVisible: false");
		return false;
	}

	public void hideIncomingCallNotification() {
		ClientLog.d(LOG_TAG, "hideIncomingCallNotification");
		if (!useAndroidCallNotifications()) return;

		Context context = MobileClientApp.getInstance().getApplicationContext();
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		// The tag must match the one used by notify; cancelling by id alone would not remove this
		// tagged notification.
		notificationManager.cancel(TAG_INCOMING_CALL, INCOMING_CALL_ID);
	}

	/**
	 * The title falls back to the raw number when the call has no contact. setWhen is never
	 * called, so the chronometer counts from the moment this notification is built, and posting
	 * again restarts it.
	 */
	public void showOngoingCallNotification(CallConnection call) {
		ClientLog.d(LOG_TAG, "showOngoingCallNotification");
		if (!useAndroidCallNotifications()) return;

		Context context = MobileClientApp.getInstance().getApplicationContext();

		String name = call.mContact != null ?
				call.mContact.getFullName() :
				call.mContactNumber;

		Notification notification = new Notification.Builder(context, CHANNEL_ID_ONGOING_CALL)
				.setFullScreenIntent(createCallScreenActivityIntent(call.mContactNumber), /* highPriority */ false)
				.setSmallIcon(R.drawable.call_active)
				.setContentTitle(name)
				.setContentText(Utilities.getString(R.string.call_connected))
				.setOngoing(true)
				.setUsesChronometer(true)
				.setStyle(Notification.CallStyle.forOngoingCall(
						createPerson(call),
						createHangupIntent(call)
				)).build();

		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		// The same tag and id replace the previous ongoing notification, so only one is shown at a
		// time.
		notificationManager.notify(TAG_ONGOING_CALL, ONGOING_CALL_ID, notification);
		ClientLog.i(LOG_TAG, "showOngoingCallNotification done");
	}

	public void hideOngoingCallNotification() {
		ClientLog.d(LOG_TAG, "hideOngoingCallNotification");
		if (!useAndroidCallNotifications()) return;

		Context context = MobileClientApp.getInstance().getApplicationContext();
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		notificationManager.cancel(TAG_ONGOING_CALL, ONGOING_CALL_ID);
	}

	/**
	 * Shows the GSM handover notification.
	 */
	void showGSMHandoverNotification() {
		// The flag is set before posting, so rebuild treats the notification as visible even if it
		// was cancelled from outside.
		mIsGSMHandoverVisible = true;
		ClientLog.i(LOG_TAG, "showGSMHandoverNotification");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				MobileClientApp.getInstance().getApplicationContext(),
				LocalNotificationManager.CHANNEL_ID)
				.setSmallIcon(R.drawable.handover)
				.setContentTitle(MobileClientApp.getInstance().getText(R.string.handover_gsm_call))
				.setContentText(MobileClientApp.getInstance().getText(R.string.handover_gsm_call_helptext))
				.setTicker(MobileClientApp.getInstance().getString(R.string.dialer_menu_handover))
				.setContentIntent(LocalNotificationManager.getInstance().buildContentIntent("GSMHandover", null));

		// Posted without a tag, so LocalNotificationManager.cancel(id) can remove it.
		LocalNotificationManager.getInstance().getSystemNotificationManager().notify(LocalNotificationManager.GSM_HANDOVER_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Removes the GSM handover notification if it is visible.
	 */
	void hideGSMHandoverNotification() {
		if (mIsGSMHandoverVisible) {
			ClientLog.i(LOG_TAG, "hideGSMHandoverNotification");
			LocalNotificationManager.getInstance().cancel(LocalNotificationManager.GSM_HANDOVER_NOTIFICATION_ID);
			mIsGSMHandoverVisible = false;
		}
	}

	/**
	 * Removes the GSM transfer notification.
	 */
	void hideGSMTransferNotification() {
		ClientLog.i(LOG_TAG, "hideGSMHandoverNotification");
		// Cancels without checking the flag, unlike hideGSMHandoverNotification, so calling it
		// while nothing is shown is harmless.
		LocalNotificationManager.getInstance().cancel(LocalNotificationManager.GSM_TRANSFER_NOTIFICATION_ID);
		mIsGSMTransferVisible = false;
	}

	/**
	 * Shows the GSM transfer notification unless it is already visible.
	 */
	void showGSMTransferNotification() {
		// While the flag is true, repeated calls return here and post nothing.
		if (mIsGSMTransferVisible)
			return;

		mIsGSMTransferVisible = true;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				MobileClientApp.getInstance().getApplicationContext(),
				LocalNotificationManager.CHANNEL_ID).setSmallIcon(R.drawable.transfer)
				.setContentTitle(
						MobileClientApp.getInstance().getText(R.string.transfer_gsm_call))
				.setContentText(
						MobileClientApp.getInstance().getText(R.string.transfer_gsm_call_helptext))
				.setTicker(MobileClientApp.getInstance().getString(R.string.dialer_menu_transfer))
				.setContentIntent(LocalNotificationManager.getInstance().buildContentIntent("GSMTransfer", "InCallScreen"));

		LocalNotificationManager.getInstance().getSystemNotificationManager().notify(LocalNotificationManager.GSM_TRANSFER_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Called after LocalNotificationManager.cancelAll. It calls the show methods for flags that
	 * are still set, then recomputes the missed-call notification from the call log.
	 */
	void rebuild() {
		if (mIsGSMHandoverVisible) {
			showGSMHandoverNotification();
		}
		if (mIsGSMTransferVisible) {
			showGSMTransferNotification();
		}
		updateMissedCallNotification();
	}

	/**
	 * Updates the missed calls count notification.
	 */
	private void updateMissedCallNotification() {
		final NotificationManager notificationManager = LocalNotificationManager.getInstance().getSystemNotificationManager();

		long timestamp = UserInfo.getLastMissedCallDismissed();
		// Counts the unseen entries newer than the time the user last dismissed the missed-call
		// notification.
		int missedCallCount = Data.getCallLogs().getUnseenCountAfter(timestamp);

		ClientLog.i(LOG_TAG, "missedCallCount=" + missedCallCount + " timestamp=" + timestamp + " size="
                + Data.getCallLogs().size());
		/*
		 *  Unseen faxes and voicemails are not counted as missed calls
		 */
		missedCallCount -= Data.getCallLogs().getUnseenFaxCount() + Data.getCallLogs().getUnseenVoicemailCount();
		ClientLog.i(LOG_TAG, "updateMissedCallNotification: missedCallCount=" + missedCallCount);

		if (missedCallCount > 0) {

			// Reposts only when the count, the dismissal timestamp or the first unseen entry has
			// changed since the last run.
			if (missedCallCount == mMissedCallsCount && timestamp == mMissedCallsSince
					&& Data.getCallLogs().getFirstUnseen() == mMissedCall) {
				ClientLog.d(LOG_TAG, "updateMissedCallNotification: no change");
				return;
			}

			final String title = MobileClientApp.getInstance().getString(R.string.app_name);
			final String text;

			/*
			 * show name of caller if there's only one call
			 */
			if (missedCallCount == 1) {
				CallLog missedCall = Data.getCallLogs().getFirstUnseen();
				String name =
					missedCall == null ?
						MobileClientApp.getInstance().getString(R.string.calllog_unknown) :
						missedCall.getContactName();

				text = MobileClientApp.getInstance().getString(R.string.missedcall_notif_ticker_message)
								+ " " + name;
			} else {
				final String plural = MobileClientApp.getInstance().getString(R.string.missedcall_notif_content_messages);
				text = missedCallCount + " " + plural;
			}

			int ledcolor;
			int lon;
			int loff;

			/*
			 * Use color and blink pattern given for the current brand
			 */
			if (AppUtility.isGrandstream()){
				ledcolor = 0xffff0000;
				lon = 10000;
				loff = 200;
			} else {
				ledcolor = 0xffff8c00;
				lon = 1800;
				loff = 500;
			}

			Bundle bundle = new Bundle();
			// Dismissing the notification hands the receiver the newest unseen timestamp under
			// ARG_MISSED_TIMESTAMP. buildDismissedIntent takes a fresh request code on each call.
			bundle.putLong(NotificationDismissedReceiver.ARG_MISSED_TIMESTAMP, Data.getCallLogs().newestTimestampUnseen());
			final PendingIntent delete_intent = LocalNotificationManager.getInstance().buildDismissedIntent(bundle);

			// setOnlyAlertOnce stops a repost that only updates the visible notification from
			// sounding again.
			mNotificationBuilder.setSmallIcon(R.drawable.dial)
				.setContentTitle(title)
				.setContentText(text)
				.setLights(ledcolor, lon, loff)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setDeleteIntent(delete_intent)
				.setOnlyAlertOnce(true)
				.setContentIntent(LocalNotificationManager.getInstance().buildContentIntent("missedCall", null));

			// The fixed untagged id makes each post replace the previous missed-call notification.
			notificationManager.notify(LocalNotificationManager.MISSEDCALL_NOTIFICATION_ID, mNotificationBuilder.build());

		} else {
			notificationManager.cancel(LocalNotificationManager.MISSEDCALL_NOTIFICATION_ID);
		}

		// The cache is refreshed in both branches, including after a cancel, so the next
		// comparison uses what was acted on this time.
		mMissedCallsCount = missedCallCount;
		mMissedCallsSince = timestamp;
		mMissedCall = Data.getCallLogs().getFirstUnseen();
	}

	/**
	 * Returns the cached value from the last update. It is not re-read from the call log and can
	 * be zero or negative.
	 */
	int getNotificationCount() {
		return mMissedCallsCount;
	}

	/** Constructs a Person object representing the user associated with the specified call. */
	private Person createPerson(CallConnection call) {
		Context context = MobileClientApp.getInstance().getApplicationContext();

		String name = call.mContact != null ?
				call.mContact.getFullName() :
				call.mContactNumber;

		Bitmap imageBitmap = null;

		/* would only make sense if this is known contact */
		if (call.mContact != null && call.mContact.hasPicture()) {
			imageBitmap = call.mContact.getImageBitmap();
		}

		/* fallback in case the above doesn't return an image */
		if (imageBitmap == null) {
			imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_profile_image);
		}

		// Both the contact picture and the fallback drawable are rounded before they become the
		// person's icon.
		imageBitmap = Utilities.getRoundedBitmap(imageBitmap);

		return new Person.Builder()
				.setName(name)
				.setIcon(Icon.createWithBitmap(imageBitmap))
				.setImportant(true)
				.build();
	}

	/**
	 * Opens CallScreenActivity with ACTION_MAIN and no answer extra. Both call notifications use
	 * it as their full-screen or content intent.
	 */
	private PendingIntent createCallScreenActivityIntent(String number) {
		Context context = MobileClientApp.getInstance().getApplicationContext();
		Intent intent = new Intent(context, CallScreenActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// FLAG_UPDATE_CURRENT with the fixed request code gives an earlier intent this call's number.
		return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Extras do not count when PendingIntents are matched, and the request code is fixed at 99.
	 * With FLAG_CANCEL_CURRENT, each call therefore cancels the previous hang-up intent, and only
	 * the notification posted most recently keeps a live hang-up action.
	 */
	private PendingIntent createHangupIntent(CallConnection call) {
		Context context = MobileClientApp.getInstance().getApplicationContext();
		Intent intent = new Intent(context, NotificationDismissedReceiver.class);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, call.mContactNumber);
		intent.putExtra(NotificationDismissedReceiver.ARG_HANGUP_CID, call.CID);

		return PendingIntent.getBroadcast(
				context, 99, intent, AndroidSystem.addMutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
	}

	/**
	 * The GenericDataListener to use for updating missed call notifications when a
	 * change takes place in the local set of {@link CallLog}-s.
	 */
	private class MyDataChangeListener extends GenericDataListener {

		@Override
		public void onCallLogsSeenChange() {
			ClientLog.v(LOG_TAG, "onCallLogsSeenChange");
			updateMissedCallNotification();
		}

		@Override
		public void onCallLogsChange() {
			ClientLog.v(LOG_TAG, "onCallLogsChange");
			updateMissedCallNotification();
		}
	}
}
