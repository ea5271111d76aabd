package quatezo.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Static store of the server settings and of what the server reported at attach (features,
 * IM account, licences). Values live in memory, are written by makePersistant() to the "server"
 * preferences and reloaded by read(). The IM password is never written.
 */
public class ServerInfo {
    private static final String LOG_TAG = "ServerInfo";

    /**
     * Holds every setting as text. Booleans and numbers are stored as their string form and parsed
     * again by getBool and getLong.
     */
    private static HashMap<String, String> sValues = new HashMap<>();
    private static HashSet<String> sFeatures = new HashSet<>();

    private static String get(String key, String defValue) {
        // A missing key gives the default. A key set to null holds "" because of set(), so it
        // returns "" and not the default.
        String value = sValues.get(key);
        return value == null ? defValue : value;
    }

    private static boolean getBool(String key, boolean defValue) {
        // Boolean.parseBoolean gives true only for "true", ignoring case. For example,
        // set("certCheck", null) stores "", so getCertCheck() returns false even though its
        // default is true.
        return Boolean.parseBoolean(get(key, Boolean.toString(defValue)));
    }

    private static long getLong(String key, long defValue) {
        try {
            // Text that is not a number is logged and gives the default. For example, "" or "abc"
            // for imPort makes getIMPort() return 5222.
            return Long.parseLong(get(key, Long.toString(defValue)));
        } catch (NumberFormatException e) {
            ClientLog.e(LOG_TAG, "not a number: " + key + "=" + get(key, ""));
            return defValue;
        }
    }

    /**
     * Takes a value reported by the server, e.g. from the attach answer.
     */
    public static void set(String key, String value) {
        sValues.put(key, value == null ? "" : value);
    }

    public static void setFeatures(String[] features) {
        // Replaces the whole set, and duplicate names collapse into one.
        sFeatures = new HashSet<>(Arrays.asList(features));
    }

    public static String[] getFeatures() {
        // Returns a fresh array whose order follows the HashSet, not the order the features were
        // set in.
        return sFeatures.toArray(new String[0]);
    }

    public static boolean isServerFeatureAvailable(String feature) {
        return sFeatures.contains(feature);
    }

    public static String getServerUri() {
        return get("serverUri", "");
    }

    public static void setServerUri(String uri) {
        set("serverUri", uri);
    }

    /**
     * Falls back to the host part of the server URI when no host name was set.
     */
    public static String getServerHostname() {
        String host = get("serverHostname", "");
        if (host.isEmpty()) {
            host = getServerUri().replaceFirst("^[a-zA-Z]+://", "").replaceFirst("[:/].*$", "");
        }
        return host;
    }

    public static void setServerHostname(String host) {
        set("serverHostname", host);
    }

    public static boolean getCertCheck() {
        return getBool("certCheck", true);
    }

    public static void setCertCheck(boolean check) {
        set("certCheck", Boolean.toString(check));
    }

    public static boolean isFirstAttach() {
        return getBool("firstAttach", true);
    }

    public static void setFirstAttach(boolean first) {
        set("firstAttach", Boolean.toString(first));
    }

    public static boolean hasOAuth2() {
        return getBool("oauth2", false);
    }

    public static void setHasOAuth2(boolean oauth2) {
        set("oauth2", Boolean.toString(oauth2));
    }

    public static String getIMDomain() { return get("imDomain", ""); }
    public static String getIMResourcePrefix() { return get("imResourcePrefix", ""); }
    public static String getIMUser() { return get("imUser", ""); }
    public static String getIMPassword() { return get("imPassword", ""); }
    public static String getIMHost() { return get("imHost", ""); }
    public static String getIMHost2() { return get("imHost2", ""); }
    /**
     * The parsed long is narrowed to int.
     */
    public static int getIMPort() { return (int) getLong("imPort", 5222); }
    public static String getIMFileTransferService() { return get("imFileTransferService", ""); }
    public static String getIMFileTransferService2() { return get("imFileTransferService2", ""); }
    public static String getLdapUrl() { return get("ldapUrl", ""); }
    public static String getDomainName() { return get("domainName", ""); }
    public static String getServerAboutVersion() { return get("version", ""); }
    public static boolean getTabletLicenseAvailability() { return getBool("tabletLicense", false); }
    public static int getNormalizeGreater() { return (int) getLong("normalizeGreater", 6); }
    public static boolean hasClientDataStore() { return getBool("clientDataStore", false); }
    public static boolean hasPushServer() { return getBool("pushServer", false); }
    public static boolean hasAcdCallLogs() { return getBool("acdCallLogs", false); }
    public static boolean hasMeetingChats() { return getBool("meetingChats", false); }
    public static boolean hasContactGroups() { return getBool("contactGroups", false); }

    public static long getNewestCallLog() {
        return getLong("newestCallLog", 0);
    }

    public static void setNewestCallLog(long timestamp) {
        set("newestCallLog", Long.toString(timestamp));
    }

    public static String getContactsModifiedOn() {
        return get("contactsModifiedOn", "");
    }

    public static void setContactsModifiedOn(String modifiedOn) {
        set("contactsModifiedOn", modifiedOn);
    }

    /**
     * Forgets everything, the server URI included.
     */
    public static void clearServerInfo() {
        // Clears the in-memory IM password too, which read() would otherwise keep. Every getter
        // returns its default until set() or read() runs again.
        sValues = new HashMap<>();
        sFeatures = new HashSet<>();
    }

    public static void makePersistant() {
        SharedPreferences.Editor editor = MobileClientApp.getInstance()
                .getSharedPreferences("server", Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> entry : sValues.entrySet()) {
            if (!entry.getKey().equals("imPassword")) {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        // An empty feature set is written as "", which read() treats as no features.
        editor.putString("features", TextUtils.join(",", sFeatures));
        editor.apply();
    }

    public static void read() {
        SharedPreferences store = MobileClientApp.getInstance().getSharedPreferences("server", Context.MODE_PRIVATE);
        HashMap<String, String> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            // String.valueOf turns every stored entry into text, whatever type it was saved as.
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        // "features" is taken out so that it does not show up as an ordinary setting.
        String features = values.remove("features");
        sFeatures = new HashSet<>();
        // The empty check matters because "".split(",") gives one empty string, which would add ""
        // as a feature.
        if (features != null && !features.isEmpty()) {
            setFeatures(features.split(","));
        }
        // the IM password is kept only in memory
        if (sValues.containsKey("imPassword")) {
            values.put("imPassword", sValues.get("imPassword"));
        }
        // Replaces the whole map, so any in-memory value that was not persisted is lost, except
        // the IM password kept above.
        sValues = values;
        ClientLog.i(LOG_TAG, "read: server=" + getServerUri() + " features=" + sFeatures);
    }
}
