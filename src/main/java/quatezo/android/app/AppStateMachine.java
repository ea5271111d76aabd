/*
 * Drives the app's life cycle through State values in response to Event values. sendEvent hands
 * each event to one handler. state and attachResult are data-binding properties, and their setters
 * notify observers through the generated BR ids. mPendingState holds the target of a transition in
 * progress: doInit sets it to INITIALIZED, doAttach to ATTACHED, and setAppState makes it match
 * the settled state, so repeated attach requests are ignored while one runs. An attach goes from
 * ATTACH_REQUIRED through doAttach's OAuth host check and optional token refresh to _doAttach,
 * whose AttachHelper result code is turned back into an event. isAttached and isConnected are
 * tracked apart from the state and are updated by the attach and network events.
 */
package quatezo.android.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import quatezo.android.app.white_label.BR;
import quatezo.android.auth.OAuth2;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.service.PalService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.settings.SettingsView;

/**
 *          MobileClient app state machine
 *
 * controls the state transitions involved in the life cycle of the data used by the app
 */

public class AppStateMachine extends BaseObservable
{
	private final static String LOG_TAG = AppStateMachine.class.getSimpleName();

	private State	state = State.NONE;
	/**
	 * Result codes used by _doAttach: 0 means success, 1 to 9 mean failure, and 100 means a quick
	 * attach.
	 */
	private int attachResult = 0; /// set in callback of doAttach()
	private State mPendingState = State.NONE; /// target of a state change in progress, otherwise the current state
	private boolean isConnected = true;
	private boolean isAttached = false;	// attached flag decoupled from state for convenience

	protected AppStateMachine()
	{}

	public void sendEvent(Event event)
	{
		// Handlers run on the caller's thread and may call sendEvent again. For example, LOGOUT
		// sends LOGIN_REQUIRED, so the whole chain finishes before this call returns.
		ClientLog.i(LOG_TAG, "sendEvent event="+event+", state="+getState()+" pending="+mPendingState);
		switch(event)
		{
		case APP_STARTED		: handleAppStarted(); break;
		case LOGIN_REQUIRED		: handleLoginRequired(); break;
		case ATTACH_REQUIRED	: handleAttachRequired(); break;
		case ATTACH_EARLY_DONE	: handleAttachEarlyDone(); break;
		case ATTACH_QUICK_DONE	: handleAttachQuickDone(); break;
		case ATTACH_DONE 		: handleAttachDone(); break;
		case ATTACH_FAILED		: handleAttachFailed(); break;
		case NETWORK_CONNECTED	: handleNetworkConnected(); break;
		case NETWORK_DISCONNECTED :	handleNetworkDisconnected(); break;
		case LOGOUT				: handleLogout(); break;
		default :
			ClientLog.e(LOG_TAG, "sendEvent: unknown event "+event);
		}
	}

	@Bindable
	public State getState()
	{
		return state;
	}

	@Bindable
	public int getAttachResult()
	{
		return attachResult;
	}

	public void setAttachResult(int val)
	{
		attachResult = val;
		// BR.attachResult comes from the @Bindable getter, so bound views refresh when this is
		// set.
		notifyPropertyChanged(BR.attachResult);
	}

	private void	setState(State newState)
	{
		state = newState;
		notifyPropertyChanged(BR.state);
	}

	private void handleAppStarted()
	{
		ClientLog.i(LOG_TAG, "handleAppStarted");
		// APP_STARTED is accepted only in NONE, so initialization runs once; later deliveries are
		// logged and ignored.
		if(getState() != State.NONE)
		{
			ClientLog.e(LOG_TAG, "APP_STARTED not valid in state "+getState());
			return;
		}
		doInit();
	}

	private void handleLoginRequired()
	{
		ClientLog.i(LOG_TAG, "handleLoginRequired");
		if(getState() == State.NONE)
		{
			ClientLog.e(LOG_TAG, "LOGIN_REQUIRED not valid in state "+getState());
			return;
		}
		setAppState(State.WAITING_FOR_LOGIN);
	}

