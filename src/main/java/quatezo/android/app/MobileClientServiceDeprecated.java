/*
 * Runs the app's background call service: it owns the call module's lifetime and the status-bar
 * notification that keeps the service in the foreground. onCreate takes the shared interfaces from
 * the ModuleManager singleton, starts the call module, and starts the VoIP monitor (on a looper
 * thread of its own when needed). It also starts the CSTA monitor when allowed and listens for
 * screen on and off. onStartCommand refreshes both status icons and listens for headset state. The
 * static fields expose the single live instance, the screen state and the wake locks to other
 * code. updateVoIPStatusIcon and updateCTIStatusIcon either post through changeStatusNotification,
 * which enters the foreground once, or leave the foreground; bServiceStartedInForeground records
 * which. unInitialize, called from onDestroy, tears all of this down.
 */
package quatezo.android.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import quatezo.android.app.necxtcom.R;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.util.AndroidSystem;
import quatezo.android.voip.NetworkAvailability;

public class MobileClientServiceDeprecated extends Service
{
	/**
	 * The same id creates the channel and is set on the builder, so on API 26 and later the
	 * notification is posted to that low-importance, silent channel.
	 */
	public static final String _CALL_CHANNEL_ID = "UC1000-CallChannel";
    private static final String LOG_TAG = MobileClientServiceDeprecated.class.getSimpleName();
   
	/**
	 * Passed to startForeground and to cancel and notify, so each later update replaces the one
	 * foreground notification rather than adding another.
	 */
	public static int MC_NOTIFICATION_ID = 1;
	public static int INCALLSCREEN_NOTIFICATION_ID = 2;

	/**
	 * Set only at the very end of onCreate and cleared in unInitialize; onDestroy tears down only
	 * while it is true.
	 */
	private static boolean bIsInitialized = false;
		
	/**
	 * Set at the start of onCreate and cleared in unInitialize; the status icon methods do nothing
	 * while it is null.
	 */
	private static MobileClientServiceDeprecated sServiceInstance;
	private static AlarmWakelock sAlarmWakelock;
	private static CPUWakelock sCpuWakelock;
	/**
	 * Starts true and changes only when the screen receiver gets a broadcast, so it reads as on
	 * until the first screen-off event.
	 */
	private static boolean bScreenOn = true;
	/**
	 * Static and checked for null in onCreate, so a second onCreate in the same process does not
	 * register a second screen receiver while one is held.
	 */
	private static BroadcastReceiver sScreenReceiver;

    public ModuleManager moduleManager = null;
	public VoipInterface voipInterface = null;
	public DialerInterface dialerInterface = null;
	public FeatureInterface featureInterface = null;
	public AppInterface appInterface = null;
	/**
	 * Handler and thread of the looper thread used by startVoipMonitor when the caller has no
	 * Looper; a null handler makes the next such call create the thread.
	 */
	private static Handler handler=null;
	private static Thread thread=null;
	
	/**
	 * True from startForeground until a stopForeground; changeStatusNotification uses it to choose
	 * between startForeground and a plain notify.
	 */
	private static boolean bServiceStartedInForeground=false;

	private final BroadcastReceiver bluetoothTurnedOnOff = new BroadcastReceiver() {
		
		@SuppressWarnings("deprecation")
		public void onReceive(Context context, Intent intent) {
			ClientLog.v(LOG_TAG,
					"BroadcastReceiver... onReceive  : intent "
							+ intent.getAction());
			// A missing extra gives -1, which matches neither branch, and states other than
			// connected or disconnected are ignored as well.
			int extra = intent.getIntExtra(
					BluetoothHeadset.EXTRA_STATE, -1);
			if (extra == BluetoothHeadset.STATE_CONNECTED) {
				ClientLog.v(LOG_TAG, "bt headset connection state : Connected");
				// Fetched again from ModuleManager because unInitialize sets this field to null.
				if (voipInterface == null)
					voipInterface = ModuleManager.getModuleManager()
							.getVoipInterface();
				voipInterface.setBtStatus(true);
			} else if (extra == BluetoothHeadset.STATE_DISCONNECTED) {
				ClientLog.v(LOG_TAG,
						"bt headset connection state : Disconnected");
				if (voipInterface == null)
					voipInterface = ModuleManager.getModuleManager()
							.getVoipInterface();
				voipInterface.setBtStatus(false);
			}
		}
	};


