/*
 * Keeps the signed-in user's profile, credentials, call settings, presence and UI preferences in
 * static fields, so the state is process-wide and reached through static getters and setters.
 * read() fills the fields from the private SharedPreferences file "user", and makePersistant()
 * writes them back and then calls every registered UserInfoListener. When migrateSec() has set
 * useEncryptedPreferences, the password and refresh token go to the encrypted file "user_sec"
 * instead, so migrateSec() has to run before read() and makePersistant() for them to use it.
 * clearUserInfo() resets most fields in memory only. Several settings are kept as strings or ints
 * and converted by paired getters and setters.
 */
package quatezo.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.util.Utilities;

/**
 * Every field and method is static and no instance state exists; the nested Tab, ContactSorting
 * and UserInfoListener types supply the enum values and the persistence callback.
 */
public class UserInfo {
    private final static String LOG_TAG = "UserInfo";

    /**
     * Call modes are plain ints, and callMode and fallbackModes store them in that form. Only 1 to
     * 5 are mapped by getCallModeLocalizedString and getFallbackModesAsCallModes.
     * CALLMODE_INVALID, 900 and 901 give an empty string there, or are dropped from the converted
     * list.
     */
    public final static int CALLMODE_INVALID         = 0;
    public final static int CALLMODE_VOIP            = 1;
    public final static int CALLMODE_CALLBACK        = 2;
    public final static int CALLMODE_CALLTHROUGH     = 3;
    public final static int CALLMODE_DIRECTCALL      = 4;
    public final static int CALLMODE_CTI             = 5;
    public final static int CALLMODE_CALLTHROUGH_DTMF = 900;
    public final static int CALLMODE_CALLBACK_DTMF    = 901;

    public final static int THEME_LIGHT              = 0;
    public final static int THEME_DARK               = 1;

    // callback targets
    public final static int CALLBACK_OFFICEPHONE        = 10;
    /**
     * These values go into callbackType, which starts as CALLBACK_OFFICEPHONE and is persisted as
     * an int. With CALLBACK_CUSTOM the number to use is kept separately in callbackCustomNumber.
     */
    public final static int CALLBACK_MOBILEPHONE        = 20;
    public final static int CALLBACK_MOBILEPHONE2       = 30;
    public final static int CALLBACK_CUSTOM             = 40;

    /**
     * Listeners are called in the order they were added, after each makePersistant(). The list
     * allows duplicates, so a listener added twice is called twice per save.
     */
    private static ArrayList<UserInfoListener> sListenerList = new ArrayList<>();

    //user
    private static String id                 = "";
    private static String username           = "";
    private static String password           = "";
    private static String firstName          = "";
    private static String lastName           = "";
    private static String email              = "";
    private static String faxNumber          = "";
    private static String mobileNumber       = "";
    private static String mobileNumber2      = "";
    private static String businessPhone      = "";
    private static String hash               = "";
    private static String bookId             = "";
    private static boolean isFirstLogin      = false;
    /**
     * This flag is only one of three conditions that needsBatteryWarning() combines; clearing it
     * turns the warning off whatever the other two say.
     */
    private static boolean needsBatteryWarning = true;
    private static boolean runInBackground   = false;
    private static boolean useCallManager    = true;

    public static void setUsername(String username_) {
        username = username_;
    }
    public static void setEmail(String email_) {
        email = email_;
    }
    private static String sipUri             = "";
    private static String provisioningSipUri = "";
    /**
     * Kept as a text token. setCallLogFilter(int) and getCallLogFilter() translate between the
     * token and an int, and "ALL" corresponds to 0.
     */
    private static String callLogFilter      = "ALL";
    /**
     * Kept as a text token. The int view is 1 for "ENTERPRISE", 2 for "PRIVATE" and -1 for "ALL"
     * or anything else.
     */
    private static String contactFilter      = "ALL";
    private static ContactSorting contactSorting = ContactSorting.SORT_LASTNAME;
    private static String displayNameAs      = "";
    private static boolean showFavoritesAsGroupedView = true;
    private static boolean showFavoritesInContactView = true;
    /**
     * Persisted through Tab.getValue() and restored with Tab.getTab(), so an unknown stored number
     * comes back as DIALER.
     */
    private static Tab defaultTab = Tab.DIALER;
    /*
     * Info values received with own info
     */

    //Presence states
    private static String presenceState      = "";
    private static String presenceNote       = "";
    private static String teamsPresenceCFUTarget = "";
    private static boolean teamsPresenceCFUTargetActive = false;
    private static long   presenceValidUntil = 0;
    private static String cfuTarget          = "";

    //current client information
    private static boolean clientIsRegistered = false;
    private static String clientVersion       = "";
    private static String clientRegisteredLicenses = "";

    //calling mode (voip, calback, calltrough)
    private static int    callMode           = CALLMODE_INVALID;
    private static int    callbackType       = CALLBACK_OFFICEPHONE;
    //custom callback number if callbackType is CALLBACK_CUSTOM, otherwise empty
    private static String callbackCustomNumber = "";

    private static String lastDialedNumber   = "";

    //CallModes which are available when selected callmode failed
    private static ArrayList<Integer> fallbackModes = new ArrayList<>();

    // last time when missed calls warning was dismissed
    private static long lastMissedCallDismissed = 0;

    // last time when voice mail warning was dismissed
    private static long lastVoiceMailDismissed = 0;

    // last time when fax  warning was dismissed
    private static long lastFaxDismissed = 0;

    //Do not disturb
    private static String dndMode = "USER";
    /**
     * A set, so adding the same device id twice keeps one entry, and iteration order is not
     * defined. makePersistant() and read() do not include it, so it holds only for the running
     * process.
     */
    private static HashSet<String> dndDevices = new HashSet<>();

    //integration into android dialer
    private static boolean integratedWithAndroidDialer = false;

    //lock screen and calendar event activity setting
    private static boolean screenLockDisabled = false;
    /**
     * "UNKNOWN" is the value isCalendarEventPresence() compares against; any other string counts
     * as an active calendar-event presence.
     */
    private static String calendarEventPresenceActivity = "UNKNOWN";

    private static long lastContactImport = 0;
    private static boolean isContactImport = false;

    //show user pictures, show user presence
    private static boolean showUserPictures = true;
    private static boolean showUserPresence = true;

    //Microphone level when VoIP call in progress
    private static long microphoneLevel = 100;

    //Codec preferences
    private static boolean hasCustomizedCodecs = false;
    private static boolean hasCustomizedVideoCodecs = false;
    /**
     * getVideoQuality() may overwrite this field, so the value saved by makePersistant() can
     * differ from the one last set.
     */
    private static String videoQuality = "";

    //IM settings
    private static boolean imEnabled = true;
    private static boolean imNotificationsEnabled = true;

    private  static boolean ldapEnabled = true;

    //time of the last group presence query
    private static long lastGroupPresenceQuery = 0;

    //push token time stamp when last uploaded
    private static long lastPushTokenUpload = 0;

    //UI Settings
    private static int theme = THEME_LIGHT;

    /**
     * Held in memory only: makePersistant(), read() and clearUserInfo() leave it out.
     */
    private static boolean needsThisDevice = false;

    /**
     * ---------- push tokens and device id -------------
     */
    private static String pushToken = "";
    private static String pushTokenIM = "";
    /**
     * Persisted as one comma-joined string and split on commas by read(). A token id that contains
     * a comma therefore comes back as two entries.
     */
    private static ArrayList<String> pushTokenIds = new ArrayList<>();
    private static String pushDeviceId = "";

