/*
 * Process-wide Android application object that keeps shared state in static fields (the instance
 * itself, the PalApi handle, chat and PAL services, the tone generator, registration flags and
 * cached version strings) and runs the startup sequence in onCreate. The constructor sets the
 * instance before anything else, so the static helpers, most of which go through getInstance(),
 * only work once the application object exists. A push wake-up passes through
 * startFromPushNotifcation, which stamps startedFromPushTimestamp; initVoipService then reads that
 * stamp through wasStartedFromPushNotification to decide whether VoIP may start while the app is
 * in the background, and doInitVoipService either starts the service or starts the VoIP monitor.
 * The class also opens the local database on demand, creates and cleans storage directories,
 * registers content observers, opens chat screens and runs the shutdown order in quit().
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.fragment.app.FragmentManager;
import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import quatezo.android.app.necxtcom.R;
import quatezo.android.auth.OAuth2;
import quatezo.android.connectivity.NetworkSchedulerService;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.im.ChatEngine;
import quatezo.android.im.ChatFragment;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.ChatService;
import quatezo.android.service.PalService;
import quatezo.android.service.ServiceManager;
import quatezo.android.settings.LoggingSettings;
import quatezo.android.settings.SettingsView;
import quatezo.android.voip.VoipUtility;

public class MobileClientApp extends MultiDexApplication implements androidx.work.Configuration.Provider {
	final private static String LOG_TAG = MobileClientApp.class.getSimpleName();

	public static boolean bApplicationOnline = false;
	public static boolean isVoIPRegistrationStatusTempSet = false;
	public static boolean isCTIRegistrationStatusTempSet = false;

	// Application instance
	private static MobileClientApp sMe = null;
	/**
	 * PalApi handle, null until setPalApi is called; the constructor resets it to null.
	 */
	private static PalApi           sPbx;
	/**
	 * Service intent; doInitVoipService treats null as "service not started yet" and then starts
	 * it, and startService creates it when still null.
	 */
	private static Intent           sQuatezoServiceIntent = null;
	/**
	 * An empty string means the version has not been read yet; the getters fill both fields lazily
	 * through setApplicationVersionName.
	 */
	private static String           sVersionNumber = "";
	private static String           sVersionName = "";
	private static boolean			bVoIPRegistrationStatus = false;
	private static boolean			bCTIRegistrationStatus = false;

	/**
	 * Shared tone generator; it stays null when construction failed and after onTerminate, so
	 * callers of getToneGenerator must check for null.
	 */
	private static ToneGenerator sToneGenerator;

	private static ChatService sChatService;
	private static Deskphone sDeskphone;

	/**
	 * Database helper and handle, opened lazily by getMobileClientDB and closed by closeDataBase
	 * or onTerminate.
	 */
	private SQLConnectionFactory mMControlDBHelper = null;
	private SQLiteDatabase       mMControlDB       = null;

	/**
	 * Wall-clock milliseconds of the last push start; 0 means never, which makes the 20-second
	 * window check in wasStartedFromPushNotification false.
	 */
	private long startedFromPushTimestamp = 0;

	/**
	 * Current main activity or null; isInBackground and initVoipService treat null the same as an
	 * activity in the background.
	 */
	public  static MainActivity sMainActivity;

	public static PalService sPalService;

	private AppStateMachine mAppStateMachine;
	/**
	 * Created during construction with no Looper argument, so it is bound to the Looper of the
	 * thread that constructs the application.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Created lazily by getServiceManager; quit reads the field directly, so it never creates a
	 * manager just to stop a service.
	 */
	private static ServiceManager sServiceManager;

	/**
	 * Observers are non-null only between registerLocalContentObservers and
	 * unregisterLocalContentObservers.
	 */
	private static LocalContactContentObserver sLocalContactContentObserver;
	private static LocalCallLogContentObserver sLocalCallLogContentObserver;

	/**
	 * Retreive the active application instance
	 */
	public static MobileClientApp getInstance() {
		// Returns null until the constructor has run.
		return sMe;
	}
	
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Constructor
	 */
	public MobileClientApp() {
		Log.v(LOG_TAG, "MOBILECLIENTAPP: CONSTRUCTOR CREATED");
		// The instance is published first, so static helpers and getAppStateMachine can reach it
		// from onCreate onward.
		sMe = this;
		// Static fields are reset so that every new application instance starts from the same
		// defaults.
		sPbx = null;
		sQuatezoServiceIntent = null;
		sVersionNumber = "";
		sVersionName = "";
		bVoIPRegistrationStatus = false;
		isVoIPRegistrationStatusTempSet = false;
		bCTIRegistrationStatus = false;
		isCTIRegistrationStatusTempSet = false;

		mMControlDBHelper = null;
		mMControlDB       = null;

		bApplicationOnline = false;

		startedFromPushTimestamp = 0;

		try {
			// Volume 60 on the 0 to 100 ToneGenerator scale, on the music stream; any failure
			// leaves the generator null instead of aborting construction.
			sToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
		} catch (Exception e) {
			ClientLog.w(LOG_TAG, "Exception caught while creating local tone generator: " + e);
			sToneGenerator = null;
		}

		// Built in the constructor so the state machine already exists when onCreate sends
		// APP_STARTED.
		mAppStateMachine = new AppStateMachine();

		Log.v(LOG_TAG, "MOBILECLIENTAPP: INIT DONE");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOG_TAG, "onCreate");
		AppUtility.strictMode();

		// Logging must be initialised before the log configuration is applied and before any
		// ClientLog output below.
		ClientLog.init();

		ModuleManager.getModuleManager().getAppInterface().applyLogConfiguration();

		ClientLog.i(LOG_TAG,
				"MobileClientApp onCreate (" + getString(R.string.app_name) + " " + getMobileClientVersionName() + ")");

		// Persisted user and server settings are loaded here, before Data is created and before
		// the listeners and migrations below run.
		UserInfo.migrateSec();

		UserInfo.read();

		ServerInfo.read();

		// The new Data object is not kept; the rest of the class reaches Data only through its
		// static methods.
		new Data(getInstance().getApplicationContext());

		//auf OAuth2-Klasse setzen, damit Klasse initialisiert wird
		OAuth2.getInstance();

		// MyDataListener keeps the user's book id in step with the address book, and
		// MyUserInfoListener reacts to changes of the push and dialer-integration settings.
		Data.addListener(LOG_TAG, getInstance().getDataListener());
		UserInfo.addListener(getInstance().getUserInfoListener());

		ClientLog.i(LOG_TAG, "doInit 4");
		Data.migrateFromOld();

		ClientLog.i(LOG_TAG, "doInit 5");
		Data.readDevices();
		// With no stored devices, UserInfo is flagged that this device still has to be set up.
		if (Data.getDevices().getAll().isEmpty()) {
			UserInfo.setNeedsThisDevice(true);
		}

		ClientLog.i(LOG_TAG, "MobileClientApp onCreate 11");
		Data.migrateFromNew();

		ClientLog.i(LOG_TAG, "MobileClientApp onCreate 12");
		EmojiCompat.init(new BundledEmojiCompatConfig(getInstance()));

		// APP_STARTED is sent only after settings, data, migrations and emoji support are ready.
		getAppStateMachine().sendEvent(AppStateMachine.Event.APP_STARTED);

		// Started and stopped callbacks come in pairs, so the counter equals the number of started
		// activities; for example A started (1), B started (2), A stopped (1), B stopped (0)
		// reports foreground once at 1 and background once at 0.
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

			// Field of the anonymous callback object; lifecycle callbacks run on the main thread,
			// so it is changed from that thread.
			int activityCount = 0;

			@Override
			public void onActivityStarted(Activity activity) {
				activityCount ++;
				ClientLog.i(LOG_TAG, "onActivityStarted: activityCount=" + activityCount);
				if (activityCount == 1) {
					ClientLog.i(LOG_TAG, "app in foreground");
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				activityCount --;
				ClientLog.i(LOG_TAG, "onActivityStopped: activityCount=" + activityCount);
				if (activityCount == 0) {
					ClientLog.i(LOG_TAG, "app in background");
					// Runs only on the transition to zero started activities, not on every stop.
					VoipUtility.onAppInBackground();
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}
		});

		ClientLog.d(LOG_TAG, "onCreate done");
	}

	@Override
	public void onTerminate() {
		// Releases the resources this class owns: database handle, tone generator, content
		// observers and the connectivity receiver.
		ClientLog.v(LOG_TAG, "MobileClientApp onTerminate");
		super.onTerminate();
		if (mMControlDB != null) {
			if (mMControlDB.isOpen()) {
				mMControlDB.close();
				ClientLog.v(LOG_TAG, "onTerminate: bd closed");
			}
		}
		if (sToneGenerator != null) {
			sToneGenerator.release();
			sToneGenerator = null;
		}
		unregisterLocalContentObservers();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so this expects startNetworkSchedulerService to have run before.
		stopNetworkSchedulerService();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ClientLog.v(LOG_TAG, "MobileClientApp onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onLowMemory() {
		ClientLog.e(LOG_TAG, "MobileClientApp onLowMemory");
		super.onLowMemory();
		Data.getContactImageStore().clearCache();
	}

	/**
	 * Call Back method for trimming of memory
	 */
	@Override
	public void onTrimMemory(int level) {
		// Every trim level clears the contact image cache, whatever the value of level.
		ClientLog.e(LOG_TAG, "MobileClientApp onTrimMemory: level=" + level);
		super.onTrimMemory(level);
		if (Data.getContactImageStore() != null) {
			Data.getContactImageStore().clearCache();
		}
	}

	public static PalApi getPalApi() {
		return sPbx;
	}

	public static AppStateMachine getAppStateMachine() {
		// Depends on getInstance() being non-null, which holds once the constructor has run.
		return MobileClientApp.getInstance().mAppStateMachine;
	}

	public static void setPalApi(PalApi palApi) {
		ClientLog.i(LOG_TAG, "setPalApi " + palApi);
		sPbx = palApi;
	}

	public static Intent getQuatezoServiceIntent() {
		return sQuatezoServiceIntent;
	}

	public static void setQuatezoServiceIntent(Intent intent) {
		if (intent == null) {
			ClientLog.v(LOG_TAG, "setQuatezoServiceIntent to NULL");
		} else {
			ClientLog.v(LOG_TAG, "setQuatezoServiceIntent to intent");
		}
		sQuatezoServiceIntent = intent;
	}

	public static void setPalService(PalService palService) {
		ClientLog.i(LOG_TAG, "setPalService " + palService);
		sPalService = palService;
	}

	public static void setChatService(ChatService chatService) {
		sChatService = chatService;
	}

	public static ChatService getChatService() {
		return sChatService;
	}

	public static ChatEngine getChatEngine() {
		// Null when no chat service has been set, so callers get null instead of an exception.
		return sChatService == null ? null : sChatService.getChatEngine();
	}

	public static Deskphone getDeskphone() {
		// Created on first call and reused by every later call.
		if (sDeskphone == null) {
			sDeskphone = new Deskphone();
		}
		return sDeskphone;
	}

	/**
	 * Fetch current loaded application version name from
	 * AndroidManifest.xml file
	 */
	private static void setApplicationVersionName() {
		try {
			MobileClientApp app = MobileClientApp.getInstance();
			String packageName = app.getPackageName();
			PackageInfo packageInfo = app.getPackageManager().getPackageInfo(packageName, 0);
			sVersionName = packageInfo.versionName;
			sVersionNumber = sVersionName.substring(0, sVersionName.indexOf(" "));
		} catch (PackageManager.NameNotFoundException e) {
			ClientLog.e(LOG_TAG,"Error in setApplicationVersionName");
		}
	}

	public boolean isInBackground () {
		// True when there is no main activity, or when the main activity reports that it is in the
		// background.
		return sMainActivity == null || (sMainActivity != null && sMainActivity.isInBackground());
	}

	/**
	 * Start the quatezo service.
	 */
	public void startService() {
		if (AppUtility.useForegroundService()) {
			if (MobileClientServiceDeprecated.isInitialized() == false) {
				if (sQuatezoServiceIntent == null) {
					sQuatezoServiceIntent = new Intent(this, MobileClientServiceDeprecated.class);
				}
				ClientLog.v(LOG_TAG, "starting mc service");
				// From Android 8.0 a service started while the app may be in the background has to
				// go through startForegroundService; the getter returns the same intent as
				// sQuatezoServiceIntent.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(MobileClientApp.getQuatezoServiceIntent());
				} else {
					startService(sQuatezoServiceIntent);
				}
			}
		}

		ClientLog.v(LOG_TAG, "startService() END");
	}

	/**
	 * Example: a stamp at 1000 ms and now at 15000 ms differ by 14000, which is less than 20000,
	 * so the result is true; at 25000 ms the difference is 24000 and the result is false.
	 */
	public boolean wasStartedFromPushNotification () {
		final long now = (new Date()).getTime();
		return (now - startedFromPushTimestamp) < 20000;
	}

	/**
	 * Requires an available network and VoIP as the current call mode; otherwise it returns
	 * without touching the stamp or the state machine.
	 */
	public void startFromPushNotifcation () {
		if (!UserInfo.isNetworkAvailable(this)) {
			ClientLog.i(LOG_TAG, "startFromPushNotification: no network");
			return;
		}

		if (Data.getDevices().getCallModeCurrent() != CallMode.Type.VOIP) {
			ClientLog.i(LOG_TAG, "startFromPushNotification: call mode is not VoIP");
			return;
		}

		if (AppUtility.useForegroundService()) {
			// Keeps the CPU awake while the push start proceeds in foreground-service mode.
			MobileClientServiceDeprecated.getCpuWakeLock().acquire();
		}
		// The stamp is set before initVoipService runs, so its push-window check lets VoIP start
		// even with the app in the background.
		startedFromPushTimestamp = (new Date()).getTime();


		ClientLog.i(LOG_TAG, "startFromPushNotifications: attached? " + getAppStateMachine().isAttachedOrPending());
		// Without an attached or pending state the state machine is asked to attach; once
		// attached, VoIP is initialised directly.
		if (!getAppStateMachine().isAttachedOrPending()) {
			getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
		} else {
			initVoipService();
		}
	}

	/**
	 * Get the registration status of current user device
	 */
	public static boolean getVoIPRegistrationStatus() {
		return bVoIPRegistrationStatus;
	}

	/**
	 * Get the registration status of current user device
	 */
	public static boolean getCTIRegistrationStatus() {
		return bCTIRegistrationStatus;
	}

	/**
	 * Set the registration status of current user device
	 */
	public static void setVoIPRegistrationStatus(boolean bVoIPRegistrationStatusLocal) {
		bVoIPRegistrationStatus = bVoIPRegistrationStatusLocal;
	}

	/**
	 * Set the registration status of current user device
	 */
	public static void setCTIRegistrationStatus(boolean bCTIRegistrationStatusLocal) {
		ClientLog.v(LOG_TAG, "setCTIRegistrationStatus:" + bCTIRegistrationStatusLocal);
		bCTIRegistrationStatus = bCTIRegistrationStatusLocal;
	}

	/**
	 * get Current loaded application version name
	 */
	public static String getMobileClientVersionName() {
		if (sVersionName.isEmpty()) {
			setApplicationVersionName();
		}
		return sVersionName;
	}

	/**
	 * get Current loaded application version Number
	 */
	public static String getMobileClientVersionNumber() {
		if (sVersionNumber.isEmpty()) {
			setApplicationVersionName();
		}
		return sVersionNumber;
	}

	/**
	 * Get the application wide ToneGenerator object.
	 */
	public static ToneGenerator getToneGenerator() {
		return sToneGenerator;
	}

	/**
	 * Get the Device Name
	 */
	public static String getDeviceName() {
		// startsWith is case-sensitive; for example manufacturer "Acme" with model "Acme X1" gives
		// "Acme X1", and model "X1" gives "Acme X1".
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	/**
	 * Below Android 8.0 the work always goes ahead. From 8.0 on it is skipped when VoIP call mode
	 * is inactive, or when there was no push start within 20 seconds, no WelcomeScreen instance
	 * exists and the main activity is missing or in the background.
	 */
	public static void initVoipService () {
		boolean doIt = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!DialerUtility.isVoIPCallModeActive()) {
				ClientLog.i(LOG_TAG, "initVoipService: not required without voip");
				doIt = false;
			} else {
				final boolean wasStartedFromPushNotification = MobileClientApp.getInstance().wasStartedFromPushNotification();
				if (!wasStartedFromPushNotification) {
					if (WelcomeScreen.getInstance() == null && (sMainActivity == null || (sMainActivity != null && sMainActivity.isInBackground()))) {
						ClientLog.i(LOG_TAG, "initVoipService: do nothing in background! " + sMainActivity);
						doIt = false;
					}
				}
			}
		}
		if (doIt) {
			doInitVoipService();
		}
	}

	/**
	 * With foreground-service mode and no service intent yet, the service is started on a separate
	 * thread; in every other case the VoIP monitor is started, provided a dialer interface exists,
	 * VoIP call mode is active, the network is valid for VoIP and the server offers the VOIP
	 * feature.
	 */
	public static void doInitVoipService() {
		ClientLog.i(LOG_TAG, "initVoipService: do it");

		if (AppUtility.useForegroundService() && MobileClientApp.getQuatezoServiceIntent() == null) {
			ClientLog.i(LOG_TAG, "initVoipService Starting application service in online mode");
			Thread serviceThread = new Thread("service_online") {
				@Override
				public void run() {
					MobileClientApp.getInstance().startService();
				}
			};
			serviceThread.start();
		} else {
			ClientLog.i(LOG_TAG, "initVoipService Did not start service == NULL");

			if (	ModuleManager.getModuleManager().getDialerInterface() != null 
					&& DialerUtility.isVoIPCallModeActive()
					&& isNetworkStateValidForVoIP() 
					&& ServerInfo.isServerFeatureAvailable("VOIP")) {
				ClientLog.i(LOG_TAG, "Start Monitor");

				if (!AppUtility.useForegroundService()) {
					// Without the foreground service the monitor gets its own thread.
					Thread serviceThread = new Thread("voip_monitor_online") {
						@Override
						public void run() {
							// prepare gives the thread a Looper so Handlers created inside
							// startVoipMonitor work, and loop() blocks, keeping the thread alive
							// to run their messages.
							Looper.prepare();
							ModuleManager.getModuleManager().getVoipInterface().startVoipMonitor();
							Looper.loop();
						}
					};
					serviceThread.start();
				} else if (MobileClientServiceDeprecated.getInstance() != null) {
					MobileClientServiceDeprecated.getInstance().startVoipMonitor();
				}
			}
		}
	}

	/**
	 * Result: true when no network is available, true on a non-mobile network, and on a mobile
	 * network the value of the VoIP-over-mobile setting.
	 */
	public static boolean isNetworkStateValidForVoIP () {
		boolean returnVal = true;
		if (UserInfo.isNetworkAvailable(sMe)) {
			ClientLog.v(LOG_TAG, "ONLINE");
			if (isMobileNetwork()) {
				returnVal = SettingsView.isVoipfor3gActive();
			}
		}
		ClientLog.v(LOG_TAG, "isNetworkStateValidForVoIP: returnVal=" + returnVal);
		return returnVal;
	}

	/**
	 * Returns false without network; with network it counts as mobile (true) when the connectivity
	 * manager or active network info is missing, otherwise it compares the type with TYPE_MOBILE.
	 */
	public static boolean isMobileNetwork() {
		if (UserInfo.isNetworkAvailable(sMe)) {
			ConnectivityManager cm = (ConnectivityManager) sMe.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo nwinfo = cm.getActiveNetworkInfo();
				if (nwinfo != null) 
					return (nwinfo.getType() == ConnectivityManager.TYPE_MOBILE); 
			}
			return true;
		}
		return false;
	}

	public static boolean isWiFiNetwork() {
		// False when no network is available or no active network info exists.
		boolean returnVal = false;

		if (UserInfo.isNetworkAvailable(sMe)) {
			ClientLog.v(LOG_TAG, "ONLINE");
			ConnectivityManager cm = (ConnectivityManager) sMe.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo nwinfo = cm.getActiveNetworkInfo();
				// every non-mobile network counts as WiFi here
				if (nwinfo != null && nwinfo.getType() != ConnectivityManager.TYPE_MOBILE) {
					ClientLog.v(LOG_TAG, "in TYPE_WIFI|TYPE_ETHERNET");
					returnVal = true;
				}
			}
		}
		ClientLog.v(LOG_TAG, "returnVal: "+ returnVal);
		return returnVal;
	}

	/**
	 * Fields are cleared only when the database was open; a closed handle stays in place and
	 * getMobileClientDB reopens it through the existing helper.
	 */
	public void closeDataBase() {
		if (mMControlDB != null) {
			if (mMControlDB.isOpen()) {
				mMControlDB.close();
				mMControlDBHelper = null;
				mMControlDB = null;
				ClientLog.v(LOG_TAG, "closeDataBase() : DB Closed");
			}
		}
	}

	/**
	 * The first call creates the helper and a writable database; later calls reopen the database
	 * only when the stored handle is no longer open.
	 */
	public SQLiteDatabase getMobileClientDB() {
		if (mMControlDBHelper == null) {
			mMControlDBHelper = new SQLConnectionFactory(this);
			mMControlDB = mMControlDBHelper.getWritableDatabase();
		} else {
			if (mMControlDB != null && !mMControlDB.isOpen()) {
				mMControlDB = mMControlDBHelper.getWritableDatabase();
			}
		}
		return mMControlDB;
	}

	/**
	 * The first block makes sure the "fmcc" directory exists on mounted external storage; the
	 * second removes the app-named "Sounds" directory.
	 */
	public void createApplicationDirectories() {
		{
			// check for fax directory
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File directoryApp = new File(Environment.getExternalStorageDirectory() + File.separator + "fmcc");
				if (!directoryApp.exists()) {
					ClientLog.d(LOG_TAG, "Creating application Fax directory");
					boolean isDirectoryCreated = directoryApp.mkdirs();
					if (isDirectoryCreated) {
						ClientLog.d(LOG_TAG, "Application directory for Fax created successfuly ");
					} else {
						ClientLog.e(LOG_TAG, "Error creating application Fax directory");
					}
				} else {
					ClientLog.i(LOG_TAG, "Application directory Fax already exists");
				}
			} else {
				ClientLog.e(LOG_TAG, "SDCARD not ready!!");
			}
		}
		{
			// Delete "sounds" directory
			File directoryApp = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + File.separator + "Sounds");
			if (directoryApp.isDirectory() == true) {
				String[] children = directoryApp.list();
				// Files are deleted first because File.delete removes only empty directories.
				for (int i = 0; i < children.length; i++) {
					new File(directoryApp, children[i]).delete();
				}
			}
			// On a missing path delete just returns false, so this step is harmless when the
			// directory is absent.
			directoryApp.delete();
		}
	}

	/**
	 * Returns null when external storage is not mounted or the directory cannot be created,
	 * otherwise the existing or newly created "fmcc" directory.
	 */
	public File _getFmccDirectory() {
		File returnVal = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true) {
			File directoryApp = new File(Environment.getExternalStorageDirectory() + File.separator + "fmcc" + File.separator);
			if (directoryApp.exists() == false) {
				ClientLog.d(LOG_TAG, "Creating application fmcc directory");
				boolean isDirectoryCreated = directoryApp.mkdirs();
				if (isDirectoryCreated) {
					ClientLog.d(LOG_TAG, "Application directory for fmcc created successfuly ");
				} else {
					ClientLog.e(LOG_TAG, "Error creating application fmcc directory");
					return returnVal;
				}
			}
			returnVal = directoryApp;
		} else {
			ClientLog.e(LOG_TAG, "SDCARD not ready!!");
		}
		return returnVal;
	}

	public File getHOCISAudioDirectory() {
		// getDir returns the private "app_sounds" directory in the app's data area and creates it
		// when needed.
		File app_files_directory = getDir("sounds", Context.MODE_PRIVATE);
		if (app_files_directory.exists() == false) {
			app_files_directory.mkdirs();
			ClientLog.d(LOG_TAG, "Application directory for HOCISAudio created successfuly ");
		}

		return app_files_directory;
	}

	public String getHOCISAudioDirectoryPath() {
		File app_files_directory = getDir("sounds", Context.MODE_PRIVATE);
		if (app_files_directory.exists() == false) {
			app_files_directory.mkdirs();
			ClientLog.d(LOG_TAG, "Application directory for HOCISAudio created successfuly ");
		}

		// A trailing separator is added so callers can append a file name directly.
		return app_files_directory.getAbsolutePath() + File.separator;
	}

	/**
	 * Clears every file store reached here: contact images, instant messaging cache, fax,
	 * voicemail and recordings.
	 */
	public void deleteUserFiles() {
		ClientLog.i(LOG_TAG, "deleteUserFiles");

		Data.getContactImageStore().deleteFiles();
		new InstantMessagingFileCache(getInstance()).deleteFiles();
		Data.getFaxStore().deleteFiles();
		Data.getVoicemailStore().deleteFiles();
		Data.getRecordingStore().deleteFiles();
	}

	public void deleteLogs () {
		ClientLog.d(LOG_TAG, "deleteLogs() Entry");
		// listFiles returns null on an I/O error, which the null check below covers.
		final File directoryLogs = ClientLog.getLoggingDirFile();

		if (directoryLogs.exists()) {
			final File files[] = directoryLogs.listFiles();

			if (files != null) {
				for (File file : files) {
					final String fileName = file.getName();

					// Any file whose name contains the log property file name is kept, so the
					// logging configuration survives.
					if (!fileName.contains(LoggingSettings.LOG_PROPERTY_FILENAME)) {
						ClientLog.d(LOG_TAG, "deleteLogs() File deleted : " + fileName);
						file.delete();
					}
				}
			}
		} else {
			ClientLog.d(LOG_TAG, "deleteLogs() directoryLogs does not exists");
		}
		ClientLog.d(LOG_TAG, "deleteLogs() Exit");
	}

	public void setAppDefaultValues() {
		// An empty fallback mode list is taken as the sign that default settings have not been
		// written yet.
		if (UserInfo.getFallbackModes().size() == 0) {
			ClientLog.v(LOG_TAG, "Calling setDefaultSettingsValues");
			SettingsView.setDefaultSettingsValues();
		}

		validateCurrentCallMode();

		createApplicationDirectories();
	}

	/**
	 * Falls back to the default call mode when the server lacks the feature for the current mode;
	 * a mode not listed in the switch keeps resetCallMode false.
	 */
	void validateCurrentCallMode() {
		boolean resetCallMode = false;

		// call modes: 1 VoIP, 2 callback, 3 call-through, 5 CTI
		switch (UserInfo.getCallMode()) {
		case UserInfo.CALLMODE_VOIP:
			resetCallMode = !ServerInfo.isServerFeatureAvailable("VOIP");
			break;
		case UserInfo.CALLMODE_CALLBACK:
			resetCallMode = !ServerInfo.isServerFeatureAvailable("CALL_BACK");
			break;
		case UserInfo.CALLMODE_CALLTHROUGH:
			resetCallMode = !ServerInfo.isServerFeatureAvailable("CALL_THROUGH");
			break;
		case UserInfo.CALLMODE_CTI:
			resetCallMode = !ServerInfo.isServerFeatureAvailable("CTI");
			break;
		}

		if (resetCallMode) {
			DialerUtility.getInstance().setDefaultCallMode();
		}
	}

	/**
	 * Each observer is registered only when the matching read permission is granted; true also
	 * reports changes to descendant URIs.
	 */
	public static void registerLocalContentObservers () {
		final Context context = getInstance();

		if (Permissions.canReadContacts()) {
			sLocalContactContentObserver = new LocalContactContentObserver(null);
			context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, sLocalContactContentObserver	);
		}
		ClientLog.w(LOG_TAG, "call log content observer disabled due to Google Play Policy");
		if (Permissions.canReadCallLogs()) {
			sLocalCallLogContentObserver = new LocalCallLogContentObserver(null);
			context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, sLocalCallLogContentObserver);
		}
	}

	/**
	 * Fields are set to null after unregistering, so a repeated call does nothing.
	 */
	public static void unregisterLocalContentObservers() {
		final Context context = getInstance();

		if (sLocalContactContentObserver != null) {
			context.getContentResolver().unregisterContentObserver(sLocalContactContentObserver);
			sLocalContactContentObserver = null;
		}

		if (sLocalCallLogContentObserver != null) {
			context.getContentResolver().unregisterContentObserver(sLocalCallLogContentObserver);
			sLocalCallLogContentObserver = null;
		}
	}

	/**
	 * Shuts down in order (foreground service, PAL service, chat service, connectivity receiver),
	 * then System.exit ends the process, so nothing after it runs.
	 */
	public static void quit() {
		setAndroidOutgoingCallReceiver(false);

		if (AppUtility.useForegroundService() && MobileClientServiceDeprecated.getInstance() != null) {
			ClientLog.i(LOG_TAG, "here 8");
			MobileClientServiceDeprecated.getInstance().unInitialize();
		}

		if (sServiceManager != null) {
			sServiceManager.stopService(PalService.class);
		}

		stopChatService();
		MobileClientApp.getInstance().stopNetworkSchedulerService();

		System.exit(0);
	}

	public static ServiceManager getServiceManager() {
		if (sServiceManager == null) {
			sServiceManager = new ServiceManager();
		}
		return sServiceManager;
	}

	public static void stopChatService() {
		if (sChatService != null) {
			// The chat engine is detached before the service itself is stopped.
			sChatService.chatDetach();
			getServiceManager().stopService(ChatService.class);
		}
	}

	public static void startChatService() {
		ClientLog.i(LOG_TAG, "startChatService");

		getServiceManager().startService(ChatService.class);
	}
	/**
	 * Without a main activity the call only logs. On tablets a ChatFragment is shown in the detail
	 * pane of the main activity, which is then cast to MainTabletActivity. On phones
	 * HelperActivity is started with the contact ids and optional attachments as extras.
	 */
	private static void doOpenChat(Contact contact, FragmentManager fragmentManager, boolean withInviteDialog, ArrayList<String> attachments, ArrayList<String> attachmentTypes) {
		if (sMainActivity == null) {
			ClientLog.e(LOG_TAG, "openChat without mainActivity");
			return;
		}
		if (AppUtility.isTablet()) {
			Bundle arguments = new Bundle();
			arguments.putBoolean("hasTitleBar", false);
			arguments.putString("argContactId", contact.bookId);
			arguments.putString("argJabberId", contact.getJabberId());
			arguments.putBoolean("argWithInviteDialog", withInviteDialog);
			if (attachments != null) {
				arguments.putStringArrayList("attachments", attachments);
			}
			if (attachmentTypes != null) {
				arguments.putStringArrayList("attachmentTypes", attachmentTypes);
			}
			ChatFragment chatFragment = new ChatFragment();
			chatFragment.setArguments(arguments);
			MainTabletActivity mainTabletActivity = (MainTabletActivity)sMainActivity;
			mainTabletActivity.showDetailFragment(chatFragment);
			mainTabletActivity.openChat();

			PopupContainer.dismissPopup();
		} else {
			Intent intent = new Intent(sMainActivity, HelperActivity.class);

			intent.putExtra("fragment", 16);
			intent.putExtra("contact_id", contact.bookId);
			intent.putExtra("jabber_id", contact.getJabberId());
			if (attachments != null) {
				intent.putExtra("attchments", attachments);
			}
			if (attachmentTypes != null) {
				intent.putExtra("attachment_types", attachmentTypes);
			}
			intent.putExtra("withInviteDialog", withInviteDialog);
			// NEW_TASK is added along with the URI grant flags, so the started activity receives
			// access to the URIs the intent carries.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
			sMainActivity.startActivity(intent);
			sMainActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	public static void openChat(Contact contact, FragmentManager fragmentManager, ArrayList<String> attachments, ArrayList<String> attachmentTypes) {
		doOpenChat(contact, fragmentManager, false, attachments, attachmentTypes);
	}
	public static void openChat(Contact contact, FragmentManager fragmentManager) {
		doOpenChat(contact, fragmentManager, false, null, null);
	}
	public static void openChatWithInviteDialog(Contact contact, FragmentManager fragmentManager) {
		doOpenChat(contact, fragmentManager, true, null, null);
	}

	/**
	 * Job id 0 with charging required, earliest start after 1 second and a deadline at 2 seconds,
	 * any network type and persistence across reboots. Scheduling again with id 0 replaces the
	 * pending job.
	 */
	private void scheduleJob() {
		JobScheduler jobScheduler;
		JobInfo info;
		ComponentName serviceName = new ComponentName(this, NetworkSchedulerService.class);
		JobInfo.Builder builder = new JobInfo.Builder(0, serviceName).setRequiresCharging(true).setMinimumLatency(1 * 1000).setOverrideDeadline(2 * 1000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true);

		info = builder.build();

		jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(info);
	}

	protected void stopNetworkSchedulerService() {
		unregisterReceiver(ConnectionStatusBroadcastReceiver.getInstance());
	}

	void startNetworkSchedulerService() {
		// The receiver gets connectivity-change broadcasts until stopNetworkSchedulerService
		// unregisters it.
		registerReceiver(ConnectionStatusBroadcastReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		scheduleJob();
	}

	/**
	 * Each call returns a new listener instance.
	 */
	MyUserInfoListener getUserInfoListener() {
		return new MyUserInfoListener();
	}

	MyDataListener getDataListener() {
		return new MyDataListener();
	}
	/**
	 * When a user id is set, stores the book id of the matching contact after each address book
	 * change; with no matching contact the stored id stays unchanged.
	 */
	private class MyDataListener extends GenericDataListener implements DataListener {
		@Override
		public void onAddressBookChange(AddressBook addressBook) {
			if (UserInfo.getUserId().length() > 0 ) {
				Contact contact = addressBook.getContactByUserId(UserInfo.getUserId());
				if (contact != null) {
					UserInfo.setBookId(contact.bookId);
				}
			}
		}
	}

	/**
	 * Captures the push and dialer-integration settings when created; onMakePersistant compares
	 * them with the current values and acts only on a change, updating the captured copy first.
	 */
	private class MyUserInfoListener extends UserInfo.UserInfoListener {
		boolean mIsIMPush = UserInfo.isIMPush();
		boolean mIsIntegratedWithAndroid = UserInfo.isIntegratedWithAndroidDialer();

		@Override
		public void onMakePersistant() {
			ClientLog.d(LOG_TAG, "onMakePersistant: check push token updates: " + UserInfo.isIMPush());
			if (mIsIMPush != UserInfo.isIMPush()) {
				mIsIMPush = UserInfo.isIMPush();
				// The push token is uploaded again only while a PAL service is set; the changed
				// setting is recorded either way.
				if (sPalService != null) {
					ClientLog.i(LOG_TAG, "update tokens");
					AppUtility.getAndUploadPushToken();
				}
			}
			if (mIsIntegratedWithAndroid != UserInfo.isIntegratedWithAndroidDialer()) {
				mIsIntegratedWithAndroid = UserInfo.isIntegratedWithAndroidDialer();
				setAndroidOutgoingCallReceiver(mIsIntegratedWithAndroid);
			}
		}
	}

	public static void setAndroidOutgoingCallReceiver (boolean activate) {
	}
	/**
	 * Logs every service start and stop reported by the ServiceManager.
	 */
	static class MyServiceManagerListener extends ServiceManager.ServiceManagerListener {
		@Override
		public void onServiceStarted(String serviceClass) {
			ClientLog.d(LOG_TAG, "onServiceStarted: name=" + serviceClass);
		}
		@Override
		public void onServiceStopped(String serviceClass) {
			ClientLog.d(LOG_TAG, "onServiceStopped: name=" + serviceClass);
			if (serviceClass.equals(ChatService.class.getName())) {
			}
		}
	}

	/** WorkManager starts on demand with this configuration (StopMonitorWorker). */
	@Override
	public androidx.work.Configuration getWorkManagerConfiguration() {
		return new androidx.work.Configuration.Builder().build();
	}
}
