/*
 * Passes the app's VoIP calls on to the VoIP engine through one lazily created, synchronized
 * singleton. The methods that must bring the engine up (starting the module, the monitor, the CSTA
 * monitor and the handover) go through engine(). Most other methods only act when
 * VoipEngine.getInstance() is non-null, so before the engine exists they do nothing or return null
 * or false. The static foreground, background and destroy hooks decide from login, network,
 * server-feature and user settings whether to restart the call monitor or queue a WorkManager job
 * that stops it.
 */
package quatezo.android.voip;

import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.datamodel.CallMode;
import quatezo.android.dialer.DialerUtility;

/**
 * The VoIP module as the app sees it (ModuleManager.getVoipInterface()).
 */
public class VoipUtility implements VoipInterface {
	private static final String LOG_TAG = "VoipUtility";

	public static final int HOCIS_EVENT_CALL_HANDOVER_GSM_FAILED = 1;
	public static final int HOCIS_EVENT_CALL_HANDOVER_GSM_DONE = 2;

	private static VoipUtility sInstance;

	/**
	 * Synchronized, so two threads calling this at the same time can't each build their own
	 * instance.
	 */
	public static synchronized VoipUtility getVoipUtility() {
		if (sInstance == null)
			sInstance = new VoipUtility();
		return sInstance;
	}

	/**
	 * Every call goes through VoipEngine.create with the application object, so callers of this
	 * helper may bring the engine up rather than skip the work.
	 */
	private static VoipEngine engine() {
		return VoipEngine.create(MobileClientApp.getInstance());
	}

	/**
	 * Opens the call screen for a call that runs without the engine (callback, callthrough).
	 */
	public static void startCallScreenActivity(Context context, CallMode.Type type, String number) {
		Intent intent = new Intent(context, CallScreenActivity.class);
		// An activity started from a context that isn't an activity, such as the application,
		// needs FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The call mode travels as the enum constant's name, so the screen must turn it back with
		// valueOf.
		intent.putExtra(CallScreenActivity.ARG_CALLMODE, type.name());
		intent.putExtra(CallScreenActivity.ARG_NUMBER, number);
		context.startActivity(intent);
	}

	/**
	 * Restarts the monitor that was stopped in background.
	 */
	public static void onMainActivityInForeground() {
		// All five checks must pass; the last one keeps an already running monitor from being
		// started a second time.
		if (DialerUtility.isVoIPCallModeActive() && MobileClientApp.getAppStateMachine().isAttached()
				&& MobileClientApp.isNetworkStateValidForVoIP() && ServerInfo.isServerFeatureAvailable("VOIP")
				&& !getVoipUtility().isVOIPMonitorStarted())
			getVoipUtility().startVoipMonitor();
	}

	/**
	 * Without running in background, incoming calls reach a closed app by push only, so the
	 * monitor stops when no call is left.
	 */
	public static void onAppInBackground() {
		// The stop runs as a one-time WorkManager job rather than directly, and only when the user
		// hasn't enabled running in background and no call is present.
		if (!UserInfo.getRunInBackground() && !VoipEngine.isCallPresent)
			WorkManager.getInstance(MobileClientApp.getInstance()).enqueue(OneTimeWorkRequest.from(StopMonitorWorker.class));
	}

	public static void onDestroyMainActivity() {
		// Destroying the main activity counts as going to background, with the same checks.
		onAppInBackground();
	}

	public void setAudioCodec(int microphoneLevel) {
		// Forwards the value as the microphone level; with no engine yet the value is dropped.
		if (VoipEngine.getInstance() != null)
			VoipEngine.getInstance().getVoipPalEng().setMicrophoneLevel(microphoneLevel);
	}

	@Override
	public void startCallModule() {
		// Called only for its side effect of creating the engine; the returned engine is not kept.
		engine();
	}

	@Override
	public void stopCallModule() {
		VoipEngine.destroy();
	}

	@Override
	public void startVoipMonitor() {
		ClientLog.i(LOG_TAG, "startVoipMonitor");
		// Unlike stopVoipMonitor, this creates the engine if it isn't there yet.
		engine().getVoipPalEng().startMonitorCalls();
	}

	@Override
	public void stopVoipMonitor() {
		ClientLog.i(LOG_TAG, "stopVoipMonitor");
		if (VoipEngine.getInstance() != null)
			VoipEngine.getInstance().getVoipPalEng().stopMonitorCalls();
	}

	@Override
	public boolean isVOIPMonitorStarted() {
		// False when no engine exists, which lets onMainActivityInForeground start the monitor.
		return VoipEngine.getInstance() != null && VoipEngine.getInstance().getVoipPalEng().isMonitorStarted();
	}

	@Override
	public void startCSTAMonitor() {
		engine().getVoipPalEng().startCSTAMonitor();
	}

	@Override
	public void setNetworkStatus(boolean available) {
		if (VoipEngine.getInstance() != null)
			VoipEngine.getInstance().getVoipPalEng().setNetworkStatus(available);
	}

	@Override
	public void setBtStatus(boolean on) {
		if (VoipEngine.getInstance() != null)
			VoipEngine.getInstance().setBtStatus(on);
	}

	@Override
	public CallConnection getActiveCall() {
		return VoipEngine.getInstance() == null ? null : VoipEngine.getInstance().getActiveCall();
	}

	@Override
	public void initHOCIS(boolean automatic) {
		if (VoipEngine.getInstance() != null)
			VoipEngine.getInstance().getVoipPalEng().initHocis(automatic);
	}

	@Override
	public void handoverGSMToWiFi() {
		// Goes through engine(), so a handover request can create the engine.
		engine().getVoipPalEng().handoverToVoip();
	}

	@Override
	public void putHocisEvent(int event) {
		if (VoipEngine.getInstance() != null)
			VoipEngine.getInstance().getVoipPalEng().putHocisEvent(event);
	}
}