    /**
     * ------------- webmeeting ids ----------------
     */
    private static String adhocMeetingId = "";
    private static String myRoomMeetingId = "";
    /**
     * Only its sign matters to hasWebMeet(): any value above 0 counts as available.
     */
    private static int webMeet = 0;

    /**
     * The access token is never written by makePersistant() and read() sets it to "", so after a
     * restart it has to be obtained again, for example from the refresh token.
     */
    private static String accessToken = "";
    private static long accessTokenExpires = 0;
    private static String refreshToken = "";

    /**
     * Starts false in every new process and is set true only by migrateSec(). While false, read()
     * and makePersistant() use the plain "user" file for the password and refresh token.
     */
    private static boolean useEncryptedPreferences;

    // ---------- Enums --------------

    public enum Tab {
        /**
         * The numbers in brackets are what gets persisted under "defaultTab", so changing them
         * changes how stored values are read back.
         */
        CHAT        (1),
        RECENTS     (2),
        CONTACTS    (3),
        DIALER      (4),
        FEATURES    (5),
        FAVORITES   (6);

        private final int value;
        Tab(final int newValue) {
            value = newValue;
        }
        /**
         * Maps a persisted number back to a tab. Anything outside 1 to 6, such as 0 or 7, falls
         * back to DIALER rather than failing.
         */
        public static Tab getTab(int val) {
            switch (val) {
                case 1:
                    return CHAT;
                case 2:
                    return RECENTS;
                case 3:
                    return CONTACTS;
                case 4:
                    return DIALER;
                case 5:
                    return FEATURES;
                case 6:
                    return FAVORITES;
                default:
                    return DIALER;
            }
        }
        public int getValue() { return value; }
    }

    public enum ContactSorting {
        SORT_FIRSTNAME,
        SORT_LASTNAME;

