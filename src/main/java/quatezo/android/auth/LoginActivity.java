/*
 * Drives the sign-in screen, which moves between a start panel, a server entry panel and a
 * user/password panel through updateViews and the ViewState it records. Credentials come from
 * typed input, a scanned QR code or an OAuth2 browser sign-in. doLogin saves them in UserInfo and
 * ServerInfo, shows a progress dialog and sends ATTACH_REQUIRED to the app state machine.
 * MyAttachListener, registered only between onResume and onPause, receives the attach result,
 * closes the dialog, and then either reports the error and resets the form or opens the phone or
 * tablet main activity. The pending-launch handler, its runnable and the creation time are shared
 * between startMainActivityDelayed and onStop.
 */
package quatezo.android.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.Observable;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import quatezo.android.app.AppStateMachine;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.app.white_label.BR;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

/**
 * Login screen: server selection, user/password entry and QR code login.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String LOG_TAG = "LoginActivity";

    // view states of the login screen
    private enum ViewState {
        // initial state
        VIEW_START,
        // server selection view
        VIEW_SERVER,
        // login using username and password
        VIEW_USERPASSWORD
    }

    // activity reference used in callbacks
    private final AppCompatActivity instance = this;

    // main layout container
    private View mainView;
    /**
     * scanView starts QR scanning when tapped; startView, loginView and serverView are the three
     * panels that updateViews fades in or out so that exactly one matches the current ViewState.
     */
    private View scanView;
    private View startView;
    private View loginView;
    private View serverView;

    // toast message
    private Toast loginToast;

    // activity launcher to get a result
    private ActivityResultLauncher<Intent> activityResultLauncher;

    // current viewstate
    private ViewState viewState;
    /**
     * serverHasOAuth2 is set by handleHostEntered from the entered host; while true it hides the
     * password field and lets Next be enabled without a password. userHasOAuth2 holds the result
     * of the per-user check in handleUserEntered.
     */
    private boolean serverHasOAuth2 = false;
    private boolean userHasOAuth2 = false;
    /**
     * When false, the start button skips the server panel. onCreate clears it when an OEM server
     * URI resource is set, and the login gesture sets it back to true.
     */
    private boolean showServer = true;

    // progress dialog during login
    private ProgressDialog progressDialog;
    /**
     * Kept so that onDestroy can cancel the attach timeout dialog if it is still showing.
     */
    private AlertDialog timeoutAlert;

    // input fields
    private AppCompatEditText usernameEditText;
    private AppCompatEditText passwordEditText;
    private AppCompatEditText  serverEditText;

    // layout elements
    private ImageView appImageView;
    private AppCompatImageButton backButton;

    /**
     * Start opens the next panel, Continue submits the server and Next submits the user. Continue
     * and Next are enabled only while their required fields hold non-blank text.
     */
    private AppCompatButton startButton;
    private AppCompatButton continueButton;
    private AppCompatButton nextButton;

    // delayed handler associated with startHomeActivityRunnable
    private Handler mDelayedHandler;
    /**
     * The pending launch of the main activity; onStop removes it from the handler, so leaving the
     * screen before the delay ends stops the launch.
     */
    private Runnable mStartHomeActivityRunnable;
    /**
     * Creation time in milliseconds, which startMainActivityDelayed uses to keep this screen up
     * for at least 500 ms.
     */
    private Long mCreatedTimestamp;

    /**
     * Reacts to property changes of the app state machine. Because it is added in onResume and
     * removed in onPause, attach results that arrive while the activity is paused never reach it.
     */
    private class MyAttachListener extends Observable.OnPropertyChangedCallback {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ClientLog.d(LOG_TAG, "onPropertyChanged id=" + propertyId);

            // only the attach result property is of interest
            if (propertyId != BR.attachResult)
                return;

            // The result handling is posted with runOnUiThread, so the state machine may report
            // from any thread; when the caller is already on the UI thread, the block runs at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int attachResult = ((AppStateMachine)sender).getAttachResult();

                    ClientLog.d(LOG_TAG, "Login onAttachResult result=" + attachResult);

                    // Whatever the result, the signing-in dialog is closed first.
                    if ((progressDialog != null) && progressDialog.isShowing())
                        progressDialog.dismiss();

                    // 0 means the attach has completed
                    if (attachResult != 0) {
                        switch (attachResult) {

                            case 3: // attach timeout

                                // Each failure case calls palDetach before reporting, except the
                                // malformed URL case and the default case.
                                MobileClientApp.sPalService.palDetach(new PalServiceListener());

                                handleAttachTimeout();

                                break;

                            case 4: // web account locked

                                MobileClientApp.sPalService.palDetach(new PalServiceListener());

                                loginToast.setText(getString(R.string.login_web_account_locked));
                                loginToast.show();
                                // A locked account clears both the stored and the typed password,
                                // so the user must enter it again.
                                restartLogin(true);

                                break;

                            case 5: // authentication failed

                                MobileClientApp.sPalService.palDetach(new PalServiceListener());

                                // The password is cleared before the alert. When OK is pressed,
                                // the alert copies UserInfo back into the fields, so the username
                                // returns and the password field stays empty.
                                restartLogin(true);

                                showAlert(R.string.login_authentication_alert_title, R.string.login_authentication_failed);

                                break;

                            case 2: // malformed server url

                                loginToast.setText(getString(R.string.login_malformed_server_url));
                                loginToast.show();
                                // A bad server URL keeps the password, because the credentials
                                // themselves were not rejected.
                                restartLogin(false);

                                break;

                            case 6: // connection error

                                MobileClientApp.sPalService.palDetach(new PalServiceListener());

                                loginToast.setText(getString(R.string.login_connection_error));
                                loginToast.show();
                                restartLogin(false);

                                break;

                            case 8: // no tablet license

                                MobileClientApp.sPalService.palDetach(new PalServiceListener());

                                // License errors only show an alert and do not call restartLogin,
                                // so the form and the stored password are left as they were.
                                showAlert(R.string.license_error_title, R.string.license_error_tablet);

                                break;

                            case 7: // feature not licensed

                                MobileClientApp.sPalService.palDetach(new PalServiceListener());

                                showAlert(R.string.license_error_title, R.string.feature_warning_text);

                                break;

                            default:

                                loginToast.setText(getString(R.string.login_please_login_again));
                                loginToast.show();
                                restartLogin(false);

                                break;
                        }
                    }
                    else {
                        // Attach succeeded: app defaults are applied before deciding whether to
                        // open the main screen.
                        MobileClientApp.getInstance().setAppDefaultValues();

                        // The main activity opens only while this screen is resumed; otherwise the
                        // login screen just closes itself.
                        if (instance.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            ClientLog.i(LOG_TAG, "Starting Home in online mode");

                            // On a lab build running on a tablet with no tablet license available,
                            // a warning is shown, but the launch still goes ahead.
                            if (AppUtility.isTablet() && AppUtility.isLab() &&
                                    (ServerInfo.getTabletLicenseAvailability() == false)) {
                                showWarning(R.string.license_error_title, R.string.license_error_tablet_beta);
                            }

                            startMainActivityDelayed();
                        }
                        else
                            finish();
                    }
                }
            });
        }
    }

    /**
     * A single instance is created in onCreate, so onPause removes the same object that onResume
     * added.
     */
    private MyAttachListener attachListener;

    /**
     * Called when the activity is starting. Sets up the views and their listeners.
     *
     * @param savedInstanceState
     *			If this Activity is reloaded it simply contains the previously saved state of the
     *			Activity, else it contains null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        startButton = findViewById(R.id.start_button);
        continueButton = findViewById(R.id.continue_button);
        nextButton = findViewById(R.id.next_button);

        mainView = findViewById(R.id.main_view);
        scanView = findViewById(R.id.scan_view);
        startView = findViewById(R.id.start_view);
        loginView = findViewById(R.id.login_view);
        serverView = findViewById(R.id.server_view);

        appImageView = findViewById(R.id.app_imageview);
        backButton = findViewById(R.id.back_button);
        TextView version = findViewById(R.id.version_textview);

        usernameEditText = findViewById(R.id.username_edittext);
        passwordEditText = findViewById(R.id.password_edittext);
        serverEditText = findViewById(R.id.server_edittext);

        // prefill the stored credentials
        usernameEditText.setText(UserInfo.getUsername());
        passwordEditText.setText(UserInfo.getPassword());
        serverEditText.setText(ServerInfo.getServerUri());

        // A gesture on the main view reopens the server panel and sets showServer again, which
        // lets the server be changed even when an OEM server URI removed that step.
        new LoginGestureDetector(this, mainView, new GenericListener() {
            @Override
            public void invoke() {
                ClientLog.e(LOG_TAG, "login gesture detected");

                showServer = true;
                updateViews(ViewState.VIEW_SERVER);
            }
        });

        startButton.setOnClickListener((view) -> {
            // With showServer false, the start button goes straight to the user/password panel.
            updateViews(showServer ? ViewState.VIEW_SERVER : ViewState.VIEW_USERPASSWORD);
        });

        continueButton.setOnClickListener((view) -> {

            String server = serverEditText.getText().toString().trim();

            if (server.isEmpty() == false) {
                // One specific entry is replaced by a fixed host name, both in the field and in
                // the value saved below.
                if (server.equals("review40")) {
                    serverEditText.setText("demo-server.example");
                    server = "demo-server.example";
                }

                // The server is saved before handleHostEntered runs, so it is kept even if the
                // user leaves before logging in.
                ServerInfo.setServerUri(server);
                ServerInfo.setServerHostname(server);
                ServerInfo.makePersistant();
                handleHostEntered(server);
            }
        });

        backButton.setOnClickListener((view) -> {
            Utilities.hideKeyboard(instance, mainView);
            // Back from the user/password panel returns to the server panel only when that panel
            // is in use; in every other case it goes to the start panel.
            updateViews(
                (viewState == ViewState.VIEW_USERPASSWORD) && (showServer == true) ?
                        ViewState.VIEW_SERVER : ViewState.VIEW_START);
        });

        scanView.setOnClickListener((view) -> {
            // Scanning needs the camera permission. The scanner activity is launched through
            // activityResultLauncher, and its result comes back in the callback registered below,
            // which passes it to handleQrCode.
            Permissions.requestCamera(this, new Permissions.ResultListener() {
                @Override
                public void onPermissionGranted(String[] permission) {
                    Intent intent = new Intent(instance, QrCodeScannerActivity.class);
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    intent.setFlags(0);
                    activityResultLauncher.launch(intent);
                }

                @Override
                public void onPermissionDenied(String[] permissions) {
                    loginToast.setText(R.string.error_no_permission);
                    loginToast.show();
                }
            });
        });

        nextButton.setOnClickListener((view) -> {
            handleUserEntered();
        });

        // One watcher serves the server, username and password fields and repeats the enable rules
        // from updateViews, so both buttons follow every keystroke.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                continueButton.setEnabled(serverEditText.getText().toString().trim().isEmpty() == false);

                // Next needs a username, plus a password unless the server has OAuth2.
                nextButton.setEnabled((usernameEditText.getText().toString().trim().isEmpty() == false) &&
                        (passwordEditText.getText().toString().trim().isEmpty() == false || serverHasOAuth2 == true));
            }
        };

        serverEditText.addTextChangedListener(textWatcher);
        usernameEditText.addTextChangedListener(textWatcher);

        // The keyboard's Next action submits the username the same way the Next button does, but
        // only while that button is enabled; otherwise returning false leaves the default action
        // to the system.
        usernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (nextButton.isEnabled() == true) {
                        nextButton.performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        passwordEditText.addTextChangedListener(textWatcher);

        // display the version of the app on the screen
        version.setText("Version " + MobileClientApp.getMobileClientVersionNumber());
        version.setOnClickListener(new View.OnClickListener() {
            // repeated taps open the hidden helper screen
            private int tapCount = 0;

            @Override
            public void onClick(View v) {

                // The first tap starts a one-second timer, and every tap, the first included, adds
                // one to tapCount. When the timer ends, at least three taps open the helper screen
                // and the count resets. For example, three taps within the second give tapCount 3
                // and open it, while two taps only reset the count.
                if (tapCount == 0) {

                    // The tick interval is longer than the whole countdown, so only onFinish does
                    // any work.
                    new CountDownTimer(1 * 1000, 2000) {
                        public void onTick(long millisUntilFinished) {/* Not used */}
                        public void onFinish() {

                            if (tapCount >= 3) {

                                Intent intent = new Intent(instance, HelperActivity.class);
                                intent.putExtra("fragment", 13);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }

                            tapCount = 0;
                        }
                    }.start();
                }

                tapCount++;
            }
        });

        // A non-empty OEM server URI resource presets the server and removes the server step from
        // the start flow.
        String serverUri = getString(R.string.oem_server_uri);

        if (serverUri.isEmpty() == false) {
            showServer = false;
            serverEditText.setText(serverUri);
        }

        // show 'new user' link if enabled using string resources
        TextView newUser = findViewById(R.id.new_user_textview);
        // The same local variable is reused for the new-user link and then for the password reset
        // link. Each link is an HTML anchor opened through LinkMovementMethod and is shown only
        // when its resource is non-empty.
        serverUri = getString(R.string.oem_new_user_link);

        if (serverUri.isEmpty() == false) {
            newUser.setMovementMethod(LinkMovementMethod.getInstance());
            newUser.setText(Html.fromHtml(
                    "<a href=\"" + serverUri + "\">" +
                            getString(R.string.login_new_user) + "</a>"));
        }

        newUser.setVisibility(serverUri.isEmpty() ? View.GONE : View.VISIBLE);

        // show 'forgot password' link if enabled using string resources
        TextView forgotPassword = findViewById(R.id.forgot_password_textview);
        serverUri = getString(R.string.oem_password_reset_uri);

        if (serverUri.isEmpty() == false) {
            forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
            forgotPassword.setText(Html.fromHtml(
                "<a href=\"" + serverUri + "\">" + getString(R.string.login_forgot_password) + "</a>"));
        }

        forgotPassword.setVisibility(serverUri.isEmpty() ? View.GONE : View.VISIBLE);

        // Registration happens in onCreate because the activity result API requires launchers to
        // be registered before the activity is started.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {

                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only an OK result that carries data is handled; a cancelled scan does
                        // nothing.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                String content = data.getStringExtra("SCAN_RESULT");
                                ClientLog.e(LOG_TAG, "SCAN: got qr code");

                                handleQrCode(content);
                            }
                        }
                    }
                }
        );

        // The back key walks from user/password to server to start, and closes the activity from
        // the start panel. Unlike the on-screen back button, it always passes through the server
        // panel, whatever showServer holds.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ClientLog.i(LOG_TAG, "back key pressed");
                if (viewState == ViewState.VIEW_USERPASSWORD) {
                    updateViews(ViewState.VIEW_SERVER);
                }
                else if (viewState == ViewState.VIEW_SERVER) {
                    updateViews(ViewState.VIEW_START);
                }
                else {
                    finish();
                }
            }
        });

        // Created here so that it exists before onResume adds it to the state machine.
        attachListener = new MyAttachListener();
    	// The toast is built once on the application context and reused with new text for every
    	// message; showErrorMessage below depends on it already existing.
    	loginToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

        // capture time when activity was created
        mCreatedTimestamp = System.currentTimeMillis();

        // show error message
        showErrorMessage();

        // initial view state
        updateViews(ViewState.VIEW_START);
    }

    /**
     * Called when the Activity is no longer visible at all. Do any cleanup here
     */
    @Override
    public void onStop() {
        ClientLog.v(LOG_TAG, "Login onStop");

        super.onStop();

        // Cancels a pending main-activity launch and clears the handler, which also lets
        // startMainActivityDelayed schedule a launch again later.
        if (mDelayedHandler != null) {
            mDelayedHandler.removeCallbacks(mStartHomeActivityRunnable);
            mDelayedHandler = null;
        }

        // drop the progress dialog reference once it no longer shows: a showing one is still
        // dismissed by the attach result, restartLogin or onDestroy
        if ((progressDialog != null) && !progressDialog.isShowing())
            progressDialog = null;
    }

    /**
     * Called when the Activity is coming into the foreground (becoming visible)
     */
    @Override
    protected void onResume() {

        ClientLog.v(LOG_TAG, "Login onResume");

        super.onResume();

        // add listener for attach state changes of the state machine
        MobileClientApp.getAppStateMachine().addOnPropertyChangedCallback(attachListener);

        // An authCode extra on the launching intent is exchanged for tokens through OAuth2. On
        // success, an attach is requested only if the user can attach, no attach is running or
        // pending, and a network is available.
        String authCode = getIntent().getStringExtra("authCode");

        if (authCode != null) {
            OAuth2.getInstance().requestToken(authCode, new OAuth2.OAuth2Response() {
                @Override
                public void onComplete(boolean success) {
                    if (success == true) {
                        // start attaching only if not already attached or pending
                        if (UserInfo.canAttach() && !MobileClientApp.getAppStateMachine().isAttachedOrPending() &&
                                UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {

                            ClientLog.d(LOG_TAG, "onResume start attach");
                            MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
                        }
                    }
                    else {
                        ClientLog.e(LOG_TAG, "onResume: requestToken failed");
                        // On failure, a long toast asks the user to retry and no attach is
                        // requested.
                        Toast.makeText(MobileClientApp.getInstance(), getString(R.string.request_retry), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Called when the Activity loses focus (going into the background)
     */
    @Override
    protected void onPause() {

        ClientLog.v(LOG_TAG, "Login onPause");

        super.onPause();

        // remove listener for attach completed event of the state machine
        MobileClientApp.getAppStateMachine().removeOnPropertyChangedCallback(attachListener);
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    protected void onDestroy() {

        ClientLog.v(LOG_TAG, "Login onDestroy");

        // dismiss dialogs that are still showing
        if ((progressDialog != null) && progressDialog.isShowing())
            progressDialog.dismiss();

        // The timeout alert is cancelled, not just dismissed, and its reference is dropped.
        if ((timeoutAlert != null) && timeoutAlert.isShowing()) {
            timeoutAlert.cancel();
            timeoutAlert = null;
        }

        super.onDestroy();
    }

    // receive permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        ClientLog.i(LOG_TAG, "onRequestPermissionsResult: code=" + requestCode + " length=" + permissions.length);
        // Each permission is logged with the result at the same index of grantResults, so that
        // array must be at least as long as permissions; everything is then handed to Permissions.
        for (int i = 0; i < permissions.length; i++) {
            ClientLog.i(LOG_TAG, "onRequestPermissionsResult: permission=" + permissions[i] + " result=" + grantResults[i]);
        }
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Checks whether the entered host supports OAuth2 and switches to the user/password view.
     */
    private void handleHostEntered(String host) {

        // The one-argument checkHost returns its answer directly. The result also decides, in
        // updateViews, whether the password field is shown.
        serverHasOAuth2 = OAuth2.getInstance().checkHost(host);
        ServerInfo.setServerHostname(host);

        if (serverHasOAuth2) {
            // Only a host that supports OAuth2 is passed on to the OAuth2 singleton.
            OAuth2.getInstance().setHost(host);
        }
        updateViews(ViewState.VIEW_USERPASSWORD);
    }

    private void handleUserEntered() {

        // The username is saved first. For an OAuth2 server, a per-user check runs through a
        // callback and either starts the browser sign-in or falls back to password login; for
        // other servers, password login starts at once.
        String username = usernameEditText.getText().toString().trim();
        String server = serverEditText.getText().toString().trim();

        UserInfo.setUsername(username);

        // username has been entered.
        // check if oauth is used and depending if a browser-based login needs to be performed
        if (serverHasOAuth2) {
            OAuth2.getInstance().checkHost(server, username, new OAuth2.OAUth2CheckHostResponse() {
                @Override
                public void onSuccess(boolean enabled) {
                    userHasOAuth2 = enabled;
                    if (userHasOAuth2) {
                        // the user signs in through the browser: a password stored for an earlier user goes
                        UserInfo.setPassword("");
                        OAuth2.getInstance().browserLogin(instance, username);
                    }
                    else {
                        _handleUserEntered();
                    }
                }
            });
        }
        else {
            _handleUserEntered();
        }
    }

    private void _handleUserEntered() {

        // if the password field is hidden, show it first so the password can be entered
        if (passwordEditText.getVisibility() != View.VISIBLE) {
            // Password login takes two steps when the password field was hidden for an OAuth2
            // server: the first call only reveals the field, and the next one logs in. Next stays
            // enabled with an empty password for such servers, so doLogin's empty-field check
            // reports a missing password.
            Utilities.setVisibilityPreserveSpaceWithAlphaAnimation(passwordEditText, true);
        }
        else {
            // The first-login flag is set on the app interface only when a login is actually
            // attempted.
            ModuleManager.getModuleManager().getAppInterface().setFirstLogin(true);

            doLogin(
                usernameEditText.getText().toString(),
                passwordEditText.getText().toString(),
                serverEditText.getText().toString()
            );
        }
    }

    private void handleQrCode(String content) {
        ClientLog.i(LOG_TAG, "handleQrCode");

        Uri uri = Uri.parse(content);
        boolean valid = false;

        // scheme and hierarchical path must match
        if ((uri.getScheme() != null) && (uri.getScheme().equals("mcapp"))) {
            String host = uri.getAuthority();
            if ((host != null) && (uri.getPath() != null) && (uri.getPath().equals("/login"))) {

                final String user = uri.getQueryParameter("user");
                final String password = uri.getQueryParameter("password");
                final String token = uri.getQueryParameter("token");

                // Any values present prefill the form, so the manual path below works on the same
                // fields the user would type into.
                if (host != null) serverEditText.setText(host);
                if (user != null) usernameEditText.setText(user);
                if (password != null) passwordEditText.setText(password);

                // if oauth2 is used, refresh token is required
                if ((host != null) && (token != null)) {

                    // With a token, the refresh token is stored in UserInfo and in OAuth2 and then
                    // refreshed. On success, doLogin runs with the token in the password argument,
                    // so it is saved by UserInfo.setPassword like a typed password.
                    UserInfo.setRefreshToken(token);
                    OAuth2.getInstance().setHost(host);
                    OAuth2.getInstance().setRefreshToken(token);
                    OAuth2.getInstance().refreshToken(new OAuth2.OAuth2Response() {
                        @Override
                        public void onComplete(boolean success) {
                            ClientLog.i(LOG_TAG, "handleQrCode refreshToken success=" + success);
                            if (success == true) {
                                doLogin(user, token, host);
                            }
                            else {
                                Toast.makeText(MobileClientApp.getInstance(), getString(R.string.request_retry), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                else {

                    // Without a token, the manual path runs: the host step runs at once, and the
                    // user step runs half a second later.
                    if ((host != null) && (host.isEmpty() == false)) {
                        handleHostEntered(host);
                    }

                    // continue with the entered user after a short delay
                    passwordEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The user step runs only for a non-empty user, and handleUserEntered
                            // then reads the username from the field filled above.
                            if ((user != null) && (user.isEmpty() == false)) {
                                handleUserEntered();
                            }
                        }
                    }, 500);
                }
                // Any URI that matched the scheme, authority and path counts as handled, even when
                // it had no query parameters.
                valid = true;
            }
        }

        if (valid == false) {
            ClientLog.e(LOG_TAG, "handleQrCode: unknown code");
            loginToast.setText(R.string.login_qrcode_unsupported);
            loginToast.show();
        }
    }

    /**
     * Updates the Views upon the change in state of the Activity. The state of the Views on the
     * screen changes depending on whether the Activity is in the start, server or user/password state.
     */
    private void updateViews(ViewState newViewState) {

        ViewState oldViewState = viewState;

        viewState = newViewState;

        // update user name
        UserInfo.setUsername(usernameEditText.getText().toString().trim());

        // fade in/out appropriate elements
        Utilities.setVisibilityWithAlphaAnimation(startView, viewState == ViewState.VIEW_START);
        // Stores the new state, saves the typed username, and fades each panel and button in or
        // out to match the state.
        Utilities.setVisibilityWithAlphaAnimation(loginView, viewState == ViewState.VIEW_USERPASSWORD);
        Utilities.setVisibilityWithAlphaAnimation(serverView, viewState == ViewState.VIEW_SERVER);
        Utilities.setVisibilityWithAlphaAnimation(backButton, viewState != ViewState.VIEW_START);
        Utilities.setVisibilityWithAlphaAnimation(startButton, viewState == ViewState.VIEW_START);
        Utilities.setVisibilityWithAlphaAnimation(scanView, viewState == ViewState.VIEW_START);

        // The password field keeps its space while hidden, so the layout does not jump when an
        // OAuth2 server hides it.
        Utilities.setVisibilityPreserveSpaceWithAlphaAnimation(passwordEditText, !serverHasOAuth2);

        // The logo shrinks to 60 dp when leaving the start panel and grows back to 120 dp when
        // returning to it; moves between the other two panels leave it as it is.
        if (oldViewState == ViewState.VIEW_START) {
            Utilities.animateHeight(appImageView, Math.round(Utilities.convertDpToPixel(60)));
        }
        else if (viewState == ViewState.VIEW_START) {
            Utilities.animateHeight(appImageView, Math.round(Utilities.convertDpToPixel(120)));
        }

        // Button enabling is repeated here because the OAuth2 flag may have changed since the last
        // keystroke.
        continueButton.setEnabled(serverEditText.getText().toString().trim().isEmpty() == false);

        nextButton.setEnabled((usernameEditText.getText().toString().trim().isEmpty() == false) &&
                (passwordEditText.getText().toString().trim().isEmpty() == false || serverHasOAuth2 == true));

        Utilities.hideKeyboard(this, mainView);
    }

    /**
     * Sets the user and the server information and attempts to authenticate with
     * the server.
     *
     * @param username		The username to log in with.
     * @param password		The password to log in with.
     * @param server		The server to log in to.
     */
    private void doLogin(String username, String password, String server) {
    	ClientLog.v(LOG_TAG, "Login doLogin start");

        Utilities.hideKeyboard(this, mainView);

    	// check network availability before start to login
    	if (!UserInfo.isNetworkAvailable(this)) {
    		loginToast.setText(getString(R.string.network_unavailable));
            loginToast.show();
    		return;
    	}

    	// Everything from input cleanup to the attach request runs inside one try block, and any
    	// exception is only logged.
    	try {
    		// remove spaces from input fields
    		String strUser = username.replace(" ", "");
    		// Spaces are removed anywhere in the user and password, not just at the ends, so "ann
    		// lee" becomes "annlee". The server is only checked for length.
    		String strPassword = password.replace(" ", "");

    		// Check for empty user name and password entries
    		if ((strUser.length() <= 0) || (strPassword.length() <= 0) || (server.length() <= 0)) {

    			loginToast.setText(getString(R.string.login_required_field_empty));
                loginToast.show();
                return;
    		}

    		// Save the current user, password, server
    		UserInfo.setUsername(strUser);
    		// The cleaned credentials and the server are saved before the attach starts, because
    		// the ATTACH_REQUIRED event carries no data.
    		UserInfo.setPassword(strPassword);
    		UserInfo.setIsFirstLogin(true);
    		UserInfo.makePersistant();
    		ServerInfo.setServerUri(server);
    		ServerInfo.setServerHostname(server);
    		// Certificate checking follows the OEM setting on every login.
    		ServerInfo.setCertCheck(AppUtility.getOemCertCheck());
    		ServerInfo.makePersistant();

    		// get a reference to the Progress Dialog
    		progressDialog = ProgressDialog.show(instance, null, getString(R.string.login_signing), false, false,
					new DialogInterface.OnCancelListener() {

						// With cancelable set to false, back is not turned into a cancel; the key
						// listener below handles it instead, and both ways finish the activity.
						@Override
						public void onCancel(DialogInterface dialog) {
							// Finish Activity and go to previous Activity
							finish();
						}
        			});

            // Back closes the whole screen while signing in. The search key is consumed so that it
            // does nothing while the dialog shows.
            progressDialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ClientLog.v(LOG_TAG, "Progress dialog Cancelled");

                    finish();

                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    ClientLog.v(LOG_TAG,  "Pressed search key");
                    return true;
                }

                return false;
            });

    		// The outcome arrives later through MyAttachListener, which dismisses this dialog.
    		MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);

            ClientLog.v(LOG_TAG, "Login doLogin end");

    	} catch (Exception e) {
    		// Log an error message if an exception is thrown
    		ClientLog.e(LOG_TAG, "doLogin Exception:" + e.getMessage());
    	}
    }

    /**
     * Shown on the UI thread and not cancelable. OK reloads both fields from UserInfo, which
     * leaves the password field empty if restartLogin has cleared the stored password.
     */
    private void showAlert(final int titleId, final int messageId) {

    	ClientLog.v(LOG_TAG, "Login showAlert");

        runOnUiThread(() -> new MaterialAlertDialogBuilder(instance)
                .setMessage(getString(messageId))
                .setTitle(getString(titleId))
                .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                    usernameEditText.setText(UserInfo.getUsername());
                    passwordEditText.setText(UserInfo.getPassword());
                })
                .setCancelable(false)
                .show());
    }

    /**
     * A cancelable warning themed by AppUtility; it has no buttons and does not change the form.
     */
    private void showWarning(final int titleId, final int messageId) {

        ClientLog.v(LOG_TAG, "Login showWarning");

        runOnUiThread(() -> new AlertDialog.Builder(instance, AppUtility.getDialogTheme())
            .setMessage(getString(messageId))
            .setTitle(getString(titleId))
            .setCancelable(true)
            .show());
    }

    private void handleAttachTimeout() {

        ClientLog.v(LOG_TAG, "Login handleAttachTimeout");

        // show alert
        if (MobileClientApp.getInstance() != null) {

            // The timeout dialog is not cancelable and is kept in timeoutAlert so that onDestroy
            // can cancel it.
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(instance)
                    .setMessage(getString(R.string.login_attach_timeout_expiry_text))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.login_attach_timeout_action_cancel), (dialog, which) -> {
                    })
                    .setNegativeButton(getString(R.string.login_attach_timeout_action_continue), (dialogInterface, i) -> {
                    });

            timeoutAlert = builder.show();
        }
    }

    /**
     * Opens the main screen no sooner than 500 ms after onCreate: if the activity was created 200
     * ms ago, the launch waits 300 ms; if it was created 700 ms ago, the launch happens at once. A
     * non-null handler marks a launch already pending, so repeated attach results start it only
     * once.
     */
    private void startMainActivityDelayed() {
        if (mDelayedHandler != null) {
            ClientLog.d(LOG_TAG, "startHomeActivityDelayed: runnable already started");
            return;
        }

        long delay = 500;
        long diff = System.currentTimeMillis() - mCreatedTimestamp;

        ClientLog.d(LOG_TAG, "Starting Home with delay=" + (delay - diff));

        if (diff < delay) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The handler is created on the UI thread, so it posts to the main looper. The
                    // runnable clears it after finishing this activity.
                    mDelayedHandler = new Handler();
                    mStartHomeActivityRunnable = () -> {
                        startMainActivity();
                        finish();

                        mDelayedHandler = null;
                    };
                    mDelayedHandler.postDelayed(mStartHomeActivityRunnable, delay - diff);
                }
            });
        } else {
            startMainActivity();
            finish();
        }
    }

    private void startMainActivity () {

        ClientLog.v(LOG_TAG, "Login startMainActivity");

        // Chooses the tablet or phone main activity and marks Login as its parent.
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of it.
        Class<?> activityClass = AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class;
        Intent intent = new Intent(instance, activityClass);
        intent.putExtra("parent", "Login");
        intent.putExtra("action", "default");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Restart the login activity after having shown user an error message.
     * If password is cleared, we try to focus it (if the window has been the focus of
     * the user input).
     */
    private void restartLogin(boolean clearPassword) {

        // Only the dialog and the password are reset; the current view state stays, so the user is
        // left on the same panel.
        ClientLog.v(LOG_TAG, "Login startLoginActivityAgain(" + clearPassword + ")");

        // dismiss progress dialog if shown
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // clear the password so the user needs to type it again, and focus it
        if (clearPassword) {
            // The field is cleared and focused only while the window has focus, but the stored
            // password is cleared in every case.
            if (hasWindowFocus())
                passwordEditText.setText("");

            if (hasWindowFocus())
                passwordEditText.requestFocus();

            UserInfo.setPassword("");
            UserInfo.makePersistant();
        }
    }

    private void showErrorMessage() {
        // Maps the errorMessage extra to a toast text. An unknown non-empty value shows the
        // authentication failure text, and a missing or empty value shows nothing.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        String errorMsg = extras.getString("errorMessage");
        if (errorMsg == null || errorMsg.isEmpty()) {
            return;
        }

        int retId = 0;
        if (errorMsg.equals("USER_AUTHENTICATION_ERROR")) {
            retId = R.string.login_authentication_failed;
        }
        else if (errorMsg.equals("WEB_ACCOUNT_LOCKED")) {
            retId = R.string.login_web_account_locked;
        }
        else if (errorMsg.equals("PLEASE_LOGIN_AGAIN")) {
            retId = R.string.login_please_login_again;
        }
        else {
            retId = R.string.login_authentication_failed;
        }
        loginToast.setText(retId);
        loginToast.show();
    }
}
