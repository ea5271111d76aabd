/*
 * Stores the app's switches and logging choices in the private "settings" SharedPreferences and
 * builds the settings screen on top of them. Each static getter reads one key with a fixed
 * default, so other classes can query a setting without a fragment instance. onCreateView builds a
 * vertical list whose switches write the same keys through addSwitch and then tell the
 * AppInterface where a change needs action. setDefaultSettingsValues wipes the store, rewrites the
 * three logging values it read beforehand, and rebuilds the fallback call modes from the server's
 * features.
 */
package quatezo.android.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import quatezo.android.app.AppInterface;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.NumberingPlan;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;

/**
 * App settings, kept in the "settings" preferences. Each getter reads the stored value.
 * The screen: presence, VoIP over mobile data and encryption switches, the numbering plan and
 * the logging settings.
 */
public class SettingsView extends Fragment {
    /**
     * Tag for this class's ClientLog entries, including one entry per switch change.
     */
    private static final String LOG_TAG = SettingsView.class.getSimpleName();

    // logging level as stored: 2 debug, 3 error, 4 info
    public static final int LOG_LEVEL_DEBUG = 2;
    /**
     * Stored as a plain int under loggingLevel; getLoggingLevel returns LOG_LEVEL_INFO when
     * nothing has been stored yet.
     */
    public static final int LOG_LEVEL_ERROR = 3;
    public static final int LOG_LEVEL_INFO = 4;
    // logging target: 1 console, 2 file
    public static final int LOG_TARGET_CONSOLE = 1;
    /**
     * LOG_TARGET_FILE is what getLoggingTarget returns when no target has been stored.
     */
    public static final int LOG_TARGET_FILE = 2;

    /**
     * Looked up through the application object on every call, so the static getters work without
     * any fragment; MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences prefs() {
        return MobileClientApp.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean getLoggingStatus() {
        // Logging counts as on unless false has been stored.
        return prefs().getBoolean("loggingEnabled", true);
    }

    public static int getLoggingLevel() {
        return prefs().getInt("loggingLevel", LOG_LEVEL_INFO);
    }

    public static int getLoggingTarget() {
        return prefs().getInt("loggingTarget", LOG_TARGET_FILE);
    }

    /**
     * All three values go into one editor, so they are committed together; apply() updates the
     * in-memory values at once and writes to disk in the background.
     */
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
     * Presence is shown only when the server offers it and the user has not switched it off.
     */
    public static boolean isPresenceAvailable() {
        // The && short-circuits, so the user's preference is read only when the server offers the
        // feature.
        return ServerInfo.isServerFeatureAvailable("PRESENCE") && prefs().getBoolean("presence", true);
    }

    public static boolean isEncryptionActive() {
        return prefs().getBoolean("encryption", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final AppInterface app = ModuleManager.getModuleManager().getAppInterface();
        // This switch shows the stored preference alone, not isPresenceAvailable, and passes no
        // callback, so toggling it only writes the key.
        addSwitch(layout, R.string.settings_presence, "presence", prefs().getBoolean("presence", true), null);
        // addSwitch stores the new value before this callback runs, so
        // handleVoipFor3GSettingChange can read it back through isVoipfor3gActive.
        addSwitch(layout, R.string.settings_voip_3g, "voipFor3g", isVoipfor3gActive(), on -> app.handleVoipFor3GSettingChange());
        // The method reference receives the switch's new checked state as its argument.
        addSwitch(layout, R.string.settings_encryption, "encryption", isEncryptionActive(), app::enableEncription);
        Button plan = new Button(getContext());
        plan.setText(R.string.title_numbering_plan);
        plan.setOnClickListener(v -> startActivity(new Intent(getContext(), NumberingPlan.class)));
        layout.addView(plan);
        FrameLayout logging = new FrameLayout(getContext());
        // The id lets the child fragment transaction below find this container.
        logging.setId(R.id.settings_logging);
        layout.addView(logging);
        // On re-creation the child fragment manager restores LoggingSettings itself, so adding it
        // again would stack a second instance.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.settings_logging, new LoggingSettings()).commit();
        }
        return layout;
    }

    /**
     * Runs after a switch's new state has been stored.
     */
    private interface Change {
        void apply(boolean on);
    }

    /**
     * Binds a switch to one boolean key: each toggle logs "key=value", stores it, then runs change
     * unless it is null.
     */
    private void addSwitch(LinearLayout layout, int label, final String key, boolean checked, final Change change) {
        Switch switchView = new Switch(getContext());
        switchView.setText(label);
        switchView.setChecked(checked);
        // The listener is attached after setChecked, so setting the initial state writes nothing
        // and calls no callback.
        switchView.setOnCheckedChangeListener((button, on) -> {
            ClientLog.i(LOG_TAG, key + "=" + on);
            prefs().edit().putBoolean(key, on).apply();
            if (change != null) {
                change.apply(on);
            }
        });
        layout.addView(switchView);
    }

    /**
     * Resets the settings (logging kept) to their defaults and makes every call mode the server
     * offers, and the direct call, a fallback mode.
     */
    public static void setDefaultSettingsValues() {
        ClientLog.i(LOG_TAG, "setDefaultSettingsValues");
        // Logging values are read before the clear so they survive it; e.g. a stored loggingLevel
        // of 2 stays 2 while every other key falls back to its getter default.
        boolean enabled = getLoggingStatus();
        int level = getLoggingLevel();
        int target = getLoggingTarget();
        // The clear and the rewrite of the logging values are queued in this order on the same
        // preferences, so only the logging keys remain afterwards.
        prefs().edit().clear().apply();
        setLogging(enabled, level, target);

        // The list keeps the order of the checks below; with VOIP and CALL_BACK offered but not
        // CALL_THROUGH it becomes VOIP, CALLBACK, DIRECTCALL.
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
        // Called only after the store is reset and the fallback modes are set.
        quatezo.android.dialer.DialerUtility.getInstance().setDefaultCallMode();
    }
}
