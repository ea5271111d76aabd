/*
 * Reports on telephony, clipboard, PendingIntent flag and manufacturer state, choosing a different
 * path by the running Android API level in each method that checks it. The methods are static and
 * independent of each other and keep no state of their own.
 */
package quatezo.android.util;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.telecom.TelecomManager;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;

public class AndroidSystem {

    private static final String LOG_TAG = AndroidSystem.class.getSimpleName();

    /**
     * On Android M and later the system's default dialer package is compared with this app's
     * package, and a missing telecom service or a null package both give false. Older releases
     * have no default-dialer query, so the answer comes from the stored UserInfo setting instead.
     */
    public static boolean isAppDefaultDialer() {
        ClientLog.d(LOG_TAG, "isAppDefaultDialer");
        boolean ret;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecomManager = (TelecomManager) MobileClientApp.getInstance().getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager  != null) {
                String packageName = telecomManager.getDefaultDialerPackage();
                ClientLog.i(LOG_TAG, "isAppDefaultDialer: got " + packageName);
                ret = packageName != null ? packageName.equals(MobileClientApp.getInstance().getPackageName()) : false;
            }
            else {
                ClientLog.e(LOG_TAG, "isAppDefaultDialer: failed to get TELECOM_SERVICE");
                ret = false;
            }
        }
        else {
            ret = UserInfo.isIntegratedWithAndroidDialer();
        }

        ClientLog.d(LOG_TAG, "isAppDefaultDialer: " + ret);
        return ret;
    }

    /**
     * The clip is plain text with the given label, and the call replaces whatever is on the
     * primary clipboard. The context must be able to supply the clipboard service.
     */
    public static void setClipboardText(Context context, CharSequence label, CharSequence text) {
        ClipboardManager cmgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, text);

        // The sensitive-content extra exists only from Android N, so older releases get the clip
        // without any extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // mark the clip content as not sensitive
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false);
            clipData.getDescription().setExtras(pb);
        }
        cmgr.setPrimaryClip(clipData);
    }

    /**
     * FLAG_MUTABLE is ORed in only on Android S and later; on older releases the flags come back
     * unchanged, so passing 0 there still returns 0.
     */
    public static int addMutableFlag(int currentFlags) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            currentFlags |= PendingIntent.FLAG_MUTABLE;
        }
        return currentFlags;
    }

    /**
     * Same pattern for FLAG_IMMUTABLE, but from Android M, where that flag first exists.
     */
    public static int addImmutableFlag(int currentFlags) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            currentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return currentFlags;
    }

    public static boolean isHuaweiDevice() {
        ClientLog.e(LOG_TAG, Build.MANUFACTURER);
        boolean ret = false;
        // Case-insensitive substring test on the manufacturer string, so any value containing
        // "huawei" in any letter case matches.
        if (Build.MANUFACTURER.toLowerCase().contains("huawei")) {
            ret = true;
        }

        return ret;
    }
}
