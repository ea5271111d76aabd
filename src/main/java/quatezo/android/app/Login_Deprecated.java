/*
 * Shows a sign-in form, pre-filled from UserInfo and ServerInfo, and turns a submit into a stored
 * account plus an ATTACH_REQUIRED event sent to the app state machine. The result comes back
 * through a property callback, which is registered only between onResume and onPause. On success,
 * the phone or tablet home screen is started no sooner than 500 ms after onCreate. On failure, the
 * form is reset with a toast or alert. When an OEM server URI is configured, the server field is
 * hidden; a swipe sequence relaunches the screen with that field shown. The progress dialog is
 * shared by doLogin, the attach callback, onStop and onDestroy, and whichever of them finds it
 * showing dismisses it.
 */
package quatezo.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.Observable;

import quatezo.android.app.necxtcom.R;
import quatezo.android.app.white_label.BR;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.Utilities;

public class Login_Deprecated extends Activity {

    /**
     * Tag passed to every ClientLog call in this activity.
     */
    private static final String LOG_TAG = "LOGIN";

    private ProgressDialog progressDialog = null;
    private AlertDialog timeoutAlert = null; // displayed on attach timeout
    /**
     * Loaded from string resources in onCreate; an empty value means no fixed server, so the
     * layout that includes the server field is used.
     */
    private String oemServerUri = "";
    /**
     * When non-empty, a forgot-password link pointing to this URI is shown.
     */
    private String oemPasswordResetUri = "";
    /**
     * When non-empty, a new-user link pointing to this URL is shown.
     */
    private String oemNewUserUrl = "";


    private AppInterface mIApp = null;

    /**
     * False from onPause until the next onResume; the attach callback reads it to decide between
     * starting home and just finishing.
     */
    private boolean mIsVisible = true;
    /**
     * Reference point for the minimum 500 ms between creation and the home screen start, enforced
     * in startHomeActivityDelayed.
     */
    private Long mCreatedTimestamp;
    /**
     * Non-null only while a delayed home start is pending; startHomeActivityDelayed uses this to
     * refuse a second schedule.
     */
    private Handler mDelayedHandler = null;
    private Runnable mStartHomeActivityRunnable = null;
    /**
     * Recreated in each onResume and dropped in each onPause, so attach results are only received
     * while the activity is resumed.
     */
    private Observable.OnPropertyChangedCallback mAttachListener;

    /**
     * Never null after onCreate, because a missing extras bundle is replaced by an empty one.
     */
    Bundle bundle = null;

