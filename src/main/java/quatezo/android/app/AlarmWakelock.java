/*
 * Manages one partial CPU wake lock and one AlarmManager alarm through static fields shared by
 * every instance and by IntentReceiver. The constructor must run first, because it stores the
 * context, the broadcast PendingIntent and the wake lock that all other code uses. release(int)
 * schedules a wakeup and lets the CPU sleep. When the alarm fires, IntentReceiver takes the lock
 * again if the scheduled time has been reached. Each acquire starts a watchdog thread that drops
 * the lock after 60 s. State changes are synchronized on the wake lock object.
 */
package quatezo.android.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import quatezo.android.util.AndroidSystem;

/**
 * AlarmWakelock - Controls CPU wakelock
 */
public class AlarmWakelock
{
	private static final String LOG_TAG = "WL";
	private static Context context;
	private static PendingIntent pi;
	private static PowerManager.WakeLock wl;
	private static Thread handleTimeout;
	private static boolean locked;
	private static boolean timerActive;
	/**
	 * Long.MAX_VALUE means no wakeup is scheduled, so the receiver's delta is negative and a stray
	 * broadcast is treated as too early.
	 */
	private static long nextWakeup = Long.MAX_VALUE;
	
	/**
	 * Acquires the wakelock and makes sure it is released again after at most 60s
	 */
	private static void lock()
	{
		wl.acquire();
		locked = true;

		// Watchdog: if unlock() doesn't run within 60000 ms, the lock is released here. unlock()
		// interrupts the sleep, which ends the thread through the InterruptedException branch.
		handleTimeout = new Thread()
		{
            @Override
            public void run()
            {
                try
                {
                	sleep(60000);
            		synchronized(wl)
            		{
            			if(locked)
            			{
                			locked = false;
							ClientLog.w(LOG_TAG, "wakelock released in timeout handling");
                			wl.release();
            			}
            		}
                	
                } catch (InterruptedException e)
                {
                	ClientLog.i(LOG_TAG, "wakelock timeout canceled");
                } catch (NullPointerException e)
                {
                	// ignored
                }
            }
        };
        handleTimeout.start();
	}
	
	/**
	 * Needs handleTimeout to be non-null, that is, lock() has run since the last unlock; the
	 * callers check locked before calling. Interrupting the thread stops the watchdog before the
	 * release.
	 */
	public static void unlock()
	{
		locked = false;
		handleTimeout.interrupt();
		handleTimeout = null;
		wl.release();
	}
	
	public AlarmWakelock (Context ctx)
	{
		context = ctx;
		pi = PendingIntent.getBroadcast(
				context, 0,
				new Intent(context, IntentReceiver.class),
				AndroidSystem.addImmutableFlag(0));
		
		PowerManager	pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may be off.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WL:");
		ClientLog.d(LOG_TAG, "wakelock created");
	}
	
	public void release()
	{
		synchronized(wl)
		{
			ClientLog.i(LOG_TAG, (locked ? "going to release wakelock, " : "wakelock already released, ")+
			                     (timerActive ? "timer canceled" : "timer not running"));
			// Cancelling the alarm stops a later broadcast from taking the lock again after this
			// release.
			if(timerActive)
			{
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
				timerActive = false;
			}
			nextWakeup = Long.MAX_VALUE;
			if(locked)
				unlock();
		}
	}
	
	/**
	 * Releases wakelock for the given amount of time, if it is not already expired.
	 * If the given amount of time expired already, and the wake lock is not yet locked,
	 * it is locked now.
	 * @param milliseconds time until the next wakeup
	*/
	public void release(int milliseconds)
	{
		synchronized(wl)
		{
			// Example: 5000 ms at elapsed time 100000 gives nextWakeup 105000, and setWindow
			// allows delivery between 105000 and 108000. ELAPSED_REALTIME_WAKEUP counts time spent
			// asleep and wakes the device.
			if(milliseconds > 0)
			{
				AlarmManager ams = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

				nextWakeup = SystemClock.elapsedRealtime() + milliseconds;
				ams.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextWakeup, 3000, pi);
				timerActive = true;
				if(locked)
				{
					ClientLog.i(LOG_TAG, "going to release wakelock for "+milliseconds+"ms");
					unlock();
				}
				else
					ClientLog.i(LOG_TAG, "wakelock already released, new wakeup in "+milliseconds+"ms");
			}
			else
			{
				// Zero or a negative value means the wakeup time has already passed: no alarm is
				// set, any earlier alarm is cancelled, and the lock is held now.
				if(timerActive)
				{
					((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
					timerActive = false;
					ClientLog.i(LOG_TAG, "time "+milliseconds+"ms already expired, active timer canceled");
				}
				else
					ClientLog.i(LOG_TAG, "time "+milliseconds+"ms already expired");
				if(!locked)
				{
					lock();
					ClientLog.i(LOG_TAG, "wakelock was released, now acquired");
				}
			}
		}
	}
	
	public static class IntentReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// If the receiver runs before any AlarmWakelock was constructed, wl is null,
			// synchronized throws NullPointerException, and the broadcast is ignored.
			try
			{
				synchronized(wl)
				{
					if(locked == false)
					{
						// Example: elapsed 105200 against nextWakeup 105000 gives delta 200, so
						// the lock is taken. A delta of -300 means the broadcast came 300 ms
						// early, and nothing changes.
						long delta = SystemClock.elapsedRealtime() - nextWakeup;
						if(delta >= 0)
						{
							lock();
							// The alarm has been used up, so no timer is pending any more.
							timerActive = false;
							ClientLog.i(LOG_TAG, "wakelock acquired after "+delta+"ms");
						}
						else
							ClientLog.w(LOG_TAG, "AlarmWakelock broadcast "+(-delta)+"ms too early");
					} else
						ClientLog.w(LOG_TAG, "AlarmWakelock: already locked");
				}
			} catch (NullPointerException e)
			{
				// ignored
			}
	   }
	}
}
