/*
 * Runs calls directly on the VoipEngine singleton without Android Telecom: each override first
 * lets the base CallManager handle the event, then logs an error and returns if no engine instance
 * exists, otherwise starts the outgoing call, opens the in-call screen or switches the speaker
 * itself.
 */
package quatezo.android.voip;

import android.content.Context;

import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Meeting;

/*
 * Call manager that handles the calls through the VoipEngine without Android Telecom integration.
 */
class CallManagerStandalone extends CallManager {
    private static final String LOG_TAG = "CallManagerStandalone";

    CallManagerStandalone(Context context) {
        super(context);
    }

    @Override
    void newOutgoingCall(String number, boolean isVideo, String meetingId) {
        super.newOutgoingCall(number, isVideo, meetingId);
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "newOutgoingCall without voip engine");
            return;
        }

        Conference con = null;
        Meeting meeting;
        // meetingId must not be null; an empty id, or one that Data.getMeetings() cannot find,
        // leaves con null, so the call is placed without a conference.
        if (!meetingId.isEmpty() && ((meeting = Data.getMeetings().getMeetingById(meetingId)) != null)) {
            con = new Conference(meeting);
        }

        VoipEngine.getInstance().startOutgoingCall(number, "", true, isVideo, con);
    }

    /**
     * Shows the in-call screen for a new incoming call.
     */
    @Override
    void newIncomingCall(String cid, String display, String number) {
        super.newIncomingCall(cid, display, number);
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "newIncomingCall without voip engine");
            return;
        }
        VoipEngine.getInstance().creatIncallScreen(display);
    }

    @Override
    void setSpeaker(String cid, boolean speakerOn) {
        super.setSpeaker(cid, speakerOn);
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "setSpeaker without voip engine");
            return;
        }
        VoipEngine.getInstance().setSpeakerOn(cid, speakerOn);
    }

    @Override
    boolean isGsmAware() {
        // Returns false, unlike the Telecom-integrated manager, which returns true.
        return false;
    }
}
