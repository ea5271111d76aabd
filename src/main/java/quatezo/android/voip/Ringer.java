/*
 * Keeps one process-wide instance that alerts the user to incoming calls and routes in-call audio.
 * ring(false) starts a call-waiting tone through a ToneGenerator, while ring(true) starts a
 * vibrator thread and a looping MediaPlayer on the custom ringtone URI. stopRing() undoes
 * whichever path ran, choosing it by the static isCallwaitRinging flag. Speaker, mute and call
 * mode are handed to AudioControl, and headset state is polled from BluetoothWrapper.
 * setRingerRoute saves the system ringer vibrate setting and turns it off, and the next stopRing
 * outside the call-waiting path restores it. getRinger(Context) must run before getRinger()
 * returns an instance.
 */
package quatezo.android.voip;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;

import quatezo.android.app.BluetoothWrapper;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;

public class Ringer {

	private static final String LOG_TAG = "Ringer";
	private static final boolean DBG = true;

	/**
	 * Ringer vibrate setting saved by setRingerRoute and written back by setVibratorOnOff(true).
	 */
	public static int VibratorState;
	/**
	 * Tone volume as a percentage of the voice-call stream volume, on ToneGenerator's 0 to 100
	 * scale.
	 */
	private static final int TONE_RELATIVE_VOLUME_HIPRI = 40;
	private static final int TONE_TIMEOUT_BUFFER = 20;
	/**
	 * Together with PAUSE_LENGTH this sets the vibrator loop: a 1000 ms pulse, then a 2000 ms
	 * sleep counted from its start, so one pulse every 2 seconds.
	 */
	private static final int VIBRATE_LENGTH = 1000; // ms
	private static final int PAUSE_LENGTH = 1000; // ms

	// Message codes used with the ringer thread.
	private static final int PLAY_RING_ONCE = 1;
	private static final int STOP_RING = 3;

	private static ToneGenerator toneGenerator;
	private static boolean isCallwaitRinging = false;
	/**
	 * True from the first setRingerRoute until the setting is restored, so a later setRingerRoute
	 * cannot save the OFF value over the user's real setting.
	 */
	private static boolean isVibratorSettingModified = false;

	private long mFirstRingEventTime = -1;
	/**
	 * Time the first ring actually started.
	 */
	private long mFirstRingStartTime = -1;
	/**
	 * Set true by setRingerRoute and false by ring(true); only logged here.
	 */
	private boolean mhasMultipleCall = true;
	private MediaPlayer mMediaPlayer = null;

	private boolean isBtOn = false;
	public static boolean isSpeakerOn = false;

	private static BluetoothWrapper btWpr;

	public AudioControl audioControl = null;

	/**
	 * Singleton reference, assigned by the constructor and cleared by uninitialize.
	 */
	public static Ringer mRinger = null;

	static Context mContext;
	private Vibrator mVibrator;
	VibratorThread mVibratorThread;
	private Worker mRingThread;
	private Handler mRingHandler;
	private Ringtone mRingtone;
	/**
	 * Read by the vibrator thread without a lock. Once it is false, the loop ends after its
	 * current sleep, which can take up to 2 seconds.
	 */
	volatile boolean mContinueVibrating;
	private boolean mRingPending;
	private Uri mCustomRingtoneUri;

	/**
	 * btWpr and mContext must be assigned before connectBtHeadset runs, because it reads both.
	 */
	private Ringer(Context context) {
		mContext = context;
		mRinger = this;

		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		btWpr = BluetoothWrapper.getInstance(mContext);
		audioControl = new AudioControl(mContext);
		connectBtHeadset(true);
	}

	/**
	 * Creates the instance on first use or after uninitialize. Later calls ignore the context
	 * argument and return the existing instance.
	 */
	public static Ringer getRinger(Context context) {
		if (mRinger == null) {
			mRinger = new Ringer(context);
		}
		return mRinger;
	}

	/**
	 * Returns null until getRinger(Context) has run, and again after uninitialize.
	 */
	public static Ringer getRinger() {
		return mRinger;
	}

	/**
	 * After this, audioControl is null, so setMute, setCallMode, setSpeakermode and ring(true)
	 * must not be called on this instance.
	 */
	public void uninitialize() {
		mRinger = null;
		audioControl.uninitialize();
		audioControl = null;
	}

	public AudioControl getAudioControl() {
		return audioControl;
	}

	// Determines whether the Ringer is active: the ringtone is playing, a
	// {@link #PLAY_RING_ONCE} message is pending in {@link #mRingHandler},
	// or the vibrator thread is running.
	// @return true the Ringer is active, false otherwise.
	public boolean isRinging() {
		synchronized (this) {
			return (isRingtonePlaying() || isVibrating());
		}
	}

