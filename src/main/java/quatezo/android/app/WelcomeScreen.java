/*
 * Serves as the app's entry screen. onCreate reads the launching Intent (share, dial or view,
 * OAuth redirect, notification action or extras) and records in mAction, plus optional attachment
 * lists, what the main screen should do. It then either hands off to the main activity at once or
 * builds the splash layout in createView. createView either starts an attach through the app state
 * machine or schedules the login screen. MyAttachListener is registered in onCreate and watches
 * that state machine: it opens the main screen once attached, or reacts to an attach result with
 * an alert, a toast or a detach. The usual exits are startMainActivity and startLoginActivity, and
 * both finish this activity.
 */
package quatezo.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.databinding.Observable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.UUID;

import quatezo.android.app.necxtcom.R;
import quatezo.android.app.white_label.BR;
import quatezo.android.auth.AuthTestActivity;
import quatezo.android.auth.LoginActivity;
import quatezo.android.auth.OAuth2;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.Utilities;

public class WelcomeScreen extends Activity {
    private final static String LOG_TAG = WelcomeScreen.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no WelcomeScreen
     * is alive.
     */
    private static WelcomeScreen instance;

    /**
     * Milliseconds to wait before opening the main screen when createView finds the user already
     * attached or offline; used through startMainActivityDelayed.
     */
    private final static int DELAY_TO_MAIN = 50;

    /**
     * Milliseconds between sending LOGIN_REQUIRED and opening LoginActivity in createView.
     */
    private final static int DELAY_TO_LOGIN = 1200;

    /**
     * Non-null only while a delayed login is queued. createView checks it to avoid queuing a
     * second one, and the runnable resets it to null after starting login.
     */
    private Handler mDelayedHandler = null;

    /**
     * Passed to the main activity as the "action" extra. onCreate sets it to "sms", "uri",
     * "dial-<number>", "missedCall", "chat-<jid>" or the value of an "action" extra, and it stays
     * "default" otherwise.
     */
    private String mAction = "default";
    /**
     * Parallel lists filled only for share intents. Each entry in mAttachments is either shared
     * text or the path of a cached copy, and the entry at the same index in mAttachmentTypes is
     * "TEXT" or "FILE". For other launches both stay null and are passed to the main activity that
     * way.
     */
    private ArrayList<String> mAttachments = null;
    private ArrayList<String> mAttachmentTypes = null;