        /**
         * Compares without regard to case, so "sort_firstname" gives SORT_FIRSTNAME, and every
         * other string, "" included, gives SORT_LASTNAME. A null argument throws
         * NullPointerException, because equalsIgnoreCase is called on it.
         */
        public static ContactSorting fromString(String sorting) {
            if (sorting.equalsIgnoreCase(SORT_FIRSTNAME.toString())) {
                return SORT_FIRSTNAME;
            } else {
                return SORT_LASTNAME;
            }
        }
        @Override
        public String toString() {
            // The returned strings equal the constant names, which lets a value saved by
            // makePersistant() round-trip through fromString().
            switch (this) {
                case SORT_FIRSTNAME:
                    return "SORT_FIRSTNAME";
                case SORT_LASTNAME:
                    return "SORT_LASTNAME";
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public static void setAccessToken(String accessToken) {
        UserInfo.accessToken = accessToken;
    }
    public static void setAccessTokenExpires(long accessTokenExpires) {
        UserInfo.accessTokenExpires = accessTokenExpires;
    }

    /**
     * Only the call is logged, and only when AppUtility.isUC1000() is true; the token value itself
     * never goes into the log.
     */
    public static void setRefreshToken(String refreshToken) {
        if (AppUtility.isUC1000()) {
            ClientLog.d(LOG_TAG, "setRefreshToken");
        }
        UserInfo.refreshToken = refreshToken;
    }

    public static void setFaxNumber(String faxNumber) {
        UserInfo.faxNumber = faxNumber;
    }

    public static void setFirstName(String firstName) {
        UserInfo.firstName = firstName;
    }

    public static void setUserId(String id) {
        UserInfo.id = id;
    }

    public static void setLastName(String lastName) {
        UserInfo.lastName = lastName;
    }

    public static void setMobileNumber(String mobileNumber) {
        UserInfo.mobileNumber = mobileNumber;
    }

    public static void setMobileNumber2(String mobileNumber) {
        UserInfo.mobileNumber2 = mobileNumber;
    }

    public static void setPassword(String password) {
        UserInfo.password = password;
    }

    public static void setHash(String hash) {
        UserInfo.hash = hash;
    }

    public static void setSipUri(String sipUri) {
        UserInfo.sipUri = sipUri;
    }
    public static void setIsFirstLogin(boolean isFirstLogin) {
        UserInfo.isFirstLogin = isFirstLogin;
    }
    public static boolean isFirstLogin() {
        return isFirstLogin;
    }
    public static void setNeedsBatteryWarning(boolean value) {
        UserInfo.needsBatteryWarning = value;
    }
    /**
     * All three must hold: the stored flag, a server that offers the "VOIP" feature, and battery
     * optimization switched on as reported by Utilities.
     */
    public static boolean needsBatteryWarning() {
        return UserInfo.needsBatteryWarning && ServerInfo.isServerFeatureAvailable("VOIP") && Utilities.isBatteryOptimizationOn();
    }
    public static void setUseCallManager(boolean value) {
        UserInfo.useCallManager = value;
    }

    public static boolean useCallManager() {
    	return UserInfo.useCallManager;
    }

    public static void setRunInBackground(boolean value) {
        UserInfo.runInBackground = value;
    }

    /**
     * The result depends only on AppUtility.isDeskphone().
     */
    public static boolean getRunInBackground() {
        return AppUtility.isDeskphone();
    }

    public static void setProvisioningSipUri(String provisioningSipUri) {
        UserInfo.provisioningSipUri = provisioningSipUri;
    }

    public static void setBusinessPhone(String businessPhone) {
        UserInfo.businessPhone = businessPhone;
    }

    public static void setDisplayNameAs(String displayNameAs) {
        UserInfo.displayNameAs = displayNameAs;
    }

    public static void setNeedsThisDevice(boolean value) {
        UserInfo.needsThisDevice = value;
    }

    /**
     * Inverse of getCallLogFilter(). For example 4 stores "VOICEMAIL", which getCallLogFilter()
     * turns back into 4; 0, negative numbers and anything above 7 store "ALL".
     */
    public static void setCallLogFilter(int filter) {
        if (filter == 1) {
            UserInfo.callLogFilter = "MISSED";
        } else if (filter == 2) {
            UserInfo.callLogFilter = "INCOMING";
        } else if (filter == 3) {
            UserInfo.callLogFilter = "OUTGOING";
        } else if (filter == 4) {
            UserInfo.callLogFilter = "VOICEMAIL";
        } else if (filter == 5) {
            UserInfo.callLogFilter = "FAX";
        } else if (filter == 6) {
            UserInfo.callLogFilter = "RECORDING";
        } else if (filter == 7) {
            UserInfo.callLogFilter = "CALLQUEUE";
        } else {
            UserInfo.callLogFilter = "ALL";
        }
    }

    /**
     * Stores the string unchecked. getCallLogFilter() compares with exact case, so a token such as
     * "missed" reads back as 0, the same as "ALL".
     */
    public static void setCallLogFilterDeprecated(String filter) {
        UserInfo.callLogFilter = filter;
    }

    /**
     * getContactFilter() returns -1 for "ALL", not 0. Passing that -1 back in still lands in the
     * else branch, so the round trip keeps "ALL".
     */
    public static void setContactFilter(int filter) {
        if (filter == 1) {
            UserInfo.contactFilter = "ENTERPRISE";
        } else if (filter == 2) {
            UserInfo.contactFilter = "PRIVATE";
        } else {
            UserInfo.contactFilter = "ALL";
        }
    }

    /**
     * Stores the string unchecked; getContactFilter() maps any unknown token to -1.
     */
    public static void setContactFilterDeprecated(String filter) {
        UserInfo.contactFilter = filter;
    }

    public static void setShowFavoritesAsGroupedView(boolean value) {
        UserInfo.showFavoritesAsGroupedView = value;
    }

    public static void setShowFavoritesInContactView(boolean value) {
        UserInfo.showFavoritesInContactView = value;
    }

    public static void setDefaultTab(Tab defaultTab) {
        UserInfo.defaultTab = defaultTab;
    }

    public static void setContactSorting(ContactSorting sorting) {
        UserInfo.contactSorting = sorting;
    }

    /**
     * Each presence change is logged with its new value before it is stored.
     */
    public static void setPresenceState(String presenceState)
    {
        ClientLog.d(LOG_TAG, "setPresenceState " + presenceState);
        UserInfo.presenceState = presenceState;
    }

    public static void setCFUTarget(String cfuTarget) {
        UserInfo.cfuTarget = cfuTarget;
    }

    public static void setPresenceNote(String presenceNote) {
        UserInfo.presenceNote = presenceNote;
    }

    public static void setTeamsPresenceCFUTarget(String teamsPresenceCFUTarget) {
        UserInfo.teamsPresenceCFUTarget = teamsPresenceCFUTarget;
    }

    public static String getTeamsPresenceCFUTarget() {
        return UserInfo.teamsPresenceCFUTarget;
    }

    public static void setTeamsPresenceCFUTargetActive(boolean teamsPresenceCFUTargetActive) {
        UserInfo.teamsPresenceCFUTargetActive = teamsPresenceCFUTargetActive;
    }

    public static boolean isTeamsPresenceCFUTargetActive() {
        return UserInfo.teamsPresenceCFUTargetActive;
    }

    public static void setPresenceValidUntil(long presenceValidUntil) {
        UserInfo.presenceValidUntil = presenceValidUntil;
    }

    public static void setClientVersion(String version) {
        UserInfo.clientVersion = version;
    }

    public static void setClientIsRegistered(boolean isRegistered) {
        UserInfo.clientIsRegistered = isRegistered;
    }

    public static void setClientRegisteredLicenses(String licenses) {
        UserInfo.clientRegisteredLicenses = licenses;
    }

    public static void setBookId(String id) {
        UserInfo.bookId = id;
    }

    /**
     * No range check is made, so any int, the DTMF values included, is stored and persisted as
     * given.
     */
    public static void setCallMode(int callmode) {
        UserInfo.callMode = callmode;
    }

    public static void setCallbackType(int type)  {
        UserInfo.callbackType = type;
    }

    public static void setCallbackCustomNumber(String number)  {
        UserInfo.callbackCustomNumber = number;
    }

    public static void setLastDialedNumber(String number) {
        UserInfo.lastDialedNumber = number;
    }

    public static void setLastMissedCallDismissed(long timestamp) {
        UserInfo.lastMissedCallDismissed = timestamp;
    }

    public static void setLastVoiceMailDismissed(long timestamp) {
        UserInfo.lastVoiceMailDismissed = timestamp;
    }

    public static void setLastFaxDismissed(long timestamp) {
        UserInfo.lastFaxDismissed = timestamp;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to that list show
     * up here and in the next makePersistant().
     */
    public static void setFallbackModes(ArrayList<Integer> fallbacks) {
        UserInfo.fallbackModes = fallbacks;
    }

    public static void setIntegratedWithAndroidDialer(boolean status) {
        UserInfo.integratedWithAndroidDialer = status;
    }

    public static void setContactImport(boolean value) {
        UserInfo.isContactImport = value;
    }

    public static void setWebMeet(int webMeet) {
        UserInfo.webMeet = webMeet;
    }

    /**
     * Accepts "USER" or "CLIENT" in any case and keeps the case it was given; isDndModeUser() and
     * isDndModeClient() also ignore case. Any other value is logged and the previous mode stays. A
     * null argument throws NullPointerException.
     */
    public static void setDndMode(String mode) {
        if (mode.equalsIgnoreCase("USER") || mode.equalsIgnoreCase("CLIENT")) {
            UserInfo.dndMode = mode;
        }
        else {
            ClientLog.e(LOG_TAG, "setDndMode: unknown mode=" + mode);
        }
    }

    /**
     * Null and empty ids are logged and ignored. A duplicate id is accepted but leaves the set
     * unchanged.
     */
    public static void addDndDevice(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            ClientLog.e(LOG_TAG, "addDndDevice for empty deviceId");
            return;
        }

        UserInfo.dndDevices.add(deviceId);
    }

    /**
     * Removing an id that was never added is logged as an error and changes nothing.
     */
    public static void removeDndDevice(String deviceId) {
        if (deviceId == null || deviceId.isEmpty() || !UserInfo.dndDevices.contains(deviceId)) {
            ClientLog.e(LOG_TAG, "removeDndDevice for not set deviceId=" + deviceId);
            return;
        }

        UserInfo.dndDevices.remove(deviceId);
    }

    public static void clearDndDevices() {
        UserInfo.dndDevices.clear();
    }

    public static void setScreenLockDisabled(boolean status) {
        UserInfo.screenLockDisabled = status;
    }

    public static void setCalendarEventPresenceActivity(String calendarEventPresenceActivity) {
        UserInfo.calendarEventPresenceActivity = calendarEventPresenceActivity;
    }

    public static void setLastContactImport(long lastContactImport) {
        UserInfo.lastContactImport = lastContactImport;
    }

    public static void setHasCustomizedCodecs(boolean value) {
        UserInfo.hasCustomizedCodecs = value;
    }

    public static void setHasCustomizedVideoCodecs(boolean value) {
        UserInfo.hasCustomizedVideoCodecs = value;
    }

    public static void setVideoQuality(String value) {
        UserInfo.videoQuality = value;
    }

    /**
     * A value containing "1920x1080" is replaced in the field itself with "1280x720 (HD)", so the
     * caller never sees the 1080 setting and the next makePersistant() saves the replacement.
     */
    public static String getVideoQuality() {
        if (videoQuality.contains("1920x1080")) {
            videoQuality = "1280x720 (HD)";
        }
        return videoQuality;
    }

    public static void setTheme(int new_theme) {
        UserInfo.theme = new_theme;
    }

    public static void setPushToken(String pushToken) {
        UserInfo.pushToken = pushToken;
    }

    public static void setPushTokenIM(String pushTokenIM) {
        UserInfo.pushTokenIM = pushTokenIM;
    }

    /**
     * Keeps the caller's list object, and getPushTokenIds() hands that same list back out.
     */
    public static void setPushTokenIds(ArrayList<String> pushTokenIds) {
        UserInfo.pushTokenIds = pushTokenIds;
    }

    public static void setPushDeviceId(String pushDeviceId) {
        UserInfo.pushDeviceId = pushDeviceId;
    }

    //--------------getters----------------

    public static String getUsername() {
        return UserInfo.username;
    }

    public static String getEmail() {
        return UserInfo.email;
    }

    public static String getRefreshToken() {
        return refreshToken;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static long getAccessTokenExpires() {
        return accessTokenExpires;
    }

    public static String getFaxNumber() {
        return UserInfo.faxNumber;
    }

    public static String getFirstName() {
        return UserInfo.firstName;
    }

    public static String getUserId() {
        return UserInfo.id;
    }
    
    public static String getJabberId() {
        if (ServerInfo.getIMDomain().isEmpty())
            return "";
        else
            return UserInfo.id + "@" + ServerInfo.getIMDomain();
    }

    /**
     * Set during class initialization, so MobileClientApp.getInstance() and ServerInfo must be
     * usable the first time any UserInfo member is touched.
     */
    private static String imResource = resetIMResource();

    /**
     * Builds prefix + app name with every non-alphanumeric character stripped + the current time
     * in milliseconds. For example prefix "p-", app name "My App!" and time 12345 give
     * "p-MyApp12345". Each call stores a new value, which also changes getFullJabberId().
     */
    public static String resetIMResource() {
        return imResource = ServerInfo.getIMResourcePrefix() + MobileClientApp.getInstance().getString(R.string.app_name).replaceAll("[^a-zA-Z0-9]","") + System.currentTimeMillis();
    }

    public static String getIMResource() {
        return imResource;
    }

    /**
     * Appends "/" and the resource even when getJabberId() is empty, which gives just "/" followed
     * by the resource.
     */
    public static String getFullJabberId() {
        return getJabberId() + "/" + getIMResource();
    }

    public static String getLastName() {
        return UserInfo.lastName;
    }

    public static String getMobileNumber() {
        return UserInfo.mobileNumber;
    }

    public static String getMobileNumber2() {
        return UserInfo.mobileNumber2;
    }

    public static String getPassword() {
        return UserInfo.password;
    }

    /**
     * Only "<" and ">" are replaced, by "&lt;" and "&gt;". Every other character passes through
     * unchanged.
     */
    public static String getEncodedPassword() {
        return UserInfo.password
            .replaceAll("<", "&lt;")
            .replaceAll(">", "&gt;");
    }

    public static String getHash() {
        return UserInfo.hash;
    }

    public static String getSipUri() {
        return UserInfo.sipUri;
    }

    public static String getProvisioningSipUri() {
        return UserInfo.provisioningSipUri;
    }

    public static String getBusinessPhone() {
        return UserInfo.businessPhone;
    }

    /**
     * The trim removes the joining space when one part is empty: first "" and last "Doe" give
     * "Doe". When both are empty the result is "".
     */
    public static String getFullName() {
        return (UserInfo.firstName + " " + UserInfo.lastName).trim();
    }

    /**
     * "userName", "" and every unrecognized value all give first plus last name. "businessPhone"
     * gives the phone alone, and "businessPhone@domain" appends "@" and
     * ServerInfo.getDomainName(). The final trim turns an empty business phone into "" in the
     * second case.
     */
    public static String getDisplayName() {
        return ((displayNameAs.equals("userName")) ?
            (UserInfo.firstName + " " + UserInfo.lastName) :
            ((displayNameAs.equals("businessPhone")) ?
             (UserInfo.getBusinessPhone()) :
             ((displayNameAs.equals("businessPhone@domain")) ?
              (UserInfo.getBusinessPhone() + "@" + ServerInfo.getDomainName()) :
              (UserInfo.firstName + " " + UserInfo.lastName))))
            .trim();
    }

    public static String getDisplayNameAs() {
        return UserInfo.displayNameAs;
    }

    public static String getCFUTarget() {
        return UserInfo.cfuTarget;
    }

    public static boolean hasCustomizedCodecs() {
        return UserInfo.hasCustomizedCodecs;
    }

    public static boolean hasCustomizedVideoCodecs() {
        return UserInfo.hasCustomizedVideoCodecs;
    }

    public static boolean getNeedsThisDevice() {
        return UserInfo.needsThisDevice;
    }

    public static long getLastPushTokenUpload() {
        return lastPushTokenUpload;
    }

    public static void setLastPushTokenUpload(long value) {
        lastPushTokenUpload = value;
    }

    /**
     * Inverse of setCallLogFilter(). Matching is exact and case-sensitive, and "ALL" or any other
     * token returns 0.
     */
    public static int getCallLogFilter() {
        if (UserInfo.callLogFilter.equals("MISSED")) {
            return 1;
        } else  if (UserInfo.callLogFilter.equals("INCOMING")) {
            return 2;
        } else if (UserInfo.callLogFilter.equals("OUTGOING")) {
            return 3;
        } else if (UserInfo.callLogFilter.equals("VOICEMAIL")) {
            return 4;
        } else if (UserInfo.callLogFilter.equals("FAX")) {
            return 5;
        } else if (UserInfo.callLogFilter.equals("RECORDING")) {
            return 6;
        } else if (UserInfo.callLogFilter.equals("CALLQUEUE")) {
            return 7;
        }
        return 0;
    }

    /**
     * Unlike the call log filter, "ALL" and unknown tokens return -1 here, not 0.
     */
    public static int getContactFilter() {
        if (UserInfo.contactFilter.equals("ENTERPRISE")) {
            return 1;
        } else  if (UserInfo.contactFilter.equals("PRIVATE")) {
            return 2;
        }
        return -1;
    }

    public static ContactSorting getContactSorting() {
        return UserInfo.contactSorting;
    }

    public static boolean showFavoritesAsGroupedView() {
        return UserInfo.showFavoritesAsGroupedView;
    }

    public static boolean showFavoritesInContactView() {
        return UserInfo.showFavoritesInContactView;
    }

    public static Tab getDefaultTab() {
        return UserInfo.defaultTab;
    }

    public static String getContactFilterDeprecated() {
        return UserInfo.contactFilter;
    }

    public static String getPresenceState() {
        return UserInfo.presenceState;
    }

    public static String getPresenceNote() {
        return UserInfo.presenceNote;
    }

    public static long getPresenceValidUntil() {
        return UserInfo.presenceValidUntil;
    }

    public static String getClientVersion() {
        return  UserInfo.clientVersion;
    }

    public static boolean getClientIsRegistered() {
        return  UserInfo.clientIsRegistered;
    }

    public static String getClientRegisteredLicenses() {
        return UserInfo.clientRegisteredLicenses;
    }

    /**
     * An empty book id returns the fixed string "_BOOKID_OWN_DUMMY", so callers never receive "".
     */
    public static String getBookId() {
        return UserInfo.bookId.isEmpty()?"_BOOKID_OWN_DUMMY":UserInfo.bookId;
    }

    public static int getCallMode() {
        return UserInfo.callMode;
    }

    /**
     * Looks up the label through the application context each call. CALLMODE_INVALID, the DTMF
     * values and any other int return "".
     */
    public static String getCallModeLocalizedString(int callMode) {
        switch (callMode) {
            case CALLMODE_VOIP:
                return MobileClientApp.getInstance().getString(R.string.voip);
            case CALLMODE_CALLBACK:
                return MobileClientApp.getInstance().getString(R.string.callback);
            case CALLMODE_CALLTHROUGH:
                return MobileClientApp.getInstance().getString(R.string.call_through);
            case CALLMODE_DIRECTCALL:
                return MobileClientApp.getInstance().getString(R.string.direct_call);
            case CALLMODE_CTI:
                return MobileClientApp.getInstance().getString(R.string.callmode_cti);
            default:
                return "";
        }
    }

    /**
     * Not stored here: the answer comes from the current call queue data in Data.
     */
    public static boolean hasAcdCallLogs () {
        return Data.getCallQueues().isMaster();
    }

    public static int getCallbackType() {
        return callbackType;
    }

    public static String getCallbackCustomNumber() {
        return callbackCustomNumber;
    }

    public static String getLastDialedNumber() {
        return lastDialedNumber;
    }

    public static long getLastMissedCallDismissed() {
        return lastMissedCallDismissed;
    }

    public static long getLastVoiceMailDismissed() {
        return lastVoiceMailDismissed;
    }

    public static long getLastFaxDismissed() {
        return lastFaxDismissed;
    }

    public static ArrayList<Integer> getFallbackModes() {
        return fallbackModes;
    }

    /**
     * Converts the stored ints in order and drops any value without a CallMode.Type, e.g. [1, 900,
     * 3] becomes [VOIP, CALLTHROUGH].
     */
    public static ArrayList<CallMode.Type> getFallbackModesAsCallModes() {
        ArrayList<CallMode.Type> callModes = new ArrayList<>();

        for (int mode : fallbackModes) {
            switch (mode) {
                case UserInfo.CALLMODE_VOIP:
                    callModes.add(CallMode.Type.VOIP);
                    break;
                case UserInfo.CALLMODE_CALLBACK:
                    callModes.add(CallMode.Type.CALLBACK);
                    break;
                case UserInfo.CALLMODE_CALLTHROUGH:
                    callModes.add(CallMode.Type.CALLTHROUGH);
                    break;
                case UserInfo.CALLMODE_DIRECTCALL:
                    callModes.add(CallMode.Type.DIRECTCALL);
                    break;
                case UserInfo.CALLMODE_CTI:
                    callModes.add(CallMode.Type.CTI);
                    break;
            }
        }

        return callModes;
    }

    /**
     * The int is boxed to Integer, so contains() compares by value.
     */
    public static boolean  isFallbackActive(int callMode) {
        return fallbackModes.contains(callMode);
    }

    public static long getLastContactImport() {
        return UserInfo.lastContactImport;
    }

    /**
     * Joins the modes with commas and no spaces, e.g. [1, 3] gives "1,3" and an empty list gives
     * "". read() parses this format back with getFallbackModesList().
     */
    private static String getFallbackModesString() {
        String fallbackModesString = "";
        int fallbackMode;
        Iterator<Integer> i = fallbackModes.iterator();
        while (i.hasNext()) {
            fallbackMode = i.next();
            if (fallbackModesString.length() > 0) {
                fallbackModesString += ",";
            }
            fallbackModesString += Integer.toString(fallbackMode);
        }
        return fallbackModesString;
    }

    /**
     * Entries that are not plain integers are logged and skipped, e.g. "1,x,3" gives [1, 3], and "
     * 3" with a space fails too. An empty string splits into one empty entry, which fails to
     * parse, so it yields an empty list plus one error log line.
     */
    private static ArrayList<Integer> getFallbackModesList(String fallbackModesString) {
        ArrayList<Integer> list = new ArrayList<>();
        String fallbackModeString[] = fallbackModesString.split(",");
        for (String fallbackMode: fallbackModeString) {
            try {
                int mode = Integer.parseInt(fallbackMode);
                list.add(mode);
            }
            catch (NumberFormatException ex) {
                ClientLog.e(LOG_TAG, "getFallbackModesList: unknown call mode " + fallbackMode);
            }
        }
        return list;
    }

    /* return the part of the sip uri before "@",
     * e.g. "sip_user@host.example" --> "sip_user" */
    public static String getSipUserFromSipUri() {
        // The check is > 0 rather than >= 0, so a URI that starts with "@" is returned whole
        // instead of as an empty user part.
        if (UserInfo.sipUri.indexOf("@") > 0) {
            return UserInfo.sipUri.substring(0, UserInfo.sipUri.indexOf("@"));
        } else {
            return UserInfo.sipUri;
        }
    }

    public static boolean isDndModeUser() {
        return UserInfo.dndMode.equalsIgnoreCase("USER");
    }

    public static boolean isDndModeClient() {
        return UserInfo.dndMode.equalsIgnoreCase("CLIENT");
    }

    /**
     * Shows each device by its name from Data.getDevices(), or by its raw id when no device is
     * found, separated by ", ". The order follows the set's iteration and is not defined.
     */
    public static String getDndDevicesString() {
        String devices = "";

        for (String deviceId : dndDevices) {
            Device device = Data.getDevices().getByDeviceId(deviceId);
            if (!devices.isEmpty()) {
                devices += ", ";
            }
            devices +=  ((device != null)?device.getName():deviceId);
        }

        return devices;
    }

    /**
     * Returns a new list, so callers can change it without touching the stored set.
     */
    public static ArrayList<String> getDndDevices() {
        return new ArrayList<>(dndDevices);
    }

    public static boolean isDndDevice(String deviceId) {
        return dndDevices.contains(deviceId);
    }

    public static int getTheme() {
        return theme;
    }

    public static boolean isContactImport() {
        return UserInfo.isContactImport;
    }

    public static void setShowUserPictures(boolean value) {
        UserInfo.showUserPictures = value;
    }

    public static void setShowUserPresence(boolean value) {
        UserInfo.showUserPresence = value;
    }

    public static void setMicrophoneLevel(long microphoneLevel) {
        UserInfo.microphoneLevel = microphoneLevel;
    }
    public static long getMicrophoneLevel() {
        return UserInfo.microphoneLevel;
    }

    public static boolean isScreenLockDisabled() {
        return UserInfo.screenLockDisabled;
    }

    /**
     * True for any activity other than the exact, case-sensitive string "UNKNOWN".
     */
    public static boolean isCalendarEventPresence() {
        return !UserInfo.calendarEventPresenceActivity.equals("UNKNOWN");
    }

    public static String getCalendarEventPresenceActivity() {
        return UserInfo.calendarEventPresenceActivity;
    }

    public static String getPushToken() {
        return pushToken;
    }

    public static String getPushTokenIM() {
        return pushTokenIM;
    }

    /**
     * Returns the stored list itself, so changes made through it affect what makePersistant()
     * saves.
     */
    public static ArrayList getPushTokenIds() {
        return pushTokenIds;
    }

    /**
     * Joins with commas and no spaces, and an empty list gives "". This is the format read()
     * splits apart again.
     */
    public static String getPushTokenIdsAsString() {
        return TextUtils.join(",", pushTokenIds);
    }

    public static String getPushDeviceId() {
        return pushDeviceId;
    }

    /**
     * A null context, or no active network, gives false. Otherwise the result is the active
     * network's isConnected() state.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    public static void setIMEnabled(boolean value) {
        UserInfo.imEnabled = value;
    }

    public static void setLdapEnabled(boolean ldapEnabled) {
        UserInfo.ldapEnabled = ldapEnabled;
    }

    public static boolean isLdapEnabled() {
        return ldapEnabled;
    }

    public static boolean isIMEnabled()
    {
        // instant messaging is always enabled, the stored setting is ignored
        return true;
    }

    /**
     * isIMEnabled() returns true, so this result equals the stored notification setting.
     */
    public static boolean isIMPush() {
        return isIMEnabled() && isIMNotificationsEnabled();
    }

    public static void setIMNotificationsEnabled(boolean value)
    {
        UserInfo.imNotificationsEnabled = value;
    }

    public static boolean isIMNotificationsEnabled() {
        return imNotificationsEnabled;
    }

    // rest calls require server as well as login credentials
    public static boolean canAttach() {
        // && binds tighter than ||, so this reads: server URI set, and either a refresh token or
        // both a password and a username. For example, server set, no refresh token, password set
        // and username empty gives false.
        return !ServerInfo.getServerUri().isEmpty() && (!refreshToken.isEmpty() || !password.isEmpty() && !username.isEmpty());
    }

    public static boolean isIntegratedWithAndroidDialer() {
        return false;
    }
    public static boolean showUserPictures() {
        return true;
    }

    public static boolean showUserPresence() {
        return true;
    }

    public static void setAdhocMeetingId(String adhocMeetingId) {
        UserInfo.adhocMeetingId = adhocMeetingId;
    }

    public static String getAdhocMeetingId() {
        return UserInfo.adhocMeetingId;
    }

    public static void setMyRoomMeetingId(String myRoomMeetingId) {
        UserInfo.myRoomMeetingId = myRoomMeetingId;
    }

    public static String getMyRoomMeetingId() {
        return UserInfo.myRoomMeetingId;
    }

    public static boolean hasWebMeet() {
        return webMeet > 0;
    }

    /**
     * Resets the fields in memory only and writes nothing; a later makePersistant() overwrites the
     * stored values with these defaults. Fields not listed here, such as callbackType, theme,
     * videoQuality, dndMode, dndDevices and the meeting ids, keep their current values.
     */
    public static void clearUserInfo() {
        UserInfo.username = "";
        UserInfo.email = "";
        UserInfo.accessToken = "";
        UserInfo.refreshToken = "";
        UserInfo.firstName = "";
        UserInfo.id = "";
        UserInfo.lastName = "";
        UserInfo.mobileNumber = "";
        UserInfo.mobileNumber2 = "";
        UserInfo.password = "";
        UserInfo.hash = "";
        UserInfo.sipUri = "";
        UserInfo.provisioningSipUri = "";
        UserInfo.businessPhone = "";
        UserInfo.faxNumber = "";
        UserInfo.displayNameAs = "";
        UserInfo.callLogFilter = "ALL";
        UserInfo.contactFilter = "ALL";
        UserInfo.contactSorting = ContactSorting.SORT_LASTNAME;
        UserInfo.showFavoritesAsGroupedView = true;
        UserInfo.showFavoritesInContactView = true;
        UserInfo.defaultTab = Tab.DIALER;
        UserInfo.showUserPictures = true;
        UserInfo.showUserPresence = true;
        UserInfo.microphoneLevel = 100;
        UserInfo.clientVersion = "";
        UserInfo.clientIsRegistered = false;
        UserInfo.clientRegisteredLicenses = "";
        UserInfo.presenceNote = "";
        UserInfo.presenceState = "";
        UserInfo.presenceValidUntil = 0;
        UserInfo.fallbackModes = new ArrayList<>();
        UserInfo.callMode = UserInfo.CALLMODE_INVALID;
        UserInfo.integratedWithAndroidDialer = false;
        UserInfo.isContactImport = false;
        UserInfo.hasCustomizedCodecs = false;
        UserInfo.hasCustomizedVideoCodecs = false;
        UserInfo.screenLockDisabled = false;
        UserInfo.lastContactImport = 0;
        UserInfo.imEnabled = true;
        UserInfo.imNotificationsEnabled = true;
        UserInfo.ldapEnabled = true;
        UserInfo.pushToken = "";
        UserInfo.pushTokenIM = "";
        UserInfo.pushTokenIds = new ArrayList<>();
        UserInfo.pushDeviceId = "";
        UserInfo.lastPushTokenUpload = 0;
        UserInfo.runInBackground = false;
        UserInfo.isFirstLogin = false;
        UserInfo.useCallManager = true;
        UserInfo.needsBatteryWarning = true;
        UserInfo.teamsPresenceCFUTargetActive = false;
        UserInfo.teamsPresenceCFUTarget = "";
        UserInfo.webMeet = 0;
    }

    /**
     * Resolves the host and returns the address text. On success the address is also cached in the
     * "DNSCache" preferences under the host name. When resolution fails, the last cached address
     * is returned, or "" if there is none. The call blocks until the lookup thread ends.
     */
    public static String getHostIPAddress(final String hostName) {
        String hostIp = "";
        final SharedPreferences settings = MobileClientApp.getInstance().getSharedPreferences("DNSCache" , 0);
        try {
            Thread childThreadForServerAddr = new Thread(){
                @Override
                public void run() {
                    String addr = "";
                    try {
                        // apply() updates the in-memory preferences right away, so the getString
                        // after join() already sees this address although the disk write may still
                        // be pending.
                        addr = (InetAddress.getByName(hostName)).getHostAddress();
                        //put host name and ip in shared preferences
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(hostName, addr);
                        editor.apply();
                    } catch(Exception e){
                        // The cached value is only used for the log line; the caller gets it
                        // through the getString after join().
                        addr = settings.getString(hostName,  "");
                        ClientLog.e(LOG_TAG,"Exception " + "childThreadForServerAddr" + ":" + hostName +":" + addr);
                        ClientLog.e(LOG_TAG, e.getMessage() + ": " + Log.getStackTraceString(e));
                    }
                }
            };
            //run the lookup in a separate thread and wait until it has finished
            childThreadForServerAddr.start();
            // Running the lookup on its own thread keeps network access off the calling thread,
            // which Android forbids on the main thread. join() still makes the method synchronous.
            // If the wait is interrupted, the outer catch logs it and "" is returned.
            childThreadForServerAddr.join();
            hostIp = settings.getString(hostName,  "");

        } catch (Exception ex) {
            ClientLog.e(LOG_TAG,"Exception " + "getHostIPAddress()" + ", Host:" + hostName +":" + ex.getMessage());
        }
        ClientLog.d(LOG_TAG,"IP Address of Host,"+hostName+":"+hostIp);
        return hostIp;
    }

    /**
     * Passes the UTF-8 bytes of the password to Base64.encodeBytes. If UTF-8 were rejected, the
     * password would be returned unchanged. makePersistant() always stores this encoded form, and
     * read() reverses it with decodePassword().
     */
    private static String encodePassword(String password) {
        try {
            password = Base64.encodeBytes(password.getBytes("utf-8"));
        } catch (UnsupportedEncodingException ex) {
            ClientLog.e(LOG_TAG, "encoding exception for charset utf-8");
        }
        return password;
    }

    /**
     * Reverses encodePassword(). If decoding throws, the input is returned as it was.
     */
    private static String decodePassword(String encodedPassword) {
        try {
            return new String(Base64.decode(encodedPassword), "utf-8");
        } catch (IOException ex) {
            ClientLog.e(LOG_TAG, "decoding exception for charset utf-8");
        }
        return encodedPassword;
    }

    /**
     * Opens the encrypted store only when useEncryptedPreferences is set. If
     * getEncryptedSharedPrefs() returns null, secStore stays null and the password and refresh
     * token go to the plain file as well.
     */
    public static void makePersistant() {
        SharedPreferences store = MobileClientApp.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences secStore = null;
        if (useEncryptedPreferences) {
            secStore = getEncryptedSharedPrefs();
        }
        SharedPreferences.Editor editor = store.edit();
        SharedPreferences.Editor secEditor = null;
        if (secStore != null) {
            secEditor = secStore.edit();
        }

        editor.putString("username", username);
        if (secStore != null) {
            // The password is Base64-encoded in either file, while the refresh token is stored as
            // is.
            secEditor.putString("password", encodePassword(password));
            secEditor.putString("refreshToken", refreshToken);
        } else {
            editor.putString("password", encodePassword(password));
            editor.putString("refreshToken", refreshToken);
        }
        editor.putString("email", email);
        editor.putString("faxNumber", faxNumber);
        editor.putString("firstName", firstName);
        editor.putString("id", id);
        editor.putString("lastName", lastName);
        editor.putString("mobileNumber", mobileNumber);
        editor.putString("mobileNumber2", mobileNumber2);
        editor.putString("hash", hash);
        editor.putString("sipUri", sipUri);
        editor.putString("provisioningSipUri", provisioningSipUri);
        editor.putString("businessPhone", businessPhone);
        editor.putString("displayNameAs", displayNameAs);
        editor.putString("callLogFilter", callLogFilter);
        editor.putString("contactFilter", contactFilter);
        // Stored under its toString() name, which ContactSorting.fromString() parses back in
        // read().
        editor.putString("contactSorting", contactSorting.toString());
        editor.putBoolean("showFavoritesAsGroupedView", showFavoritesAsGroupedView);
        editor.putBoolean("showFavoritesInContactView", showFavoritesInContactView);
        editor.putBoolean("showUserPictures", showUserPictures);
        editor.putBoolean("showUserPresence", showUserPresence);
        // The Tab number is stored, not the enum name, so read() restores it with Tab.getTab().
        editor.putInt("defaultTab", defaultTab.getValue());
        editor.putLong("microphoneLevel", microphoneLevel);
        editor.putString("clientVersion", clientVersion);
        editor.putBoolean("clientIsRegistered", clientIsRegistered);
        editor.putString("clientRegisteredLicenses", clientRegisteredLicenses);
        editor.putInt("theme", theme);
        editor.putString("presenceState", presenceState);
        editor.putString("presenceNote", presenceNote);
        editor.putLong("presenceValidUntil", presenceValidUntil);
        editor.putInt("callMode", callMode);
        editor.putInt("callbackType", callbackType);
        editor.putString("callbackCustomNumber", callbackCustomNumber);
        editor.putString("lastDialedNumber", lastDialedNumber);
        editor.putLong("lastMissedCallDismissed", lastMissedCallDismissed);
        editor.putLong("lastVoiceMailDismissed", lastVoiceMailDismissed);
        editor.putLong("lastFaxDismissed", lastFaxDismissed);
        // Stored as the comma-joined string from getFallbackModesString().
        editor.putString("fallbackModes", getFallbackModesString());
        editor.putBoolean("integratedWithAndroidDialer", integratedWithAndroidDialer);
        editor.putBoolean("isContactImport", isContactImport);
        editor.putBoolean("screenLockDisabled", screenLockDisabled);
        editor.putString("calendarEventPresenceActivity", calendarEventPresenceActivity);
        editor.putLong("lastContactImport", lastContactImport);
        editor.putBoolean("hasCustomizedCodecs", hasCustomizedCodecs);
        editor.putBoolean("hasCustomizedVideoCodecs", hasCustomizedVideoCodecs);
        editor.putString("videoQuality", videoQuality);
        editor.putBoolean("imEnabled", imEnabled);
        editor.putBoolean("imNotificationsEnabled", imNotificationsEnabled);
        editor.putBoolean("ldapEnabled", ldapEnabled);
        editor.putString("pushToken", pushToken);
        editor.putString("pushTokenIM", pushTokenIM);
        editor.putString("pushTokenIds", getPushTokenIdsAsString());
        editor.putString("pushDeviceId", pushDeviceId);
        editor.putLong("lastPushTokenUpload", lastPushTokenUpload);
        editor.putBoolean("runInBackground", runInBackground);
        editor.putBoolean("isFirstLogin", isFirstLogin);
        editor.putBoolean("needsBatteryWarning", needsBatteryWarning);
        editor.putBoolean("useCallManager", useCallManager);
        editor.putString("teamsPresenceCFUTarget", teamsPresenceCFUTarget);
        editor.putBoolean("teamsPresenceCFUTargetActive", teamsPresenceCFUTargetActive);
        editor.putInt("webMeet", webMeet);
        // apply() commits both editors to memory at once and writes to disk in the background, so
        // the two files are not saved as one atomic step.
        editor.apply();

        if (secEditor != null) {
            secEditor.apply();
        }

        //notify listeners
        Iterator<UserInfoListener> iter = sListenerList.iterator();
        // Listeners run on the calling thread after both apply() calls. A listener that calls
        // addListener or removeListener here changes the list during iteration, which makes the
        // iterator throw ConcurrentModificationException.
        while (iter.hasNext()) {
            UserInfoListener listener = iter.next();
            listener.onMakePersistant();
        }
    }


    /**
     * Builds or loads the default master key with the AES256_GCM scheme and opens "user_sec" with
     * AES256_SIV for keys and AES256_GCM for values. On a security or I/O error it logs, under a
     * "migrateSec" message whoever the caller is, and returns null. Callers then fall back to the
     * plain file. A new instance is created on every call.
     */
    private static SharedPreferences getEncryptedSharedPrefs() {
        try {
            MasterKey masterKey = new MasterKey.Builder(MobileClientApp.getInstance(), MasterKey.DEFAULT_MASTER_KEY_ALIAS)
              .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
              .build();

             return EncryptedSharedPreferences.create(
              MobileClientApp.getInstance(),
              "user_sec",
              masterKey,
              EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
              EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        } catch (GeneralSecurityException | IOException ex) {
            ClientLog.e(LOG_TAG, "migrateSec exception " + ex.getMessage());
        }
        return null;
    }

    /**
     * Moves the stored password and refresh token out of the plain "user" file into the encrypted
     * "user_sec" file and sets useEncryptedPreferences. read() and makePersistant() choose their
     * store by that flag, so this has to run before them. Otherwise they use the plain file for the
     * rest of the process.
     */
    public static void migrateSec() {
        // Below API 23 the method returns before setting the flag, so read() and makePersistant()
        // keep the password and refresh token in the plain file for the rest of the process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        SharedPreferences store = MobileClientApp.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
        String defValue = "";
        // The password is copied in its stored Base64 form without decoding, which matches what
        // makePersistant() writes into the encrypted file.
        String encodedPassword = store.getString("password", defValue);
        String plainRefreshToken = store.getString("refreshToken", defValue);
        // No password and no refresh token in the plain file means nothing needs migrating.
        // Encrypted storage is switched on right away. The encrypted file is not opened or checked
        // here.
        if (encodedPassword.isEmpty() && plainRefreshToken.isEmpty()) {
            ClientLog.i(LOG_TAG, "use encrypted preferences");
            useEncryptedPreferences = true;
            return;
        }

        // If the encrypted file cannot be opened, the method returns before setting the flag, and
        // the credentials stay in the plain file.
        SharedPreferences secStore = getEncryptedSharedPrefs();
        if (secStore == null) {
            ClientLog.e(LOG_TAG, "migration failed, no encrypted prefs");
            return;
        }

        // The copy is written to the encrypted file before the plain entries are removed, so a
        // failure at this point leaves the password and refresh token in at least one file.
        SharedPreferences.Editor secEditor = secStore.edit();
        secEditor.putString("password", encodedPassword);
        secEditor.putString("refreshToken", plainRefreshToken);
        secEditor.apply();

        SharedPreferences.Editor editor = store.edit();
        editor.remove("password");
        editor.remove("refreshToken");
        editor.apply();

        ClientLog.i(LOG_TAG, "migrated to encrypted preferences");
        useEncryptedPreferences = true;
    }

    /**
     * Each key defaults to the field's current value, so a key missing from the file leaves that
     * field unchanged, except for contactSorting, which falls back to SORT_LASTNAME. The password
     * and refresh token come from "user_sec" only when useEncryptedPreferences is set and the file
     * opens.
     */
    public static void read() {
        SharedPreferences store = MobileClientApp.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences secStore = null;
    
        if (useEncryptedPreferences) {
            secStore = getEncryptedSharedPrefs();
        }
    
        UserInfo.username = store.getString("username", UserInfo.username);
        if (secStore != null) {
            // A missing key falls back to the in-memory password, which then also goes through
            // decodePassword().
            UserInfo.password = decodePassword(secStore.getString("password", UserInfo.password));
            UserInfo.refreshToken = secStore.getString("refreshToken", UserInfo.refreshToken);
        } else {
            UserInfo.password = decodePassword(store.getString("password", UserInfo.password));
            UserInfo.refreshToken = store.getString("refreshToken", UserInfo.refreshToken);
        }
        // Any access token from earlier in the process is dropped on every read, because access
        // tokens are never persisted.
        UserInfo.accessToken = "";
        UserInfo.email = store.getString("email", UserInfo.email);
        UserInfo.firstName = store.getString("firstName", UserInfo.firstName);
        UserInfo.lastName = store.getString("lastName", UserInfo.lastName);
        UserInfo.id = store.getString("id", UserInfo.id);
        UserInfo.mobileNumber = store.getString("mobileNumber", UserInfo.mobileNumber);
        UserInfo.mobileNumber2 = store.getString("mobileNumber2", UserInfo.mobileNumber2);
        UserInfo.businessPhone = store.getString("businessPhone", UserInfo.businessPhone);
        UserInfo.faxNumber = store.getString("faxNumber", UserInfo.faxNumber);
        UserInfo.hash = store.getString("hash", UserInfo.hash);
        UserInfo.sipUri = store.getString("sipUri", UserInfo.sipUri);
        UserInfo.provisioningSipUri = store.getString("provisioningSipUri", UserInfo.provisioningSipUri);
        UserInfo.displayNameAs = store.getString("displayNameAs", UserInfo.displayNameAs);
        UserInfo.callLogFilter = store.getString("callLogFilter", UserInfo.callLogFilter);
        UserInfo.contactFilter = store.getString("contactFilter", UserInfo.contactFilter);
        UserInfo.contactSorting = ContactSorting.fromString(store.getString("contactSorting", ContactSorting.SORT_LASTNAME.toString()));
        UserInfo.showFavoritesAsGroupedView = store.getBoolean("showFavoritesAsGroupedView", UserInfo.showFavoritesAsGroupedView);
        UserInfo.showFavoritesInContactView = store.getBoolean("showFavoritesInContactView", UserInfo.showFavoritesInContactView);
        UserInfo.showUserPictures = store.getBoolean("showUserPictures", UserInfo.showUserPictures);
        UserInfo.showUserPresence = store.getBoolean("showUserPresence", UserInfo.showUserPresence);
        UserInfo.microphoneLevel = store.getLong("microphoneLevel", UserInfo.microphoneLevel);
        UserInfo.clientVersion = store.getString("clientVersion", UserInfo.clientVersion);
        UserInfo.clientIsRegistered = store.getBoolean("clientIsRegistered", UserInfo.clientIsRegistered);
        UserInfo.clientRegisteredLicenses = store.getString("clientRegisteredLicenses", UserInfo.clientRegisteredLicenses);
        UserInfo.theme = store.getInt("theme", UserInfo.theme);
        // A stored tab number outside 1 to 6 becomes DIALER through Tab.getTab().
        UserInfo.defaultTab = Tab.getTab(store.getInt("defaultTab", UserInfo.defaultTab.getValue()));
        UserInfo.presenceState = store.getString("presenceState", UserInfo.presenceState);
        UserInfo.presenceNote = store.getString("presenceNote", UserInfo.presenceNote);
        UserInfo.presenceValidUntil = store.getLong("presenceValidUntil", UserInfo.presenceValidUntil);
        UserInfo.callMode = store.getInt("callMode", UserInfo.callMode);
        UserInfo.callbackType = store.getInt("callbackType", UserInfo.callbackType);
        UserInfo.callbackCustomNumber = store.getString("callbackCustomNumber", UserInfo.callbackCustomNumber);
        UserInfo.lastDialedNumber = store.getString("lastDialedNumber", UserInfo.lastDialedNumber);
        UserInfo.lastMissedCallDismissed = store.getLong("lastMissedCallDismissed", UserInfo.lastMissedCallDismissed);
        UserInfo.lastVoiceMailDismissed = store.getLong("lastVoiceMailDismissed", UserInfo.lastVoiceMailDismissed);
        UserInfo.lastFaxDismissed = store.getLong("lastFaxDismissed", UserInfo.lastFaxDismissed);
        // The default is the current list in string form, so a missing key keeps the current modes
        // once they are parsed back.
        UserInfo.fallbackModes = getFallbackModesList(store.getString("fallbackModes", getFallbackModesString()));
        UserInfo.integratedWithAndroidDialer = store.getBoolean("integratedWithAndroidDialer", UserInfo.integratedWithAndroidDialer);
        UserInfo.screenLockDisabled = store.getBoolean("screenLockDisabled", UserInfo.screenLockDisabled);
        UserInfo.calendarEventPresenceActivity = store.getString("calendarEventPresenceActivity", UserInfo.calendarEventPresenceActivity);
        UserInfo.lastContactImport = store.getLong("lastContactImport", UserInfo.lastContactImport);
        UserInfo.isContactImport = store.getBoolean("isContactImport", UserInfo.isContactImport);
        UserInfo.hasCustomizedCodecs = store.getBoolean("hasCustomizedCodecs", UserInfo.hasCustomizedCodecs);
        UserInfo.hasCustomizedVideoCodecs = store.getBoolean("hasCustomizedVideoCodecs", UserInfo.hasCustomizedVideoCodecs);
        UserInfo.videoQuality = store.getString("videoQuality", UserInfo.videoQuality);
        UserInfo.imEnabled = store.getBoolean("imEnabled", UserInfo.imEnabled);
        UserInfo.imNotificationsEnabled = store.getBoolean("imNotificationsEnabled", UserInfo.imNotificationsEnabled);
        UserInfo.ldapEnabled = store.getBoolean("ldapEnabled", UserInfo.ldapEnabled);
        UserInfo.pushToken = store.getString("pushToken", UserInfo.pushToken);
        UserInfo.pushTokenIM = store.getString("pushTokenIM", UserInfo.pushTokenIM);
        // An empty stored string splits into one empty element, so the list then holds one entry,
        // "", rather than none. Joining it again gives "", so saving and reading repeat the same
        // state.
        UserInfo.pushTokenIds = new ArrayList<String>(Arrays.asList(store.getString("pushTokenIds", UserInfo.getPushTokenIdsAsString()).split(",")));
        UserInfo.pushDeviceId = store.getString("pushDeviceId", UserInfo.pushDeviceId);
        UserInfo.lastPushTokenUpload = store.getLong("lastPushTokenUpload", UserInfo.lastPushTokenUpload);
        UserInfo.runInBackground = store.getBoolean("runInBackground", UserInfo.runInBackground);
        UserInfo.isFirstLogin = store.getBoolean("isFirstLogin", UserInfo.isFirstLogin);
        UserInfo.needsBatteryWarning = store.getBoolean("needsBatteryWarning", UserInfo.needsBatteryWarning);
        UserInfo.useCallManager = store.getBoolean("useCallManager", UserInfo.useCallManager);
        UserInfo.teamsPresenceCFUTarget = store.getString("teamsPresenceCFUTarget", UserInfo.teamsPresenceCFUTarget);
        UserInfo.teamsPresenceCFUTargetActive = store.getBoolean("teamsPresenceCFUTargetActive", UserInfo.teamsPresenceCFUTargetActive);
        UserInfo.webMeet = store.getInt("webMeet", UserInfo.webMeet);
     }

    /**
     * A class, not an interface: subclasses override only the callback they need, and the default
     * does nothing.
     */
    public static class UserInfoListener {
        public void onMakePersistant(){
            //Empty method, can be overridden when required
        }
    }


    /**
     * Adds without checking for duplicates.
     */
    public static  void addListener(UserInfoListener listener) {
        sListenerList.add(listener);
    }

    /**
     * Removes the first element equal to the listener; a listener added twice stays registered
     * once.
     */
    public static void removeListener(UserInfoListener listener) {
        sListenerList.remove(listener);
    }


}
