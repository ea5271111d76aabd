/*
 * Checks that NetworkSchedulerService notices the network changing. The app's start must already
 * have scheduled job 0. The service is then started by hand, and the active network is switched to
 * Wi-Fi, to none, and back, with a connectivity broadcast after each switch. The log lines under
 * the service's tag must show the three states in order.
 */
package quatezo.android.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkSchedulerServiceTest {
	@Test
	public void networkGoingAwayAndBackIsNoticedByTheScheduledJob() {
		Context app = RuntimeEnvironment.getApplication();
		// the app's start schedules the job; the platform then runs it
		assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(0));
		// The job is started with null parameters.
		Robolectric.setupService(NetworkSchedulerService.class).onStartJob(null);

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A null info means no active network; the middle step should log the disconnected state.
		for (NetworkInfo info : new NetworkInfo[] {wifi, null, wifi}) {
			shadowOf(cm).setActiveNetworkInfo(info);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// Delivers the broadcast before the next change, so each state is logged separately.
			ShadowLooper.idleMainLooper();
		}
		List<String> seen = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetworkSchedulerService"))
			if (item.msg.startsWith("Network is"))
				seen.add(item.msg);
		assertEquals("[Network is connected, Network is NOT connected, Network is connected]", seen.toString());
	}
}
