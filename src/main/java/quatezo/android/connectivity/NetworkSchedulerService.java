/*
 * A job service that listens for connectivity broadcasts while its job is running and logs each
 * change between connected and disconnected. The receiver is created in onCreate with this service
 * as its listener. onStartJob registers it and onStopJob unregisters it, so each start must be
 * matched by a stop.
 */
package quatezo.android.connectivity;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import quatezo.android.app.ClientLog;

public class NetworkSchedulerService extends JobService implements ConnectivityReceiver.ConnectivityReceiverListener {
	private static final String LOG_TAG = NetworkSchedulerService.class.getSimpleName();

	private ConnectivityReceiver mConnectivityReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		ClientLog.i(LOG_TAG, "service created");
		mConnectivityReceiver = new ConnectivityReceiver(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClientLog.i(LOG_TAG, "service destroyed");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ClientLog.i(LOG_TAG, "onStartCommand");
		return START_NOT_STICKY;
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		ClientLog.i(LOG_TAG, "onStartJob" + mConnectivityReceiver);
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Returning true keeps the job running after this method returns, so the receiver stays
		// registered until onStopJob.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		ClientLog.i(LOG_TAG, "onStopJob");
		unregisterReceiver(mConnectivityReceiver);
		// Returning true asks the job scheduler to reschedule the job after it stops.
		return true;
	}

	@Override
	public void onNetworkConnectionChanged(boolean isConnected) {
		ClientLog.i(LOG_TAG, "Network is " + ((isConnected) ? "" : "NOT ") + "connected");
	}
}
