/*
 * WorkManager background job that stops the VoIP monitor through the module manager's VoIP
 * interface, then reports success with output data whose "exit" key is "0".
 */
package quatezo.android.voip;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ModuleManager;

public class StopMonitorWorker extends Worker {
    private static final String LOG_TAG = "StopMonitorWorker";

    public StopMonitorWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        ClientLog.i(LOG_TAG, "doWork");
        ModuleManager.getModuleManager().getVoipInterface().stopVoipMonitor();
        return Result.success(new Data.Builder()
                .putString("exit", "0")
                .build());
    }
}
