package quatezo.android.navigation;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import quatezo.android.app.AppStateMachine;
import quatezo.android.app.AppUtility;
import quatezo.android.app.AttachHelper;
import quatezo.android.app.ClientLog;
import quatezo.android.app.ConnectionStatusBroadcastReceiver;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientServiceDeprecated;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.Profile;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.app.necxtcom.R;
import quatezo.android.auth.OAuth2;
import quatezo.android.contacts.ContactImportDialog;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.dialer.DeviceMenu;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;
import quatezo.android.voip.VoipUtility;

/**
 * Main activity.
 */
public  abstract class MainActivity extends AppCompatActivity
{
	/** Tag for Log */
	private static final String LOG_TAG = "MainActivity";
	/** Interface to report back key presses */
	public interface BackKeyListener
	{
		boolean onBackKeyDown();
	}
	/** current Listener for menu calls*/
	private Stack<OnCreateOptionsMenuListener> mOptionsMenuListenerStack;

	/** Map of BackKeyListeners */
	HashMap<String, BackKeyListener> mBackKeyListenerMap;
	/** pending action, empty if none */
	private String mDialingAction;              

	/** if != null, hold list of attachments to show */
	private ArrayList<String> mAttachments;
	/** if != null, hold list of attachments types to show */
	private ArrayList<String> mAttachmentTypes;
	/** Timer for online state querys to server */
	private Timer mPresenceTimer;
	/** Remember time of last UMS query */
	private long mLastUMSQuery;
	/** Remember time of last Group Presence query */
	private long mLastGroupPresenceQuery;
	/** Remember time of last call log query*/
	private long mLastCallLogQuery;
	/** Static instance counter */
	private static int sInstanceCount;

	/** (dimmable) main view */
	private View mMainView;

	/** Is this activity/view in foreground? true between onResume and onPause */
	private boolean mIsForeground=false;                


