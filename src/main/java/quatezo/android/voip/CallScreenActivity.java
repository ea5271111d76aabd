/*
 * Runs the in-call screen for a phone call. onCreate reads the intent's call mode, number and
 * auto-answer flag. Callback, callthrough and invalid modes skip the VoIP engine; for any other
 * mode the screen needs the engine's active call and registers itself with the engine. Most call
 * actions pass to a main fragment, and a conference fragment can sit in the same container.
 * onResume checks that the call is still live, holds a screen wake lock and may auto-answer.
 * onPause posts an ongoing notification that leads back here, and onDestroy or closeActivity clear
 * it once the call has gone.
 */
package quatezo.android.voip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientServiceDeprecated;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.dialer.Dialer;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.notifications.DialerNotificationManager;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.util.AndroidSystem;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

public class CallScreenActivity extends AppCompatActivity
{
	/**
	 * Also used as the tag of the screen wake lock created in onResume.
	 */
	public static final String LOG_TAG = "CallScreenActivity";

    /**
     * Intent extra keys read in onCreate and onNewIntent: the call mode string, the contact number
     * and the boolean auto-answer flag.
     */
    public final static String ARG_CALLMODE = "callmode";
    public final static String ARG_NUMBER = "number";
    public final static String ARG_ANSWERCALL = "answerCall";

    /**
     * Created in onCreate; hangup, answer, video and UI refresh calls are passed to it.
     */
    private CallScreenMainFragment mMainFragment;
    /**
     * Non-null only while the conference fragment is added; add and remove check it so only one
     * instance is ever attached.
     */
    private CallScreenConfFragment mConfFragment = null;

    /**
     * Set in onCreate, after the early-finish checks, to the newest instance; other code reaches
     * the screen through getCallScreenInstance.
     */
    public static CallScreenActivity mCallScreen;
    /**
     * When true, onPause posts no notification and onDestroy clears it whatever the call state.
     */
    boolean bEndCall = false;
    private View mBackgroundView;
    private VoipEngine mVoipEngine;
    /**
     * Set from the intent extras and cleared in onResume right after it answers, so each request
     * answers only once.
     */
    private boolean mAnswerCall = false; //added for AutoAnswer
    /**
     * Static, so it reflects the notification state across instances; it changes only when the
     * app's own notification is used rather than Android call notifications.
     */
    static boolean bNotificationOn = false;
    /**
     * These three stay false when the intent has no call mode extra.
     */
    boolean mIsCallback = false;
    boolean mIsCallthrough = false;
    boolean mIsInvalid = false;
    String mContactNumber = "";
    /**
     * Decides whether the lifecycle methods touch the VoIP engine at all.
     */
    boolean mRequiresVoipEngine;
    /**
     * A new lock is created and acquired in each onResume and released in onPause if still held.
     */
    private PowerManager.WakeLock screenLock = null;
    /**
     * Read in closeActivity to decide whether call monitoring should stop after this call.
     */
    private boolean wasStartedFromPush = false;

    public static CallScreenActivity getCallScreenInstance()
    {
        return mCallScreen;
    }

    /**
     * Static and consumed once: onResume reports a failed GSM handover, onDestroy a finished one,
     * and each then clears it.
     */
    private static boolean isManualHandoverPending = false;

    @Override
    protected void onCreate(Bundle icicle)
    {
        ClientLog.d(LOG_TAG, "onCreate");

        super.onCreate(icicle);


        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
			String mode = extras.getString(ARG_CALLMODE);
			if(mode != null)
			{
				ClientLog.i(LOG_TAG, "onCreate callmode="
						+ mode);

				// The type's checks pair each DTMF variant with its base mode, so a callback-DTMF
				// type also sets mIsCallback.
				CallMode.Type type = CallMode.Type.fromString(mode);

				mIsCallback = type.isCallback() || type.isCallbackDtmf();
				mIsCallthrough = type.isCallthrough() || type.isCallthroughDtmf();
				mIsInvalid = !type.isValid();
				// A missing number becomes an empty string, not null.
				mContactNumber = extras.getString(ARG_NUMBER, "");
			}

            //Auto asnwer
            mAnswerCall = extras.getBoolean(ARG_ANSWERCALL);
            //cancel IncomingcallPopup
            DialerNotificationManager.getInstance().hideIncomingCallNotification();
            // getBoolean gives false when the key is absent, so extras without the flag turn
            // auto-answer off.
            ClientLog.i(LOG_TAG, "onCreate answerCall="
                    + mAnswerCall);
        }

