/*
 * Calls the app makes on the VoIP module: starting and stopping the call module and its monitors,
 * reporting network and Bluetooth state, getting the active call, and handover.
 */
package quatezo.android.app;

import quatezo.android.voip.CallConnection;

/**
 * The VoIP module, as reached through ModuleManager.
 */
public interface VoipInterface {
    void startCallModule();
    void stopCallModule();
    void startVoipMonitor();
    void stopVoipMonitor();
    boolean isVOIPMonitorStarted();
    void startCSTAMonitor();
    void setNetworkStatus(boolean connected);
    void setBtStatus(boolean connected);
    CallConnection getActiveCall();
    void initHOCIS(boolean automatic);
    void handoverGSMToWiFi();
    void putHocisEvent(int event);
}
