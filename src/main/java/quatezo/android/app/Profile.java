/*
 * Reads and writes the VoIP account settings kept in the private "MCVoIPAccount" preferences: the
 * account on/off flag, the numbering plan switch and the fields of the numbering plan. Readiness
 * combines the server's feature list from ServerInfo with the user's SIP URI. Disabling the
 * account also stops the VoIP monitor through ModuleManager, and sign-out is handed to Home.
 */
package quatezo.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import quatezo.android.app.necxtcom.R;

/**
 * The user's VoIP account: its on/off status and numbering plan, in the "MCVoIPAccount"
 * preferences.
 */
public class Profile {
    private static final String LOG_TAG = Profile.class.getSimpleName();

    /**
     * disableVoIPAccount is the only instance method, so callers reach it through this shared
     * instance.
     */
    public static Profile profile = new Profile();

    private static SharedPreferences prefs() {
        return MobileClientApp.getInstance().getSharedPreferences("MCVoIPAccount", Context.MODE_PRIVATE);
    }

    public static boolean getVoIPAccountStatus() {
        // Defaults to true, so an account that was never disabled counts as on.
        return prefs().getBoolean("voip_account_status", true);
    }

    /**
     * The account can be used once the server offers VoIP and the user has a SIP URI.
     */
    public static boolean isReadytoEnableVoipAccount() {
        return ServerInfo.isServerFeatureAvailable("VOIP") && !UserInfo.getSipUri().isEmpty();
    }

    public static boolean getNumberingPlanStatus() {
        // Defaults to false: the numbering plan is off until it is switched on.
        return prefs().getBoolean("voip_num_plan_status", false);
    }

    public static void setNumberingPlanStatus(boolean active) {
        prefs().edit().putBoolean("voip_num_plan_status", active).apply();
    }

    /**
     * label is the row title shown by NumberingPlan.
     */
    public static void saveVoipAccountItem(String label, String value) {
        Context c = MobileClientApp.getInstance();
        String key = null;
        // Labels are compared with string resources resolved at call time, so a label only matches
        // if it came from the same resources in the same locale.
        if (label.equals(c.getString(R.string.voip_account_numplan_countrycode))) {
            key = "voip_num_country_code";
        } else if (label.equals(c.getString(R.string.voip_account_numplan_areacode))) {
            key = "voip_num_area_code";
        } else if (label.equals(c.getString(R.string.voip_account_numplan_outsideline))) {
            key = "voip_num_outside_line";
        } else if (label.equals(c.getString(R.string.voip_account_numplan_exten_length))) {
            key = "voip_num_ext_num_length";
        } else if (label.equals(c.getString(R.string.voip_account_numplan_nationalprefix))) {
            key = "voip_num_national_prefix";
        } else if (label.equals(c.getString(R.string.voip_account_numplan_internationalprefix))) {
            key = "voip_num_international_prefix";
        }
        // An unmatched label is logged, and nothing is stored.
        if (key == null) {
            ClientLog.e(LOG_TAG, "saveVoipAccountItem: unknown item " + label);
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs().edit().putString(key, value).apply();
    }

    public void disableVoIPAccount() {
        ClientLog.i(LOG_TAG, "disableVoIPAccount");
        // The off flag is stored first, and the monitor is stopped only if it is running.
        prefs().edit().putBoolean("voip_account_status", false).apply();
        VoipInterface voip = ModuleManager.getModuleManager().getVoipInterface();
        if (voip.isVOIPMonitorStarted()) {
            voip.stopVoipMonitor();
        }
    }

    public static void handleSignOut(AppCompatActivity activity) {
        new Home(activity).logout(null);
    }
}