		// Example: no extras leaves all three flags false, so this is true and the screen treats
		// the call as a VoIP call that needs the engine.
		mRequiresVoipEngine = ! (mIsCallback || mIsCallthrough || mIsInvalid);

		if(mRequiresVoipEngine) {
			mVoipEngine = VoipEngine.getInstance();
			// Finishing before setContentView means no layout or fragment is built, and
			// mCallScreen is not changed.
			if (mVoipEngine == null) {
				ClientLog.e(LOG_TAG, "onCreate: VoipEngine not available");
				finish();
				return;
			}

			mVoipEngine.setBtStatus(true);

			// Without an active call there is nothing to show, so the screen closes at once.
			CallConnection callConnection = mVoipEngine.getActiveCall();
			if (callConnection == null) {
				ClientLog.d(LOG_TAG, "onCreate(): displayCall reference = NULL");
				finish();
				return;
			}

			// The result comes back through onRequestPermissionsResult, which hands it to
			// Permissions.
			Permissions.requestMicrophone(this, new Permissions.ResultListener());		// request permission

			// Lets the engine call back into this screen; onDestroy resets it to null when no call
			// remains.
			mVoipEngine.setIncallScreenInstance(this);

			if (DialerUtility.isVoIPCallModeActive()) {
				NetworkAvailability.startPropagate();
				ClientLog.d(LOG_TAG, "onCreate startPropagate()");
			}
		}

        setTheme(AppUtility.getTheme());
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
        Utilities.setRequestedOrientation(this);

        // Published only after the checks above pass, so an instance that finished early is never
        // returned by getCallScreenInstance.
        mCallScreen = this;

        wasStartedFromPush = MobileClientApp.getInstance().wasStartedFromPushNotification();

        setContentView(R.layout.callscreen);

        mBackgroundView = findViewById(R.id.parentLayout);

        mMainFragment = new CallScreenMainFragment();
        FragmentManager fm = getSupportFragmentManager();
        // replace puts the main fragment into the container; the conference fragment is later
        // added on top of the same container.
        fm.beginTransaction().replace(R.id.fragment, mMainFragment).commit();

        Utilities.showActivityWhenLocked(this, true);
        ClientLog.d(LOG_TAG, "onCreate: Leave....");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // This makes later getIntent calls see the newest intent. Without extras, mAnswerCall
        // keeps its earlier value, which onResume clears once it has answered.
        setIntent(intent);