	/**
	 * Starts attach if state allows it and credentials are available.
	 */
	private void	handleAttachRequired()
	{
		ClientLog.i(LOG_TAG, "handleAttachRequired state="+getState().toString()+
						" pendingState="+mPendingState.toString());
		if(getState() == State.NONE)
		{
			ClientLog.e(LOG_TAG, "ATTACH_REQUIRED not valid in state "+getState());
			return;
		}

		// Without credentials nothing changes, and the state stays as it was, for example
		// WAITING_FOR_LOGIN.
		if(!UserInfo.canAttach())
		{
			ClientLog.e(LOG_TAG, "ATTACH_REQUIRED without credentuals");
			return;	// can not start attach
		}

		// doAttach repeats this check; here it only decides which log line is written.
		if (mPendingState != State.ATTACHED){
			doAttach(); // change the state to ATTACHED
		} else{
			ClientLog.i(LOG_TAG, "handleAttachRequired: pending");
			return;
		}

	}

	private void handleAttachEarlyDone()
	{
		ClientLog.i(LOG_TAG, "handleAttachEarlyDone");
		// An unexpected state is only logged: the flag, the VoIP init and the transition to
		// ATTACHED_EARLY all still happen.
		isAttached = true;

		if (getState() != State.INITIALIZED && getState() != State.OFFLINE_MODE && getState() != State.ATTACHED_QUICK)
		{
			ClientLog.e(LOG_TAG, "ATTACH_EARLY_DONE not valid in state "+getState());
		}
		MobileClientApp.initVoipService();

		setAppState(State.ATTACHED_EARLY);
	}

	/**
	 * handle transition to next state if attach is done.
	 */
	private void handleAttachQuickDone(){
		ClientLog.i(LOG_TAG, "handleAttachQuickDone");
		isAttached = true;

		if (getState() == State.NONE)
		{
			ClientLog.e(LOG_TAG, "ATTACH_DONE not valid in state "+getState());
			return;
		}
		// initVoipService is called again on each early, quick or full attach event.
		MobileClientApp.initVoipService();

		setAppState(State.ATTACHED_QUICK);
	}

	/**
	 * handle transition to next state if attach is done.
	 */
	private void	handleAttachDone()
	{
		ClientLog.i(LOG_TAG, "handleAttachDone");
		isAttached = true;

		if (getState() == State.NONE)
		{
			ClientLog.e(LOG_TAG, "ATTACH_DONE not valid in state "+getState());
			return;
		}
		MobileClientApp.initVoipService();

		setAppState(State.ATTACHED);
		updateNetworkConnectivity();	// sync network status again now that attach is done

	}

	private void	handleAttachFailed()
	{
		ClientLog.i(LOG_TAG, "handleAttachFailed");
		// A failed attach goes back to INITIALIZED. Because setAppState also resets mPendingState,
		// a later ATTACH_REQUIRED can start a new attempt.
		isAttached = false;

		if(getState() == State.NONE)
		{
			ClientLog.e(LOG_TAG, "ATTACH_FAILED not valid in state "+getState());
			return;
		}
		setAppState(State.INITIALIZED);
	}

	private void	handleNetworkConnected()
	{
		ClientLog.i(LOG_TAG, "handleNetworkConnected");
		isConnected = true;

		// While an attach is running, or in the quick state, only the flag is updated.
		// handleAttachDone later calls updateNetworkConnectivity, so the new value takes effect
		// then.
		if(isAttachPending() || getState() == State.ATTACHED_QUICK)
		{
			ClientLog.i(LOG_TAG, "handleNetworkConnected: attach pending or quick");
			return;
		}

		// if offline due to network issues, try to recover. Attempt to login, if required.
		if(getState() == State.OFFLINE_MODE || getState() == State.INITIALIZED)
		{
			if(!UserInfo.canAttach()) // show login page
			{
				sendEvent(Event.LOGIN_REQUIRED);
				return;
			}
			else if(isAttached() == false)
			{
				sendEvent(Event.ATTACH_REQUIRED);
				return;
			}
		}

		// Example: in OFFLINE_MODE with credentials and isAttached still true, both checks above
		// fall through. The module gets ONLINE, and ATTACH_DONE moves the state back to ATTACHED.
		updateNetworkConnectivity();
		if(isAttached())
			sendEvent(Event.ATTACH_DONE);
	}

