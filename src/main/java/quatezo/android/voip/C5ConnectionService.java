/*
 * A Telecom connection service that builds a C5Connection for each outgoing or incoming call
 * request and registers it with the engine's CallManagerAndroidIntegrated. Outgoing requests are
 * parsed from the call address, registered under a placeholder cid, and then handed to the engine
 * to start the call. Incoming requests read display, number and cid from the request extras and
 * are refused unless the engine still knows that cid. On creation failure, the matching connection
 * is found by cid, removed from the call manager and destroyed. The conference, remote and focus
 * callbacks only log.
 */
package quatezo.android.voip;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.RemoteConference;
import android.telecom.RemoteConnection;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Meeting;

public class C5ConnectionService extends ConnectionService {

    private static final String LOG_TAG = C5ConnectionService.class.getSimpleName();

    /**
     * Returns null when there is no engine or the engine has no call manager; callers then fail
     * the request. The cast requires the engine's call manager to be a
     * CallManagerAndroidIntegrated, otherwise a ClassCastException is thrown.
     */
    private CallManagerAndroidIntegrated getCallManager() {
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "getCallManager without voip engine");
            return null;
        }
        CallManagerAndroidIntegrated callManager = (CallManagerAndroidIntegrated) VoipEngine.getInstance().getCallManager();
        if (callManager == null) {
            ClientLog.e(LOG_TAG, "no callManager");
        }

        return callManager;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        ClientLog.d(LOG_TAG,"onCreateOutgoingConnection");

        CallManagerAndroidIntegrated callManager = getCallManager();
        if(callManager == null){
            ClientLog.e(LOG_TAG,"onCreateOutgoingConnection: no callManager");
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }

        Bundle extras = request.getExtras();

        boolean isVideo = false;

        if(extras != null){
            // Only a fully bidirectional video state counts as video: with no extras, no key, or a
            // transmit-only or receive-only state, isVideo stays false.
            int videoState = extras.getInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_AUDIO_ONLY);
            isVideo = (videoState == VideoProfile.STATE_BIDIRECTIONAL);
        }

        // address may carry "number/meetingId"
        String uri = request.getAddress().getSchemeSpecificPart();
        // For a scheme-specific part "1234/abc" the split gives number "1234" and meeting id
        // "abc"; with no "/" the whole part is the number.
        String number = uri;
        String meetingId = "";

        if(uri.contains("/")){
            String[] parts = uri.split("/");
            // String.split drops trailing empty strings, so "1234/" yields one part and the number
            // stays "1234/" with no meeting id; any parts after the second are ignored.
            if(parts.length > 1){
                number = parts[0];
                meetingId = parts[1];
            }
        }

        // The engine has not assigned a cid yet, so the connection is created under the
        // placeholder; the outgoing-failure callback looks it up under the same placeholder.
        C5Connection connection = new C5Connection(CallManagerAndroidIntegrated.OUTGOING_CALL_CID_PLACEHOLDER);
        connection.setNumber(number);
        connection.setIsVideo(isVideo);

        // Registered before the engine starts the call, so the call manager already holds the
        // connection when the engine proceeds.
        callManager.addConnection(connection);

        Conference conference = null;
        // An empty or unknown meeting id leaves conference null, so the call is started without a
        // conference.
        if(!meetingId.isEmpty()){
            Meeting meeting = Data.getMeetings().getMeetingById(meetingId);

            if(meeting != null){
                conference = new Conference(meeting);
            }
        }

        VoipEngine.getInstance().startOutgoingCall(number, "", true, isVideo, conference);

        return connection;
    }

    @Override
    public void onCreateOutgoingConnectionFailed (PhoneAccountHandle connectionManagerPhoneAccount,
                                                  ConnectionRequest request) {
        ClientLog.d(LOG_TAG,"onCreateOutgoingConnectionFailed");

        CallManagerAndroidIntegrated callManager = getCallManager();
        if(callManager == null){
            ClientLog.e(LOG_TAG,"onCreateOutgoingConnectionFailed: no callManager");
            return;
        }

        // Only one outgoing connection can be found this way, since all are registered under the
        // same placeholder cid.
        C5Connection connection = callManager.getConnection(CallManagerAndroidIntegrated.OUTGOING_CALL_CID_PLACEHOLDER);

        if(connection == null){
            ClientLog.e(LOG_TAG,"onCreateOutgoingConnectionFailed: no connection found");
            return;
        }

        callManager.removeConnection(connection);
        connection.destroy();
    }

    @Override
    public Connection onCreateIncomingConnection (PhoneAccountHandle connectionManagerPhoneAccount,
                                                  ConnectionRequest request) {
        ClientLog.d(LOG_TAG,"onCreateIncomingConnection voipEngine=" + VoipEngine.getInstance());

        CallManagerAndroidIntegrated callManager = getCallManager();
        if(callManager == null){
            ClientLog.e(LOG_TAG,"onCreateIncomingConnection: no callManager");
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }

        Bundle extras = request.getExtras();

        String display = "";
        String number = "";
        String cid = "";

        // Missing keys, or missing extras altogether, leave each value as "".
        if(extras != null){
            display = extras.getString("display", "");
            number = extras.getString("number", "");
            cid = extras.getString("cid", "");
        }

        ClientLog.i(LOG_TAG,"onCreateIncomingConnection: cid=" + cid + " number=" + number + " display=" + display);

        // A connection is only built for a cid the engine still knows; an empty cid goes through
        // the same check.
        if(!VoipEngine.getInstance().callExists(cid)){
            ClientLog.e(LOG_TAG,"onCreateIncomingConnection: no call anymore cid=" + cid + " VoipEngine=" + VoipEngine.getInstance());
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }

        C5Connection connection = new C5Connection(cid);

        // Only a display equal to "anonymous", exactly and case-sensitively, restricts
        // presentation; the same presentation is applied to both the caller name and the address.
        int presentation = display.equals("anonymous") ? TelecomManager.PRESENTATION_RESTRICTED : TelecomManager.PRESENTATION_ALLOWED;

        connection.setDisplay(display);
        connection.setNumber(number);
        connection.setCallerDisplayName(display, presentation);
        // The address is a tel: URI built from the raw number, so an empty number gives "tel:".
        connection.setAddress(Uri.parse("tel:" + number), presentation);

        Bundle connectionExtras = new Bundle();
        // The display name is also passed as the call subject extra.
        connectionExtras.putString(Connection.EXTRA_CALL_SUBJECT, display);
        connection.setExtras(connectionExtras);

        // The ringing state is set before registration, so the call manager receives a connection
        // that is already ringing.
        connection.setRinging();

        callManager.addConnection(connection);

        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed (PhoneAccountHandle connectionManagerPhoneAccount,
                                                  ConnectionRequest request) {
        ClientLog.d(LOG_TAG,"onCreateIncomingConnectionFailed");

        CallManagerAndroidIntegrated callManager = getCallManager();
        if(callManager == null){
            ClientLog.e(LOG_TAG,"onCreateIncomingConnectionFailed: no callManager");
            return;
        }

        Bundle extras = request.getExtras();

        // "?" is the cid used when the request carries no extras or no cid. The lookup below then
        // logs, rejects the engine's call (none is known under "?") and returns if nothing is
        // registered under it.
        String cid = "?";

        if(extras != null) {
            cid = extras.getString("cid", "?");
        }

        C5Connection connection = callManager.getConnection(cid);
        if(connection == null){
            ClientLog.e(LOG_TAG,"onCreateIncomingConnectionFailed: no connection for cid " + cid);
            VoipEngine.getInstance().hungupCall(cid);
            return;
        }

        // Removed from the call manager before being destroyed, so no later lookup by this cid
        // returns a destroyed connection.
        callManager.removeConnection(connection);
        connection.destroy();
    }

    /**
     * Merging two connections into a conference is not acted on; the request is only logged.
     */
    @Override
    public void onConference (Connection connection1, Connection connection2) {
        ClientLog.d(LOG_TAG,"onConference");
    }

    @Override
    public void onRemoteConferenceAdded (RemoteConference conference) {
        ClientLog.d(LOG_TAG,"onRemoteConferenceAdded");
    }

    @Override
    public void onRemoteExistingConnectionAdded (RemoteConnection connection) {
        ClientLog.d(LOG_TAG,"onRemoteExistingConnectionAdded");
    }

    @Override
    public void onConnectionServiceFocusLost () {
        ClientLog.d(LOG_TAG,"onConnectionServiceFocusLost");
    }

    @Override
    public void onConnectionServiceFocusGained () {
        ClientLog.d(LOG_TAG,"onConnectionServiceFocusGained");
    }
}