        // Auto answer
        Bundle extras = intent.getExtras();
        // An intent with extras but no answer flag sets mAnswerCall to false and cancels a pending
        // auto-answer.
        if (extras != null)
        {
            mAnswerCall = extras.getBoolean(ARG_ANSWERCALL);
        }
        ClientLog.i(LOG_TAG, "onNewIntent answerCall="
                + mAnswerCall);
    }

    @Override
    protected void onResume()
    {
        ClientLog.d(LOG_TAG, "onResume");
        super.onResume();

        // The call may have ended while the screen was in the background, so each resume checks it
        // again before showing anything.
        if(mRequiresVoipEngine)
		{
			if (mVoipEngine == null) {
				ClientLog.d(LOG_TAG, "onResume(): VoipEgine reference = NULL");
				stopNotification();
				finish();
				return;
			}


			CallConnection displayCall = mVoipEngine.getActiveCall();
			if (displayCall == null) {
				ClientLog.d(LOG_TAG, "onResume(): displayCall reference = NULL");
				stopNotification();
				finish();
				return;
			}

			// A call that is still disconnecting counts as ended, and its notification is removed
			// because there is nothing to return to.
			if (displayCall.mcallState == CallConnection.State.DISCONNECTED
					|| displayCall.mcallState == CallConnection.State.DISCONNECTING) {
				ClientLog.d(LOG_TAG, "onResume(): displayCall state: "
						+ displayCall.mcallState);
				stopNotification();
				finish();
				return;
			}


			// While this activity is in front, the hardware volume keys adjust STREAM_MUSIC.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			ClientLog.e(LOG_TAG, "MAWI: AudioControl: volumeControlStream now VOICE");

			mMainFragment.updateViews();

			// A pending handover still set when the screen comes back is reported to the VoIP
			// interface as failed.
			if (isManualHandoverPending) {
				ModuleManager.getModuleManager().getVoipInterface().putHocisEvent(
								VoipUtility.HOCIS_EVENT_CALL_HANDOVER_GSM_FAILED);
				isManualHandoverPending = false;
			}

			// On a deskphone, hook changes reach onHookEvent only while the screen is resumed;
			// onPause removes the listener.
			if (AppUtility.isDeskphone()) {
				MobileClientApp.getDeskphone().setIncallListener(onHookEvent);
			}
		}

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE
        // keeps it lit briefly after onPause releases the lock.
        screenLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, LOG_TAG);
        screenLock.acquire();

        Utilities.showActivityWhenLocked(this, true);

        // Sends key events to this activity, so onKeyDown can handle back and volume keys.
        takeKeyEvents(true);

        //Auto answer
        if (mAnswerCall)
        {
            // Auto-answer always answers as a voice call, not video.
            internalAnswerCall(false);
            // Answered once: a later resume or an intent without extras answers nothing.
            mAnswerCall = false;
        }
    }

    void onKeypadOpened()
    {
        mMainFragment.onKeypadOpened();
    }

    // Refreshes the in-call UI on the UI thread
    void UpdateIncallUI()
    {
        // Can be called from a background thread: the refresh is posted to the UI thread, and
        // nothing happens while no screen instance is published.
        if (mCallScreen != null)
        {
            mCallScreen.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        mMainFragment.updateIncallUI();
                    }
            });
        }
    }

    // Answer call
    boolean internalAnswerCall(boolean videoCall)
    {
        // The result is whatever the main fragment reports for the answer attempt.
        return mMainFragment.internalAnswerCall(videoCall);
    }

    void updateCallScreenOnHangup(String message)
    {
        // The full-screen video is hidden before the hangup message is shown.
        hideVideoFragment();
        mMainFragment.updateCallScreenOnHangup(message);
    }

    public VoipEngine getVoipEngine()
    {
        return mVoipEngine;
    }

    /**
     * Three outcomes: with no engine the screen finishes at once; with no active call it goes
     * through closeActivity's delayed close; otherwise the video is hidden and the fragment hangs
     * up that call.
     */
    void internalHangup()
    {
    	ClientLog.d(LOG_TAG, "internalHangup()...");

		if (mVoipEngine == null) {
			ClientLog.d(LOG_TAG, "internalHangup(): VoipEngine not available");
			finish();
			return;
		}


		CallConnection displayCall = mVoipEngine.getActiveCall();
		if (displayCall == null) {
			ClientLog.d(LOG_TAG, "internalHangup: Call is null...");
			closeActivity();
			return;
		}

        hideVideoFragment();
        mMainFragment.internalHangup(displayCall);
    }

    /**
     * Uses the same checks as internalHangup, then marks the hold change as made from the UI
     * before setting the hold state on the active call.
     */
    void internalHold(boolean onHold)
    {
        ClientLog.d(LOG_TAG, "internalHold()...");

        if (mVoipEngine == null) {
            ClientLog.d(LOG_TAG, "internalHold(): VoipEngine not available");
            finish();
            return;
        }


        CallConnection displayCall = mVoipEngine.getActiveCall();
        if (displayCall == null) {
            ClientLog.d(LOG_TAG, "internalHold: Call is null...");
            closeActivity();
            return;
        }

        displayCall.holdUnHoldbyUI();
        displayCall.setCallHold(onHold);
    }

    /**
     * Switches the speaker for the active call by its CID through the engine's call manager.
     */
    void internalDeviceSelector(boolean speakerOn)
    {
        ClientLog.d(LOG_TAG, "internalHold()...");

        if (mVoipEngine == null) {
            ClientLog.d(LOG_TAG, "internalHold(): VoipEngine not available");
            finish();
            return;
        }


        CallConnection displayCall = mVoipEngine.getActiveCall();
        if (displayCall == null) {
            ClientLog.d(LOG_TAG, "internalHold: Call is null...");
            closeActivity();
            return;
        }


        mVoipEngine.getCallManager().setSpeaker(displayCall.CID, speakerOn);
    }

    /**
     * Shows the end-of-call message, then after two seconds closes the screen from a background
     * thread and may stop call monitoring.
     */
    public void closeActivity()
    {
        ClientLog.i(LOG_TAG, "Closing the Incall Screen...");

        if(mRequiresVoipEngine)
		{
			// The notification stays while the engine still reports a call, so the user can get
			// back to it.
			if (!VoipEngine.isCallPresent) {
				stopNotification();
			}
		}
        if (Ringer.mRinger != null)
        {
            if (Ringer.mRinger.getAudioControl() != null)
            {
                // Turns off proximity handling so the display is no longer blanked by the sensor.
                Ringer.mRinger.getAudioControl().setProximity(false);
            }
        }
        // Runs on its own thread so the two-second pause does not block the UI thread; the message
        // update itself is posted back to the UI thread.
        Thread th = new Thread() {
            public void run()
            {
                try
                {
                    if (mCallScreen != null)
                    {
                        mCallScreen.runOnUiThread(new Runnable() {

                                public void run()
                                {
                                    mMainFragment.updateCallScreenOnHangup(MobileClientApp.getInstance().getString(R.string.call_end_status_ok));
                                }
                        });
                        // delay before closing the activity
                        Thread.sleep(2000);

						// The screen finishes only if there is no active call or it is
						// disconnecting or disconnected; a new call that has become active keeps
						// the screen open.
						if(mRequiresVoipEngine) {
							CallConnection dcall = mVoipEngine.getActiveCall();
							if (dcall == null) {
								mCallScreen.finish();
							} else {
								if (dcall != null && (dcall.mcallState == CallConnection.State.DISCONNECTED
										|| dcall.mcallState == CallConnection.State.DISCONNECTING)) {
									mCallScreen.finish();
								}
							}
							// stop monitor since run in background is off
							if (false == UserInfo.getRunInBackground() && wasStartedFromPush) {
								ClientLog.i(LOG_TAG, "stop monitor since run in background is off");
								if (MobileClientApp.sMainActivity == null) {
									if (mVoipEngine != null && mVoipEngine.getVoipPalEng() != null) {
										mVoipEngine.getVoipPalEng().stopMonitorCalls();
									}

									VoipUtility.onDestroyMainActivity();
								}
							}
						} else {
							mCallScreen.finish();
						}
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }; // th


        // closeActivity returns without waiting for the thread, so the screen finishes about two
        // seconds later.
        th.start();

        // Without the foreground service the CPU wake lock is released at once, without waiting
        // for the thread.
        if (!AppUtility.useForegroundService()) {
            // release CPU Wakelock
            MobileClientServiceDeprecated.getCpuWakeLock().release();
        }
    }

    /**
     * Passes to the fragment's video button handling for the given call; portraitWidth is not read
     * here.
     */
    public void showVideoFragment(CallConnection callConnection, int portraitWidth)
    {
        mMainFragment.videoButtonClicked(callConnection);
    }

    void hideVideoFragment()
    {
        // Checks for null because the main fragment is created only after onCreate's checks pass.
        if(mMainFragment!=null)
            mMainFragment.hideVideoFull();
    }

    void addConferenceFragment()
    {
        ClientLog.i(LOG_TAG, "addConferenceFragment");
        if (mConfFragment != null)
        {
            ClientLog.i(LOG_TAG, "addConferenceFragment: already visible");
            return;
        }

        mConfFragment = new CallScreenConfFragment();
        FragmentManager fm = getSupportFragmentManager();
        // add rather than replace, so the main fragment stays underneath; the tag is "conf".
        fm.beginTransaction().add(R.id.fragment, mConfFragment, "conf").commit();
    }

    void removeConferenceFragment()
    {
        ClientLog.i(LOG_TAG, "removeConferenceFragment");
        if (mConfFragment == null)
        {
            ClientLog.i(LOG_TAG, "removeConferenceFragment: not visible");
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().remove(mConfFragment).commit();

        // Clearing the field lets addConferenceFragment attach a fresh instance later.
        mConfFragment = null;
    }

    void showHideConferenceFragment(boolean show)
    {
        ClientLog.i(LOG_TAG, "showHideConferenceFragment show=" + show);
        if (mConfFragment == null)
        {
            ClientLog.i(LOG_TAG, "showHideConferenceFragment: not available");
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // show and hide keep the fragment instance, unlike removeConferenceFragment.
        if (show)
        {
            fragmentManager.beginTransaction().show(mConfFragment).commit();
        }
        else
        {
            fragmentManager.beginTransaction().hide(mConfFragment).commit();
        }
    }

    void updateConfFragment()
    {
        if (mConfFragment == null)
        {
            ClientLog.w(LOG_TAG, "updateConfFragment: not found");
            return;
        }

        // Does nothing except log a warning when no conference fragment exists.
        mConfFragment.updateConferenceViews();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ClientLog.d(LOG_TAG, "onPause()");

        if (AppUtility.isDeskphone()) {
            MobileClientApp.getDeskphone().setIncallListener(null);
        }

        // Only a DISCONNECTED call skips the notification; a call that is still disconnecting gets
        // one.
        if (!bEndCall && mRequiresVoipEngine) {
            CallConnection call = mVoipEngine.getActiveCall();
            if (call != null) {
                if (call.mcallState != CallConnection.State.DISCONNECTED) {
                    startNotification();
                    ClientLog.d(LOG_TAG, "onPause() : INCALLSCREEN ");
                }
            }
        }

        // Passing zeros turns off the transition animation.
        overridePendingTransition(0, 0);

        // Checked because the lock is made in onResume and may be missing or already released.
        if (screenLock != null && screenLock.isHeld())
        {
            screenLock.release();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy()");

		if(mRequiresVoipEngine)
		{
			CallConnection displayCall = null;
			if (mVoipEngine != null)
			{
				displayCall = mVoipEngine.getActiveCall();
				ClientLog.d(LOG_TAG, "displayCall=" + displayCall);
			}
			// The notification is cleared when the call was marked ended or no call remains;
			// without the foreground service the CPU wake lock is released too.
			if (bEndCall || displayCall == null)
			{
				stopNotification();
				ClientLog.d(LOG_TAG, "onDestroy() Notification cleared bEndCall=" + bEndCall);

				if (!AppUtility.useForegroundService()) {
					// release CPU Wakelock
					MobileClientServiceDeprecated.getCpuWakeLock().release();
				}
			}

			// Unregisters from the engine only when no call remains, so a screen destroyed during
			// a live call stays registered.
			if ((null != mVoipEngine) && (null == displayCall))
			{
				ClientLog.e(LOG_TAG, "no call: reset incallscreen object");
				mVoipEngine.setIncallScreenInstance(null);
			}

			if (screenLock != null)
			{
				screenLock = null;
			}

			// A pending handover at destroy time is reported as done and cleared.
			if (isManualHandoverPending) {
				ModuleManager.getModuleManager().getVoipInterface().putHocisEvent(
						VoipUtility.HOCIS_EVENT_CALL_HANDOVER_GSM_DONE);
				isManualHandoverPending = false;
			}
		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        ClientLog.d(LOG_TAG, "onKeyDown() : Keycode : " + keyCode);

		if(mRequiresVoipEngine)
		{
			CallConnection call = mVoipEngine.getActiveCall();
			switch (keyCode) {
				// Back follows the default behavior for a connected or held call. For a ringing or
				// dialing call it shows "ending", hangs up, then follows the default. In any other
				// state, or with no call, the key is consumed and nothing happens.
				case KeyEvent.KEYCODE_BACK:
					ClientLog.v(LOG_TAG, "onKeyDown() : BACK");
					if (call != null) {
						if (call.mcallState == CallConnection.State.CONNECTED
								|| call.mcallState == CallConnection.State.HOLDING) {
							return super.onKeyDown(keyCode, event);
						} else if (call.mcallState == CallConnection.State.RINGING
								|| call.mcallState == CallConnection.State.DIALING) {
							mMainFragment.updateCallScreenOnHangup(MobileClientApp.getInstance().getString(
									R.string.call_state_ending));

							internalHangup();
							return super.onKeyDown(keyCode, event);
						}
					}
					return true;

				case KeyEvent.KEYCODE_VOLUME_UP:
					ClientLog.v(LOG_TAG, "onKeyDown() : KEYCODE_VOLUME_UP");

					if (call != null) {
						// While ringing, either volume key silences the ringer and is consumed; in
						// other states the key follows the default volume handling.
						if (call.mcallState == CallConnection.State.RINGING) {
							ClientLog.v(LOG_TAG, "onKeyDown() : KEYCODE_VOLUME_UP: RINGING STATE");
							call.setRingerSilence();
							return true;
						}
					}
					break;

				case KeyEvent.KEYCODE_VOLUME_DOWN:
					ClientLog.v(LOG_TAG, "onKeyDown() : KEYCODE_VOLUME_DOWN");

					if (call != null) {
						if (call.mcallState == CallConnection.State.RINGING) {
							ClientLog.v(LOG_TAG, "onKeyDown() : KEYCODE_VOLUME_DOWN: RINGING STATE");
							call.setRingerSilence();
							return true;
						}
					}
					break;

				default:
					break;
			}
		}

        return super.onKeyDown(keyCode, event);
    }

    // Phone off hook listener
    private GenericListener onHookEvent = new GenericListener()
    {
        @Override
        public boolean invoke(boolean onHook)
        {
            // true answers as a voice call and returns the fragment's result; false hangs up and
            // always returns true.
            if(onHook)
            {
                return mMainFragment.internalAnswerCall(false);
            }
            else
            {
                internalHangup();
                return true;
            }
        }
    };

    public void startNotification()
    {
        ClientLog.d(LOG_TAG, "startNotification");
		// Without an active call no notification is posted and the dialer button is left
		// unchanged.
		CallConnection dcall = mVoipEngine.getActiveCall();
		if (dcall == null) {
			ClientLog.e(LOG_TAG, "startNotification: Call does not exit or null...");
			return;
		}


		if (!DialerNotificationManager.useAndroidCallNotifications()) {
			Context context;
			// Uses the foreground service as context when it is in use and ready, otherwise the
			// application context.
			if (AppUtility.useForegroundService() && MobileClientServiceDeprecated.isReady()) {
				context = MobileClientServiceDeprecated.getInstance();
			} else {
				context = getApplicationContext();
			}

			Intent intent = new Intent(context, CallScreenActivity.class);

			// The title falls back to the number when the contact has no name.
			String callerName = (dcall.mContactName != null ? dcall.mContactName : dcall.mContactNumber);

			//construction of the notification
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MobileClientApp.getInstance(),
					LocalNotificationManager.CALL_CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_dial_action_call)
					.setContentTitle(callerName)
					.setContentText(dcall.mCalltime)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setLocalOnly(true)
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setTicker(callerName);

			// FLAG_UPDATE_CURRENT updates the extras of an existing matching PendingIntent; the
			// helper adds the mutable flag as well.
			int flags = AndroidSystem.addMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pendingIntent = PendingIntent.getActivity(MobileClientApp.getInstance(),
					LocalNotificationManager.getInstance().getRequestCode(), intent, flags);
			notificationBuilder.setContentIntent(pendingIntent);

			// Notify the notification manager of the new notification
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// A fixed ID means each call replaces the same notification, and stopNotification
			// cancels it by that ID.
			notificationManager.notify(MobileClientServiceDeprecated.INCALLSCREEN_NOTIFICATION_ID,
					notificationBuilder.build());

			bNotificationOn = true;
		}

        // The dialer's call-screen button is shown even when Android call notifications are used.
        if (Dialer.mDialer != null)
            Dialer.mDialer.setCallScreenButton(true);
    }

    public void stopNotification()
    {
        ClientLog.d(LOG_TAG, "stopNotification");

        if (!DialerNotificationManager.useAndroidCallNotifications()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancels the same ID used by startNotification.
            notificationManager.cancel(MobileClientServiceDeprecated.INCALLSCREEN_NOTIFICATION_ID);
            bNotificationOn = false;
        }

        if (Dialer.mDialer != null)
            Dialer.mDialer.setCallScreenButton(false);
    }

    public View getBackgroundView()
    {
        return mBackgroundView;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        ClientLog.i(LOG_TAG, "onRequestPermissionsResult: code="+requestCode + " length=" + permissions.length);
        // Android gives grantResults the same length as permissions, so indexing both with i stays
        // in range.
        for (int i = 0; i < permissions.length; i++) {
            ClientLog.i(LOG_TAG, "onRequestPermissionsResult: permission=" + permissions[i] + " result=" + grantResults[i]);
        }

        // Passes the result to Permissions, which handles the microphone request made in onCreate.
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
