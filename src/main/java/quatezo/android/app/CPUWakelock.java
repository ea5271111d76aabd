package quatezo.android.app;

import android.content.Context;
import android.os.PowerManager;

/**
 * Partial wake lock that keeps the CPU running, e.g. during a call. release() does nothing when
 * the lock is not held.
 */
public class CPUWakelock {
    private static final String LOG_TAG = CPUWakelock.class.getSimpleName();
    private final PowerManager.WakeLock mWakeLock;

    public CPUWakelock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quatezo:cpu");
        mWakeLock.setReferenceCounted(false);
    }

    public synchronized void acquire() {
        ClientLog.d(LOG_TAG, "acquire");
        mWakeLock.acquire();
    }

    public synchronized void release() {
        if (mWakeLock.isHeld()) {
            ClientLog.d(LOG_TAG, "release");
            mWakeLock.release();
        }
    }
}