    Toast loginToast = null;
    /**
     * Counts taps on the version label inside one timer window; reaching 3 opens HelperActivity.
     */
    int tapCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "Login onCreate");

        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, so the inflated layout picks it up.
        setTheme(AppUtility.getTheme());

        // cache creation timestamp for start home activity delayed
        mCreatedTimestamp = System.currentTimeMillis();

        loginToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

        oemServerUri = getString(R.string.oem_server_uri);
        oemPasswordResetUri = getString(R.string.oem_password_reset_uri);
        oemNewUserUrl = getString(R.string.oem_new_user_link);

        initializeModules();

        // Retrieve Bundle of data
        bundle = getIntent().getExtras();

        if(bundle == null){
            bundle = new Bundle();
        }

        // A configured OEM server URI selects the layout without a server field; the showServer
        // extra, set by the swipe unlock below, overrides this.
        boolean useNoServerLayout = (oemServerUri != null) && (oemServerUri.length() > 0);

        if(bundle.getBoolean("showServer")) {
            useNoServerLayout = false;
        }

        View gestureView;
        RelativeLayout loginView;

        Utilities.setRequestedOrientation(this);


        // In the no-server layout, touches on the dialog layout go to MyGestureDetector, whose
        // swipe sequence is the only way shown here to reveal the server field.
        if (useNoServerLayout) {
            this.setContentView(R.layout.loginnoserverdialog);

            // gesture detection to unveil server edit control
            gestureDetector = new GestureDetector(this, new MyGestureDetector());
            gestureView = findViewById(R.id.loginDialogRelativeLayout);
            gestureView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
        else {
            this.setContentView(R.layout.logindialog);
        }

        // Both layouts define loginDialogRelativeLayout; it is later resized on tablets and made
        // visible.
        loginView = this.findViewById(R.id.loginDialogRelativeLayout);

        if(!oemPasswordResetUri.isEmpty()) {
            TextView resetpw = this.findViewById(R.id.password_reset_link);
            // The null check allows a layout without this link view.
            if (resetpw != null) {
                resetpw.setMovementMethod(LinkMovementMethod.getInstance());
                // LinkMovementMethod makes the anchor clickable; without it the HTML link would
                // render but not open.
                resetpw.setText(Html.fromHtml("<a href=\"" + oemPasswordResetUri + "\">" + getString(R.string.login_forgot_password) + "</a>"));
                resetpw.setVisibility(View.VISIBLE);
            }
        }

        if(!oemNewUserUrl.isEmpty()) {
            TextView newuser = this.findViewById(R.id.new_user_link);
            if (newuser != null) {
                newuser.setMovementMethod(LinkMovementMethod.getInstance());
                newuser.setText(Html.fromHtml("<a href=\"" + oemNewUserUrl + "\">" + getString(R.string.login_new_user) + "</a>"));
                newuser.setVisibility(View.VISIBLE);
            }
        }

        ClientLog.v(LOG_TAG, " Login onCreate 1");

        RelativeLayout wv = this.findViewById(R.id.webview_view);
        RelativeLayout cv = this.findViewById(R.id.classicview_view);

        // Both containers exist in the layout, so the two lookups are not null-checked.
        wv.setVisibility(View.GONE); // only the classic view is used here
        cv.setVisibility(View.VISIBLE);

        EditText userNameEditText = findViewById(R.id.login_username);
        EditText passwordEditText = findViewById(R.id.login_password);
        EditText serverUriEditText = findViewById(R.id.login_server);

        userNameEditText.setText(UserInfo.getUsername());
        passwordEditText.setText(UserInfo.getPassword());
        // The field only exists in the layout with a server field, which is why every read of it
        // falls back to oemServerUri when it is null.
        if (serverUriEditText != null) {
            serverUriEditText.setText(ServerInfo.getServerUri());
        }

        EditText.OnEditorActionListener onEditorActionListener = new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ClientLog.v(LOG_TAG, " Login onCreate onEditorAction()");

                boolean response = false;

                // Hardware Enter arrives with a KeyEvent, while an IME action such as Done arrives
                // with event null, so both paths are checked.
                boolean isEnterClicked = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                boolean isKeyUp = (isEnterClicked && event.getAction() == KeyEvent.ACTION_UP);
                boolean isKeyDown = (isEnterClicked && event.getAction() == KeyEvent.ACTION_DOWN);

                // Login runs once per Enter press, on its up event, or on the IME Done action.
                if (actionId == EditorInfo.IME_ACTION_DONE || isKeyUp) {
                    ClientLog.v(LOG_TAG, " Login onCreate onEditorAction 1");

                    InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    EditText userNameEditText = findViewById(R.id.login_username);
                    EditText passwordEditText = findViewById(R.id.login_password);
                    EditText serverUriEditText = findViewById(R.id.login_server);

                    // The button is made unclickable before reading the fields, so a tap during
                    // submission cannot start a second login.
                    enableSubmitButton(false);
                    String userName = userNameEditText.getText().toString();
                    String password = passwordEditText.getText().toString();
                    String serverUri = (serverUriEditText != null ? serverUriEditText.getText().toString() : oemServerUri);
                    response = true;

                    ClientLog.v(LOG_TAG, " Login onCreate onEditorAction 2");


                    doLogin(userName, password, serverUri);
                }

                // Enter key is simply consumed but not processed at all when KEYCODE_ENTER is down
                if (isKeyDown) {
                    response = true;
                }

                return response;
            }
        };
        // The listener goes on whichever field is last in the form: the server field when present,
        // otherwise the password field.
        if (serverUriEditText != null) {
            serverUriEditText.setOnEditorActionListener(onEditorActionListener);
        }
        else {
            passwordEditText.setOnEditorActionListener(onEditorActionListener);
        }

        // show version number
        String versionName = MobileClientApp.getMobileClientVersionName();
        // Keeps the text before the first space, for example "4.2.1 beta" becomes "4.2.1"; a
        // string with no space, or one starting with a space, is used whole.
        int index = versionName.indexOf(" ");
        if (index > 0) {
            versionName = versionName.substring(0, index);
        }
        String version = getString(R.string.version) + " " + versionName;

        TextView textView = findViewById(R.id.homeVersionNumerText);
        textView.setText(version);

        final Login_Deprecated loginActivity = this;

        textView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The first tap starts a timer of about one second; its tick interval is longer
                // than the duration, so only onFinish does anything.
                if(tapCount == 0) {
                    new CountDownTimer(1000, 2000) {

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            // Three or more taps within that window open HelperActivity with
                            // fragment 13; the count is then reset either way.
                            if(tapCount>=3){
                                Intent intent = new Intent(loginActivity, HelperActivity.class);
                                intent.putExtra("fragment",13);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }

                            tapCount = 0;
                        }
                    }.start();
                }
                // Incremented after the timer start check, so the first tap counts as 1.
                tapCount ++;
            }
        });

        ClientLog.v(LOG_TAG, " Login onCreate state : " + bundle.getString("state"));
        enableSubmitButton(true);

        // Tablets get a fixed layout size in pixels and show the logo areas hidden on phones.
        if (AppUtility.isTablet()) {

            loginView.getLayoutParams().height = 1000;
            loginView.getLayoutParams().width = 750;

            ImageView image = findViewById(R.id.login_logo);
            RelativeLayout tabletLayout = findViewById(R.id.company_logo_RelativeLayout);
            image.setVisibility(View.VISIBLE);
            tabletLayout.setVisibility(View.VISIBLE);
        }

        loginView.setVisibility(View.VISIBLE);

        // Set by whoever relaunched this screen. Any non-empty value other than the three known
        // ones falls back to the authentication-failed text.
        String errorMsg = bundle.getString("errorMessage");

        if (errorMsg != null && errorMsg.length() > 0) {
            if (errorMsg.equals("USER_AUTHENTICATION_ERROR")) {
                loginToast.setText(getString(R.string.login_authentication_failed));
                loginToast.show();
            } else if (errorMsg.equals("WEB_ACCOUNT_LOCKED")) {
                loginToast.setText(getString(R.string.login_web_account_locked));
                loginToast.show();
            } else if (errorMsg.equals("PLEASE_LOGIN_AGAIN")){
                loginToast.setText(getString(R.string.login_please_login_again));
                loginToast.show();
            }else {
                loginToast.setText(getString(R.string.login_authentication_failed));
                loginToast.show();
            }
        }

        Button loginButton = this.findViewById(R.id.login_submit_bn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the button path sets this flag; the keyboard path calls doLogin directly.
                mIApp.setFirstLogin(true);

                EditText userNameEditText = findViewById(R.id.login_username);
                EditText passwordEditText = findViewById(R.id.login_password);
                EditText serverUriEditText = findViewById(R.id.login_server);

                String userName = userNameEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                // Same field reading as the editor listener. doLogin disables the button itself,
                // so it is not disabled here first.
                String serverUri = (serverUriEditText != null ? serverUriEditText.getText().toString() : oemServerUri);

                doLogin(userName, password, serverUri);
            }
        });


        Button cancelButton = this.findViewById(R.id.login_cancel_bn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Utilities.addNavigationBarPaddingIfRequired(findViewById(R.id.loginMainLayout));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ClientLog.v(LOG_TAG, "onCreate end");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        ClientLog.v(LOG_TAG, "Login onConfigurationChanged");

        super.onConfigurationChanged(config);
    }

    @Override
    public void onPause() {
        ClientLog.v(LOG_TAG, "Login onPause");
        super.onPause();

        // Must pair with the registration in onResume; the callback is set to null so a stale
        // reference is not removed twice.
        mIsVisible = false;

        // remove attach listener
        MobileClientApp.getAppStateMachine().removeOnPropertyChangedCallback(mAttachListener);
        mAttachListener = null;
    }

    @Override
    public void onStop() {

        ClientLog.v(LOG_TAG, "Login onStop");

        super.onStop();

        // remove delayed home start if active
        if (mDelayedHandler != null) {
            mDelayedHandler.removeCallbacks(mStartHomeActivityRunnable);
            mDelayedHandler = null;
        }

        // a showing dialog keeps its reference, so the attach result or onDestroy dismisses it
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog = null;
    }

    @Override
    protected void onResume() {
        ClientLog.v(LOG_TAG, "Login onResume");

        super.onResume();

        mIsVisible = true;

        // Attach listener
        mAttachListener = new MyAttachListener();
        MobileClientApp.getAppStateMachine().addOnPropertyChangedCallback(mAttachListener);
    }

    @Override
    protected void onStart() {
        ClientLog.v(LOG_TAG, "Login onStart");

        super.onStart();
    }

    @Override
    protected void onDestroy() {
        ClientLog.v(LOG_TAG, "Login onDestroy");

        // Dialogs still showing when the activity is destroyed are dismissed or cancelled here,
        // since their window belongs to this activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (timeoutAlert != null && timeoutAlert.isShowing()) {
            timeoutAlert.cancel();
            timeoutAlert = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed so it has no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            ClientLog.v(LOG_TAG, " KEYCODE_SEARCH Presses");
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The bundle is set in onCreate and never cleared, so this branch runs for every back
            // press after creation.
            if (bundle != null) {
                ClientLog.i(LOG_TAG, "Clicked on BACK Key");
                // With run-in-background off, the whole app process is killed here, and the finish
                // below is not reached.
                if(!UserInfo.getRunInBackground()) {
                    ClientLog.i(LOG_TAG,"Run in background  is disabled killing the process!!");
                    int pid = android.os.Process.myPid();
                    android.os.Process.killProcess(pid);
                }else{
                    ClientLog.v(LOG_TAG,"Run in back is active");
                }
                // Clears the home screen's pending auto-dial number so it is not used after
                // leaving login.
                if (!Home.autoDialNumber.equals("")) {
                    Home.autoDialNumber = "";
                }
                finish();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

	/* Initialize Required Modules */
    private void initializeModules(){
        // mIApp is used by the login button handler, so this must run before that handler can
        // fire; onCreate calls it early.
        mIApp = ModuleManager.getModuleManager().getAppInterface();

    }

    private GestureDetector gestureDetector;

    /**
     * Unlocks the server field after exactly three left-to-right swipes followed by three
     * right-to-left swipes. Each swipe must come within 1.5 s of the last counted one.
     */
    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Starts at 0, so the first fling always exceeds the timeout and begins at step 0.
         */
        private Long lastGestureTimestamp = 0L;
        private int gestureStep = 0;
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        private static final int SWIPE_THRESHOLD_TIME = 1500;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true consumes the down event, so the view keeps receiving the touch stream
            // and GestureDetector can report onFling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Long timeFromLastSwipe = (System.currentTimeMillis() - lastGestureTimestamp);

            // check timeout from last gesture for 1.5 sec
            if(timeFromLastSwipe > SWIPE_THRESHOLD_TIME) {
                gestureStep = 0;
            }

            // Swipes drifting more than 250 px vertically are not horizontal and reset the
            // sequence.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                gestureStep = 0;
                return false;
            }

            // left to right swipe
            if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Steps 0 to 2 accept only left-to-right swipes; a fourth one in a row resets to
                // 0.
                if (gestureStep < 3) {
                    gestureStep++;
                } else {
                    gestureStep = 0;
                    return false;
                }
            }
            // right to left swipe
            else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Right-to-left swipes count only from step 3 onward, so steps 3, 4 and 5 advance
                // to 6; a right-to-left swipe earlier resets to 0.
                if (gestureStep >= 3) {
                    gestureStep++;
                } else {
                    gestureStep = 0;
                    return false;
                }
            } else {
                // A fling that is too short or too slow in either direction resets the sequence.
                gestureStep = 0;
                return false;
            }

            // Adding the elapsed time to the old timestamp moves it to the current time, but only
            // for counted swipes.
            lastGestureTimestamp += timeFromLastSwipe;

            // Step 6 means the full right-then-left pattern was completed in time.
            if(gestureStep == 6) {
                ClientLog.v(LOG_TAG, "unveil server edit control");
                Intent intent = new Intent(Login_Deprecated.this, Login_Deprecated.class);
                String serverUri = getString(R.string.oem_server_uri);
                // Only with a configured OEM server: the URI is stored in ServerInfo, and this
                // activity relaunches itself with showServer true so onCreate picks the layout
                // with the server field.
                if(!serverUri.isEmpty()) {
                    intent.putExtra("state", "login");
                    intent.putExtra("showServer", true);
                    intent.putExtra("serverUri", serverUri);
                    intent.putExtra("userName", "");
                    intent.putExtra("password", "");
                    ServerInfo.setServerUri(serverUri);
                    startActivity(intent);
                    finish();
                }
            }

            return false;
        }
    }

    /**
     * Private class listening for the attach result of a login request
     *
     */
    private class MyAttachListener extends Observable.OnPropertyChangedCallback {

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {

            ClientLog.d(LOG_TAG, "onPropertyChanged id=" + propertyId);

            switch(propertyId) {
                // Only the attach result property is handled. Every other id is ignored.
                case BR.attachResult:
                    // The sender is assumed to be the AppStateMachine that this listener was
                    // registered on in onResume.
                    int attachResult = ((AppStateMachine) sender).getAttachResult();
                    ClientLog.d(LOG_TAG, "Login onAttachResult result=" + attachResult);

                    // The progress dialog from doLogin is dismissed before any result branch runs,
                    // so alerts and toasts are not shown behind it.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    switch (attachResult) {
                        case 0: // success
                            // schedule start of home activity
                            MobileClientApp.getInstance().setAppDefaultValues();

                            // When not visible, the activity just finishes instead of starting
                            // home.
                            if (mIsVisible) {
                                ClientLog.i(LOG_TAG, "Starting Home in online mode");

                                // On lab builds, a tablet without a license still continues to
                                // home, but first gets a warning.
                                if (AppUtility.isTablet() && AppUtility.isLab() && !ServerInfo.getTabletLicenseAvailability()) {
                                    showWarning(R.string.license_error_title, R.string.license_error_tablet_beta);
                                }

                                startHomeActivityDelayed();
                            }
                            else {
                                finish();
                            }
                            break;
                        case 5: // authentication failure
                            // Every failure branch except a malformed URL and unknown codes
                            // detaches before reporting. Codes 5, 7 and 8 show an alert whose OK
                            // resets the form and clears the password.
                            MobileClientApp.sPalService.palDetach(new PalServiceListener());
                            showAlert(R.string.login_authentication_alert_title, R.string.login_authentication_failed);
                            break;
                        case 6: // connection error
                            MobileClientApp.sPalService.palDetach(new PalServiceListener());
                            loginToast.setText(getString(R.string.login_connection_error));
                            loginToast.show();
                            // Connection errors keep the password and only re-enable the form.
                            startLoginActivityAgain(false);
                            break;
                        case 4: // account locked
                            MobileClientApp.sPalService.palDetach(new PalServiceListener());
                            loginToast.setText(getString(R.string.login_web_account_locked));
                            loginToast.show();
                            startLoginActivityAgain(false);
                            break;
                        case 7: // feature license failure
                            MobileClientApp.sPalService.palDetach(new PalServiceListener());
                            showAlert(R.string.license_error_title, R.string.feature_warning_text);
                            break;
                        // No detach for a malformed URL; the form is simply reset with the
                        // password kept.
                        case 2: // malformed server url
                            loginToast.setText(getString(R.string.login_malformed_server_url));
                            loginToast.show();
                            startLoginActivityAgain(false);
                            break;
                        case 8: // tablet license failure
                            MobileClientApp.sPalService.palDetach(new PalServiceListener());
                            showAlert(R.string.license_error_title, R.string.license_error_tablet);
                            break;
                        case 3: // timeout
                            MobileClientApp.sPalService.palDetach(new PalServiceListener());
                            // Only the timeout branch shows a dialog without resetting the form,
                            // so the submit button stays unclickable.
                            handleAttachTimeout();
                            break;
                        // Any unknown result code asks the user to log in again and keeps the
                        // password.
                        default:
                            loginToast.setText(getString(R.string.login_please_login_again));
                            loginToast.show();
                            startLoginActivityAgain(false);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Method to start user login activity
     *
     * @param username_param
     * @param password_param
     * @param server_param
     */
    private void doLogin(String username_param, String password_param, String server_param) {

        ClientLog.v(LOG_TAG, "Login doLogin start");

        hideKeyboard();

        // Without a network, the method returns before touching the button or any stored
        // credentials.
        if (!UserInfo.isNetworkAvailable(this)) {
            loginToast.setText(getString(R.string.network_unavailable));
            loginToast.show();
            return;
        }
        try {

            enableSubmitButton(false);

            // All spaces are removed, not only leading and trailing ones; for example, "jo hn"
            // becomes "john". The server value is used unchanged.
            String userName = username_param.replace(" ", "");
            String password = password_param.replace(" ", "");

            // A field that is empty or contains only spaces leads to the required-field toast, and
            // the button is re-enabled.
            if (userName.length() > 0 && password.length() > 0 && server_param.length() > 0) {
                /**
                 * Set username and password and server parameters in user information class UserInfo
                 */
                UserInfo.setUsername(userName);
                UserInfo.setPassword(password);
                UserInfo.setIsFirstLogin(true);
                UserInfo.makePersistant();

                ServerInfo.setServerUri(server_param); // server_param != null since checked before
                ServerInfo.setCertCheck(AppUtility.getOemCertCheck());
                ServerInfo.makePersistant();

                // Not cancelable by touch; the back key is handled by the key listener below,
                // which finishes the activity.
                progressDialog = ProgressDialog.show(this, null,
                        getString(R.string.login_signing), false, false,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });

                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            ClientLog.v(LOG_TAG, "Progress dialog Cancelled");
                            finish();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            ClientLog.v(LOG_TAG, "Pressed search key");
                            return true;
                        }
                        return false;
                    }
                });


                // The result arrives asynchronously in MyAttachListener, which dismisses this
                // progress dialog.
                MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);

                ClientLog.v(LOG_TAG, "Login doLogin end");

            } else {
                loginToast.setText(getString(R.string.login_required_field_empty));
                loginToast.show();
                enableSubmitButton(true);
            }
        } catch (Exception e) {
            // Any exception in the block is only logged.
            ClientLog.e(LOG_TAG, "doLogin Exception:" + e.getMessage());
        }
    }

    /**
     * Method to activate or deactivate Login button
     *
     * @param enable
     */
    private void enableSubmitButton(boolean enable) {
        // setClickable is used rather than setEnabled, so the button looks the same while it is
        // blocked.
        Button loginButton = this.findViewById(R.id.login_submit_bn);
        if (loginButton != null) {
            loginButton.setClickable(enable);
        }
    }

    /**
     * Despite its name, this starts no activity; it resets this screen in place so the user can
     * retry.
     */
    private void startLoginActivityAgain(boolean bClearPassword) {
        ClientLog.v(LOG_TAG, "Login startLoginActivityAgain(" + bClearPassword + ")");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Only the alert path passes true. It clears the password both in the field and in
        // persisted UserInfo, and moves focus to the password field.
        if (bClearPassword) {
            EditText passwordEditText = findViewById(R.id.login_password);
            passwordEditText.setText("");
            passwordEditText.requestFocus();

            UserInfo.setPassword("");
            UserInfo.makePersistant();
        }

        // When the app uses a foreground service, the service is uninitialized so the next attempt
        // starts fresh.
        if(AppUtility.useForegroundService()) {
            if(MobileClientServiceDeprecated.isReady() && MobileClientServiceDeprecated.getInstance() != null){
                MobileClientServiceDeprecated.getInstance().unInitialize();
            }
        }

        enableSubmitButton(true);
    }

    private void startHomeActivityDelayed() {
        if (mDelayedHandler != null) {
            ClientLog.d(LOG_TAG, "startHomeActivityDelayed: runnable already started");
            return;
        }

        // For example, a success 200 ms after onCreate posts the start with a 300 ms delay, while
        // one at 800 ms starts home at once.
        Long diff = System.currentTimeMillis() - mCreatedTimestamp;
        final long delay = 500;

        ClientLog.d(LOG_TAG, "Starting Home with delay=" + (delay - diff));
        if (diff < delay) {
            mDelayedHandler = new Handler();
            mStartHomeActivityRunnable = new Runnable() {
                public void run() {
                    startHomeActivity();
                    // Runs on the main thread; the handler reference is cleared after use so a
                    // later success is not blocked by the already-started guard.
                    finish();	// close Login activity
                    mDelayedHandler = null;
                }
            };
            mDelayedHandler.postDelayed(mStartHomeActivityRunnable, delay - diff);
        }
        else {
            startHomeActivity();
            finish();
        }
    }

    private void startHomeActivity() {
        ClientLog.v(LOG_TAG, "Login startHomeActivity");
        // Tablets and phones have separate main activities; both receive the same extras.
        Class activityClass = (AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class);

        Intent intent = new Intent(Login_Deprecated.this, activityClass);
        intent.putExtra("parent", "Login");
        intent.putExtra("action", "default");
        // CLEAR_TOP removes activities above an existing instance of the target from the back
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void handleAttachTimeout() {
        ClientLog.v(LOG_TAG, "Login handleAttachTimeout");

        // Both buttons have empty handlers, so either one just closes the dialog; the dialog
        // cannot be dismissed any other way.
        if (MobileClientApp.getInstance() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AppUtility.getDialogTheme());
            builder.setMessage(getString(R.string.login_attach_timeout_expiry_text))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.login_attach_timeout_action_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                    .setNegativeButton(getString(R.string.login_attach_timeout_action_continue),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            // Kept in a field so onDestroy can cancel it if it is still showing.
            timeoutAlert = builder.create();
            timeoutAlert.show();
        }
    }

    /**
     * Method to show a login error alert; confirming it returns to the login form
     * with a cleared password
     *
     * @param title
     * @param message
     */
    private void showAlert(final int title,final int message) {
        ClientLog.v(LOG_TAG, "Login showAlert");
        // runOnUiThread runs the block at once when already on the main thread, and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            public void run() {

                new AlertDialog.Builder(Login_Deprecated.this, AppUtility.getDialogTheme())
                        .setMessage(getString(message))
                        .setTitle(getString(title))
                        .setPositiveButton(Login_Deprecated.this.getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // Because the dialog is not cancelable, this OK button is
                                        // the only way out, and it always clears the stored
                                        // password.
                                        startLoginActivityAgain(true);
                                    }
                                })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    private void showWarning(final int title, final int message) {
        ClientLog.v(LOG_TAG, "Login showWarning");
        runOnUiThread(new Runnable() {
            public void run() {

                // Cancelable and without buttons; it is informational only and does not stop the
                // home start that follows.
                new AlertDialog.Builder(Login_Deprecated.this, AppUtility.getDialogTheme())
                        .setMessage(getString(message))
                        .setTitle(getString(title))
                        .setCancelable(true)
                        .show();
            }
        });
    }

    /**
     * Method to hide soft keyboard
     */
    private void hideKeyboard() {
        // No-op when no view has focus, because the window token comes from the focused view.
        if(Login_Deprecated.this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)Login_Deprecated.this
                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(Login_Deprecated.this.getCurrentFocus()
                            .getWindowToken(), 0
            );
        }
    }

    /**
     * Method to show soft keyboard
     */
    private void showKeyboard() {
        // Like hideKeyboard, this does nothing when no view has focus.
        if(Login_Deprecated.this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)Login_Deprecated.this
                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(Login_Deprecated.this.getCurrentFocus(), 0);
        }
    }
}
