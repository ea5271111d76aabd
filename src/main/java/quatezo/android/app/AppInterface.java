/*
 * Declares the app module's operations that other parts reach through ModuleManager, which builds
 * its instance as an AppUtility. In the code here, AttachHelper puts getDeviceType and
 * getRestProvisioningPath into the attach parameters. Home.logout calls logout before opening the
 * login screen. ModuleManager.cleanAllModules calls uninitialize last, after stopping the call
 * module and clearing feature availabilities.
 */
package quatezo.android.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The app module, as reached through ModuleManager (implemented by AppUtility).
 */
public interface AppInterface {
    void resetFeatureOfflineStates();
    String getTransactionParams(HashMap<String, String> hashMap);
    boolean logout(String strReason);
    boolean isReadyForCTIMode();
    void uninitialize();
    void addTransIds(long transid);
    void removeTransIds(long transid);
    boolean containsTransIds(long transid);
    void clearTransIds();
    void setFirstLogin(boolean val);
    boolean isFirstLogin();
    void enableEncription(boolean enable);
    void applyLogConfiguration();
    void copyAssets();
    void copy(InputStream in, OutputStream out) throws IOException;
    String getDescFromNumberOrAdd(String number, String desc);
    boolean validateMyNumber(String number);
    String rfc822tz(String timestamp);
    boolean getSimSlotAvailability();
    boolean isRichPresenceAffected(String number);
    void deleteMyNumberFromUserPresenceTable(String number);
    void editMyNumberFromUserPresenceTable(String oldNumber, String newNumber);
    int[] splitToComponentTimes(long seconds);
    void handleVoipFor3GSettingChange();
    String getDeviceType();
    String getRestProvisioningPath();
}