    private void	handleNetworkDisconnected()
    {
		ClientLog.i(LOG_TAG, "handleNetworkDisconnected");
		isConnected = false;
		updateNetworkConnectivity();

		// When not attached, the state is left unchanged; only the connectivity flag is pushed.
		if(isAttached())
		{
			setAppState(State.OFFLINE_MODE);
		}
    }

    private void	handleLogout()
	{
		ClientLog.i(LOG_TAG, "handleLogout");
		// The detach request is sent before the flag is cleared. LOGIN_REQUIRED then moves the
		// state to WAITING_FOR_LOGIN.
		MobileClientApp.sPalService.palDetach(new PalServiceListener());
		isAttached = false;

		sendEvent(Event.LOGIN_REQUIRED);
	}

    // Actually do the data and UI initialization for offline mode.
	private void	doInit()
	{
	    mPendingState = State.INITIALIZED; // used to block state change, if transition is already pending
		ClientLog.i(LOG_TAG, "doInit start");

		ModuleManager.getModuleManager().getAppInterface().copyAssets();

		ClientLog.i(LOG_TAG, "doInit 2");
		Permissions.logPermissions();
		ClientLog.i(LOG_TAG, "doInit 3");

		// The stored address book is read before the local contacts and before the presence entry
		// for the current user is added.
		Data.getAddressBook().read();

		ClientLog.i(LOG_TAG, "doInit 6");
		if(Permissions.canReadContacts())
			Data.getAddressBook().readLocal();	// only if permission granted
		ClientLog.i(LOG_TAG, "doInit 7");
		Data.readCallLogsAsync(SettingsView.getShowLocalCallHistoryStatus());
		Data.getUmsMessages().read();
		Data.readContactImages();
		Data.readRichPresenceStates();
		Data.readContactGroups();
		Data.getCallQueues().read();
		Data.readCodecs();

		ClientLog.i(LOG_TAG, "doInit 8");

		PresenceInfo presenceInfo = new PresenceInfo();
		presenceInfo.setUserId(UserInfo.getUserId());
		presenceInfo.setActivity(UserInfo.getPresenceState());
		presenceInfo.setNote(UserInfo.getPresenceNote());
		Data.getPresence().addPresenceUser(presenceInfo);
		ClientLog.i(LOG_TAG, "doInit 9");
		Data.readFeatures();
		ClientLog.i(LOG_TAG, "doInit 10");
		MobileClientApp.registerLocalContentObservers();
		ClientLog.i(LOG_TAG, "doInit 13");

		MobileClientApp.getServiceManager().startService(PalService.class);
		ClientLog.i(LOG_TAG, "doInit 14");

		MobileClientApp.getInstance().startNetworkSchedulerService();

		// reset the previous call state to default
		DialerUtility.getInstance().setPreviousCallStateToDefault();
		ClientLog.i(LOG_TAG, "doInit 15");

		// INITIALIZED is set after the synchronous reads and service starts but before the
		// background reads below finish, so observers can't rely on that later data being loaded
		// yet.
		setAppState(AppStateMachine.State.INITIALIZED);

		ActivityManager activityManager = (ActivityManager)MobileClientApp.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
		if ( activityManager != null )
            ClientLog.i(LOG_TAG, "memory limits: large="+activityManager.getLargeMemoryClass()+
								 " MB, normal="+activityManager.getMemoryClass()+ " MB");

		ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
		singleThreadExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The worker thread gets a Looper so that code in these reads that needs one on
				// its thread can run there.
				Looper.prepare();
				Data.readAnnouncements();
				Data.readMyNumberList();
				Data.readSpeeddialList();
				Data.readDashboardList();
				Data.readMeetings();
			}
		});
	}

	private void	updateNetworkConnectivity()
	{
		ClientLog.i(LOG_TAG, "updateNetworkConnectivity");
		// The VoIP module gets the network status on every call. The feature panel changes mode
		// only while the main activity exists.
		ModuleManager.getModuleManager().getVoipInterface().setNetworkStatus(isConnected);

		if(MobileClientApp.sMainActivity != null)
		{
			ModuleManager.getModuleManager().getFeatureInterface().FeaturePanelchandeModeTo(
					isConnected() ? "ONLINE" : "OFFLINE");
		}
	}

	private void doAttach()
	{
		ClientLog.i(LOG_TAG, "doAttach state="+state+" pending="+mPendingState);
		// This guard stops a second OAuth host check and attach from starting while one is in
		// flight.
		if(mPendingState == State.ATTACHED)
		{
			ClientLog.i(LOG_TAG, "attach pending");
			return;
		}
		mPendingState = State.ATTACHED;

		OAuth2.getInstance().checkHost(ServerInfo.getServerHostname(), UserInfo.getUsername(),
										new OAuth2.OAUth2CheckHostResponse()
		{
			@Override
			public void onSuccess(boolean oauthEnabled)
			{
				if(oauthEnabled == true)
				{
					ClientLog.i(LOG_TAG, "doAttach oauth=true");
					if(UserInfo.getAccessToken().isEmpty())
					{
						ClientLog.i(LOG_TAG, "new token required");
						// _doAttach runs after the refresh whether or not it succeeded; the attach
						// itself then reports any failure through its result code.
						OAuth2.getInstance().refreshToken(new OAuth2.OAuth2Response()
						{
							@Override
							public void onComplete(boolean result)
							{
								_doAttach();
							}
						});
					} else			// token available
						_doAttach();
				} else
				{
					ClientLog.i(LOG_TAG, "doAttach oauth=false");
					_doAttach();
				}
			}
		});
	}

	private void _doAttach()
	{
		AttachHelper.getInstance().doAttach(new AttachHelperListener()	// the callback for doAttach()
		{
			@Override
			public void onAttachComplete(int errorCode)
			{
				ClientLog.i(LOG_TAG, "onAttachComplete result="+errorCode);
				// result codes as reported by AttachHelper
				switch(errorCode)
				{
				// Any code not listed here sends no event, but it is still stored in attachResult
				// below.
				case 0 : // attached successfully
					sendEvent(Event.ATTACH_DONE);
					break;
				case 1 :
				case 2 :
				case 3 :
				case 4 : case 5 : case 6 : case 7 : case 8 : case 9 :
					sendEvent(Event.ATTACH_FAILED);
					break;
				case 100 :
					sendEvent(Event.ATTACH_QUICK_DONE);
					break;
				default :
				}
				// The panel mode reads state after the event above has been handled. After
				// ATTACH_FAILED the state is INITIALIZED, giving "OFFLINE"; after code 0 it is
				// ATTACHED, giving "ONLINE".
				if (MobileClientApp.sMainActivity!= null )
				{
					MobileClientApp.sMainActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							ModuleManager.getModuleManager().getFeatureInterface().FeaturePanelchandeModeTo(
									 state == State.INITIALIZED ? "OFFLINE" : "ONLINE");
						}
					});
				}

				// attachResult is set last, so observers of it see the state transition already
				// applied.
				setAttachResult(errorCode);
			}
		});
	}

	/**
	 * changes to a new state
	 *
	 * @param newState the new state
	 */
	private void	setAppState(State newState)
	{
		ClientLog.i(LOG_TAG, "setAppState: "+newState);
		// Setting the pending state equal to the new state clears the marker of any transition in
		// progress.
		mPendingState = newState;
		setState(newState);
	}

	/**
	 * Function to change the app-State in 1 step. Use only if there no state-change required to get to the state passed as parameter
	 *
	 * @param newState the new state
	 */
	private void	changeAppStateTo(State newState)
	{
		ClientLog.i(LOG_TAG, "changeAppStateTo "+newState+", current="+state+" pending="+mPendingState);

		// A request matching the pending target is dropped, so a transition already under way
		// isn't started twice.
		if(newState == mPendingState)
		{
			ClientLog.i(LOG_TAG, "state change pending");
			return;
		}

		switch(newState) {

            case NONE:
                ClientLog.e(LOG_TAG, "can't change to state NONE");
                break;

            case INITIALIZED:
                // Initialization is allowed only from NONE and runs doInit on its own worker
                // thread with a prepared Looper.
                if (state != State.NONE)
                    ClientLog.e(LOG_TAG, "can't change from " + state + " to " + newState);
                else {
                    ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                    singleThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            doInit();
                        }
                    });
                }
                break;

            case ATTACHED:
                // Allowed once initialization has finished or is in progress. The thread polls
                // every 50 ms until state becomes INITIALIZED, then starts doAttach.
                if(state != State.INITIALIZED && mPendingState != State.INITIALIZED) {
                    ClientLog.e(LOG_TAG, "can't change from " + state + " to " + newState);
                } else {
                    // wait for initialization in a separate thread, then attach
                    new Thread("doAttach") {
                        @Override
                        public void run () {
                            ClientLog.i(LOG_TAG, "doAttach thread");
                            while(state != AppStateMachine.State.INITIALIZED)
                            {
                                ClientLog.i(LOG_TAG, "doAttach initialize pending");
                                try
                                {
                                    sleep(50);
                                } catch (InterruptedException e)
                                { ClientLog.e(LOG_TAG, "doAttach thread sleep interrupted"); }
                            }
                            if(state == AppStateMachine.State.INITIALIZED)
                            {
                                ClientLog.i(LOG_TAG, "doAttach thread: do it");
                                doAttach();
                            }
                            else
                                ClientLog.e(LOG_TAG, "waited for initialize -> failure");
                            ClientLog.i(LOG_TAG, "doAttach thread: finish");
                        }
                    }.start();
                }
                break;
            default:
                ClientLog.e(LOG_TAG, "changeAppStateTo: unknown state "+newState);
		}
	}

	public boolean isAttachedOrPending()
	{
		return isAttached() || isAttachPending();
	}

	// returns true, if attaching in progress
	public boolean isAttachPending()
	{
		// Example: right after doAttach, mPendingState is ATTACHED and isAttached is false, so
		// this returns true. Once an attach-done handler sets isAttached, it returns false.
		return !isAttached() && (mPendingState == State.ATTACHED_EARLY ||
								 mPendingState == State.ATTACHED);
	}

	public boolean	isAttachedQuick()
	{
		return state == State.ATTACHED_QUICK;
	}

	public boolean isAttached()
	{
		return isAttached;
	}

	private boolean isConnected()
	{
		return isConnected;
	}

	public enum State
	{
		NONE,			/// initial state, before app-start
		INITIALIZED,	/// init done, ready for login
		WAITING_FOR_LOGIN, /// app diplays login, not ready for attach
		OFFLINE_MODE,	/// login done, attach not yet started or failed
		ATTACHED_EARLY,	/// attach for voip is completed, full functionality not available yet
		ATTACHED_QUICK,	/// app attach is completed, full functionality not available yet
		ATTACHED	};	/// full feature attach completed

	public enum Event
	{
		APP_STARTED,
		LOGIN_REQUIRED,
		ATTACH_REQUIRED,
		ATTACH_EARLY_DONE, /// attach complete for voip
		ATTACH_QUICK_DONE, /// quick attach completed, full functionality not yet available
		ATTACH_DONE,	/// attach completed
		ATTACH_FAILED,
		NETWORK_CONNECTED,
		NETWORK_DISCONNECTED,
		LOGOUT			};

}
