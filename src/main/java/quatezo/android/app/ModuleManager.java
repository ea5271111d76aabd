/*
 * Gives other parts one shared access point to the app, dialer, VoIP and feature modules.
 */
package quatezo.android.app;

import quatezo.android.dialer.DialerUtility;
import quatezo.android.features.FeatureGroup;
import quatezo.android.voip.VoipEngine;

/**
 * Registry of the app, dialer, VoIP and feature modules.
 */
public class ModuleManager {
    private static final String LOG_TAG = ModuleManager.class.getSimpleName();
    private static ModuleManager sModuleManager;

    /**
     * The app and feature modules are fixed when the manager is built; the dialer and VoIP modules
     * are fetched again on each call.
     */
    private final AppInterface mAppInterface = new AppUtility();
    private final FeatureInterface mFeatureInterface = FeatureGroup.getFeatureInterface();

    public static synchronized ModuleManager getModuleManager() {
        if (sModuleManager == null) {
            sModuleManager = new ModuleManager();
        }
        return sModuleManager;
    }

    public AppInterface getAppInterface() {
        return mAppInterface;
    }

    public DialerInterface getDialerInterface() {
        return DialerUtility.getInstance();
    }

    public VoipInterface getVoipInterface() {
        return VoipEngine.getVoipInterface();
    }

    public FeatureInterface getFeatureInterface() {
        return mFeatureInterface;
    }

    /**
     * Stops the call module first, then clears feature availabilities, and uninitializes the app
     * module last.
     */
    public void cleanAllModules() {
        ClientLog.i(LOG_TAG, "cleanAllModules");
        getVoipInterface().stopCallModule();
        mFeatureInterface.clearUserFeatureAvailabilities();
        mAppInterface.uninitialize();
    }
}
