/*
 * A Telecom connection for one call, identified by a cid string. It forwards the framework's
 * disconnect, hold, unhold, answer, reject, silence and show-incoming-UI callbacks to the
 * VoipEngine singleton by cid. Each forwarding callback first checks that the engine exists and
 * only logs if it does not. The connection service fills in the display name, number and video
 * flag before the framework drives the callbacks; the remaining overrides only log.
 */
package quatezo.android.voip;

import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;

import quatezo.android.app.ClientLog;

public class C5Connection extends Connection {

    private String mDisplay,mNumber;
    private String mCid;
    private static final String LOG_TAG = C5Connection.class.getSimpleName();
    private boolean mIsVideo;

    /**
     * The self-managed property is set only on Android O and later, where the constant exists; on
     * older releases no connection property is set. The capabilities advertise hold, mute,
     * upgrading to video and pausing video, and the audio mode is marked as VoIP.
     */
    C5Connection(String cid) {
        mCid = cid;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        }

        setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE
                | Connection.CAPABILITY_CAN_UPGRADE_TO_VIDEO | Connection.CAPABILITY_CAN_PAUSE_VIDEO);
        setAudioModeIsVoip(true);
    }

    @Override
    public void onStateChanged(int state) {
        ClientLog.d(LOG_TAG,"onStatusChanged state=" + Connection.stateToString(state));
    }

    @Override
    public void onCallEvent (String event, Bundle extras) {
        ClientLog.d(LOG_TAG,"onCallEvent event=" + event);
    }

    /**
     * Disconnect normally hangs up the engine's call under this cid.
     */
    @Override public void onDisconnect() {
        ClientLog.d(LOG_TAG,"onDisconnect");

        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG,"onDisconnect: no voip engine");
            return;
        }

        CallConnection activeCall = VoipEngine.getInstance().getActiveCall();
        // While the engine's active call has a handover pending, the cid is only marked
        // disconnected in the call manager and the engine is not asked to hang up.
        if(activeCall != null && activeCall.isHandoverPending){
            ClientLog.i(LOG_TAG,"onDisconnect: ignore due to handover pending");
            VoipEngine.getInstance().getCallManager().setCallDisconnected(mCid, true);
            return;
        }

        VoipEngine.getInstance().hungupCall(mCid);
    }

    @Override
    public void onAbort() {
        ClientLog.d(LOG_TAG,"onAbort");

    }

    @Override
    public void onHold() {
        ClientLog.d(LOG_TAG,"onHold");

        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG,"onHold: no voip engine");
            return;
        }

        VoipEngine.getInstance().holdCall(mCid);

    }

    @Override
    public void onUnhold() {
        ClientLog.d(LOG_TAG,"onUnhold");
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG,"onUnold: no voip engine");
            return;
        }

        VoipEngine.getInstance().unHoldCall(mCid);
    }

    @Override
    public void onAnswer(int videoState) {
        ClientLog.d(LOG_TAG,"onAnswer videoState=" + videoState);
    }

    @Override
    public void onAnswer() {
        ClientLog.d(LOG_TAG,"onAnswer");

        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG,"onAnswer: no voip engine");
            return;
        }

        VoipEngine.getInstance().answerCall(mCid);
        VoipEngine.getInstance().creatIncallScreen(getDisplay());
    }

    @Override
    public void onReject() {
        ClientLog.d(LOG_TAG,"onReject");

        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG,"onReject: no voip engine");
            return;
        }

        // A plain reject ends the engine's call the same way as a disconnect, by cid.
        VoipEngine.getInstance().hungupCall(mCid);
   }

    /**
     * Silencing acts on the engine's active call, not a lookup by this cid, and only while that
     * call is RINGING; the call keeps ringing state and is neither answered nor rejected.
     */
    @Override
    public void onSilence() {
        ClientLog.d(LOG_TAG,"onSilence MAWI");

        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG,"onSilence: no voip engine");
            return;
        }

        if (VoipEngine.getInstance().getActiveCall() == null) {
            ClientLog.e(LOG_TAG,"onSilence: no call");
            return;
        }
        if (VoipEngine.getInstance().getActiveCall().mcallState == CallConnection.State.RINGING) {
            VoipEngine.getInstance().getActiveCall().setRingerSilence(); //muted, but not rejected
        } else
            ClientLog.w(LOG_TAG,"onSilence without call in ringing state");
    }

    @Override
    public void onReject(String replyMessage) {
        ClientLog.d(LOG_TAG,"onReject replyMessage=" + replyMessage);
    }

    /**
     * Marks this cid as ringing in the call manager, then opens the in-call screen with the
     * display name.
     */
    @Override
    public void onShowIncomingCallUi() {
        ClientLog.d(LOG_TAG,"onShowIncomingCallUi");

        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG,"onShowIncomingCallUi: no voip engine");
            return;
        }

        VoipEngine.getInstance().getCallManager().setCallRinging(mCid);
        VoipEngine.getInstance().creatIncallScreen(getDisplay());
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        ClientLog.d(LOG_TAG,"onCallAudioStateChanged state=" + state);
    }

    void setDisplay(String display){
        mDisplay = display;
    }

    /**
     * Never returns null: an unset name comes back as "".
     */
    String getDisplay(){
        return (mDisplay == null) ? "" : mDisplay;
    }

    /**
     * Replaces the cid used by every later engine call from this connection; outgoing connections
     * are created under a placeholder cid.
     */
    void updateCid(String cid){
        mCid = cid;
    }

    String getCid(){
        return  mCid;
    }

    void setIsVideo(boolean isVideo){
        mIsVideo = isVideo;
    }

    boolean getIsVideo(){
        return mIsVideo;
    }

    void setNumber(String number){
        mNumber = number;
    }

    /**
     * Never returns null: an unset number comes back as "".
     */
    String getNumber(){
        return (mNumber == null) ? "" : mNumber;
    }
}