	/**
	 * create main activity from Android
	 *
	 * @param savedInstanceState state from before
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// Several instances can exist at once. onDestroy clears sMainActivity only when the count
		// falls back to zero.
		sInstanceCount++;
		MobileClientApp.sMainActivity = this;
		super.onCreate( savedInstanceState );
		setTheme(AppUtility.getTheme());
	    Utilities.setRequestedOrientation(this);

		mDialingAction = "";
		mAttachments = null;
		mPresenceTimer = null;
		//fake recent QUERY to get few seconds more
		mLastGroupPresenceQuery = System.currentTimeMillis();
		mLastUMSQuery = System.currentTimeMillis();
		mLastCallLogQuery = System.currentTimeMillis();
		mOptionsMenuListenerStack = new Stack<>();

		mBackKeyListenerMap = new HashMap<>();

		setScreenLock();

		Permissions.requestContacts(this, new Permissions.ResultListener() {
			@Override
			public void onPermissionGranted(String[] permissions) {
				// start the background contact import after 30 seconds
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								ContactImportDialog.getInstance().startBackgroundMonitor();
							}
						});
					}
				}, 30000);
			}
		});
		Permissions.requestStorage(this, new Permissions.ResultListener() {
			@Override
			public void onPermissionGranted(String[] permissions) {
				// now that we have permissions, create all directories that are necessary:
				MobileClientApp.getInstance().createApplicationDirectories();
			}
		});

		// enable the outgoing call receiver, if integrated with the Android dialer
		MobileClientApp.setAndroidOutgoingCallReceiver(UserInfo.isIntegratedWithAndroidDialer());
	}

	/**
	 * user sees again the activity <br>
	 * handles pending actions from the starting intent
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		ClientLog.d( LOG_TAG, "onResume()" );
		// A light navigation bar is set only on API 26 and above and only when theme 0 is
		// selected.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && UserInfo.getTheme() == UserInfo.THEME_LIGHT)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR );
		}
		mIsForeground=true;


		// This is only set when the extras carry no "action" and a "parent" key equals "Login",
		// ignoring case. In that case the list update and the network check below are skipped.
		boolean isLoginActivity = false; // when coming from login activity, this is true
		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			Set<String> keys = extras.keySet();
			for( String key : keys )
			{
				if( extras.get( key ) != null )
				{
					ClientLog.i( LOG_TAG, "onResume with key=" + key + " value=" + extras.get( key ).toString() ); 
				}
			}
			String action = extras.getString( "action" );
			if( action == null )
			{
				ClientLog.w( LOG_TAG, "onResume with extras but no action" );
				for( String key : keys )
				{
					Object value = extras.get(key);
					if( value != null )
					{
						ClientLog.i( LOG_TAG, String.format( "bundle value %s %s (%s)", key, value.toString(), value.getClass().getName() ) );
						if( key.equalsIgnoreCase( "parent" ) && value.toString().equalsIgnoreCase( "Login" ) )
						{
							isLoginActivity = true;
						}
					}
					else
					{
						ClientLog.w( LOG_TAG, "bundle key without value: " + key );
					}
				}
			}
			else
			{
				ClientLog.i( LOG_TAG, "onResume setting action to " + action );
				// The "dial-" prefix is 5 characters, so "dial-123" yields "123".
				if( action.startsWith( "dial-" ) )
				{
					mDialingAction = action.substring( 5 );
				}
				mDialingAction = action;
				// Removing the action from the stored intent keeps a later onResume with the same
				// intent from running it again.
				getIntent().removeExtra( "action" );
			}
			mAttachments = extras.getStringArrayList( "attachments" );
			mAttachmentTypes = extras.getStringArrayList( "attachmentTypes" );
		}

		UserInfo.addListener( mUserInfoListener );
		Data.addListener( "MainActivity", mDataListener ); 

		if( mPresenceTimer == null )
		{
			mPresenceTimer = new Timer();
			// The first run comes at once, then every 30000 ms, on the Timer's own thread rather
			// than the UI thread. onPause cancels and clears the timer, because a cancelled Timer
			// cannot be scheduled again.
			mPresenceTimer.scheduleAtFixedRate( new PresenceTimerTask(), 0, 30000 );
		}

		// no list update when coming from the login activity
		if(!isLoginActivity)
		{
			updateListsFromServer();
		}

		LocalNotificationManager.getInstance().onResume();
		OAuth2.getInstance().onResume();

		if( UserInfo.isNetworkAvailable( this ) )
		{
			// An attach is requested only with a network available and when no attach is done or
			// pending.
			if( !MobileClientApp.getAppStateMachine().isAttachedOrPending() )
			{
				ClientLog.w( LOG_TAG, "onResume but not attached" );
				MobileClientApp.getAppStateMachine().sendEvent( AppStateMachine.Event.ATTACH_REQUIRED );
			}
		}

		// Start the VoIP service if not yet initialized
		if( AppUtility.useForegroundService() && !MobileClientServiceDeprecated.isInitialized() && MobileClientApp.getAppStateMachine().isAttached() )
		{
			MobileClientApp.initVoipService();
		}

		if (MobileClientApp.getAppStateMachine().isAttached() && ServerInfo.hasOAuth2()) {


			// The refresh token is compared with the literal "invalid". An empty stored password
			// picks the plain re-authenticate message; otherwise the migration message is shown.
			if (UserInfo.getRefreshToken().equals("invalid")) {
				// Inside the anonymous click listeners "this" is the listener, so the activity is
				// captured here.
				final MainActivity instance = this;
				if (UserInfo.getPassword().isEmpty()) {
					  AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AppUtility.getDialogTheme());
						  // Not cancelable, so the user must either log in through the browser or
						  // sign out.
						  alertDialog.setTitle(R.string.reauthenticate_title)
								  .setMessage(R.string.reauthenticate_message)
								  .setPositiveButton(R.string.login_attach_timeout_action_continue, new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dlg, int which) {
                                          OAuth2.getInstance().browserLogin(instance, UserInfo.getUsername());
                                      }
                                  })
								  .setNeutralButton(R.string.menu_logout, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								 Profile.handleSignOut(instance);
							}
						})
						.setIcon(R.drawable.icon)
						  .setCancelable(false)
						.create()
						.show();
				}
				else { // migration to OAuth2, user has authenticated with user name / password before
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AppUtility.getDialogTheme());
					alertDialog.setTitle(R.string.reauthenticate_title)
							.setMessage(R.string.migration_to_oauth_message)
							.setPositiveButton(R.string.login_attach_timeout_action_continue, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									OAuth2.getInstance().browserLogin(instance, UserInfo.getUsername());
								}
							})
							.setNeutralButton(R.string.menu_logout, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									Profile.handleSignOut(instance);
								}
							})
							.setIcon(R.drawable.icon)
							.setCancelable(false)
							.create()
							.show();
				}
			}
		}

		VoipUtility.onMainActivityInForeground();

		if( !isLoginActivity )
		{
			ClientLog.i( LOG_TAG, "check network status" );
			ConnectionStatusBroadcastReceiver.getInstance().checkState( this );
		}

		// The first-login flag is cleared and persisted on the first resume, so this runs once per
		// login.
		if( UserInfo.isFirstLogin() )
		{
			UserInfo.setIsFirstLogin( false );
			UserInfo.makePersistant();
		}

		// Handle any pending actions (convenience dialing)
		if( mDialingAction.startsWith( "dial-" ) )
		{
			// Cleared before the call is posted, so a repeated onResume cannot place the same call
			// twice. onPause also clears any action that was not yet handled.
			final String number = mDialingAction.substring( 5 );
			mDialingAction = "";
			// wait a little bit, otherwise voip monitor might not be started and call setup fails
			int delay = 0;
			if( Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP
					&& !ModuleManager.getModuleManager().getVoipInterface().isVOIPMonitorStarted() )
			{
				// The call is held back 3000 ms only in VoIP mode while the VoIP monitor is not
				// yet running. Otherwise it is posted with no delay.
				delay = 3000;
			}
			new Handler().postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					ModuleManager.getModuleManager().getDialerInterface().placeCall( number, false );
				}

			}, delay );

		}
	}

	/**
	 * Function that is called when the user control shall be loaded
	 * 
	 * @param listener OnCreateOptionsMenuListener for this class
	 * @param tag String with name of option
	 */
	public void setMainOptionsMenuListener(OnCreateOptionsMenuListener listener, String tag)
	{
		ClientLog.i( LOG_TAG, "setMainOptionsMenuListener for " + tag + ( listener == null ? " null" : " set" ) );
		if( mOptionsMenuListenerStack == null )
		{
			ClientLog.e( LOG_TAG, "setMainOptionsMenuListener3 without stack" );
			return;
		}
		// Any pushed listeners are discarded. Passing null leaves the stack empty, which brings
		// back the default dialer menu.
		mOptionsMenuListenerStack.clear();
		if(listener!=null)
		{
			mOptionsMenuListenerStack.push( listener );
		}
	}