    /**
     * Registered on the app state machine in onCreate, and removed in onDestroy or as soon as an
     * attached state is seen.
     */
    private Observable.OnPropertyChangedCallback mAppStateListener;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "WelcomeScreen onCreate");
        super.onCreate(savedInstanceState);
        // Set before any early return, so getInstance works even when onCreate hands off to
        // another screen immediately.
        instance = this;

        setTheme(AppUtility.getTheme());

        Utilities.setRequestedOrientation(this);

        ClientLog.i(LOG_TAG, "onCreate: action="+getIntent().getAction()+" data="+getIntent().getDataString());

        // Registered before any branch runs, so an attach started from any path below (OAuth
        // callback, extras, createView) can still bring up the main screen.
        mAppStateListener = new MyAttachListener();
        MobileClientApp.getAppStateMachine().addOnPropertyChangedCallback(mAppStateListener);
        Intent intent = getIntent();
        String action = intent.getAction();
        if( action != null ) {
            // Share intents turn every usable clip item into an attachment. Text items are stored
            // as they are. URI items are copied into the instant messaging file cache, but only
            // when Permissions.canAccessStorage() allows it; otherwise they are skipped.
            if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                mAttachments = new ArrayList<String>();
                mAttachmentTypes = new ArrayList<String>();
                ClientLog.i(LOG_TAG, "onCreate with SEND action=" + intent.getAction()+" data="+intent.getData());
                String text = null;
                ClipData clip = intent.getClipData();
                OutputStream output = null;
                String uri = null;
                if (clip != null) {
                    for (int i=0;i<clip.getItemCount();i++) {
                        // text keeps the last text item seen, and any text item at all later
                        // selects the "sms" action.
                        if (clip.getItemAt(i).getText() != null) {
                            text = clip.getItemAt(i).getText().toString();
                            mAttachments.add(text);
                            mAttachmentTypes.add("TEXT");
                        } else if (clip.getItemAt(i).getUri() != null && Permissions.canAccessStorage()) {
                            InputStream in = null;
                            try {
                                // The MIME type of the clip description's first entry is applied
                                // to every URI item, and its extension names the copy. When the
                                // type map has no extension, video falls back to mp4, image to
                                // jpeg and anything else to mp4.
                                String mimeType = clip.getDescription().getMimeType(0);
                                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                                ClientLog.i(LOG_TAG, "action "+action+" index=" + i + " mimeType=" + mimeType+" extension="+extension);
                                if (extension == null) {
                                    if (mimeType.startsWith("video")) {
                                        extension = "mp4";
                                    } else if (mimeType.startsWith("image")) {
                                        extension = "jpeg";
                                    } else {
                                        extension = "mp4";
                                    }
                                }
                                in = getContentResolver().openInputStream(clip.getItemAt(i).getUri());
                                // create a uniquely named local file in the instant messaging cache
                                File tempFile = new File(UUID.randomUUID().toString() + "." + extension);
                                uri = new InstantMessagingFileCache(this).createLocalFile(tempFile.getName()).getAbsolutePath();

                                output = new FileOutputStream(uri);

                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the stream.
                                byte[] buffer = new byte[1024];

                                int read;
                                while ((read = in.read(buffer)) != -1) {
                                    output.write(buffer, 0, read);
                                }

                                // Don't forget to flush!
                                output.flush();
                                output.close();
                                // The path and its type are added only after the copy completes,
                                // so a failed copy leaves no entry in either list.
                                mAttachments.add(uri);
                                mAttachmentTypes.add("FILE");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                uri = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                                uri = null;
                            } finally {
                                // Both streams are closed on every path, with close errors
                                // swallowed so they do not replace the outcome of the copy.
                                if (in != null) try { in.close(); } catch (IOException e) { }
                                if (output != null) try { output.close(); } catch (IOException e) { }
                            }
                        }
                    }
                }
                // Text takes precedence over files: if any text item was seen, the action is "sms"
                // even when files were copied too. In both cases the VoIP service is started
                // before the main screen opens. If neither applies, control falls through to the
                // extras handling and the splash screen.
                if (text != null) {
                    mAction = "sms";
                    MobileClientApp.initVoipService();
                    startMainActivity();
                    return;
                } else if (uri != null) {
                    mAction = "uri";
                    MobileClientApp.initVoipService();
                    startMainActivity();
                    return;
                }
            } else if (action.equals(Intent.ACTION_DIAL) || action.equals(Intent.ACTION_VIEW)) {
                ClientLog.i(LOG_TAG, "onCreate with DIAL/VIEW action=" + intent.getAction() + " data=" + intent.getData());

                String number = null;
                // For data "tel:+49%20301" the replace gives "tel:%2B49%20301", and decoding
                // yields "tel:+49 301".
                String data = intent.getDataString();
                String theUri = null;
                if (data != null) {
                    try {
                        // a plus in the number is kept: only the percent escapes are decoded
                        theUri = URLDecoder.decode(data.replace("+", "%2B"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // On failure theUri stays null, so the DIAL/VIEW branch does nothing and
                        // the extras and splash handling below still run.
                        ClientLog.e(LOG_TAG, "onCreate: unsupported encoding exception for " + theUri + e.getMessage());
                    } catch (NullPointerException e) {
                        ClientLog.e(LOG_TAG, "onCreate: null pointer exception for " + theUri + e.getMessage());
                    }
                }
                if (theUri != null) {
                    if (theUri.startsWith("mcapp://")) {
                        String code = "";
                        try {
                            Uri uidata = getIntent().getData();
                            code = uidata.getQueryParameter("code");
                            if (code == null) {
                                code = "";
                            }

                        } catch (Exception e) {
                            ClientLog.e(LOG_TAG, "exception querying uri parameter from " + getIntent().getDataString());
                        }
                        // The token request completes through a callback. On success, and only if
                        // the user can attach, is not already attached or pending, and the network
                        // is up, it asks the state machine to attach, and MyAttachListener then
                        // opens the main screen.
                        OAuth2.getInstance().requestToken(code, new OAuth2.OAuth2Response() {
                            @Override
                            public void onComplete(boolean bSuccess) {
                                if( UserInfo.canAttach() && bSuccess && !MobileClientApp.getAppStateMachine().isAttachedOrPending() &&
                                        UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                                    ClientLog.d(LOG_TAG, "onCreate start attach");
                                    MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
                                }
                            }
                        });

                        // createView(false) shows the splash layout without starting attach or
                        // login, because the token callback drives the next step.
                        createView(false);
                        return;
                    } else {
                        // Strips only a leading "tel:", so "tel:+49 301" becomes "+49 301".
                        number = theUri.replaceFirst("^tel:", "").trim();
                        ClientLog.i(LOG_TAG, "onCreate dial number " + number);

                        // The number goes straight to the main screen only for a user who can
                        // attach and is past the first attach. Otherwise it is dropped and normal
                        // startup continues below.
                        if (number.length() > 0 && UserInfo.canAttach() && !ServerInfo.isFirstAttach()) {
                            mAction = "dial-" + number;
                            startMainActivity();
                            return;
                        }
                    }
                }
            } else {
                ClientLog.i(LOG_TAG, "onCreate with action=" + action + " data=" + intent.getData());
                // Notification actions are matched by substring, so any action containing one of
                // these markers opens the main screen with the "missedCall" action.
                if (action.contains("NOTIFY_MISSED") || action.contains("NOTIFY_FAX") || action.contains("NOTIFY_VOICEMAIL")) {
                    mAction = "missedCall";
                    startMainActivity();
                    return;
                }
            }
        }
        // Extras are checked whenever the action handling above did not return, including intents
        // that have no action.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                ClientLog.i(LOG_TAG, "onCreate with key="+key+" value="+String.valueOf(bundle.get(key)));
            }
            // A "dial" extra takes precedence over every other extra. The non-cancelable dialog
            // places the call and finishes on confirm, or just finishes on cancel; the main screen
            // is not opened.
            String number = bundle.getString("dial");
            if (number != null && number.length() > 0) {
                // the number comes from whichever app started this screen: the user confirms the call
                new AlertDialog.Builder(this, AppUtility.getDialogTheme())
                        .setTitle(this.getString(R.string.dialer_call))
                        .setMessage(number)
                        .setCancelable(false)
                        .setPositiveButton(this.getString(R.string.dialer_call), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ModuleManager.getModuleManager().getDialerInterface().placeCall(number, false);
                                finish();
                            }
                        })
                        .setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .show();
                return;
            } else {
                // An "action" extra is passed through to the main screen unchanged. For a user who
                // can attach and is past the first attach, an attach is requested if needed and
                // the main screen opens at once, without waiting for the attach result.
                mAction = bundle.getString("action");
                if (mAction == null) {
                    mAction = "default";
                } else {
                    ClientLog.v(LOG_TAG, "onCreate setting mAction=" + mAction);
                    if (UserInfo.canAttach() && !ServerInfo.isFirstAttach()) {
                        if (!MobileClientApp.getAppStateMachine().isAttachedOrPending() && UserInfo.isNetworkAvailable(this)) {
                            ClientLog.d(LOG_TAG, "onCreate start attach");
                            MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
                        }
                        startMainActivity();
                        return;
                    }
                }
                // Reached when there is no action extra, or when there is one but the user cannot
                // attach yet. In that second case mAction keeps the extra's value unless a chat
                // notification replaces it.
                String messageType = bundle.getString("messageType", "");
                // A chat notification needs a non-empty fromJID, and the main screen then gets
                // "chat-<fromJID>". No progress bar is passed because the splash layout has not
                // been created on this path.
                if (messageType.equalsIgnoreCase("chat")) {
                    String fromJID = bundle.getString("fromJID", "");
                    if (fromJID.length() > 0) {
                        ClientLog.i(LOG_TAG, "onCreate started from FCM chat notification");
                        mAction = "chat-" + fromJID;
                        attachAndStartMainActivity(null, false);
                        return;
                    } else {
                        ClientLog.e(LOG_TAG, "onCreate got messageType chat without fromJID");
                    }
                }
            }
        } else {
            ClientLog.v(LOG_TAG, "onCreate without args");
        }
        // Any launch not handled above shows the splash layout and continues into attach or login.
        createView(true);
    }

    /**
     * With flagFinish false it only lays out the screen; with true it also starts the attach or
     * login flow at the end. The progress bar chosen here is handed to attachAndStartMainActivity.
     */
    private void createView(boolean flagFinish) {
        setContentView(R.layout.welcomescreen);
        RelativeLayout dynamicwelcome = this.findViewById(R.id.dynamicWelcomeScreen);
        ProgressBar prbar;
        // Most branding checks only choose the plain progress bar. The isUC1000, isTablet and
        // isOneNumber cases instead show the dynamic layout with its own progress bar and hide the
        // background image. The final fallback sizes the background image to the current
        // orientation.
        if (this.getString(R.string.oem_name).equals("telesag")) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (this.getString(R.string.oem_name).equals("telesag_beta")) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isVTX()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isVTXPhone()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isYuutel()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isJetnet()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isOrakom()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isTma()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isAfinnaOne()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isEcotel()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        }else if (AppUtility.isNetplus()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isIpTelecom()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isPlanetel()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isIPAustria()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isOrangeSenegal()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isNecxtcom()) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (this.getString(R.string.oem_name).equals("slc")) {
            prbar = this.findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isUC1000()) {
            prbar = this.findViewById(R.id.dynamicWelcomeScreenProgressBar);
            dynamicwelcome.setVisibility(RelativeLayout.VISIBLE);
            ImageView welcomeBackground = this.findViewById(R.id.welcomeBackground);
            welcomeBackground.setVisibility(ImageView.GONE);
            if (AppUtility.isGrandstream()) {
                View welcomeLogo = this.findViewById(R.id.welcome_logo);
                if (welcomeLogo != null) {
                    welcomeLogo.setVisibility(View.GONE);
                }
            }
        } else if (AppUtility.isTablet()) {
            prbar = this.findViewById(R.id.dynamicWelcomeScreenProgressBar);
            dynamicwelcome.setVisibility(RelativeLayout.VISIBLE);
            ImageView welcomeBackground = this.findViewById(R.id.welcomeBackground);
            welcomeBackground.setVisibility(ImageView.GONE);
            if (AppUtility.isGrandstream()) {
                View welcomeLogo = this.findViewById(R.id.welcome_logo);
                if (welcomeLogo != null) {
                    welcomeLogo.setVisibility(View.GONE);
                }
            }
        } else if (AppUtility.isOneNumber()) {
            prbar = this.findViewById(R.id.dynamicWelcomeScreenProgressBar);
            dynamicwelcome.setVisibility(RelativeLayout.VISIBLE);
            ImageView welcomeBackground = this.findViewById(R.id.welcomeBackground);
            welcomeBackground.setVisibility(ImageView.GONE);
            // This variant also puts its own background drawable on the dynamic layout.
            dynamicwelcome.setBackgroundResource(R.drawable.welcomemcontrol);
            if (AppUtility.isGrandstream()) {
                View welcomeLogo = this.findViewById(R.id.welcome_logo);
                if (welcomeLogo != null) {
                    welcomeLogo.setVisibility(View.GONE);
                }
            }
        } else {
            prbar = this.findViewById(R.id.welcomeProgressBar);
            dynamicwelcome.setVisibility(RelativeLayout.GONE);
            ImageView welcomeBackground = this.findViewById(R.id.welcomeBackground);
            welcomeBackground.setVisibility(ImageView.VISIBLE);
            Configuration config = getResources().getConfiguration();
            // Landscape keeps the image's aspect ratio with FIT_CENTER, and portrait stretches it
            // to fill with FIT_XY. onConfigurationChanged repeats this choice on rotation.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                welcomeBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                welcomeBackground.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

        // For this OEM name the deskphone type is checked before anything else. An unsupported
        // type shows a non-cancelable dialog whose OK quits the app, and the return keeps attach
        // and login from starting.
        if (this.getString(R.string.oem_name).equals("grandstream")) {
            // only deskphone types 1 and 2 are supported
            if (!(MobileClientApp.getDeskphone().getType() == 1
                    || MobileClientApp.getDeskphone().getType() == 2)) {
                new AlertDialog.Builder(this, AppUtility.getDialogTheme())
                        .setTitle(this.getString(R.string.app_name))
                        .setMessage(this.getString(R.string.grandstream_message))
                        .setCancelable(false)
                        .setPositiveButton(this.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                MobileClientApp.quit();
                            }
                        })
                        .setIcon(R.drawable.icon)
                        .create()
                        .show();

                return;
            }
        }

        // Callers that pass false, such as the OAuth redirect path, stop here once the layout is
        // in place.
        if (!flagFinish)
            return;

        // A user who can attach and is past the first attach goes through attach; anyone else is
        // sent to login.
        if( UserInfo.canAttach() && !ServerInfo.isFirstAttach() ) {
            attachAndStartMainActivity(prbar, true);
        } else {
            ClientLog.d(LOG_TAG, "onCreate cannot attach, need to login first");

            // Prevents a second login from being scheduled if createView runs again while one is
            // already queued.
            if (mDelayedHandler != null) {
                ClientLog.d(LOG_TAG, "onCreate delayed handler pending");
                return;
            }

            mDelayedHandler = new Handler();
            Runnable loginRunnable = new Runnable() {
                @Override
                public void run() {
                    ClientLog.d(LOG_TAG, "onCreate start login now");
                    WelcomeScreen.this.startLoginActivity(null, null);
                    mDelayedHandler = null;
                }
            };

            // LOGIN_REQUIRED is sent right away, but LoginActivity opens only after DELAY_TO_LOGIN
            // (1200 ms), so the splash stays visible in between.
            MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.LOGIN_REQUIRED);
            ClientLog.d(LOG_TAG, "onCreate start login in 1 second");
            mDelayedHandler.postDelayed(loginRunnable, DELAY_TO_LOGIN);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        ClientLog.v(LOG_TAG, "WelcomeScreen onConfigurationChanged");
        super.onConfigurationChanged(config);
        // Two OEM names skip the rescale entirely.
        if (this.getString(R.string.oem_name).equals("telesag")) return;
        if (this.getString(R.string.oem_name).equals("telesag_beta")) return;

        ImageView welcomeBackground = this.findViewById(R.id.welcomeBackground);
        // The view is absent when onCreate returned before createView set the layout, and then
        // nothing is rescaled.
        if (welcomeBackground == null) return;

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            welcomeBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            welcomeBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed, so the splash screen cannot be left with the back key; other keys
            // get the default handling.
            case KeyEvent.KEYCODE_BACK:

                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "WelcomeScreen onResume");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        ClientLog.d(LOG_TAG, "WelcomeScreen onPause");
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        ClientLog.d(LOG_TAG, "WelcomeScreen onDestroy");
        // Unregistering stops the state machine from calling into a destroyed activity, and
        // clearing instance makes getInstance return null.
        MobileClientApp.getAppStateMachine().removeOnPropertyChangedCallback(mAppStateListener);
        mAppStateListener = null;
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ClientLog.i(LOG_TAG,"onNewIntent");
        // A repeated launch only logs and removes its "action" extra; mAction and the flow already
        // under way are left unchanged.
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;
        String action = bundle.getString("action");
        if (action == null ) return;
        ClientLog.i(LOG_TAG,"onNewIntent action="+action);
        bundle.remove("action");
    }

    /**
     * Returns the live WelcomeScreen, or null before any has been created or after it is
     * destroyed.
     */
    public static WelcomeScreen getInstance() {
        return instance;
    }

    /**
     * Reacts to two state machine properties, the state and the attach result. UI work is posted
     * through runOnUiThread rather than done directly in the callback.
     */
    private class MyAttachListener extends Observable.OnPropertyChangedCallback {

        @Override
        public void onPropertyChanged(Observable sender, final int propertyId) {

            if( propertyId == BR.state ) {
                final AppStateMachine.State state = ((AppStateMachine) sender).getState();
                ClientLog.v(LOG_TAG, "WelcomeScreen onAttachComplete propertyId=" + propertyId + " state=" + state);
                // Any of the three attached states opens the main screen and unregisters, so later
                // changes no longer reach this activity.
                if(state == AppStateMachine.State.ATTACHED || state == AppStateMachine.State.ATTACHED_QUICK || state == AppStateMachine.State.ATTACHED_EARLY) {
                    startMainActivity();
                    MobileClientApp.getAppStateMachine().removeOnPropertyChangedCallback(mAppStateListener);
                    return;
                }
            }

            // Non-attached state changes and all unrelated properties end here.
            if (propertyId != BR.attachResult) {
                return;
            }

            final int attachResult = ((AppStateMachine) sender).getAttachResult();
            ClientLog.v(LOG_TAG, "WelcomeScreen onAttachComplete propertyId=" + propertyId + " result=" + attachResult);

            WelcomeScreen.this.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            // Results 0, 1, 3, 6 and 100 open the main screen. Results 5, 7, 8 and
                            // 9 show an alert whose OK opens login, and 4 shows a toast and opens
                            // login at once. All of these error results, and any unlisted value,
                            // detach through sPalService.
                            switch (attachResult) {
                                case 0:
                                case 1:
                                case 3:
                                case 6:
                                case 100:
                                    WelcomeScreen.this.startMainActivity();
                                    break;
                                case 5:
                                    WelcomeScreen.this.showAlert(R.string.login_authentication_alert_title, R.string.login_authentication_failed);
                                    MobileClientApp.sPalService.palDetach(new PalServiceListener());
                                    break;
                                case 4:
                                    Utilities.showToast(R.string.login_web_account_locked);
                                    WelcomeScreen.this.startLoginActivity("PLEASE_LOGIN_AGAIN", null);
                                    MobileClientApp.sPalService.palDetach(new PalServiceListener());
                                    break;
                                case 7:
                                    WelcomeScreen.this.showAlert(R.string.license_error_title, R.string.feature_warning_text);
                                    MobileClientApp.sPalService.palDetach(new PalServiceListener());
                                    break;
                                case 8:
                                    WelcomeScreen.this.showAlert(R.string.license_error_title, R.string.license_error_tablet);
                                    MobileClientApp.sPalService.palDetach(new PalServiceListener());
                                    break;
                                case 9:
                                    WelcomeScreen.this.showAlert(R.string.login_authentication_alert_title, R.string.license_error_one_device);
                                    MobileClientApp.sPalService.palDetach(new PalServiceListener());
                                    break;
                                default:
                                    ClientLog.e(LOG_TAG, "onAttachComplete: unhandled result=" + attachResult);
                                    MobileClientApp.sPalService.palDetach(new PalServiceListener());
                                    break;
                            }
                        }
                    });
        }
    }
    /**
     * When not yet attached and the network is up, it shows the progress bar if one is given and
     * requests an attach, leaving the main screen to MyAttachListener. Otherwise, already attached
     * or offline, it starts the VoIP service and opens the main screen directly, waiting
     * DELAY_TO_MAIN (50 ms) first when flagDelayLogin is set.
     */
    private void attachAndStartMainActivity(ProgressBar prbar, boolean flagDelayLogin) {
        ClientLog.i(LOG_TAG, "attachAndStartMainActivity");
        if (!MobileClientApp.getAppStateMachine().isAttached() && UserInfo.isNetworkAvailable(WelcomeScreen.this)) {
            ClientLog.d(LOG_TAG, "onCreate start attach");
            if (prbar != null) {
                prbar.setVisibility(ProgressBar.VISIBLE);
            }
            MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
        } else {
            ClientLog.d(LOG_TAG, "onCreate start home activity");
            MobileClientApp.initVoipService();
            if(flagDelayLogin) {
                startMainActivityDelayed(DELAY_TO_MAIN);
            }
            else {
                startMainActivity();
            }
        }
    }

    /**
     * Start the Login Activity, setting its parameters to pre-load from the existing user info
     */

    private void startLoginActivity(String msg, String oauthToken) {
        // msg becomes the "errorMessage" extra and oauthToken the "authCode" extra, each only when
        // non-null; every caller in this class passes a null token.
        ClientLog.v(LOG_TAG, "WelcomeScreen startLoginActivity");

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("state", "login");
        intent.putExtra("userName", UserInfo.getUsername());
        intent.putExtra("password", UserInfo.getPassword());
        intent.putExtra("serverUri", ServerInfo.getServerUri());
        if (oauthToken != null)
            intent.putExtra("authCode", oauthToken);

        if (msg != null)
            intent.putExtra("errorMessage", msg);
        startActivity(intent);
        // apply the fade transition
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing takes the splash screen off the back stack, so going back from login does not
        // return here.
        finish();
    }

    /**
     * Start the main activity.
     */

    private void startMainActivity() {
        ClientLog.v(LOG_TAG, "WelcomeScreen startMainActivity");
        // The work is posted to the UI thread because callers include the state machine listener
        // and Handler runnables.
        this.runOnUiThread(
                new Runnable() {
                    public void run() {
                        Class<?> cls = AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class;

                        // Go to main activity
                        Intent intent = new Intent(WelcomeScreen.this, cls);
                        intent.putExtra("parent", "Login");
                        // The attachment lists are null unless this was a share launch.
                        intent.putExtra("action", mAction);
                        intent.putStringArrayListExtra("attachments",mAttachments);
                        intent.putStringArrayListExtra("attachmentTypes",mAttachmentTypes);

                        //clear hierarchy of activities above and make new activity top
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        startActivity(intent);

                        // apply the fade transition
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }
                });
    }

    /**
     * Opens AuthTestActivity with the given code, using the same flags and transition as
     * startMainActivity, then finishes.
     */
    private void startTestActivity(final String authCode) {
        ClientLog.v(LOG_TAG, "WelcomeScreen startTestActivity");
        this.runOnUiThread(
                new Runnable() {
                    public void run() {

                        // Go to auth test activity
                        Intent intent = new Intent(WelcomeScreen.this, AuthTestActivity.class);
                        intent.putExtra("parent", "Login");
                        intent.putExtra("authCode", authCode);

                        //clear hierarchy of activities above and make new activity top
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        startActivity(intent);

                        // apply the fade transition
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }
                });
    }

    // start the main activity after the given delay in milliseconds
    private void startMainActivityDelayed(int delay_ms) {
        ClientLog.v(LOG_TAG, "WelcomeScreen startMainActivityDelayed delay=" + delay_ms);

        Runnable mainRunnable = new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        };

        // A Handler created with no arguments binds to the calling thread's looper, which is the
        // main thread when this is reached from createView.
        Handler handler = new Handler();
        handler.postDelayed(mainRunnable, delay_ms);
    }

    /**
     * Public, and runs its work on the UI thread. The dialog is attached to
     * MobileClientApp.sMainActivity when one exists, otherwise to this screen, but its texts are
     * always read from this screen's resources. It can only be closed with OK, which opens login
     * with "PLEASE_LOGIN_AGAIN".
     */
    public void showAlert(final int titleId, final int messageId) {
        ClientLog.v(LOG_TAG, "Login showAlert");

        runOnUiThread(new Runnable() {
            public void run() {
                Activity activity = MobileClientApp.sMainActivity != null ? MobileClientApp.sMainActivity : WelcomeScreen.this;
                new AlertDialog.Builder(activity, AppUtility.getDialogTheme()).setMessage(WelcomeScreen.this.getString(messageId))
                        .setTitle(WelcomeScreen.this.getString(titleId))
                        .setPositiveButton(getResources().getString(
                                R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                WelcomeScreen.this.startLoginActivity("PLEASE_LOGIN_AGAIN", null);
                                return;
                            }
                        })
                        .setCancelable(false)
                        .show();

            }
        });
    }
}
