package quatezo.android.app;

import quatezo.android.datamodel.Conference;

/**
 * The dialer module, as reached through ModuleManager.
 */
public interface DialerInterface {
    void placeCall(String number, boolean isVideo);
    void placeConferenceCall(Conference conference);
    void cancelCall();
    void registerCallStateListener();
}
