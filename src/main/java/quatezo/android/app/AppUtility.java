/*
 * Holds app-wide helpers that the rest of the client calls for OEM build checks, session teardown,
 * PAL command bookkeeping, logging setup, asset copying and small formatting and device queries.
 * OEM and build flags come from string and boolean resources of the running MobileClientApp
 * instance, so the class needs that instance before it loads. Outgoing PAL commands register their
 * transaction id in the shared static transIds list before invokeCommand, and palResultCallback
 * only handles results whose id is still listed, removing each id as it arrives. uninitialize
 * clears that list, so results arriving after it are logged and dropped. Logout clears credentials
 * and server data, empties local stores through cleanupData, then drives the app state machine to
 * its LOGOUT event.
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import SelbeBex.logging.PalLog;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import quatezo.android.app.necxtcom.R;
import quatezo.android.auth.OAuth2;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.im.ChatEngine;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.service.ChatService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.PushMessagingService;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.AndroidContacts;
import quatezo.android.util.AndroidSystem;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AppUtility implements AppInterface, PalResult {

    /**
     * Tag passed to every ClientLog call in this class, taken from the simple class name.
     */
    private static final String LOG_TAG = AppUtility.class.getSimpleName();
    private ModuleManager mModuleManager = null;
    private FeatureInterface mIFeatures = null;
    private DialerInterface mIDialer = null;
    /**
     * Static and public, so every AppUtility instance and any outside caller share one list of
     * pending PAL transaction ids; entries are boxed longs and duplicates are allowed.
     */
    public static ArrayList<Long> transIds = new ArrayList<Long>();
    static final String DURATION_SEPARATOR = ":";
    private static final String DEVICE_TYPE_TABLET         = "tablet";
    private static final String DEVICE_TYPE_MOBILE         = "mobile";

    /**
     * Static, so the first-login flag survives across instances until uninitialize resets it to
     * false.
     */
    private static boolean bFirstLogin = false;
    public boolean bGSMHandoverNotificationVisible = false;
    /**
     * Cache for getDeviceType; the empty string means not yet computed, and a failed computation
     * leaves it empty so the next call tries again.
     */
    private static String DEVICE_TYPE = "";

    Uri imageUriSaved = null;

    // == OEM
    public static final String OEM_NECXTCOM = "necxtcom";
    /**
     * Each value is matched exactly, case-sensitive, against the oem_name string resource by the
     * isXxx checks below, so a build whose resource holds a value not listed here makes every
     * check return false.
     */
    public static final String OEM_JETNET = "jetnet";
    public static final String OEM_VODACOM = "vodacom";
    public static final String OEM_VODACOM_TABLET = "vodacom_tablet";
    public static final String OEM_COMMPLUS = "commplus";
    public static final String OEM_COMMPLUS_TABLET = "commplus_tablet";
    public static final String OEM_ITCTEC = "itctec";
    public static final String OEM_VOIP = "voip";
    public static final String OEM_VOIP_TABLET = "voip_tablet";
    public static final String OEM_ONENUMBER = "onenumber";
    public static final String OEM_AFINNAONE = "afinnaone";
    public static final String OEM_NETPLUS = "netplus";
    public static final String OEM_ECOTEL = "ecotel";
    public static final String OEM_IPTELECOM = "iptelecom";
    public static final String OEM_GRANDSTREAM = "grandstream";
    public static final String OEM_GCM = "gcm";
    public static final String OEM_GCM_TABLET = "gcm_tablet";
    public static final String OEM_T3 = "t3";
    public static final String OEM_T3_TABLET = "t3_tablet";
    public static final String OEM_PLANETEL = "planetel";
    public static final String OEM_ORAKOM = "orakom";
    public static final String OEM_YUUTEL = "yuutel";
    public static final String OEM_WHITE_LABEL = "white_label";
    public static final String OEM_WHITE_LABEL_TABLET = "white_label_tablet";
    public static final String OEM_SLC = "slc";
    public static final String OEM_TELESAG = "telesag";
    public static final String OEM_TELESAG_TABLET = "telesag_tablet";
    public static final String OEM_TELESAG_BETA = "telesag_beta";
    public static final String OEM_TELESAG_BETA_TABLET = "telesag_beta_tablet";
    public static final String OEM_TMA = "tma";
    public static final String OEM_TMA_TABLET = "tma_tablet";
    public static final String OEM_VTX_PHONE = "vtx_phone";
    public static final String OEM_VTX_MYSWISSPHONE = "vtx_myswissphone";
    public static final String OEM_TURKCELL = "turkcell";
    public static final String OEM_TURKCELL_TABLET = "turkcell_tablet";
    public static final String OEM_NETVOIP = "netvoip";
    public static final String OEM_NETVOIP_TABLET = "netvoip_tablet";
    public static final String OEM_IPAUSTRIA = "ipaustria";
    public static final String OEM_ORANGE_SENEGAL = "orange_senegal";
    // == end

    public static boolean isGrandstream(){
        // Each OEM check reads the resource again through getOEM on every call rather than caching
        // it.
        return (getOEM().equals(OEM_GRANDSTREAM));
    }

    public static boolean isUC1000(){
        return (getOEM().equals(OEM_WHITE_LABEL));
    }

    public static boolean isUC1000_Tablet(){
        return (getOEM().equals(OEM_WHITE_LABEL_TABLET));
    }

    public static boolean isTurkcell(){
        return (getOEM().equals(OEM_TURKCELL));
    }

    public static boolean isVTX(){
        return (getOEM().equals(OEM_VTX_MYSWISSPHONE));
    }

    public static boolean isVTXPhone(){
        return (getOEM().equals(OEM_VTX_PHONE));
    }
    public static boolean isTma(){
        return (getOEM().equals(OEM_TMA));
    }

    public static boolean isYuutel(){
        return (getOEM().equals(OEM_YUUTEL));
    }

    public static boolean isPlanetel(){
        return (getOEM().equals(OEM_PLANETEL));
    }

    public static boolean isOrakom(){
        return (getOEM().equals(OEM_ORAKOM));
    }

    public static boolean isJetnet(){
        return (getOEM().equals(OEM_JETNET));
    }

    public static boolean isOneNumber(){
        return (getOEM().equals(OEM_ONENUMBER));
    }

    public static boolean isAfinnaOne() {
        return (getOEM().equals(OEM_AFINNAONE));
    }

    public static boolean isNetplus() {
        return (getOEM().equals(OEM_NETPLUS));
    }

    public static boolean isEcotel(){
        return (getOEM().equals(OEM_ECOTEL));
    }

    public static boolean isIpTelecom() {
        return (getOEM().equals(OEM_IPTELECOM));
    }

    public static boolean isIPAustria(){
        return (getOEM().equals(OEM_IPAUSTRIA));
    }

    public static boolean isNecxtcom() {
        return (getOEM().equals(OEM_NECXTCOM));
    }

    public static boolean isOrangeSenegal() {
        return (getOEM().equals(OEM_ORANGE_SENEGAL));
    }

    // please do not use getOEM()! use isXXXX() instead!
    public static String getOEM() {
        return MobileClientApp.getInstance().getString(R.string.oem_name);
    }

    /**
     * True for either of the two beta OEM values, phone or tablet.
     */
    public static boolean isLab() {
        final String oem = getOEM();
        return (oem.equals(OEM_TELESAG_BETA) || oem.equals(OEM_TELESAG_BETA_TABLET));
    }

    /**
     * Covers the two beta values through isLab plus the two non-beta values of the same OEM
     * family, four resource values in all.
     */
    public static boolean isCommuni5() {
        final String oem = getOEM();
        return (isLab() ||
                oem.equals(OEM_TELESAG) ||
                oem.equals(OEM_TELESAG_TABLET));
    }

    /**
     * Returns false exactly when isCommuni5 is true, so H264 is offered on every other OEM build.
     */
    public static boolean hasH264() {
        // disable H264 for communi5 clients
        return !(isCommuni5());
    }

    public static boolean isDeskphone() {
        return MobileClientApp.getDeskphone().isAvailable();
    }

    /**
     * Evaluated once when the class is initialised, so it needs MobileClientApp.getInstance() to
     * be ready at that moment and later resource configuration changes are not seen.
     */
    private static boolean isTablet = MobileClientApp.getInstance().getResources().getBoolean(R.bool.isMultiPaneSupported);

    public static boolean isTablet() {
        return AppUtility.isTablet;
    }

    public static String getPrivacyPolicyLink() {
        return MobileClientApp.getInstance().getString(R.string.oem_privacy_policy_link);
    }

    public static boolean getOemCertCheck() {
        // Only the resource text "true", in any letter case, enables the check; any other text
        // disables it.
        return MobileClientApp.getInstance().getString(R.string.oem_cert_check).equalsIgnoreCase("true");
    }

    public static boolean usePresenceMonitor() {
        return isDeskphone();
    }

    /**
     * A deskphone always gets the dark style regardless of the user setting; otherwise the user's
     * dark choice maps to darkStyle and any other theme value to brightStyle.
     */
    public static int getTheme() {
        return (isDeskphone()
                ? R.style.darkStyle
                : (UserInfo.getTheme() == UserInfo.THEME_DARK ? R.style.darkStyle : R.style.brightStyle));
    }

    /**
     * Both policies are always installed, so on non-matching builds the empty builders replace any
     * earlier policies with ones that detect nothing.
     */
    public static void strictMode() {
        StrictMode.ThreadPolicy.Builder threadPolicy = new StrictMode.ThreadPolicy.Builder();
        StrictMode.VmPolicy.Builder vmPolicy = new StrictMode.VmPolicy.Builder();
        // On this build only, network use on the thread is logged, and leaked SQLite objects are
        // logged and then kill the process through penaltyDeath.
        if (isUC1000()) {
            ClientLog.e(LOG_TAG, "-----------------------------------------");
            ClientLog.e(LOG_TAG, "     strict mode enabled ");
            ClientLog.e(LOG_TAG, "-----------------------------------------");
            threadPolicy = threadPolicy.detectNetwork().penaltyLog();
            vmPolicy = vmPolicy.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath();
        } else {
            ClientLog.w(LOG_TAG, "prevent detectFileUriExposure exceptions when getting pics from camera");
        }

        StrictMode.setThreadPolicy(threadPolicy.build());
        StrictMode.setVmPolicy(vmPolicy.build());

    }


    /**
     * All four conditions must hold: the PAL service exists, the state machine is attached but not
     * in its quick-attach state, and a network is available.
     */
    public static boolean canSendPalRequests() {
        return (  MobileClientApp.sPalService != null
                && MobileClientApp.getAppStateMachine().isAttached()
                && !MobileClientApp.getAppStateMachine().isAttachedQuick()
                && UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) );
    }

    @Override
    public void resetFeatureOfflineStates() {
        // Only re-fetches the module manager and its feature interface; no offline state values
        // are touched here.
        mModuleManager = ModuleManager.getModuleManager();
        mIFeatures = mModuleManager.getFeatureInterface();
    }

    @Override
    public String getTransactionParams(HashMap<String, String> hashMap) {
        // Wraps each map entry as an XML element named by its key, e.g. {UseSrtp=MANDATORY} gives
        // "<UseSrtp>MANDATORY</UseSrtp>"; with several entries the order follows HashMap
        // iteration, and an empty map gives the empty string.
        String transactionParams="";
        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            transactionParams = transactionParams + "<" + entry.getKey() + ">";
            transactionParams = transactionParams + entry.getValue();
            transactionParams = transactionParams + "</" + entry.getKey() + ">";
        }
        return transactionParams;
    }

    // logout
    @Override
    public boolean logout(final String strReason) {
        // sPalService is dereferenced without a null check, so logout requires the PAL service to
        // be set; push tokens are deleted for both the IM and VOIP channels before GSM call
        // monitoring stops.
        MobileClientApp.sPalService.palDeletePushToken(UserInfo.getPushTokenIM(),  "IM");
        MobileClientApp.sPalService.palDeletePushToken(UserInfo.getPushToken(), "VOIP");
        MobileClientApp.sPalService.palStopMonitorGSMCalls(new PalServiceListener());

        OAuth2.getInstance().logout();

        // The server URI is saved before clearing and written back afterwards, so the next login
        // keeps pointing at the same server while all other user and server data is reset.
        final String currentServerUri = ServerInfo.getServerUri();
        UserInfo.clearUserInfo();
        ServerInfo.clearServerInfo();
        ServerInfo.setServerUri(currentServerUri);
        UserInfo.makePersistant();
        ServerInfo.makePersistant();
        // Removing the provisioning file after persisting the cleared info means a later attach
        // must provision again.
        AttachHelper.deleteProvisioningFile();

        ClientLog.v(LOG_TAG, "Logout cleared password");
        ClientLog.v(LOG_TAG, "Logout reset CallLogDeprecated & Contacts category to default.");
        ClientLog.v(LOG_TAG, "Logout cleared user data 4");
        // Local data is wiped before notifications are cancelled and before the LOGOUT event is
        // sent to the state machine.
        cleanupData();
        LocalNotificationManager.getInstance().cancelAll();

        if(useForegroundService() && MobileClientServiceDeprecated.getInstance() != null)
            MobileClientServiceDeprecated.getInstance().unInitialize();

        // The state machine receives LOGOUT only after all local data is cleared; the device is
        // then flagged as needing registration and the chat service is stopped last.
        MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.LOGOUT);
        UserInfo.setNeedsThisDevice(true);
        MobileClientApp.stopChatService();

        ClientLog.v(LOG_TAG, "Logout exit");
        return true;
    }

    /**
     * Static, so it can run without an AppUtility instance; it is also reached from logout.
     */
    public static void cleanupData() {
        // Pending data operations are stopped first, then each store is emptied, and where a write
        // call follows the delete the emptied state is persisted so a restart does not reload old
        // data.
        Data.stopPendingOperations();
        Data.deleteAddressBook();
        Data.getAddressBook().write();
        Data.getAddressBook().getAddressBookLdap().write();
        Data.deleteContactGroups();
        Data.deleteFunctionKeys();
        Data.deleteMeetings();
        Data.deleteCallLogs();
        Data.writeCallLogs();
        // clear() returns the same store, so the chained write() saves it already empty.
        Data.getUmsMessages().clear().write();
        Data.deleteMyNumbers();
        Data.deleteFeatures();
        Data.deleteDevices();
        Data.writeDevices();
        Data.deleteContactImages();
        Data.writeContactImages();
        Data.deleteRichPresenceStates();
        Data.writeRichPresenceStates();
        Data.deletePresence();
        Data.getCallQueues().clear().write();
        Data.deleteChats();
        // The chat database is deleted and then initialised again, leaving an empty but usable
        // database.
        Data.initChatDatabase();

        // delete cached files and photos
        MobileClientApp.getInstance().deleteUserFiles();

        // Removes every contact held under this account name in the Android contacts provider and
        // then deletes the account itself from the device.
        AndroidContacts ac = new AndroidContacts("com.teles.c5");
        ac.removeAll();
        AndroidContacts.deleteAccount(MobileClientApp.getInstance().getApplicationContext());
    }

    /**
     * delay is in milliseconds; new Handler() binds to the calling thread's Looper, so this must
     * be called from a thread that has one, such as the main thread.
     */
    public static void restartAppWithDelay(final int delay) {
        // The first step runs 100 ms after the call; it schedules the relaunch, finishes the main
        // activity, then ends the process.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Context context = MobileClientApp.sMainActivity;
                // Uses sMainActivity as its context, so the main activity must still exist when
                // this runs; the PendingIntent reopens WelcomeScreen as a new task, with the
                // immutable flag added through AndroidSystem.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        123456,
                        new Intent(context, WelcomeScreen.class),
                        AndroidSystem.addImmutableFlag(Intent.FLAG_ACTIVITY_NEW_TASK));
                AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // RTC uses wall-clock time and does not wake the device, so the relaunch fires
                // delay ms after this point or at the next wake-up after that.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
                // The activity finishes at once, and the process exits 500 ms later, leaving the
                // pending alarm to start the app again.
                MobileClientApp.sMainActivity.finish();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                }, 500);
            }
        }, 100);
    }

    /**
     * Synchronized on this instance; each call handles one PAL reply whose result text is an XML
     * document.
     */
    @Override
    public synchronized void palResultCallback(int pal_id, long transid, String result)
    {
        String res = "";
        String method_name = "";

        // Results for ids not in transIds, including those cleared by uninitialize or sent without
        // registering, are logged and ignored.
        if (transIds.contains(transid) == false) {
            ClientLog.i(LOG_TAG, "Got palResultCallback after unInit of App Module. : " + result);
            return;
        }

        // The id is removed before the attach check, so a result arriving while detached is
        // consumed and not handled later.
        removeTransIds(transid);

        // Replies that arrive when the app is no longer attached are dropped after their id is
        // removed.
        if (!MobileClientApp.getAppStateMachine().isAttached()) {
            ClientLog.i(LOG_TAG, "Got palResultCallback after detach.");
            return;
        }

        try
        {
            ClientLog.i(LOG_TAG, "================================================================= ");
            ClientLog.i(LOG_TAG, "palResultCallback Result TransId = " + transid + ", Result: " + result);
            ClientLog.i(LOG_TAG, "================================================================= ");
            // Only the text of the first child of the first <result> element and of the first
            // <method> element are read; missing or empty elements leave the empty string.
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(result)));
            final NodeList node = doc.getElementsByTagName("result");

            // An empty <result/> has no child nodes, so res stays "" and neither logout branch
            // below can match.
            if( node != null && node.getLength() > 0 ) {
                if (node.item(0).hasChildNodes())
                    res = res + node.item(0).getFirstChild().getNodeValue();
            }

            NodeList nodelist_method = doc.getElementsByTagName("method");
            if(nodelist_method != null && nodelist_method.getLength() > 0 ) {
                if (nodelist_method.item(0).hasChildNodes())
                    method_name = method_name + nodelist_method.item(0).getFirstChild().getNodeValue();
            }

            // Logout is triggered only when a Home instance exists, and runs on its UI thread.
            final Home home = Home.getInstance();
            if (home != null) {
                final String resultValueFinal = res;
                home.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Three result texts log out as USER_AUTHENTICATION_ERROR, the third
                        // compared without regard to case; WEB_ACCOUNT_LOCKED logs out with its
                        // own reason, and any other result does nothing here.
                        if (resultValueFinal.equals("USER_AUTHENTICATION_ERROR")
                                || resultValueFinal.equals("USER_AUTHENTICATION_FAILED")
                                || resultValueFinal.equalsIgnoreCase("401 Unauthorized")) {
                            ClientLog.v(LOG_TAG, "Calling logout from AppUtility : USER_AUTHENTICATION_ERROR ");
                            home.logout("USER_AUTHENTICATION_ERROR");
                        } else if( resultValueFinal.equals("WEB_ACCOUNT_LOCKED")) {
                            ClientLog.v(LOG_TAG, "Calling logout from AppUtility : WEB_ACCOUNT_LOCKED ");
                            home.logout("WEB_ACCOUNT_LOCKED");
                        }
                    }
                });
            }

            if (method_name.equals("enableTLS")) {
            } else if (method_name.equals("setSRTP")) {
            } else {
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() == null)
            {
                ClientLog.e(LOG_TAG, "palResultCallback() Exception Trans ID : " + transid);
                ClientLog.e(LOG_TAG, "palResultCallback() Exception Method Name : " + method_name);
            } else {
                ClientLog.e(LOG_TAG, "palResultCallback() Exception Trans ID : " + transid);
                ClientLog.e(LOG_TAG, "palResultCallback() Exception : " + e.getMessage());
            }
        }
    }

    /**
     * Hashes the SIP URI with MD5 and keeps its first four hex characters; without a SIP URI the
     * fixed fallback string is used instead.
     */
    public static String getDeviceHash() {
        String mdsPrefix = UserInfo.getSipUri();
        if (mdsPrefix != null)
            mdsPrefix = AppUtility.getMD5Hash(mdsPrefix);
        else
            mdsPrefix = "12345";

        // The result is the app name with everything but ASCII letters and digits removed, then
        // eight single digits, each a Build field's length mod 10, then four characters of
        // mdsPrefix. For example an app name "My App!" becomes "MyApp", and a BOARD value 13
        // characters long adds the digit 3.
        return MobileClientApp.getInstance().getString(R.string.app_name).replaceAll("[^a-zA-Z0-9]", "") +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TYPE.length() % 10 +
                mdsPrefix.substring(0, 4);

    }

    /**
     * Returns 32 uppercase hex characters for the MD5 digest of the input's bytes in the platform
     * default charset, or "" if anything throws.
     */
    public static String getMD5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] md5 = md.digest();

            final String HEX = "0123456789ABCDEF";
            StringBuilder result = new StringBuilder(md5.length * 2);
            for (byte hasbyte : md5) {
                // Masking with 0xF0 and 0x0F before indexing keeps negative bytes in range; e.g.
                // the byte 0xAB gives index 10 then 11, appending "AB".
                result.append(HEX.charAt((hasbyte & 0xF0) >> 4)).append(HEX.charAt((hasbyte & 0x0F)));
            }
            return result.toString();
        } catch (Exception e) {
        }
        // Reached only when an exception was caught above, since the try returns on success.
        return "";
    }

    /**
     * True only when the server lists the CTI feature and CTI is switched on in settings; the
     * feature interface is refreshed as a side effect.
     */
    @Override
    public boolean isReadyForCTIMode()
    {
        mIFeatures = ModuleManager.getModuleManager().getFeatureInterface();

        return ServerInfo.isServerFeatureAvailable("CTI") && SettingsView.isCTIActive();
    }

    /**
     * Clearing transIds first makes palResultCallback drop any replies still in flight; the
     * receiver's static network state is also reset so the next connection change is compared
     * against empty values.
     */
    @Override
    public void uninitialize() {
        ClientLog.i(LOG_TAG, "uninitialize start");

        try {
            clearTransIds();
            bFirstLogin = false;
            ConnectionStatusBroadcastReceiver.previousState     = "";
            ConnectionStatusBroadcastReceiver.netWorkType       = "";
            ConnectionStatusBroadcastReceiver.ipaddrsMC         = 0;
        } catch (Exception e) {
            if (e.getMessage() == null)
            {
                ClientLog.e(LOG_TAG, "Error in uninitialize");
            }
            else {
                ClientLog.e(LOG_TAG, "Error in uninitialize: " + e.getMessage());
            }
        }

        ClientLog.i(LOG_TAG, "uninitialize end");
    }


    /**
     * Must be called before invokeCommand with the same id, otherwise palResultCallback discards
     * the reply.
     */
    @Override
    public void addTransIds(long transid) {
        transIds.add(transid);
    }

    /**
     * Removes only the first matching entry; an id added twice needs two removals.
     */
    @Override
    public void removeTransIds(long transid) {
        // indexOf with the boxed value finds the entry, and removing by int position avoids any
        // ambiguity with remove(Object).
        final int position = transIds.indexOf(transid);
        if (position >= 0) {
            transIds.remove(position);
        }
    }

    /**
     * Equivalent to transIds.contains(transid).
     */
    @Override
    public boolean containsTransIds(long transid) {
        if (transIds.contains(transid))
            return true;

        return false;
    }

    @Override
    public void clearTransIds() {
        transIds.clear();
    }

    /**
     * Writes the static flag shared by all instances; uninitialize resets it to false.
     */
    @Override
    public void setFirstLogin(boolean val) {
        bFirstLogin = val;
    }

    @Override
    public boolean isFirstLogin() {
        return bFirstLogin;
    }

    /**
     * Sends two PAL commands in order, enableTLS or disableTLS, then setSRTP with UseSrtp set to
     * MANDATORY or DISABLED, each under its own freshly registered transaction id.
     */
    @Override
    public void enableEncription(boolean enable) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String command = "";
        String useSrtp = "";

        PalApi api = MobileClientApp.getPalApi();

        if (api == null) {
            ClientLog.e(LOG_TAG, "enableEncription with sPbx=null");
            return;
        }

        // true pairs TLS on with mandatory SRTP; false pairs TLS off with SRTP disabled.
        if (enable == true) {
            command = "enableTLS";
            useSrtp = "MANDATORY";
        } else {
            command = "disableTLS";
            useSrtp = "DISABLED";
        }

        // For enable=true this yields the parameter string "<UseSrtp>MANDATORY</UseSrtp>" for the
        // setSRTP command.
        hashMap.put("UseSrtp", useSrtp);
        String transactionParams = getTransactionParams(hashMap);

        long transId = 0;

        ClientLog.i(LOG_TAG, "------------------------------------------------------------------\n" + "Sending " + command + "\n------------------------------------------------------------------");
        // The id is added to transIds before invokeCommand so that palResultCallback accepts the
        // reply even if it arrives right away.
        transId = Home.getTransactionId();
        addTransIds(transId);
        api.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(command), this);

        ClientLog.i(LOG_TAG, "------------------------------------------------------------------\n" + "Sending setSRTP" + "\n------------------------------------------------------------------");
        ClientLog.v(LOG_TAG, "parameters :" + transactionParams);
        // A second id is taken and registered for setSRTP, so both replies can be tracked
        // independently.
        transId = Home.getTransactionId();
        addTransIds(transId);
        api.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("setSRTP", transactionParams), this);
    }

    /**
     * Picks a logging template from raw resources based on the enabled flag, level and target,
     * rewrites its log path to the directory of the configuration file, writes the result to that
     * file and then tells both the PAL layer and PalLog to reload it.
     */
    @Override
    public void applyLogConfiguration() {
        boolean enabled = SettingsView.getLoggingStatus();
        int level = SettingsView.getLoggingLevel();
        int target = SettingsView.getLoggingTarget();
        File logConfigFile = ClientLog.getLogConfigurationFile();
        File logDirectoryFile = logConfigFile.getParentFile();
        InputStream is = null;
        // If the log directory is missing and cannot be created, level is forced to 5, which the
        // next step turns into the error level.
        if (!logDirectoryFile.exists()) {
            ClientLog.i(LOG_TAG, "creating logs directory " + logDirectoryFile.getAbsolutePath());
            if (!logDirectoryFile.mkdir()) {
                ClientLog.e(LOG_TAG, "could not create log directory " + logDirectoryFile.getAbsolutePath());
                level = 5;
            }
        }
        // A level of 5, whether from settings or from the failed mkdir, is replaced by
        // LOG_LEVEL_ERROR so file logging is never switched off entirely.
        if (5 == level) {
            // do not disable log file entirely
            level = SettingsView.LOG_LEVEL_ERROR;
        }

        // When logging is disabled the logginoff template is used regardless of level and target.
        if (!enabled)
            is = MobileClientApp.getInstance().getResources().openRawResource(R.raw.logginoff);
        else {
            // fileerror is the default, so an unknown level still yields a usable template after
            // the error is logged.
            int resID = R.raw.fileerror;
            switch (level) {
                case SettingsView.LOG_LEVEL_DEBUG:
                    resID = (target == SettingsView.LOG_TARGET_CONSOLE) ? R.raw.consoledebug : R.raw.filedebug;
                    break;
                case SettingsView.LOG_LEVEL_ERROR:
                    resID = (target == SettingsView.LOG_TARGET_CONSOLE) ? R.raw.consoleerror : R.raw.fileerror;
                    break;
                case SettingsView.LOG_LEVEL_INFO:
                    resID = (target == SettingsView.LOG_TARGET_CONSOLE) ? R.raw.consoleinfo : R.raw.fileinfo;
                    break;
                default:
                    ClientLog.e(LOG_TAG, "applyLogConfiguration: unknown level=" + level);
                    break;
            }
            is = MobileClientApp.getInstance().getResources().openRawResource(resID);
        }
        if (is == null) {
            ClientLog.e(LOG_TAG, "applyLogConfiguration failed");
            return;
        }
        // The template is read line by line and every line ends with '\n' in sb; a read failure is
        // logged and whatever was read so far is used.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "applyLogConfiguration: exception while reading asset file " + e.getMessage());
        }


        // Every occurrence of this literal path in the template is replaced by the parent
        // directory of the configuration file plus a trailing slash.
        String logFileNameInConfig = "/sdcard/fmcc/";
        Pattern pattern = Pattern.compile(logFileNameInConfig);
        Matcher matcher = pattern.matcher(sb.toString());
        StringBuffer stringBuffer = new StringBuffer();// string buffer to replace matched string
        // If the configuration file has no parent directory the path is replaced by the empty
        // string.
        String logPath = (logConfigFile.getParent() != null) ? logConfigFile.getParent() + "/" : "";
        // The substitution loop runs only when level is not 5 and the template contains the path
        // at least once.
        boolean result = (level != 5) && matcher.find();// level=5 don't replace the pattern in the logging config
        while (result) {
            matcher.appendReplacement(stringBuffer, logPath);
            result = matcher.find();
        }
        // replace the tail after last pattern found also if no pattern found.
        matcher.appendTail(stringBuffer);

        // The rewritten template overwrites the configuration file; the input stream and file
        // stream are closed in finally even if writing fails.
        FileOutputStream fos = null;
        try {
            // save the config with the log path substituted to the log configuration file
            fos = new FileOutputStream(logConfigFile);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(stringBuffer.toString());
            osw.close();
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "Error in changing level: " + e.getMessage());
        } finally {
            try {
                is.close();
                if (null != fos) {
                    fos.close();
                }
            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "Error in changing level: " + e.getMessage());
            }
        }

        // reconfigureLog sends its command with an id that is not added to transIds, so
        // palResultCallback drops its reply at the first check.
        reconfigureLog(logConfigFile.getAbsolutePath());
        try {
            // Runs after the PAL command is sent; any exception from PalLog is logged and ignored.
            PalLog.changeLogLevelOrTarget(logConfigFile.getAbsolutePath());
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "exception on changeLogLevelOrTarget");
        }
    }

    /**
     * Does nothing when the PAL API is not available; otherwise passes the file path inside a
     * propertiesFile element to the configureLogging command.
     */
    private void reconfigureLog(final String filename){
        if( MobileClientApp.getPalApi() != null ) {
            String par = "<propertiesFile>" + filename + "</propertiesFile>";
            MobileClientApp.getPalApi().invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(), PalCmd.transaction("configureLogging", par), this);
        }
    }

    /**
     * Work is done only when the stored client version differs from the running one, so assets are
     * copied once per installed version.
     */
    @Override
    public void copyAssets() {
        /** Copy compiled audio files to storage */
        ClientLog.v(LOG_TAG, "copyAssets() Entry");

        String strclientVersion = UserInfo.getClientVersion();
        ClientLog.v(LOG_TAG, "Previous ClientVersion :" + strclientVersion);
        ClientLog.v(LOG_TAG, "Current version :" + MobileClientApp.getMobileClientVersionName());

        // After a successful pass the current version is stored, so later calls return at once
        // until the version changes.
        if (!strclientVersion.equals(MobileClientApp.getMobileClientVersionName())) {

            AssetManager assetManager = MobileClientApp.getInstance().getAssets();
            String[] files = null;
            // Without the audio directory the method returns before recording the version, so the
            // copy is attempted again on the next call.
            File audioDirVal = MobileClientApp.getInstance().getHOCISAudioDirectory();
            if (audioDirVal == null) {
                ClientLog.e(LOG_TAG, "HOCIS Audio directory creation error");
                return;
            }
            try {
                files = assetManager.list("");
            } catch (IOException e) {
                ClientLog.e(LOG_TAG, "Failed to get asset file list.");
                files = null;
            }

            InputStream inputSound = null;
            OutputStream outputSound = null;

            if (files != null) {
                for (String strsoundfile : files) {
                    // Only files in the asset root ending in ".wav" are copied; subdirectories are
                    // not searched.
                    if (( strsoundfile.endsWith(".wav")))  {
                        File outFile = new File(audioDirVal.getAbsolutePath(), strsoundfile);
                        // Existing files are kept, so a changed asset with the same name is not
                        // replaced.
                        if (!outFile.exists()) {
                            try {
                                inputSound = assetManager.open(strsoundfile);
                                outputSound = new FileOutputStream(outFile);
                                ClientLog.v(LOG_TAG, "HOCIS Audio copying : " + strsoundfile);
                                copy(inputSound, outputSound);
                                outputSound.flush();
                                outputSound.close();
                                inputSound.close();
                            } catch (IOException e) {
                                ClientLog.e(LOG_TAG, "Failed to copy asset file: " + strsoundfile);
                            }
                        }
                    }
                }
            }

            /** Below piece of code is to create no media to avoid listing audio
             * files in Music App
             */
            ClientLog.v(LOG_TAG, "creating nomedia");
            // An empty .nomedia file in the audio directory keeps media scanners from listing
            // these sounds.
            File outFile = new File(audioDirVal.getAbsolutePath(), ".nomedia");
            try {
                outFile.createNewFile();
            } catch (IOException e) {
                ClientLog.v(LOG_TAG, "creating nomedia failed");
            }
            // The version is recorded even if some files failed to copy, so those files are not
            // retried until the version changes.
            UserInfo.setClientVersion(MobileClientApp.getMobileClientVersionName());
        } else
            return;

        ClientLog.v(LOG_TAG, "copyAssets() done");
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1, then closes both streams, so the
     * caller hands over ownership of them.
     */
    @Override
    public void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read = 0;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }


    /**
     * Queries the SIM state of the default TelephonyManager.
     */
    public static boolean getGSMCapability() {
        int simState = ((TelephonyManager) (MobileClientApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE))).getSimState();

        // Unknown, absent, PIN-locked, PUK-locked and network-locked SIMs count as unusable; every
        // other state, including ready, returns true.
        if (simState == TelephonyManager.SIM_STATE_UNKNOWN
                || simState == TelephonyManager.SIM_STATE_ABSENT
                || simState == TelephonyManager.SIM_STATE_PIN_REQUIRED
                || simState == TelephonyManager.SIM_STATE_PUK_REQUIRED
                || simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED)
            return false;
        else
            return true;
    }

    /**
     * A known number returns its stored description; a new valid number is stored with desc and
     * persisted but the number itself is returned; an invalid number is returned without storing
     * it.
     */
    @Override
    public String getDescFromNumberOrAdd(String number, String desc) {
        MyNumber myNumber = Data.getMyNumberFromNumber(number);
        if (myNumber != null) {
            return myNumber.getDescription();
        } else if (validateMyNumber(number)) {
            Data.addMyNumber(new MyNumber(number, desc));
            Data.writeMyNumberList();
            return number;
        } else {
            // invalid number
            return number;
        }
    }

    /**
     * number must not be null; surrounding whitespace is ignored.
     */
    @Override
    public boolean validateMyNumber(String number) {
        String numberTrimmed = number.trim();
        if (numberTrimmed.startsWith("+")) {
            return true;
        } else if (numberTrimmed.length() <= ServerInfo.getNormalizeGreater()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the timestamp in RFC 822 zone form: a trailing Z or z becomes "+0000", and a colon
     * in a numeric offset is removed, e.g. "+01:00" becomes "+0100".
     */
    @Override
    public String rfc822tz(String timestamp) {
        // replace 'Z' by "+0000", remove the colon from a time zone offset
        int ms = timestamp.indexOf('+', 10);
        // Searching from index 10 skips any '+' or '-' in the first ten characters; '-' is looked
        // for only when no '+' is found.
        if (ms < 10)
            ms = timestamp.indexOf('-', 10);
        if (ms < 10) {
            int zone = timestamp.indexOf('Z', 10);
            if (zone < 10)
                zone = timestamp.indexOf('z', 10);
            if (zone < 10)
                // timestamp does not even contain timezone correction
                // which it has to according to specification
                return timestamp;
            // Everything from the zone letter on is replaced by "+0000".
            return timestamp.substring(0, zone) + "+0000";
        }
        // remove the colon in the time zone offset
        ms = timestamp.indexOf(':', ms);
        // indexOf from the sign position finds the first colon after the offset sign; with no
        // colon the timestamp is returned unchanged.
        if (ms > 10) {
            timestamp = timestamp.substring(0, ms) + timestamp.substring(ms + 1);
        }
        return timestamp;
    }

    /**
     * A deskphone always reports a SIM slot; otherwise only PHONE_TYPE_NONE reports none.
     */
    @Override
    public boolean getSimSlotAvailability() {
        boolean simSlotAvailable = true;

        if (MobileClientApp.getDeskphone().isAvailable())
            return true;

        int phoneType = ((TelephonyManager) (MobileClientApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE))).getPhoneType();
        switch (phoneType) {
            // Falls through to the GSM case's break after setting false; GSM, SIP and every other
            // type leave the default true.
            case TelephonyManager.PHONE_TYPE_NONE:
                simSlotAvailable = false;
            case TelephonyManager.PHONE_TYPE_GSM:
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
            default:
                break;
        }

        return simSlotAvailable;
    }

    /**
     * True if any stored rich presence state forwards unconditionally to this number; cfuTarget
     * must not be null in any state.
     */
    @Override
    public boolean isRichPresenceAffected(String number) {
        List<RichPresenceState> list = Data.getRichPresenceStatesList();
        for (RichPresenceState rpObj : list) {
            if (rpObj.cfuTarget.equals(number)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deleteMyNumberFromUserPresenceTable(String number) {
        ClientLog.v(LOG_TAG, "deleteMyNumberFromUserPresenceTable()");

        List<RichPresenceState> list = Data.getRichPresenceStatesList();
        // Each matching state has its forward target cleared and deactivated and is added back;
        // the list is written once after the loop.
        for (RichPresenceState presenceState : list) {
            if (presenceState.cfuTarget.equals(number)) {
                presenceState.cfuTarget = "";
                presenceState.cfuIsActive = false;
                Data.addRichPresenceState(presenceState);
            }
        }
        Data.writeRichPresenceStates();
    }


    /**
     * Retargets every state forwarding to oldNumber onto newNumber, leaving its active flag as it
     * was, then writes the list once.
     */
    @Override
    public void editMyNumberFromUserPresenceTable(String oldNumber, String newNumber) {
        ClientLog.v(LOG_TAG, "editMyNumberFromUserPresenceTable()");

        List<RichPresenceState> list = Data.getRichPresenceStatesList();
        for (RichPresenceState presenceState : list) {
            if (presenceState.cfuTarget.equals(oldNumber)) {
                presenceState.cfuTarget = newNumber;
                Data.addRichPresenceState(presenceState);

            }
        }
        Data.writeRichPresenceStates();
    }

    // Converts seconds to array of hrs:minutes:seconds [0,0,0]
    @Override
    public int[] splitToComponentTimes(long seconds) {
        // Example: 3725 seconds gives [1, 2, 5], since 3725/3600 is 1, remainder 125 gives 2
        // minutes and 5 seconds.
        int[] hms = new int[3];
        hms[0] = (int) seconds / 3600; // Hrs
        int remainder = (int) (seconds % 3600);
        hms[1] = remainder / 60; // Mins
        hms[2] = remainder % 60; // Secs
        return hms;
    }

    /**
     * Uses the largest non-zero unit: 3725 gives "1:02:05" plus the hours label, 125 gives "2:05"
     * plus the minutes label, 5 gives "0:05" plus the seconds label, and 0 returns "".
     */
    public String getVoicemailDurationDisplayText(long seconds) {
        String displayText = "";
        try {
            int[] timesArr = splitToComponentTimes(seconds);
            int hours = timesArr[0];
            int minutes = timesArr[1];
            int innMinutes = timesArr[1];
            int secs = timesArr[2];

            if (hours > 0) {
                displayText += hours;
                displayText += DURATION_SEPARATOR + String.format("%02d", minutes) + DURATION_SEPARATOR + String.format("%02d", secs) + " " +
                        MobileClientApp.getInstance().getResources().getString(R.string.calllog_duration_hours);
            } else if (minutes > 0) {
                displayText += minutes;
                displayText += DURATION_SEPARATOR + String.format("%02d", secs) + " " +
                        MobileClientApp.getInstance().getResources().getString(R.string.calllog_duration_minutes);
            } else if (secs > 0) {
                // In this branch minutes is 0, so the text always starts with "0".
                displayText += innMinutes;
                displayText += DURATION_SEPARATOR + String.format("%02d", secs) + " " +
                        MobileClientApp.getInstance().getResources().getString(R.string.calllog_duration_seconds);
            }
        } catch (Exception ex) {
        }
        return displayText;
    }

    /**
     * Re-fetches the module interfaces, then starts or stops the VoIP monitor depending on whether
     * the active network is mobile and whether VoIP over mobile data is enabled.
     */
    @Override
    public void handleVoipFor3GSettingChange() {
        mModuleManager = ModuleManager.getModuleManager();
        mIDialer = mModuleManager.getDialerInterface();
        VoipInterface voipInterface = mModuleManager.getVoipInterface();

        // Monitor changes happen only when a network is available and the active one is of mobile
        // type; Wi-Fi and other types leave the monitor as it is.
        boolean networkAvailable = UserInfo.isNetworkAvailable(MobileClientApp.getInstance());
        if (networkAvailable) {
            ClientLog.v(LOG_TAG, "Voip For 3G Status Changed.");

            ConnectivityManager cm = (ConnectivityManager) MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Inside, a mobile network that MobileClientApp does not treat as 3G always stops the
            // monitor, while a 3G network starts or stops it according to the setting, and only
            // when VoIP call mode is active.
            if(cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                if(MobileClientApp.isMobileNetwork()) {
                   if (SettingsView.isVoipfor3gActive()) {
                        ClientLog.v(LOG_TAG, "In 3g.");

                        if (DialerUtility.isVoIPCallModeActive()) {
                            ClientLog.v(LOG_TAG, "QuateZoService:: registering");

                            ClientLog.v(LOG_TAG, "Calling startVoipMonitor");
                            voipInterface.startVoipMonitor();
                            voipInterface.setNetworkStatus(true);
                        }
                    } else {
                        ClientLog.v(LOG_TAG, "Voip for 3g is disabled");
                        if (DialerUtility.isVoIPCallModeActive()) {
                            voipInterface.setNetworkStatus(false);
                            if (voipInterface.isVOIPMonitorStarted()) {
                                ClientLog.v(LOG_TAG, "Calling stopVoipMonitor");
                                voipInterface.stopVoipMonitor();
                            }
                        }
                    }
                } else { // else when we are in non 3g networks
                    ClientLog.v(LOG_TAG, "in non 3g mobile networks");
                    voipInterface.setNetworkStatus(false);
                    if (voipInterface.isVOIPMonitorStarted()) {
                        ClientLog.v(LOG_TAG, "Calling stopVoipMonitor");
                        voipInterface.stopVoipMonitor();
                    }
                }
            }
        }
        // HOCIS is initialised whenever the server offers it, independent of the network checks
        // above.
        if (ServerInfo.isServerFeatureAvailable("HOCIS")) {
            // HOCIS gets the automatic HOCIS GUI setting passed in here
            voipInterface.initHOCIS(SettingsView.isAutomaticHocisActive());
        }
    }

    /**
     * Classifies by physical screen diagonal and caches the answer in the static field for all
     * later calls.
     */
    @Override
    public String getDeviceType() {
        if (DEVICE_TYPE.isEmpty()) {
            try {
                DisplayMetrics dm = MobileClientApp.getInstance().getResources().getDisplayMetrics();

                // Pixel counts divided by dpi give inches; for example 1080 by 1920 pixels at 400
                // dpi gives 2.7 by 4.8 inches, a diagonal near 5.5, so "mobile".
                float heightInches = (float) dm.heightPixels / dm.ydpi;
                float widthInches = (float) dm.widthPixels / dm.xdpi;
                double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
                // A diagonal of 7 inches or more counts as "tablet".
                if (diagonalInches >= 7.0) {
                    // consider this device to be a tablet
                    DEVICE_TYPE = DEVICE_TYPE_TABLET;
                } else {
                    DEVICE_TYPE = DEVICE_TYPE_MOBILE;
                }
                ClientLog.d(LOG_TAG, "findDeviceType() Device : " + DEVICE_TYPE);
            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "findDeviceType() Exception : " + e.getMessage());
            }
        }

        return DEVICE_TYPE;
    }

    /**
     * Requests and uploads the push token only when the server supports push and a push device id
     * is stored.
     */
    public static void getAndUploadPushToken() {
        if (!ServerInfo.hasPushServer()) {
            ClientLog.i(LOG_TAG, "server does not support push notifications");
            return;
        }
        if (UserInfo.getPushDeviceId().isEmpty()) {
            ClientLog.i(LOG_TAG, "no mobile device for push available");
            return;
        }

        PushMessagingService.getAndUploadToken();
    }

    /**
     * True only when a running process has foreground importance and a name equal to the app's
     * package name.
     */
    private static boolean appIsInForeground() {
        Context context = MobileClientApp.getInstance().getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground, so appIsInBackground then
        // returns true.
        if (runningAppProcesses == null)
            return false;
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean appIsInBackground() {
        return !appIsInForeground();
    }

    /**
     * Builds a status line such as the chat service label followed by "started, " and the server
     * label with "connected" or "not connected", or by "stopped" when no chat service exists.
     */
    public static String getChatStatusDescription() {
        ChatService chatservice = MobileClientApp.getChatService();
        boolean isRunning = (chatservice != null);
        boolean isConnected = false;
        if (isRunning) {
            ChatEngine chatengine = MobileClientApp.getChatEngine();
            if (chatengine != null)
                isConnected = chatengine.isConnected();
        }

        // Connection state is checked only when the service exists, and counts as not connected
        // when no chat engine is available.
        String desc = MobileClientApp.getInstance().getString(R.string.im_chatservice) + " ";
        if (isRunning) {
            desc += "started, ";
            desc += MobileClientApp.getInstance().getString(R.string.im_server) + " ";
            desc += (isConnected ? "connected" : "not connected");
        } else {
            desc += "stopped";
        }
        return desc;
    }

    public static int getDialogTheme() {
        return R.style.myDialog;
    }

    /**
     * Always false, so the foreground-service step in logout is skipped.
     */
    public static boolean useForegroundService() {
        return false;
    }

    /**
     * Fixed relative path for REST provisioning.
     */
    @Override
    public String getRestProvisioningPath() {
        return "settings/softclient/QuateZo";
    }

    /**
     * Attach events are received but not acted on here.
     */
    @Override
    public void palAttachCallback(int pal_id, int event, String desc) {
    }
}
