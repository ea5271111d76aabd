package quatezo.android.voip;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.necxtcom.R;
import quatezo.android.notifications.DialerNotificationManager;
import quatezo.android.util.Utilities;

/**
 * Call manager that integrates the VoIP calls with the Android Telecom API
 * through a self-managed phone account.
 */
public class CallManagerAndroidIntegrated extends CallManager {
    /**
     * Keeps the connection list in step with the Telecom Connections, keyed by each connection's
     * current cid.
     */
    private static final String LOG_TAG = "CallManagerAndroidIntegrated";

    // cid of an outgoing connection until the real cid is known
    static final String OUTGOING_CALL_CID_PLACEHOLDER = "CID_PLACEHOLDER-" + UUID.randomUUID().toString();

    private TelecomManager telecomManager;
    private PhoneAccount mPhoneAccount;

    // the list of known connections with Android
    HashMap<String, C5Connection> mConnections = new HashMap<String, C5Connection>();
    private Handler mHandler;
    private Runnable connectionLogTask = new Runnable() {
        @Override
        public void run() {
            ClientLog.d(LOG_TAG, "CallManager connections: " + mConnections.size());
            Iterator<C5Connection> it = mConnections.values().iterator();
            while(it.hasNext()) {
                C5Connection conn = it.next();
                ClientLog.d(LOG_TAG, "conn cid=" + conn.getCid() +" state="+ Connection.stateToString(conn.getState()));
            }
            // Reschedules itself every 10 seconds, so it keeps running until destroy removes it
            // from the handler.
            mHandler.postDelayed(connectionLogTask, 10000); // 10secs
        }
    };