	/**
	 * Becomes true at the start of onCreate, while isInitialized becomes true only at its end, so
	 * isReady can be true while setup is still running.
	 */
	public static boolean isReady() {
		return sServiceInstance != null;
	}

	public static boolean isInitialized()
	{
		return bIsInitialized;
	}

	public static MobileClientServiceDeprecated getInstance() {
		return sServiceInstance;
	}

	@Override
	public void onCreate() {
		ClientLog.v(LOG_TAG, " QuateZoService onCreate");

		super.onCreate();
		// Assigned first because the CTI check below reads the interfaces through getInstance().
		sServiceInstance = this;

		moduleManager = ModuleManager.getModuleManager();

		voipInterface = moduleManager.getVoipInterface();
		dialerInterface = moduleManager.getDialerInterface();
		featureInterface = moduleManager.getFeatureInterface();
		appInterface = moduleManager.getAppInterface();
		// The alarm wake lock is made on each create; the CPU wake lock is made only on demand in
		// getCpuWakeLock.
		sAlarmWakelock = new AlarmWakelock(MobileClientApp.getInstance());
		voipInterface.startCallModule();

		startVoipMonitor();

		// All three conditions and network availability must hold for the CSTA monitor to start;
		// when any fails it is not started here.
		if (MobileClientServiceDeprecated.getInstance().appInterface.isReadyForCTIMode()
				&& DialerUtility.isCSTACallModeActive()
				&& MobileClientApp.getAppStateMachine().isAttached()) {
			ClientLog.v(LOG_TAG, "CTI is allowed for the user");
			if (UserInfo.isNetworkAvailable(this)) {
				ClientLog.v(LOG_TAG, "Calling startCSTAMonitor from service");
				MobileClientServiceDeprecated.getInstance().voipInterface
						.startCSTAMonitor();
			}
		}

		if (sScreenReceiver == null) {
			sScreenReceiver = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						ClientLog.v(LOG_TAG, "ACTION_SCREEN_OFF");
						bScreenOn = false;
					} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						ClientLog.v(LOG_TAG, "ACTION_SCREEN_ON");
						bScreenOn = true;
					}
				}
			};

			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(sScreenReceiver, filter);
		}
		bIsInitialized = true;
		ClientLog.v(LOG_TAG, " QuateZoService:: onCreate()... END");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		ClientLog.v(LOG_TAG, "MobileClientService onStartCommand: startId="
				+ startId);

		// With no PalApi the service stops itself and leaves the foreground instead of showing
		// icons.
		if (MobileClientApp.getPalApi() != null)
		{
			// Passing false picks the offline icon and text in each branch that posts a
			// notification; a later call with the real status can switch it to online.
			updateVoIPStatusIcon(false);
			updateCTIStatusIcon(false);
		} else
		{
			// stop own self
			ClientLog
			.v(LOG_TAG,
					"VoipService::onStartCommand()... Notification not started: MobileClientApp.getPalApi() == null 1");
				stopService(intent);
				stopForeground(true);
			ClientLog.v(LOG_TAG, "MobileClientApp.getPalApi() == null 3");

			ClientLog
			.v(LOG_TAG,
					"VoipService::onStartCommand()... Notification not started: MobileClientApp.getPalApi() == null 2");
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(bluetoothTurnedOnOff, filter);
		// The system does not recreate the service after it kills the process unless a new start
		// intent arrives.
		return Service.START_NOT_STICKY;

	}
	
	/**
	 * Does nothing unless a SIP URI is set and the state machine is attached, VoIP call mode is
	 * active, the network suits VoIP and the server offers the VOIP feature. A thread with a
	 * Looper starts the monitor directly; a thread without one hands the work to a looper thread
	 * of its own.
	 */
	public void startVoipMonitor(){
		ClientLog.d(LOG_TAG, "startVoipMonitor");
		
		if (UserInfo.getSipUri().length() > 0) {
			ClientLog.v(LOG_TAG, "Checking VoIP feasibility");
			if (MobileClientApp.getAppStateMachine().isAttached()
					&& DialerUtility.isVoIPCallModeActive()
					&& MobileClientApp.isNetworkStateValidForVoIP()
					&& ServerInfo.isServerFeatureAvailable("VOIP")) {
				ClientLog.v(LOG_TAG, " startVoipMonitor");
				// A null Looper means a plain worker thread; the work then moves to a thread that
				// has a message queue.
				if (Looper.myLooper()==null){
					ClientLog.w(LOG_TAG, "startVoipMonitor: not running in UI thread oe looping thread");
					if (MobileClientServiceDeprecated.handler==null){
						// Without a looper on this thread, run the monitor on its own looping thread
						MobileClientServiceDeprecated.thread= new Thread(LOG_TAG) {
							    public void run() {
									Looper.prepare();
							    	// The first request runs directly on the new thread, before
							    	// the handler exists, so it needs no message.
							    	ModuleManager.getModuleManager().getVoipInterface().startVoipMonitor();
									MobileClientServiceDeprecated.handler = new Handler(Looper.myLooper()) {
										@Override
										public void handleMessage(Message msgNew) { 
							    			Bundle data = msgNew.getData();
							    			// Only the presence of the key is checked; its value
							    			// is not read.
							    			if (data.containsKey("START_VOIP_MONITOR")) {
							    				ModuleManager.getModuleManager().getVoipInterface().startVoipMonitor();
							    			}
									    }
									};
							        // Blocks until unInitialize quits this looper; the thread then
							        // clears its own static reference.
							        Looper.loop();
									MobileClientServiceDeprecated.thread=null;
							    }
							  };
							  MobileClientServiceDeprecated.thread.start();
					}else{
						// Example: a second call from a worker thread, once the handler exists,
						// posts a Bundle holding START_VOIP_MONITOR, and handleMessage starts the
						// monitor on the looper thread.
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("START_VOIP_MONITOR", "true");
						
						msg.setData(data);
						MobileClientServiceDeprecated.handler.sendMessage(msg);
					}
                    // Returns so the monitor is not started a second time on the calling thread.
                    return;
					
				}
				voipInterface.startVoipMonitor();
			}
		} else {
			ClientLog
					.w(LOG_TAG, " QuateZoService:: Not registering user");
		}

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The binder only passes calls to Binder.onTransact, so clients that bind get a connection
		// but no methods of their own.
		return mBinder;
	}

  @Override
  public void onDestroy()
  {
	  	ClientLog.i(LOG_TAG, "MobileClientService onDestroy");
	  	// Skipped when onCreate never finished or unInitialize already ran, since unInitialize
	  	// sets voipInterface to null and bIsInitialized to false.
	  	if (bIsInitialized==true && voipInterface!=null){
	  		if (voipInterface.getActiveCall()==null){
	  			this.unInitialize();	  			
	  		}else{
				this.unInitialize();	  			
	  		}
	  	}
		MobileClientApp.setQuatezoServiceIntent(null);
  }	

  public void unInitialize()
  {
	  // The steps run in order inside one try: if any step throws, the error is logged and every
	  // later step is skipped, so later resources stay held.
	  try {
		  ClientLog.v(LOG_TAG, "unInitialize Start...");

		  if (sAlarmWakelock != null) {
			  sAlarmWakelock.release();
			  sAlarmWakelock = null;
		  }
		  if (sCpuWakelock != null) {
			  sCpuWakelock.release();
			  sCpuWakelock = null;
		  }

		  // Registration flags are cleared before the call module stops, so readers see the
		  // service as offline from then on.
		  MobileClientApp.setVoIPRegistrationStatus(false);
		  MobileClientApp.setCTIRegistrationStatus(false);
		  ClientLog.v(LOG_TAG, "Calling stopCallModule");
		  voipInterface.stopCallModule();

		  NetworkAvailability.stopPropagate();

		  MobileClientApp.getInstance().closeDataBase();

		  LocalNotificationManager.getInstance().cancelAll();
		  // Leaves the foreground only if it was entered, and resets the flag so the next
		  // changeStatusNotification calls startForeground again.
		  if (bServiceStartedInForeground)
		  	{
	    	    stopForeground(true);
	    	    bServiceStartedInForeground=false;
	    	    ClientLog.v(LOG_TAG, "stopped foreground on destoy");		
		  	}
		  if (sScreenReceiver != null) {
			  unregisterReceiver(sScreenReceiver);
			  sScreenReceiver = null;
		  }

		  if (bluetoothTurnedOnOff != null)
			  unregisterReceiver(bluetoothTurnedOnOff);

		  featureInterface.clearUserFeatureAvailabilities();


		  sServiceInstance = null;
		  voipInterface = null;
		  sAlarmWakelock = null;

		  bIsInitialized = false;

		  // Deinitialize modules
		  this.moduleManager = ModuleManager.getModuleManager();
		  // cleanAllModules runs on the singleton fetched again here, since the field may be
		  // stale.
		  if (this.moduleManager != null) {

			  this.moduleManager.cleanAllModules();
		  }
		  this.moduleManager = null;

		  // Stops the service through the intent the app stored; onDestroy then clears that stored
		  // intent.
		  if (MobileClientApp.getQuatezoServiceIntent() != null) {
			  ClientLog.v(LOG_TAG, "Stop Service..");
			  stopService(MobileClientApp.getQuatezoServiceIntent());

		  }
		  if (MobileClientServiceDeprecated.thread!=null){
			  // an interrupt does not end a looping thread: its looper is quit, and a later start
			  // makes a new thread
			  if (MobileClientServiceDeprecated.handler!=null){
				  MobileClientServiceDeprecated.handler.getLooper().quit();
				  MobileClientServiceDeprecated.handler=null;
			  }
			  MobileClientServiceDeprecated.thread.interrupt();
			  MobileClientServiceDeprecated.thread=null;
		  }
		  ClientLog.v(LOG_TAG, "unInitialize Stop...");
	  }catch (Exception error) {

		  ClientLog.e(LOG_TAG, "Error in unInitialize");
		  ClientLog.e(LOG_TAG, "" + error.getMessage());
	  }
  }

  private final IBinder mBinder = new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply,
              int flags) throws RemoteException {
          return super.onTransact(code, data, reply, flags);
      }
  };


	/**
	 * May return null before onCreate and after unInitialize.
	 */
	public static AlarmWakelock getAlarmWakeLock() {
	    return sAlarmWakelock;
	}
	
	/**
	 * Created on first request and reused until unInitialize releases it and clears the field.
	 */
	public static CPUWakelock getCpuWakeLock() {
		if (sCpuWakelock==null)
			sCpuWakelock= new CPUWakelock(MobileClientApp.getInstance());
	    return sCpuWakelock;
	}	

	public static boolean isScreenOn() {
	    return bScreenOn;
	}
	
	/**
	 * Updates the UC1000 status icon in the status bar.
	 * 
	 * @param voipStatusNew
	 *            Current registration status returned from the VoIP module.
	 */
	public void updateVoIPStatusIcon(boolean voipStatusNew)
	{
		// Comparing the stored status with the new one gives the force flag, so the notification
		// is posted again only on a change. Example: old false, new true gives force true and the
		// online icon replaces the offline one; old true, new true gives force false.
		boolean voipStatusOld = MobileClientApp.getVoIPRegistrationStatus();
		ClientLog.v(LOG_TAG, "Inside updateStatusIcon, voipStatusNew:"
				+ voipStatusNew);
		ClientLog.v(LOG_TAG, "Inside updateStatusIcon, voipStatusOld:"
				+ voipStatusOld);

		if (sServiceInstance != null) {
			// One-shot flag: clearing it sends the next call through the normal branches. On this
			// call, if VoIP mode is off the service leaves the foreground and, when CSTA mode is
			// active, lets updateCTIStatusIcon post its icon.
			if (MobileClientApp.isVoIPRegistrationStatusTempSet) {
				MobileClientApp.isVoIPRegistrationStatusTempSet = false;
				if (!DialerUtility.isVoIPCallModeActive()) {
					ClientLog.v(LOG_TAG, "Removing status icon1");
					if (bServiceStartedInForeground)
			    	{
		        	    stopForeground(true);
		        	    ClientLog.v(LOG_TAG, "stopped foreground");		
			    	}
					bServiceStartedInForeground=false;
					if (DialerUtility.isCSTACallModeActive()) {
						updateCTIStatusIcon(false);
					}
				}
			} else if (DialerUtility.isVoIPCallModeActive()
					&& Profile.getVoIPAccountStatus()) {
				if (!voipStatusNew) {
					ClientLog.v(LOG_TAG, "changing status icon to voip_off ");
					// Only the offline notification carries the "default" via extra; the online
					// one passes null, so no extra is added.
					changeStatusNotification(R.drawable.ic_stat_notify_voip_off,
							R.string.app_offline_mode, "default",
							voipStatusNew != voipStatusOld);
				} else {
					ClientLog.v(LOG_TAG, "changing status icon to voip_on ");
					changeStatusNotification(R.drawable.ic_stat_notify_voip_on,
							R.string.app_online_mode, null, voipStatusNew != voipStatusOld);
				}
			} else if ((!DialerUtility.isVoIPCallModeActive()
					|| !Profile.getVoIPAccountStatus())
					&& !DialerUtility.isCSTACallModeActive()) {
				// Reached only when neither VoIP (with an active account) nor CSTA mode would show
				// an icon, so the foreground is dropped.
				ClientLog.v(LOG_TAG, "Removing status icon2");
				if (bServiceStartedInForeground)
		    	{
	        	    stopForeground(true);
	        	    ClientLog.v(LOG_TAG, "stopped foreground");		
		    	}
				bServiceStartedInForeground=false;
			}
		}

	}

	/**
	 * Same scheme as updateVoIPStatusIcon, but for CSTA mode and the CTI registration status,
	 * handing back to updateVoIPStatusIcon when VoIP mode is active.
	 */
	public void updateCTIStatusIcon(boolean ctiStatusNew)
	{

		boolean ctiStatusOld = MobileClientApp.getCTIRegistrationStatus();
		ClientLog.v(LOG_TAG, "Inside updateStatusIcon, ctiStatusNew:"
				+ ctiStatusNew);
		ClientLog.v(LOG_TAG, "Inside updateStatusIcon, ctiStatusOld:"
				+ ctiStatusOld);

		if (sServiceInstance != null) {
			if (MobileClientApp.isCTIRegistrationStatusTempSet) {
				MobileClientApp.isCTIRegistrationStatusTempSet = false;
				if (!DialerUtility.isCSTACallModeActive()) {
					ClientLog.v(LOG_TAG, "Removing status icon3");
					if (bServiceStartedInForeground)
			    	{
		        	    stopForeground(true);
		        	    ClientLog.v(LOG_TAG, "stopped foreground");		
			    	}
					bServiceStartedInForeground=false;
					if (DialerUtility.isVoIPCallModeActive()) {
						updateVoIPStatusIcon(false);
					}
				}
			} else if (DialerUtility.isCSTACallModeActive()) {
				if (!ctiStatusNew) {
					ClientLog.v(LOG_TAG, "changing status icon to CTI off ");
					changeStatusNotification(R.drawable.ic_stat_notify_voip_off,
							R.string.app_cti_offline_mode,
							"default", ctiStatusNew != ctiStatusOld);
				} else {
					ClientLog.v(LOG_TAG, "changing status icon to CTI on ");
					changeStatusNotification(R.drawable.ic_stat_notify_voip_on,
							R.string.app_cti_online_mode, null, ctiStatusNew != ctiStatusOld);
				}
			} else if ((!appInterface.isReadyForCTIMode()
					|| !DialerUtility.isCSTACallModeActive())
					&& !DialerUtility.isVoIPCallModeActive()) {
				ClientLog.v(LOG_TAG, "Removing status icon4");
				if (bServiceStartedInForeground)
		    	{
	        	    stopForeground(true);
	        	    ClientLog.v(LOG_TAG, "stopped foreground");		
		    	}
				bServiceStartedInForeground=false;
			}
		}
	}
	
	/**
	 * Builds the status notification, makes sure its channel exists, and enters the foreground on
	 * the first call; later calls re-post only when force is true.
	 */
	private void changeStatusNotification(int smallIconId, int statusTextId, String via, boolean force)
	{

		Context context = MobileClientServiceDeprecated.getInstance();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) MobileClientServiceDeprecated.getInstance().getSystemService(ns);
		if(notificationManager == null)
		{
			ClientLog.e(LOG_TAG, "cannot get NOTIFICATION_SERVICE");
		    return;
		}
		// Channels exist only from API 26; importance is lowered to LOW and sound is cleared, so
		// status updates make no sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {     	
			 CharSequence name = context.getString(R.string.app_name);
	        String description = name + " call channel";
	        int importance = NotificationManager.IMPORTANCE_DEFAULT;
	        NotificationChannel channel = new NotificationChannel(_CALL_CHANNEL_ID, name, importance);
	        channel.setDescription(description);
	        channel.setSound(null, null);
	        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
	        channel.setShowBadge(false);
	        notificationManager.createNotificationChannel(channel);
		}
		String statusText = getString(statusTextId);
		
		// Launch the client if the notification is clicked
		Class<?> activityClass = null;
		// Tapping the notification opens the tablet or the phone main activity, whichever matches
		// the device.
		if (AppUtility.isTablet())
			activityClass = MainTabletActivity.class;
		else{
        	activityClass =  MainPhoneActivity.class;						
		}
		final Intent notificationIntent = new Intent(this,activityClass);
		if(via!=null)
			notificationIntent.putExtra("via", via);

        notificationIntent.putExtra("parent", "Login");
        notificationIntent.putExtra( "action","default" );

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so the most recent via value is the one delivered.
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, notificationIntent, AndroidSystem.addMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

		final Notification notification = new NotificationCompat.Builder(this)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(statusText)
				.setSmallIcon(smallIconId)
					.setBadgeIconType(Notification.BADGE_ICON_NONE)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
			.setContentIntent(contentIntent)
			.setChannelId(_CALL_CHANNEL_ID)
			.build();
		
		// startForeground posts the notification itself, so the first call needs no separate
		// notify.
		if (!bServiceStartedInForeground){
			  // increases likelihood the service is not killed, but must send a
		    // notification to the user
			startForeground(MC_NOTIFICATION_ID, notification);
			ClientLog.v(LOG_TAG, "started in foreground");		
			bServiceStartedInForeground=true;
		}else{
			// When already in the foreground and force is false, the shown notification is left as
			// it is, so its icon and text do not change.
			if (force){
				// Cancelling before notifying removes the old notification entirely before the new
				// icon and text are posted.
				notificationManager.cancel(MC_NOTIFICATION_ID);
				notificationManager.notify(MC_NOTIFICATION_ID, notification);

			}
		}
	}
	
}
