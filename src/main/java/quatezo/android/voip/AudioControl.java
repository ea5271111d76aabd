/*
 * Wraps the platform audio manager and an optional proximity wake lock so call code can set the
 * audio mode, the speakerphone, the microphone mute and ear-detect screen-off. The constructor
 * creates the wake lock only when the device supports that level, and setProximity checks for it
 * on each call. uninitialize restores normal mode with speaker and mute off and the lock released,
 * which makes it the call to make once calls end.
 */
package quatezo.android.voip;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import quatezo.android.app.ClientLog;

/**
 * Audio mode, speaker, microphone and proximity screen-off for the VoIP calls.
 */
public class AudioControl {
	private static final String LOG_TAG = "AudioControl";

	private AudioManager mAudioManager;
	private PowerManager.WakeLock mProximityLock;

	public AudioControl(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// On devices without this level mProximityLock stays null, and setProximity then only
		// logs.
		if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
			mProximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG);
	}

	public void uninitialize() {
		// Releases the wake lock before the audio reset; setProximity(false) does nothing if the
		// lock is not held.
		setProximity(false);
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setMicrophoneMute(false);
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
	}

	public void muteMicrophone(boolean mute) {
		ClientLog.d(LOG_TAG, "muteMicrophone " + mute);
		mAudioManager.setMicrophoneMute(mute);
	}

	public void offhookVoip() {
		ClientLog.d(LOG_TAG, "offhookVoip");
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	public void ringVoip() {
		ClientLog.d(LOG_TAG, "ringVoip");
		mAudioManager.setMode(AudioManager.MODE_RINGTONE);
	}

	public void switchSpeaker(boolean on) {
		ClientLog.d(LOG_TAG, "switchSpeaker " + on);
		mAudioManager.setSpeakerphoneOn(on);
	}

	/**
	 * While enabled, the screen goes off when the phone is held to the ear.
	 */
	public void setProximity(boolean enable) {
		ClientLog.d(LOG_TAG, "setProximity " + enable);
		if (mProximityLock == null)
			return;
		// The isHeld checks keep acquire and release paired, so repeated enable or disable calls
		// have no extra effect on the reference-counted lock.
		if (enable && !mProximityLock.isHeld())
			mProximityLock.acquire();
		else if (!enable && mProximityLock.isHeld())
			mProximityLock.release();
	}
}
