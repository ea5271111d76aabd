package quatezo.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;

/**
 * App settings, kept in the "settings" preferences. Each getter reads the stored value.
 */
public class SettingsView {
    private static final String LOG_TAG = SettingsView.class.getSimpleName();

    // logging level as stored: 2 debug, 3 error, 4 info
    public static final int LOG_LEVEL_DEBUG = 2;
    public static final int LOG_LEVEL_ERROR = 3;
    public static final int LOG_LEVEL_INFO = 4;
    // logging target: 1 console, 2 file
    public static final int LOG_TARGET_CONSOLE = 1;
    public static final int LOG_TARGET_FILE = 2;

    private static SharedPreferences prefs() {
        return MobileClientApp.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean getLoggingStatus() {
        return prefs().getBoolean("loggingEnabled", true);
    }

    public static int getLoggingLevel() {
        return prefs().getInt("loggingLevel", LOG_LEVEL_INFO);
    }

    public static int getLoggingTarget() {
        return prefs().getInt("loggingTarget", LOG_TARGET_FILE);
    }

    public static void setLogging(boolean enabled, int level, int target) {
        prefs().edit().putBoolean("loggingEnabled", enabled).putInt("loggingLevel", level)
                .putInt("loggingTarget", target).apply();
    }

    public static boolean isVoipfor3gActive() {
        return prefs().getBoolean("voipFor3g", true);
    }

    public static boolean isCTIActive() {
        return prefs().getBoolean("ctiActive", false);
    }

    public static boolean isAutomaticHocisActive() {
        return prefs().getBoolean("automaticHocis", false);
    }

    public static boolean getShowLocalCallHistoryStatus() {
        return prefs().getBoolean("showLocalCallHistory", false);
    }

    /**
     * Presence is shown only when the server offers it.
     */
    public static boolean isPresenceAvailable() {
        return ServerInfo.isServerFeatureAvailable("PRESENCE");
    }

    /**
     * Resets the settings (logging kept) to their defaults and makes every call mode the server
     * offers, and the direct call, a fallback mode.
     */
    public static void setDefaultSettingsValues() {
        ClientLog.i(LOG_TAG, "setDefaultSettingsValues");
        boolean enabled = getLoggingStatus();
        int level = getLoggingLevel();
        int target = getLoggingTarget();
        prefs().edit().clear().apply();
        setLogging(enabled, level, target);

        ArrayList<Integer> fallbacks = new ArrayList<>();
        if (ServerInfo.isServerFeatureAvailable("VOIP")) {
            fallbacks.add(UserInfo.CALLMODE_VOIP);
        }
        if (ServerInfo.isServerFeatureAvailable("CALL_THROUGH")) {
            fallbacks.add(UserInfo.CALLMODE_CALLTHROUGH);
        }
        if (ServerInfo.isServerFeatureAvailable("CALL_BACK")) {
            fallbacks.add(UserInfo.CALLMODE_CALLBACK);
        }
        // a direct call over the mobile network needs nothing from the server
        fallbacks.add(UserInfo.CALLMODE_DIRECTCALL);
        UserInfo.setFallbackModes(fallbacks);
        UserInfo.makePersistant();
    }
}