    /**
     * Registers a self-managed phone account, so Telecom routes calls through C5ConnectionService
     * and leaves the call UI to this app.
     */
    CallManagerAndroidIntegrated(Context context) {
        super(context);
        telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        String label = MobileClientApp.getInstance().getString(R.string.app_name);
        mPhoneAccount = PhoneAccount.builder(new PhoneAccountHandle(new ComponentName(
                MobileClientApp.getInstance().getApplicationContext(),
                C5ConnectionService.class), label), label)
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_CALL_SUBJECT)
                .build();
        telecomManager.registerPhoneAccount(mPhoneAccount);
        ClientLog.i(LOG_TAG, "phoneAccount registered at TELECOM_SERVICE");
        // A Handler with no arguments binds to the Looper of the constructing thread, so the log
        // task and ringtone replays run on that thread.
        mHandler = new Handler();
        mHandler.post(connectionLogTask);
    }

    /**
     * Releases the remaining connections and unregisters the phone account.
     */
    @Override
    public void destroy() {
        ClientLog.i(LOG_TAG, "destroy");
        // The log task has to stop here, before mConnections is set to null below, or its next run
        // would iterate a null map.
        mHandler.removeCallbacks(connectionLogTask);

        // release the remaining connections
        Iterator<C5Connection> it = mConnections.values().iterator();
        while (it.hasNext()) {
            it.next().destroy();
        }

        if ((telecomManager != null) && (mPhoneAccount != null)) {
            ClientLog.i(LOG_TAG, "destroy: unregister phone account");
            telecomManager.unregisterPhoneAccount(mPhoneAccount.getAccountHandle());
            telecomManager = null;
            mPhoneAccount = null;
        }
        // After this, addConnection and getConnection ignore or return null, but the other methods
        // still read the map directly.
        mConnections = null;
        super.destroy();
    }

    /**
     * A call started from a view.
     * This method requests the phone permission and after that places the call through the TelecomManager.
     * @param number the number to be called
     * @param isVideo whether the call starts with video
     * @param meetingId the meeting id to be associated with the call
     */
    @Override
    void newOutgoingCall(final String number, boolean isVideo, String meetingId) {
        ClientLog.i(LOG_TAG, "newOutgoingCall number="+number+" isVideo="+isVideo+" id="+meetingId);
        super.newOutgoingCall(number, isVideo, meetingId);

        // request permission and place a call using the telecomManager
        final Uri uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, meetingId.isEmpty() ? number : number + "/" + meetingId, null);
        Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mPhoneAccount.getAccountHandle());
        extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, isVideo ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
        // The call is only placed after the permission result arrives, and only if Telecom still
        // permits an outgoing call on this account.
        Permissions.requestPhone(MobileClientApp.sMainActivity, new Permissions.ResultListener() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                if (!telecomManager.isOutgoingCallPermitted(mPhoneAccount.getAccountHandle())) {
                    ClientLog.e(LOG_TAG, "newOutgoingCall: outgoing call not permitted");
                    Utilities.showToast(R.string.error_android_telecom);
                } else {
                    telecomManager.placeCall(uri, extras);
                }
            }

            @Override
            public void onPermissionDenied(String[] permissions) {
                ClientLog.e(LOG_TAG, "permission denied to place a call");
                Utilities.showToast(R.string.error_no_permission);
            }
        });
    }

    /**
     * Called once the cid of an outgoing call is known. The outgoing placeholder
     * connection is moved to the given cid.
     * @param cid The cid of the newly created call
     */
    @Override
    void updateCid(String cid) {
        ClientLog.i(LOG_TAG, "updateCid cid="+cid);
        super.updateCid(cid);
        // There is a single placeholder key, so only one outgoing call can wait for its cid. The
        // connection is removed under its old key before its cid changes, then stored again under
        // the new one.
        C5Connection conn = mConnections.remove(OUTGOING_CALL_CID_PLACEHOLDER);
        if (conn != null) {
            removeConnection(conn);
            conn.updateCid(cid);
            addConnection(conn);
        } else {
            ClientLog.e(LOG_TAG, "updateCid without ougoing connection. cid="+cid);
        }
    }

    /**
     * Reports a new incoming call to the TelecomManager.
     * @param cid the call's cid
     * @param display the display name which is advertised
     * @param number the number that is calling
     */
    @Override
    void newIncomingCall(String cid, String display, String number) {
        super.newIncomingCall(cid, display, number);
        // The cid, display and number travel in the bundle handed to addNewIncomingCall, where the
        // connection service can read them back.
        Bundle settingsBundle = new Bundle();
        Bundle extras = new Bundle();
        extras.putString("display", display);
        settingsBundle.putString("cid", cid);
        settingsBundle.putString("display", display);
        settingsBundle.putString("number", number);
        settingsBundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mPhoneAccount.getAccountHandle());
        settingsBundle.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false);
        settingsBundle.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse("tel:" + number));
        extras.putString(TelecomManager.EXTRA_CALL_SUBJECT, display);
        settingsBundle.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras);

        telecomManager.addNewIncomingCall(mPhoneAccount.getAccountHandle(), settingsBundle);
    }

    /**
     * Called when the call is established.
     * @param cid The cid of the connection
     */
    @Override
    void setCallActive(String cid) {
        ClientLog.i(LOG_TAG, "setCallActive cid="+cid);
        super.setCallActive(cid);
        C5Connection conn = mConnections.get(cid);
        if (conn == null) {
            ClientLog.e(LOG_TAG, "setCallActive: no Android connection in list");
            return;
        }
        conn.setActive();
    }

    /**
     * Called when a call is disconnected because it has terminated.
     * @param cid The cid of the connection
     * @param isLocal indicates if the call has been disconnected by us or not
     */
    @Override
    void setCallDisconnected(String cid, boolean isLocal) {
        ClientLog.i(LOG_TAG, "setCallDisconnected cid="+cid+" isLocal="+isLocal);
        super.setCallDisconnected(cid, isLocal);
        C5Connection conn = mConnections.get(cid);
        if (conn == null) {
            ClientLog.e(LOG_TAG, "setCallDisconnected: no Android connection in list");
            return;
        }

        // The disconnect cause is reported before the connection is destroyed and dropped, so
        // Telecom learns whether the hangup was local or remote.
        conn.setDisconnected(new DisconnectCause(isLocal ? DisconnectCause.LOCAL : DisconnectCause.REMOTE));
        conn.destroy();
        removeConnection(conn);
    }

    /**
     * Called when the call is dialing.
     * @param cid The cid of the connection
     */
    @Override
    void setCallDialing(String cid) {
        ClientLog.i(LOG_TAG, "setCallDialing cid="+cid);
        super.setCallDialing(cid);
        C5Connection conn = mConnections.get(cid);
        if (conn != null) {
            conn.setDialing();
        } else {
            ClientLog.e(LOG_TAG, "setCallDialing without connection cid="+cid);
        }
    }

    @Override
    void setCallRinging(String cid) {
        ClientLog.i(LOG_TAG, "setCallRinging cid="+cid);
        super.setCallRinging(cid);
        C5Connection conn = mConnections.get(cid);
        if (conn != null) {
            conn.setRinging();
        } else {
            ClientLog.e(LOG_TAG, "setCallRinging without connection cid="+cid);
        }
        // when ringing start ringing until the user accepts/rejects the call
        boolean speakerOn = !VoipEngine.mGsmActive;
        VoipEngine.getInstance().getActiveCall().playRingtone(speakerOn);

        if (DialerNotificationManager.useAndroidCallNotifications()) {
            // replay the ringtone if the call still rings and no incoming call notification is shown

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CallConnection call = VoipEngine.getInstance().getActiveCall();
                    if (call != null) {
                        if (call.mcallState == CallConnection.State.RINGING) {
                            boolean isNotificationVisible = DialerNotificationManager.isIncomingCallNotificationVisible();
                            ClientLog.i(LOG_TAG, "playRingtone still required? "+isNotificationVisible);
                            if (!isNotificationVisible) {
                                call.playRingtone(speakerOn);
                            }
                        }
                    }
                }
            }, 500);
        }

    }

    @Override
    void holdCall(String cid) {
        ClientLog.i(LOG_TAG, "holdCall cid="+cid);
        super.holdCall(cid);
        C5Connection conn = mConnections.get(cid);
        if (conn == null) {
            ClientLog.e(LOG_TAG, "holdCall: no Android connection in list");
            return;
        }
        conn.setOnHold();
    }

    @Override
    void unholdCall(String cid) {
        ClientLog.i(LOG_TAG, "unholdCall cid="+cid);
        super.unholdCall(cid);
        C5Connection conn = mConnections.get(cid);
        if (conn == null) {
            ClientLog.e(LOG_TAG, "unholdCall: no Android connection in list");
            return;
        }
        conn.setActive();
    }

    @Override
    void transferCall(String oldCid, String newCid) {
        ClientLog.i(LOG_TAG, "transferCall oldCid="+oldCid+" newCid="+newCid);
        super.transferCall(oldCid, newCid);
        C5Connection conn = mConnections.get(oldCid);
        if (conn == null) {
            ClientLog.e(LOG_TAG, "unholdCall: no Android connection in list");
            return;
        }
        // The map is keyed by cid, so the connection is taken out under the old cid and stored
        // again under the new one.
        mConnections.remove(oldCid);
        conn.updateCid(newCid);
        mConnections.put(newCid, conn);
    }

    @Override
    void setSpeaker(String cid, boolean speakerOn) {
        ClientLog.i(LOG_TAG, "setSpeaker cid="+cid+" speakerOn="+speakerOn);
        super.setSpeaker(cid, speakerOn);
        C5Connection conn = mConnections.get(cid);
        if (conn == null) {
            ClientLog.e(LOG_TAG, "unholdCall: no Android connection in list");
            return;
        }
        // Switching the speaker off goes to Bluetooth when it is on, otherwise to the wired
        // headset or earpiece.
        int audioRoute = speakerOn ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_WIRED_OR_EARPIECE;

        // route the audio to bluetooth when bt is active instead of to the earpiece
        if (!speakerOn && VoipEngine.getInstance().getRinger().isBtOn()) {
            audioRoute = CallAudioState.ROUTE_BLUETOOTH;
        }
        // From Android 8 on, the route is set on the Telecom connection. Older versions switch the
        // speaker through the engine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // from android 8 on the audio route is set on the connection object
            conn.setAudioRoute(audioRoute);
        } else {
            VoipEngine.getInstance().setSpeakerOn(cid, speakerOn);
        }
    }

    /**
     * Add the connection to the list. This list is necessary so that we can have
     * all the pending new events for the known Android connections.
     * @param conn the new connection
     */
    void addConnection(C5Connection conn) {
        if (mConnections != null) {
            mConnections.put(conn.getCid(), conn);
        }
    }

    /**
     * Called when the connection is dropped
     * @param conn connection that should be removed from the list
     */
    void removeConnection(C5Connection conn) {
        // The key is the connection's current cid, so this has to run before the connection's cid
        // changes.
        mConnections.remove(conn.getCid());
    }

    /**
     * Get the corresponding Android Connection by cid in order to be able to forward
     * signaling call states.
     * @param cid the cid of the connection
     * @return the connection, or null if none is known
     */
    C5Connection getConnection(String cid) {
        if (mConnections != null) {
            return mConnections.get(cid);
        }
        return null;
    }

    @Override
    boolean isGsmAware() {
        // Telecom knows about the GSM calls, so this manager reports itself as GSM aware.
        return true;
    }
}