	private boolean isRingtonePlaying() {
		synchronized (this) {
			return (mRingtone != null && mRingtone.isPlaying())
					|| (mRingHandler != null && mRingHandler.hasMessages(PLAY_RING_ONCE));
		}
	}

	/**
	 * stopRing clears the thread reference at once, so this reports false even while the old
	 * thread finishes its last sleep.
	 */
	private boolean isVibrating() {
		synchronized (this) {
			return (mVibratorThread != null);
		}
	}

	/**
	 * Stops the ringing and, on the first call, saves the system ringer
	 * vibrate setting and switches it off.
	 */
	public void setRingerRoute() {
		ClientLog.d(LOG_TAG, "setRingerRoute...Speaker OFF");
		mhasMultipleCall = true;
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// The stop comes before the save. If a setting is already saved, stopRing restores it and
		// clears the flag, and the block below then saves that restored value again, not the OFF
		// state.
		setRingerSilence();
		ClientLog.d(LOG_TAG, "setRingerRoute: isVibratorSettingModified= " + isVibratorSettingModified);
		if (!isVibratorSettingModified) {
			isVibratorSettingModified = true;
			VibratorState=audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			setVibratorOnOff(false);
		}
	}

	/**
	 * Switches the system ringer vibrate setting off, or restores the saved
	 * setting. Does nothing unless the setting was modified by
	 * {@link #setRingerRoute()}.
	 */
	public void setVibratorOnOff(boolean bIsVibratOn) {
		ClientLog.d(LOG_TAG, "setVibratorOnOff: request vibrate state = " + bIsVibratOn);
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		if (isVibratorSettingModified) {
			if (!bIsVibratOn) {
				ClientLog.d(LOG_TAG, "setVibratorOnOff...Make Vibrator OFF");
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
						AudioManager.VIBRATE_SETTING_OFF);
			} else {
				// Clearing the flag lets the next setRingerRoute save the setting afresh.
				isVibratorSettingModified = false;
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
						VibratorState);
				ClientLog.d(LOG_TAG, "setVibratorOnOff...Make Vibrator ON");
			}
		}
	}

	public void setRingerSilence() {
		stopRing();
	}

	public boolean isMicroPhoneMute() {

		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isMicrophoneMute();
	}

	public void setMute(boolean bIsMute) {
		if (DBG) {
			ClientLog.d(LOG_TAG, "setMute()...STATUS: " + bIsMute);
		}
		audioControl.muteMicrophone(bIsMute);

	}

	public boolean isBtOn() {
		ClientLog.d(LOG_TAG, "isBtOn : " + isBtOn);
		return isBtOn;
	}

	public void connectBtHeadset(boolean bIsConnect) {
		ClientLog.d(LOG_TAG, "connectBtHeadset..");
		// Passing false only clears the flag and does not query Bluetooth.
		if (!bIsConnect) {
			isBtOn = false;
			return;
		}
		// btWpr is static and is fetched again here if it is null.
		if (btWpr == null) {
			btWpr = BluetoothWrapper.getInstance(mContext);
		}
		if (btWpr.isBTHeadsetConnected()) {
			ClientLog.e(LOG_TAG, "BlueTooth Headset Connected");
			isBtOn = true;
		} else {
			isBtOn = false;
		}
	}

	public void setCallMode() {
		audioControl.offhookVoip();
	}

	public void setSpeakermode(boolean bIsOn) {

		if (bIsOn) {
			ClientLog.d(LOG_TAG, "Set Speaker mode ON");
			isSpeakerOn = true;
			audioControl.switchSpeaker(true);
		} else {
			ClientLog.d(LOG_TAG, "Set Speaker mode OFF");
			isSpeakerOn = false;
			// The headset is checked again so isBtOn is current before audio is routed away from
			// the speaker.
			connectBtHeadset(true);
			audioControl.switchSpeaker(false);
		}
	}

	/**
	 * Starts the ringtone and/or vibrator.
	 *
	 * @param withRingtone true for a first incoming call; false plays the call waiting tone.
	 */
	public void ring(boolean withRingtone) {
		if(DBG) ClientLog.d(LOG_TAG, "ringing()..: " + withRingtone);
		synchronized (this) {

			// Call-waiting path: no vibration and no MediaPlayer. stopRing later recognises this
			// path through isCallwaitRinging.
			if (!withRingtone) {
				CallWaitRing(true);
				return;
			}
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			if (withRingtone == true)
				mhasMultipleCall = false;
			else
				mhasMultipleCall = true;

			ClientLog.d(LOG_TAG, "..isSecondCall: " + mhasMultipleCall);

			// Vibration starts before the volume check, so at zero ring volume the device can
			// still vibrate when the system ringer vibrate setting allows it.
			vibrate();

			// The ringing audio mode is set even when the sound is skipped below.
			audioControl.ringVoip();

			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
				if(DBG) ClientLog.d(LOG_TAG, "skipping ring because volume is zero");
				return;
			}

			try {
				// A repeated ring(true) keeps the player that is already looping rather than
				// starting a second one.
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					if(DBG) ClientLog.d(LOG_TAG, "ringing: already playing");
					return;
				}
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(mContext, mCustomRingtoneUri);
				// AudioAttributes exist only from API 21; the stream type below is set on every
				// version.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					AudioAttributes audioAttributes = new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
							.build();
					mMediaPlayer.setAudioAttributes(audioAttributes);
				}
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(true);

				// prepare() is synchronous, so it blocks while this monitor is held until the
				// source is ready.
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				if (CallScreenActivity.getCallScreenInstance() != null) {
					ClientLog.e(LOG_TAG,"MAWI: setVolumeControlStream to SYSTEM");
					// While the ringtone plays, the call screen's volume keys act on the system
					// stream.
					CallScreenActivity.getCallScreenInstance().setVolumeControlStream(AudioManager.STREAM_SYSTEM);
				}
			} catch (Exception ex) {
				if(DBG) ClientLog.d(LOG_TAG, "Ring() Exception: " + ex);
				// A player that did not start is freed here, since stopRing skips it as not playing.
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		}
	}

	/**
	 * Starts the vibrator thread, which vibrates repeatedly until stopRing().
	 */
	public void vibrate() {
		// At most one vibrator thread runs. A call while one is running does nothing, and
		// shouldVibrate is checked only when a thread starts.
		if(shouldVibrate() && mVibratorThread == null){
			mContinueVibrating = true;
			mVibratorThread = new VibratorThread();
			if (DBG) ClientLog.d(LOG_TAG, "- starting vibrator...");
			mVibratorThread.start();
		}
	}

	/**
	 * @return true if vibration is enabled in the user's settings and the
	 *         system allows ringer vibration or the ring volume is above zero.
	 */
	boolean shouldVibrate() {
		SharedPreferences prefs = MobileClientApp.getInstance().getSharedPreferences("MCVoIPSettings", Context.MODE_PRIVATE);
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The preference key is the SIP URI followed by "vibrate", with a default of false.
		boolean shouldVibrate = prefs.getBoolean(UserInfo.getSipUri()+"vibrate", false);
		boolean shouldVibrateSysWide = shouldVibrate && audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
		boolean ignoreSysWideWithProfInd = shouldVibrate && (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0);
		// Example: with the preference on, system vibrate off and ring volume 5, the result is
		// true. With the preference on, volume 0 and system vibrate off, it is false. With the
		// preference off, it is always false.
		return shouldVibrateSysWide || ignoreSysWideWithProfInd;
	}

	private class VibratorThread extends Thread {
		public void run() {
			// The flag is checked once per 2-second cycle.
			while (mContinueVibrating) {
				mVibrator.vibrate(VIBRATE_LENGTH);
				SystemClock.sleep(VIBRATE_LENGTH + PAUSE_LENGTH);
			}
		}
	}

	/**
	 * Stops the ringtone and/or vibrator.
	 */
	public void stopRing() {
		synchronized (this) {
			ClientLog.d(LOG_TAG, "StopRing()... callwait=" + isCallwaitRinging);
			// While the call-waiting tone is active, only the tone is stopped. The MediaPlayer,
			// the vibrator and the saved vibrate setting are left as they are.
			if (isCallwaitRinging) {
				CallWaitRing(false);
				return;
			}
			try {
				ClientLog.i(LOG_TAG, "stopRing: mediaplayer=" + mMediaPlayer);
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					ClientLog.i(LOG_TAG, "stopRing: is playing");
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			} catch (Exception ex) {
				if(DBG) ClientLog.d(LOG_TAG, "StopRing() Exception: " + ex);
			}

			if (mVibratorThread != null) {
				if (DBG) ClientLog.d(LOG_TAG, "- stopRing: cleaning up vibrator thread...");
				mContinueVibrating = false;
				// Dropping the reference lets vibrate() start a new thread while the old one is
				// still finishing its sleep.
				mVibratorThread = null;
			}
			// Vibrator is asynchronous, so call vibrator cancel here to stop any
			// vibrations
			// that may be currently active or pending
			mVibrator.cancel();

			// Restores the setting saved by setRingerRoute, or does nothing if no setting was
			// saved.
			setVibratorOnOff(true);
		}
	}

	public void CallWaitRing(boolean isSTART) {
		ClientLog.d(LOG_TAG, "CallWaitRing " + isSTART);
		if (isSTART) {
			// The flag is set before the ToneGenerator is created. If creation fails, the flag
			// stays true, so stopRing still takes the call-waiting path.
			isCallwaitRinging = true;
			try {
				ClientLog.d(LOG_TAG, "IncallTonePlayer: Start tone player ");
				toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
						TONE_RELATIVE_VOLUME_HIPRI);
			} catch (RuntimeException e) {
				ClientLog.d(LOG_TAG, "InCallTonePlayer: Exception caught while creating ToneGenerator: "
						+ e);
				toneGenerator = null;
			}
			if (toneGenerator != null) {
				AudioManager audioManager = (AudioManager) MobileClientApp
						.getInstance().getSystemService(Context.AUDIO_SERVICE);

				// The audio mode is switched to communication before the tone starts on the
				// voice-call stream.
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

				// The tone has no duration and keeps playing until stopTone in the stop branch.
				toneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
			}
		} else {

			if (toneGenerator != null) {
				toneGenerator.stopTone();
				toneGenerator.release();
				ClientLog.d(LOG_TAG, "IncallTonePlayer: Stop tone player ");
			}

			isCallwaitRinging = false;
			toneGenerator = null;
		}
	}

	public void setCustomRingtoneUri(Uri uri) {
		// A null argument is ignored and the previous URI is kept.
		if (uri != null) {
			mCustomRingtoneUri = uri;
		}
	}

	/**
	 * Creates the ringer thread and a handler on its looper, once. PLAY_RING_ONCE plays mRingtone,
	 * and STOP_RING stops the Ringtone passed in msg.obj.
	 */
	private void makeLooper() {
		if (mRingThread == null) {
			mRingThread = new Worker("ringer");
			mRingHandler = new Handler(mRingThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case PLAY_RING_ONCE:
							ClientLog.d(LOG_TAG, "mRingHandler: PLAY_RING_ONCE...");
							// STOP_RING is checked here and again under the lock, so a stop queued
							// during the RingtoneManager lookup prevents the new ringtone from
							// being stored.
							if (mRingtone == null && !hasMessages(STOP_RING)) {
								// create the ringtone with the custom ringtone
								// Uri
								ClientLog.d(LOG_TAG, "creating ringtone: " + mCustomRingtoneUri);
								Ringtone ringtone = RingtoneManager.getRingtone(mContext,
										mCustomRingtoneUri);
								synchronized (Ringer.this) {
									if (!hasMessages(STOP_RING)) {
										mRingtone = ringtone;
									}
								}
							}
							Ringtone ringtone = mRingtone;
							if (ringtone != null && !hasMessages(STOP_RING)) {
								ringtone.play();
								synchronized (Ringer.this) {
									mRingPending = false;
									// Only the first actual start is recorded, not each replay.
									if (mFirstRingStartTime < 0) {
										mFirstRingStartTime = SystemClock.elapsedRealtime();
									}
								}
							}
							break;
						case STOP_RING:
							ClientLog.d(LOG_TAG, "mRingHandler: STOP_RING...");
							Ringtone toStop = (Ringtone) msg.obj;
							if (toStop != null) {
								toStop.stop();
							} else {
								ClientLog.d(LOG_TAG, "- STOP_RING with null ringtone!  msg = " + msg);
							}
							// Quitting the looper ends this handler's worker thread after the
							// stop.
							getLooper().quit();
							break;
					}
				}
			};
		}
	}

	/**
	 * A thread running its own Looper. The constructor blocks until the thread has prepared it, so
	 * getLooper never returns null to the creator.
	 */
	private class Worker implements Runnable {
		private final Object mLock = new Object();
		private Looper mLooper;

		Worker(String name) {
			Thread thread = new Thread(null, this, name);
			thread.start();
			synchronized (mLock) {
				while (mLooper == null) {
					try {
						// Interrupts are ignored, and the loop checks mLooper again.
						mLock.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
		}

		public Looper getLooper() {
			return mLooper;
		}

		public void run() {
			synchronized (mLock) {
				// The looper is prepared and assigned under mLock, so notifyAll wakes the
				// constructor only once mLooper is set.
				Looper.prepare();
				mLooper = Looper.myLooper();
				mLock.notifyAll();
			}
			// Blocks, processing messages, until the looper quits.
			Looper.loop();
		}

		public void quit() {
			mLooper.quit();
		}
	}
}
