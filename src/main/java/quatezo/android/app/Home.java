package quatezo.android.app;

import android.app.Activity;
import android.content.Intent;

import quatezo.android.auth.LoginActivity;

/**
 * The home screen (the main activity while it exists) as seen by the PAL side: the PAL user id,
 * transaction ids, and logout back to the login screen.
 */
public class Home {
    private static final String LOG_TAG = Home.class.getSimpleName();

    public static final int PAL_USER_ID = 1;
    // a number to dial once the main screen is shown
    public static String autoDialNumber = "";
    // 0 and 1 are the PAL's attach and detach transactions
    private static long sLastTransactionId = 1;

    private final Activity mActivity;

    Home(Activity activity) {
        mActivity = activity;
    }

    /**
     * null while no main activity exists.
     */
    public static Home getInstance() {
        Activity activity = MobileClientApp.sMainActivity;
        return activity == null ? null : new Home(activity);
    }

    public static synchronized long getTransactionId() {
        return ++sLastTransactionId;
    }

    public void runOnUiThread(Runnable action) {
        mActivity.runOnUiThread(action);
    }

    /**
     * Logs out and shows the login screen; reason (may be null) is shown there.
     */
    public void logout(String reason) {
        ClientLog.i(LOG_TAG, "logout reason=" + reason);
        ModuleManager.getModuleManager().getAppInterface().logout(reason);
        Intent intent = new Intent(mActivity, LoginActivity.class);
        intent.putExtra("state", "login");
        intent.putExtra("userName", UserInfo.getUsername());
        intent.putExtra("password", "");
        intent.putExtra("serverUri", ServerInfo.getServerUri());
        if (reason != null) {
            intent.putExtra("errorMessage", reason);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(intent);
        mActivity.finish();
    }
}