	/**
	 * push Option menu on stack
	 * 
	 * @param listener OnCreateOptionsMenuListener for this class
	 */
	public void pushMainOptionsMenuListener(OnCreateOptionsMenuListener listener, String tag)
	{
		if( mOptionsMenuListenerStack==null )
		{
			ClientLog.e( LOG_TAG, "pushMainOptionsMenuListener without stack" );
			return;
		}
		// Unlike pop, pushing does not invalidate the menu, so the new listener's menu appears on
		// the next menu rebuild.
		mOptionsMenuListenerStack.push(listener);
		ClientLog.i( LOG_TAG, "pushMainOptionsMenuListener: tag=" + tag + " size now " + mOptionsMenuListenerStack.size() );
	}

	/**
	 * pop Option menu from stack
	 * @param listener OnCreateOptionsMenuListener for this class
	 * @param tag String with TAG for this instance
	 */
	public void popMainOptionsMenuListener(OnCreateOptionsMenuListener listener, String tag)
	{
		if( mOptionsMenuListenerStack==null || mOptionsMenuListenerStack.isEmpty() )
		{
			ClientLog.e( LOG_TAG, "popMainOptionsMenuListener on empty stack: tag=" + tag );
			return;
		}
		mOptionsMenuListenerStack.pop();
		ClientLog.i( LOG_TAG, "popMainOptionsMenuListener: tag=" + tag + " size now " + mOptionsMenuListenerStack.size() );

		// ensure that menu inflates
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		ClientLog.i( LOG_TAG, "onCreateOptionsMenu" );
		menu.clear();
		
		// The top listener alone builds the menu. Lower entries are used only after pops.
		if( !mOptionsMenuListenerStack.isEmpty() )
		{
			ClientLog.i( LOG_TAG, "call listener" );
			mOptionsMenuListenerStack.peek().onCreateMainOptionsMenu(menu,getMenuInflater());

		}
		else
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate( R.menu.dialermenu, menu );
			new DeviceMenu( menu, LayoutInflater.from( this ) );
		}
		return true;
	}

	/**
	 * Calls item listener in stack if it exists
	 * 
	 * @param item MenuItem that was selected
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		ClientLog.i( LOG_TAG, "onOptionsItemSelected" );
		if(!mOptionsMenuListenerStack.isEmpty())
		{
			// Whenever the stack is not empty the selection is reported as handled, whatever the
			// listener does with it.
			mOptionsMenuListenerStack.peek().onMainOptionsItemSelected(item);
		}
		else
		{
			return super.onOptionsItemSelected( item );
		}
		return true;
	}

	/** Pause a activity */
	@Override
	protected void onPause()
	{
		super.onPause();
		ClientLog.d( LOG_TAG, "onPause()" );
		mDialingAction = "";
		UserInfo.removeListener( mUserInfoListener );
		Data.removeListener( "MainActivity" );

		if( mPresenceTimer != null )
		{
			mPresenceTimer.cancel();
			mPresenceTimer = null;
		}

		OAuth2.getInstance().onPause();
		mIsForeground=false;
	}

	/** 
	 * activity gets invisible
	 * use onPause instead
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		ClientLog.d( LOG_TAG, "onStop()" );
	}

	/**
	 * activity gets destroyed
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ClientLog.d( LOG_TAG, "onDestroy" );

		Data.writeContactImages();

		VoipUtility.onDestroyMainActivity();

		// Unless the app runs in background, the outgoing call receiver is switched off, and on
		// Grandstream the deskphone light is turned off.
		if( !UserInfo.getRunInBackground() )
		{
			MobileClientApp.setAndroidOutgoingCallReceiver( false );
		}

		if( AppUtility.isGrandstream() && !UserInfo.getRunInBackground() )
		{
			MobileClientApp.getDeskphone().setLight(false);
		}
		// Only the last instance to be destroyed clears the static reference, so an older instance
		// going away does not drop a newer one.
		sInstanceCount--;
		if(sInstanceCount == 0)
		{
			MobileClientApp.sMainActivity = null;
		}

	}

	/** 
	 * check if one of the keys was pressed
	 * 
	 * @param keyCode int from key
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		ClientLog.i( LOG_TAG, "MAWI onKeyDown" );
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			ClientLog.i( LOG_TAG, "MAWI onKeyDown: back" );
			// While an action other than "default" is pending, back opens the call screen and is
			// consumed.
			if( mDialingAction.length() > 0 && !mDialingAction.equals("default") )
			{
				// pending action: show the call screen instead of going back
				ClientLog.i( LOG_TAG, "back key in main activity: consume due to action " + mDialingAction );
				VoipUtility.startCallScreenActivity( getApplicationContext(), Data.getDevices().getCallModeCurrent(), "" );
				return true;
			}
			// HashMap order is undefined, so listeners run in no fixed order. The first one
			// returning true consumes the key, and the rest are not asked.
			for( BackKeyListener listener : mBackKeyListenerMap.values() )
			{
				if( listener.onBackKeyDown() )
				{
					return true;
				}
			}
		}
		return super.onKeyDown( keyCode, event );
	}

	/** 
	 * Handles an Intent which has started this main Activity again
	 */
	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		ClientLog.i( LOG_TAG, "onNewIntent" );
		Bundle extras = intent.getExtras();
		if( extras == null )
		{
			ClientLog.e( LOG_TAG, "onNewIntent called without extras" );
			return;
		}
		Set<String> keys = extras.keySet();
		for( String key : keys )
		{
			if( extras.get( key ) != null )
			{
				ClientLog.i( LOG_TAG, "onNewIntent: key=" + key + " value=" + extras.get( key ).toString() );
			}
		}
		String action = extras.getString( "action" );
		if( action == null )
		{
			ClientLog.e( LOG_TAG, "onNewIntent called without action" );
			return;
		}
		// onNewIntent does not replace the intent seen by getIntent(), so the new action is stored
		// here directly and is handled by the onResume that follows.
		mDialingAction = action;
		intent.removeExtra( "action" );
		ClientLog.i( LOG_TAG, "onNewIntent action=" + mDialingAction );
		mAttachments = extras.getStringArrayList( "attachments" );
		mAttachmentTypes = extras.getStringArrayList( "attachmentTypes" );
	}

	/**
	 * start of a helper activity
	 */
	public void startHelperActivity( int fragmentId )
	{
		startHelperActivity( fragmentId, null, false );
	}

	/**
	 * helper activity stacked on the top of the back stack
	 */
	public void startHelperActivityStackedOnTop( int fragmentId )
	{
		startHelperActivity( fragmentId, null, true );
	}

	/** 
	 * starts a helper activity class to show a new view <br> 
	 * new view may show its own controls including menu items <br>
	 * 
	 * @param fragmentId int with ID of fragment
	 * @param bundle Bundle with additional values to add to intent
	 */
	public void startHelperActivity( int fragmentId, Bundle bundle )
	{
		startHelperActivity( fragmentId, bundle, false );
	}

	/**
	 * helper activity stacked on the top of the back stack<br>
	 *
	 * @param fragmentId int with ID of fragment
	 * @param bundle Bundle with additional values to add to intent
	 */
	public void startHelperActivityStackedOnTop( int fragmentId, Bundle bundle )
	{
		startHelperActivity( fragmentId, bundle, true );
	}

	/** 
	 * starts a helper activity class to show a new view <br> 
	 * new view may show its own controls including menu items <br>
	 *
	 * @param fragmentId int with ID of fragment
	 * @param bundle Bundle with additional values to add to intent
	 * @param keepOnTop if true, start with FLAG_ACTIVITY_NEW_TASK, otherwise with FLAG_ACTIVITY_CLEAR_TOP
	 */
	public void startHelperActivity( int fragmentId, Bundle bundle, boolean keepOnTop )
	{
		ClientLog.i( LOG_TAG, "startHelperActivity " + fragmentId );
		Intent intent = new Intent( this, HelperActivity.class );
		if( bundle != null )
		{
			intent.putExtras( bundle );
		}
		// Put after the caller's bundle, so it overrides any "fragment" entry in that bundle.
		intent.putExtra( "fragment", fragmentId );
		// keepOnTop starts the helper with FLAG_ACTIVITY_NEW_TASK; otherwise
		// FLAG_ACTIVITY_CLEAR_TOP is used.
		if( keepOnTop == true )
		{
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		}
		else
		{
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		}
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * add/register a key listener
	 *
	 * @param tag String with a given Tag
	 * @param listener instance of a BackKeyListener
	 */
	public void registerBackKeyListener( String tag, BackKeyListener listener )
	{
		// A second registration under the same tag replaces the first listener.
		mBackKeyListenerMap.put( tag, listener );
	}

	/**
	 * remove a key listener
	 *
	 * @param tag String with a given Tag
	 */
	public void unregisterBackKeyListener( String tag )
	{
		if( mBackKeyListenerMap.containsKey( tag ))
		{
			mBackKeyListenerMap.remove( tag );
		}
	}


	/**
	 * Get Attachments
	 */
	public ArrayList<String> getAttachments()
	{
		return mAttachments;
	}

	/**
	 * Get Attachments Types
	 */
	public ArrayList<String> getAttachmentTypes()
	{
		return mAttachmentTypes;
	}


	/**
	 * Get dialing action
	 */
	public String getDialingAction()
	{
		return mDialingAction;
	}

	/**
	 * reset dialing action
	 */
	public void resetDialingAction()
	{
		ClientLog.i(LOG_TAG, "resetDialingAction");
		mDialingAction = "";
	}


	/**
	 * Set the TopActivityLayout
	 * Note: only the main view is markable
	 *
	 * @param topActivityLayout View of activity layout
	 */
	public void setMainView( View topActivityLayout )
	{
		mMainView = topActivityLayout;
	}
	
	/**
	 * Indicates whether the MainActivity is in foreground or background.
	 * @ true: activity is visible
	 */
	public boolean isInForeground()
	{
		return mIsForeground;
	}


	/**
	 * Indicates whether the MainActivity is in foreground or background.
	 * @ true: activity is in background
	 */
	public boolean isInBackground()
	{
		ClientLog.i( LOG_TAG, "MAWI: isInBackground?" + !mIsForeground );
		return !mIsForeground;
	}

	/**
	 * dim main view (reduce brightness)
	 *
	 * @param layout View to dim
	 */
	protected void dimView( final View layout )
	{
		Integer startColor = 0;
		Integer endColor = ContextCompat.getColor( this, R.color.homescreen_transparent );

		// ArgbEvaluator interpolates each ARGB channel. It starts from 0, which is fully
		// transparent, and ends at the homescreen_transparent color, with the animator's default
		// duration.
		ValueAnimator animator = ValueAnimator.ofObject( new ArgbEvaluator(),startColor, endColor);
		animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate( ValueAnimator animation ) {
				layout.setBackgroundColor(( Integer ) animation.getAnimatedValue());
			}
		});

		animator.start();
	}

	/**
	 * undim view (restore brightness of background)
	 *
	 * @param layout View to undim
	 */
	protected void undimView(final View layout)
	{
		Integer startColor = ContextCompat.getColor( this, R.color.homescreen_transparent );
		Integer endColor = 0;

		ValueAnimator animator = ValueAnimator.ofObject( new ArgbEvaluator(),startColor, endColor);
		animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate( ValueAnimator animation ) {
				layout.setBackgroundColor(( Integer ) animation.getAnimatedValue());
			}
		});

		animator.start();
	}

	/** 
	 * Set Screen lock, so no screen savers are activated
	 */
	public void setScreenLock()
	{
		// The flag is both added and cleared, so calling this again after the setting changes
		// applies the new value.
		if( UserInfo.isScreenLockDisabled() )
		{
			ClientLog.v( LOG_TAG, "setScreenLock: keep screen always on" );
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		}
		else
		{
			ClientLog.v( LOG_TAG, "setScreenLock: use system settings" );
			getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		}
	}

	/**
	 * close this activity outside via activity helper
	 */
	public void closeActivity(boolean showTransition)
	{
		finish();
		if(showTransition)
		{
			overridePendingTransition( R.anim.fade_in, R.anim.zoom_out );
		}
	}

	public void dimMainView()
	{
		ClientLog.d( LOG_TAG, "dimMainView" );
		if( mMainView == null )
		{
			ClientLog.e(  LOG_TAG, "dimMainView: no main view layout" );
			return;
		}
		dimView( mMainView );
	}

	public void undimMainView()
	{
		ClientLog.d( LOG_TAG, "undimMainView" );
		if( mMainView == null )
		{
			ClientLog.e(  LOG_TAG, "undimMainView: no main view layout" );
			return;
		}
		undimView( mMainView );
	}

	/**
	 * quit app
	 *
	 * @Note if the VoIP monitor is running, the user has to confirm first.
	 */
	public void handlePowerOff( final GenericListener listener )
	{
		final VoipInterface voip = ModuleManager.getModuleManager().getVoipInterface();
		if(voip.isVOIPMonitorStarted())
		{
			// No dialog is shown for a finishing activity, so in that case handlePowerOff does
			// nothing while the VoIP monitor runs.
			if(!isFinishing())
			{
				new AlertDialog.Builder( this, AppUtility.getDialogTheme() )
						.setTitle( getString( R.string.exit_title ) )
						.setMessage( getString( R.string.exit_message ) )
						.setPositiveButton( getString( R.string.alert_yes ), new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int id )
							{
								dialog.dismiss();
								// On confirm, the monitor is stopped before the listener runs and
								// before the app quits.
								voip.stopVoipMonitor();
								if( listener != null )
								{
									listener.invoke();
								}
								quit();
							}
						})
						.setNegativeButton( getString( R.string.cancel ), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						})
						.setIcon( R.drawable.icon )
						.create()
						.show();
			}
		}
		else
		{
			// Without a running VoIP monitor, the app quits at once with no prompt. The listener
			// still runs first.
			if( listener != null )
			{
				listener.invoke();
			}
			quit();
		}
	}

	/**
	 * delete pushtoken and quit programm
	 */
	private void quit()
	{
		// delete only, if pal service is available
		if(MobileClientApp.sPalService != null)
		{
			// Push tokens are deleted only when the pal service exists. The quit itself always
			// happens after 500 ms.
			MobileClientApp.sPalService.palDeletePushTokensOnQuit();
		}
		// quit after 500ms
		new Handler().postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				closeActivity(true);
				try{ Thread.sleep( 500 ); }catch( InterruptedException e ) { e.printStackTrace(); }
				MobileClientApp.quit();
			}
		}, 500 );
	}

	/**
	 * Show UserInfo changes on top layer
	 */
	private class LocalUserInfoListener extends UserInfo.UserInfoListener
	{
		@Override
		public void onMakePersistant()
		{
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
				}
			} );
		}
	}


	private final LocalUserInfoListener mUserInfoListener = new LocalUserInfoListener();
	private final GenericDataListener mDataListener = new UserPresenceDataListener();

	/**
	 * Share presence changes on top layer
	 */
	private class UserPresenceDataListener extends GenericDataListener implements DataListener
	{
		@Override
		public void onOwnPresenceChange()
		{
			updateChatsBadge();
		}

		@Override
		public void onChatsChange()
		{
			updateChatsBadge();
		}

		/**
		 * Update voicemail and missed call counter after every retrieve
		 */
		@Override
		public void onCallLogsSeenChange()
		{
			updateCallLogsBadge();
		}

		/**
		 * Update voicemail and missed call counter after call log change
		 */
		@Override
		public void onCallLogsChange()
		{
			updateCallLogsBadge();
		}

		/**
		 * Update voicemail and missed call counter
		 */
		@Override
		public void onUmsChange()
		{
			updateCallLogsBadge();
		}

		@Override
		public void onChatChange(Chat chat)
		{
		}
	}

	/**
	 * timer queries pal server cyclically while the activity is in foreground
	 */
	private class PresenceTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			ClientLog.d( LOG_TAG, "presence timer run" );
			// While attached only in quick mode, this tick only asks for a re-attach and skips all
			// server queries.
			if( MobileClientApp.getAppStateMachine().isAttachedQuick() )
			{
				ClientLog.i( LOG_TAG, "in quick attach state, require re-attach" );
				AttachHelper.getInstance().doReattach();
				return;
			}
			if( !AppUtility.canSendPalRequests() )
				return;

			if( ServerInfo.isServerFeatureAvailable( "RICH_PRESENCE" ) )
			{
				ClientLog.v( LOG_TAG, "presence timer query presence" );
				MobileClientApp.sPalService.palQueryOwnPresence( new PalServiceListener() );
			}
			updateListsFromServer();
		}

	}

	/**
	 * query call logs, address book (only if changed), UMS (every 30 min on Apps, every 10 min on Desktop Apps), group presence, Upload push token
	 */
	private void updateListsFromServer()
	{
		ClientLog.d( LOG_TAG, "updateListsFromServer" );
		if( AppUtility.canSendPalRequests() )
		{
			long currentTimestamp = System.currentTimeMillis();
			long timeoutUMS;

			if( AppUtility.isDeskphone() )
			{
				timeoutUMS = 600000; // 10 minutes
			}
			else
			{
				timeoutUMS = 1800000; // 30 minutes
			}

			// The timer fires every 30000 ms, so with a 120000 ms (2 min) gap call logs are
			// queried on roughly every fifth tick. The comparison is strict, so exactly 2 min
			// later is not yet due.
			if( currentTimestamp > mLastCallLogQuery + 120000 )
			{
				queryCallLogs();
			}

			// Query these events only every n minutes
			if( currentTimestamp > mLastUMSQuery + timeoutUMS )
			{
				ClientLog.d( LOG_TAG, "updateListsFromServer: query address book changes" );
				MobileClientApp.sPalService.palGetAddressBook( ServerInfo.getContactsModifiedOn(), new PalServiceListener() );
				if( ServerInfo.isServerFeatureAvailable( "VOICE_MAIL" ) || ServerInfo.isServerFeatureAvailable( "FAX_MAIL" ) || ServerInfo.isServerFeatureAvailable( "VOICE_RECORDING" ) )
				{
					ClientLog.d( LOG_TAG, "onResume: query UMS. mLastUMSQuery=" + mLastUMSQuery );
					MobileClientApp.sPalService.palQueryUms( new PalServiceListener() );
				}
				mLastUMSQuery = currentTimestamp;
			}
			if( ServerInfo.isServerFeatureAvailable( "RICH_PRESENCE" ) )
			{
				// once a day
				if( currentTimestamp > mLastGroupPresenceQuery + 86400000L )
				{
					ClientLog.d( LOG_TAG, "onResume: query group presence. mLastGroupPresenceQuery=" + mLastGroupPresenceQuery );
					MobileClientApp.sPalService.palQueryGroupPresence( new PalServiceListener() );
					mLastGroupPresenceQuery = currentTimestamp;
				}
			}
			// every 72 hours
			if( ServerInfo.hasPushServer() && currentTimestamp > UserInfo.getLastPushTokenUpload() + 259200000L )
			{
				ClientLog.d( LOG_TAG, "onResume: update push token after 72 hours " + currentTimestamp + " vs " + UserInfo.getLastPushTokenUpload() );
				AppUtility.getAndUploadPushToken();
			}
		}
	}

	/**
	 * Query call logs from server
	 */
	public void queryCallLogs()
	{
		final long currentTimestamp = System.currentTimeMillis();
		long lastTimestamp = ServerInfo.getNewestCallLog();
		ClientLog.d( LOG_TAG, String.format( "queryCallLogs: query call logs. mLastCallLogQuery=%d lastTimestamp=%d", mLastCallLogQuery, lastTimestamp ) );
		MobileClientApp.sPalService.palQueryCallLogs(
				ServerInfo.getNewestCallLog(), 
				new PalServiceListener()
				{
					// Snapshot of the newest local call-log timestamp, taken when this listener is
					// built, so before the request is sent. After the response is merged it is
					// compared with the new value, and any difference means new entries arrived.
					long newestTimestamp = Data.getCallLogs().newestTimestamp();
					@Override
					public void onQueryCallLogsResponse( ResponseDataList response, long lastTimestamp )
					{
						super.onQueryCallLogsResponse( response, lastTimestamp );
						ClientLog.d( LOG_TAG, String.format( "queryCallLogs: query call logs done: %d vs %d", newestTimestamp, Data.getCallLogs().newestTimestamp() ) );
						// A change in the newest call log also triggers a UMS query and resets
						// mLastUMSQuery, so the periodic UMS check in updateListsFromServer starts
						// its timeout over from this query.
						if( newestTimestamp != Data.getCallLogs().newestTimestamp() )
						{
							if( ServerInfo.isServerFeatureAvailable( "VOICE_MAIL" ) || ServerInfo.isServerFeatureAvailable( "FAX_MAIL" ) || ServerInfo.isServerFeatureAvailable( "VOICE_RECORDING" ) )
							{
								ClientLog.d( LOG_TAG, "queryCallLogs: query UMS because of call log change. mLastUMSQuery=" + mLastUMSQuery );
								MobileClientApp.sPalService.palQueryUms( new PalServiceListener() );
								// Uses the time the call-log query was sent, not the time the
								// response arrived.
								mLastUMSQuery = currentTimestamp;
							}
						}
					}
				}
		);
		// Set when the request is sent, not on response, so a slow or failed response still holds
		// off the next query for 120000 ms.
		mLastCallLogQuery = currentTimestamp;
	}

	private void updateCallLogsBadge()
	{
		int unseen = Data.getCallLogs().getUnseenCount();
		// ACD unseen counts are added only when both the server and the user have ACD call logs.
		if( ServerInfo.hasAcdCallLogs() && UserInfo.hasAcdCallLogs() )
		{
			unseen += Data.getCallLogsAcd().getUnseenCount();
		}
		final int unseenCount = unseen;
		// The count is read on the calling thread and the badge is set on the UI thread, so this
		// may be called from any thread.
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				setBadge( 9, unseenCount ); // call tab
			}
		} );
	}

	private void updateChatsBadge()
	{
		final int unread = Data.getChats().getUnreadMessages();
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				setBadge( 16, unread ); // chat tab
			}
		} );
	}

	/** Set a badge counter on a tab */
	public abstract void setBadge( int tabId, int badge );

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		ClientLog.i(LOG_TAG, "onRequestPermissionsResult: code=" + requestCode + " length=" + permissions.length );

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		for( int i = 0; i < permissions.length; i++)
		{
			ClientLog.i( LOG_TAG, "onRequestPermissionsResult: permission=" + permissions[i] + " result=" + grantResults[i] );
		}

		Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					ClientLog.i( LOG_TAG, "onRequestPermissionResult: Granted!" );
				}
				else
				{
					// permission denied, close the activity
					ClientLog.e(LOG_TAG, "onRequestPermissionResult: Denied!" );
					finish();
				}
				return;
			}

		}
	}

}
