/*
 * Sends requests to the PAL as XML transactions and routes each returned document back to the
 * listener that asked. palInvoke registers the listener in mRequests under a new transaction id
 * before the command is sent. The shared mPalResult callback looks the listener up by that id and
 * drops it once the final result arrives. Most public methods go through invoke, which builds the
 * parameters with tag, parses only the final document into ResponseData and passes it to a typed
 * listener callback. The GSM monitor is the one long-lived transaction, and its id is kept in
 * mGsmMonitorId.
 */
package quatezo.android.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import SelbeBex.common.PalApiJava;
import quatezo.android.app.ClientLog;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Favorite;
import quatezo.android.datamodel.Meeting;

/**
 * PalService
 *  the app's way to the PAL: every request is one transaction
 *  <transaction><method>M</method><parameters>P</parameters></transaction>
 *  sent to the PalApi; its final <transactionResult> is handed to the listener.
 *  Not an Android service: the ServiceManager creates it with new.
 */
public class PalService
{
    static private final String LOG_TAG = PalService.class.getSimpleName();

    public enum ParticipantRequest { RAISE_HAND, UNRAISE_HAND }

    private static final String VOIP_STACK = "<stack>VOIP</stack>";

    private interface Reply
    {
        void onResult(ResponseData response);
    }

    /** open requests by transaction id, removed with their final result */
    private final Map<Long, PalServiceListener> mRequests = new ConcurrentHashMap<>();
    /**
     * Id of the running monitorGSMCalls transaction, or -1 when none is running; it is written
     * from the calling thread and from PAL callbacks, hence volatile.
     */
    private volatile long mGsmMonitorId = -1;

    private final PalResult mPalResult = new PalResult()
    {
        @Override
        public void palResultCallback(int palId, long transId, String result)
        {
            boolean isFinal = isFinal(result);
            // Progress documents use get so the listener stays registered; only the final document
            // removes it, so each transaction ends with one final delivery.
            PalServiceListener listener = isFinal ? mRequests.remove(transId) : mRequests.get(transId);
            if (listener == null)
            {
                // This is reached after palDetach cleared mRequests, or for ids this service never
                // registered.
                ClientLog.w(LOG_TAG, "palResultCallback for unknown transaction " + transId + ": " + result);
                return;
            }
            try
            {
                // Exceptions are caught here so that one failing listener cannot stop results for
                // the other transactions.
                listener.onPalResult(transId, result);
            }
            catch (RuntimeException e)
            {
                // the PAL's association thread must survive a failing listener
                ClientLog.e(LOG_TAG, "listener of transaction " + transId + " failed: " + e);
            }
        }

        @Override
        public void palAttachCallback(int palId, int status, String desc)
        {
            ClientLog.w(LOG_TAG, "palAttachCallback status=" + status);
        }
    };

    public PalService()
    {
        ClientLog.i(LOG_TAG, "PalService created");
        MobileClientApp.setPalApi(new PalApiJava());
    }

    /** A final result starts with <transactionResult; others are progress/event documents. */
    private static boolean isFinal(String result)
    {
        // A document that starts with "<transaction" but not "<transactionResult" is progress.
        // Anything else, such as a plain error text like "User Id Not Found", counts as final, so
        // the transaction is still closed.
        return !result.startsWith("<transaction") || result.startsWith("<transactionResult");
    }

    private static String tag(String name, Object value)
    {
        // The value is HTML-escaped so that characters such as < or & cannot break the XML; a null
        // value becomes the text "null" through String.valueOf.
        return "<" + name + ">" + TextUtils.htmlEncode(String.valueOf(value)) + "</" + name + ">";
    }

    /**
     * Sends one transaction; the listener gets every document returned for it.
     * @return the transaction id, -1 without PalApi
     */
    public long palInvoke(String method, String parameters, PalServiceListener listener)
    {
        PalApi api = MobileClientApp.getPalApi();
        if (api == null)
        {
            ClientLog.e(LOG_TAG, "palInvoke " + method + " without PalApi");
            return -1;
        }
        // The id is both the key in mRequests and the id the PAL returns in palResultCallback.
        long transId = Home.getTransactionId();
        ClientLog.d(LOG_TAG, "palInvoke " + method + " transId=" + transId);
        // registered before sending, as errors are reported from within invokeCommand
        mRequests.put(transId, listener != null ? listener : new PalServiceListener());
        // The entry already exists at this point, so a result delivered from inside invokeCommand
        // finds its listener. A null listener was swapped for a default one so that the entry is
        // still removed on the final result.
        api.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(method, parameters), mPalResult);
        return transId;
    }

    /** sends a transaction whose final result goes to reply */
    private void invoke(String method, String parameters, final Reply reply)
    {
        palInvoke(method, parameters, new PalServiceListener()
        {
            @Override
            public void onPalResult(long transId, String document)
            {
                // Progress documents are ignored, so each Reply runs once, for the final result
                // only.
                if (isFinal(document))
                {
                    ResponseData response = ResponseData.parse(document);
                    // A failed result is logged but still passed on; the callbacks decide for
                    // themselves, for example the default PalServiceListener merges only when
                    // isSuccess is true.
                    if (!response.isSuccess())
                        ClientLog.w(LOG_TAG, method + " failed: " + document);
                    reply.onResult(response);
                }
            }
        });
    }

    // attach / detach / OAuth

    public void palDetach(PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palDetach");
        // Pending listeners are dropped, so any later result for an old transaction is only logged
        // as unknown, and the GSM monitor counts as stopped.
        mRequests.clear();
        mGsmMonitorId = -1;
        PalApi api = MobileClientApp.getPalApi();
        if (api != null)
            api.detachUser(Home.PAL_USER_ID, PalCmd.transaction("detach", ""));
    }

    public void palReattach(PalServiceListener listener)
    {
        invoke("reAttach", "", listener::onResponse);
    }

    public void palSetOAuthToken(PalServiceListener listener)
    {
        invoke("setOAuthToken", tag("accessToken", UserInfo.getAccessToken()), listener::onResponse);
    }

    // push tokens

    public void palUpdatePushTokens(String token)
    {
        UserInfo.setPushToken(token);
        // The IM token equals the VoIP token only when IM push is on; otherwise it is stored as
        // "", which palDeletePushToken then skips on quit.
        UserInfo.setPushTokenIM(UserInfo.isIMPush() ? token : "");
        UserInfo.makePersistant();
        invoke("updatePushTokens", tag("deviceId", UserInfo.getPushDeviceId()) + tag("voipToken", token)
                + tag("imToken", UserInfo.getPushTokenIM()), r -> {});
    }

    public void palDeletePushToken(String token, String type)
    {
        // An empty token has nothing to delete on the server, so no request is sent.
        if (TextUtils.isEmpty(token))
            return;
        invoke("deletePushToken", tag("token", token) + tag("type", type), r -> {});
    }

    public void palDeletePushTokensOnQuit()
    {
        palDeletePushToken(UserInfo.getPushTokenIM(), "IM");
        palDeletePushToken(UserInfo.getPushToken(), "VOIP");
    }

    // queries

    public void palGetAddressBook(PalServiceListener listener)
    {
        palGetAddressBook("", listener);
    }

    /** address book changes since modifiedOn ("" = all), then the contact groups */
    public void palGetAddressBook(String modifiedOn, final PalServiceListener listener)
    {
        // The contact groups are requested only after the address-book answer has been handed
        // over, whether or not it succeeded, so the two results reach the listener in that order.
        invoke("getAddressBook", tag("modifiedOn", modifiedOn), r -> {
            listener.onGetAddressBookResponse(r.getList("contact"), r.getValue("modifiedOn"));
            palQueryContactGroups(listener);
        });
    }

    /** the picture of an address-book contact (answer: <picture> version, <image> Base64) */
    public void palGetContactImage(String bookId, PalServiceListener listener)
    {
        invoke("getContactImage", tag("id", bookId), listener::onResponse);
    }

    public void palQueryContactGroups(PalServiceListener listener)
    {
        invoke("queryContactGroups", "", r -> listener.onQueryContactGroupsResponse(r.getList("contactgroup")));
    }

    public void palQueryOwnPresence(PalServiceListener listener)
    {
        List<String> own = new ArrayList<>();
        own.add(UserInfo.getUserId());
        palQueryUsersPresence(own, listener);
    }

    public void palQueryUsersPresence(List<String> userIds, PalServiceListener listener)
    {
        StringBuilder params = new StringBuilder();
        for (String userId : userIds)
            params.append(tag("userId", userId));
        invoke("queryPresence", params.toString(), r -> listener.onQueryPresenceResponse(r.getList("presence")));
    }

    public void palQueryGroupPresence(PalServiceListener listener)
    {
        invoke("queryGroupPresence", "", r -> listener.onQueryPresenceResponse(r.getList("presence")));
    }

    public void palQueryUms(PalServiceListener listener)
    {
        invoke("queryUms", "", r -> listener.onQueryUmsResponse(r.getList("message")));
    }

    /** call logs newer than since; the answer's <lastTimestamp> is the newest one on the server */
    public void palQueryCallLogs(final long since, PalServiceListener listener)
    {
        invoke("queryCallLogs", tag("since", since), r -> {
            String last = r.getValue("lastTimestamp");
            // When the answer has no lastTimestamp, since is reported again; for example,
            // since=1000 with an empty tag passes 1000, so the next query starts at the same
            // point.
            listener.onQueryCallLogsResponse(r.getList("calllog"), last.isEmpty() ? since : Long.parseLong(last));
        });
    }

    // GSM calls: a monitor transaction reports every change of the GSM calls

    public void palMakeSureGSMMonitorIsActiveOrQueryGSMCalls()
    {
        final PalServiceListener listener = new PalServiceListener();
        // When a monitor is running, its updates already arrive, so a one-time query is enough.
        if (mGsmMonitorId >= 0)
        {
            invoke("queryGSMCalls", "", r -> listener.onQueryGSMCallsResponse(r.getList("call")));
            return;
        }
        // palInvoke returns -1 without a PalApi, so mGsmMonitorId stays negative and the next call
        // tries again to start the monitor.
        mGsmMonitorId = palInvoke("monitorGSMCalls", "", new PalServiceListener()
        {
            @Override
            public void onPalResult(long transId, String document)
            {
                // The id is reset only when the final result belongs to the current monitor, so a
                // late final from an older monitor cannot clear the id of a newer one.
                if (isFinal(document) && transId == mGsmMonitorId)
                    mGsmMonitorId = -1;
                // Every document is merged, progress included; a progress document has no result
                // element and therefore parses as success.
                listener.onQueryGSMCallsResponse(ResponseData.parse(document).getList("call"));
            }
        });
    }

    public void palStopMonitorGSMCalls(PalServiceListener listener)
    {
        // Without a running monitor there is no transaction id to stop, and the listener is not
        // called.
        if (mGsmMonitorId < 0)
            return;
        invoke("stopMonitorGSMCalls", tag("transId", mGsmMonitorId), listener::onResponse);
    }

    // contact groups / favourites

    public void palModifyContactGroup(ArrayList<Favorite> added, ArrayList<Favorite> removed)
    {
        // Each list becomes an element of id tags; an empty list still sends an empty element such
        // as "<remove></remove>".
        invoke("modifyContactGroup", tag("favorites", true) + favoriteIds("add", added) + favoriteIds("remove", removed), r -> {});
    }

    public void palModifyContactGroup(ContactGroup group, ArrayList<Contact> added, ArrayList<Contact> removed)
    {
        invoke("modifyContactGroup", tag("group", group.getServerName()) + contactIds("add", added) + contactIds("remove", removed), r -> {});
    }

    private static String favoriteIds(String name, List<Favorite> favorites)
    {
        List<Contact> contacts = new ArrayList<>();
        for (Favorite favorite : favorites)
        {
            // Favorites are matched through the address book by bookId; a favorite missing from
            // the book is left out of the request without notice.
            Contact contact = Data.getAddressBook().getContactByBookId(favorite.getBookId());
            if (contact != null)
                contacts.add(contact);
        }
        return contactIds(name, contacts);
    }

    private static String contactIds(String name, List<Contact> contacts)
    {
        StringBuilder ids = new StringBuilder("<" + name + ">");
        for (Contact contact : contacts)
            ids.append(tag("id", contact.bookId));
        return ids.append("</").append(name).append(">").toString();
    }

    // client data store

    public void storeClientData(String key, String value, PalServiceListener listener)
    {
        invoke("storeClientData", tag("key", key) + tag("value", value), listener::onStoreClientDataResponse);
    }

    public void queryClientData(String key, PalServiceListener listener)
    {
        invoke("queryClientData", tag("key", key), listener::onQueryClientDataResponse);
    }

    // meetings and conferences

    public void palQueryMeetings(PalServiceListener listener)
    {
        invoke("queryMeetings", "", r -> listener.onQueryMeetingsResponse(r.getList("meeting"), r.getValue("selectedMeetingId")));
    }

    public void palQueryMeetingParticipants(final String meetingId, PalServiceListener listener)
    {
        invoke("queryMeetingParticipants", tag("meetingId", meetingId),
                r -> listener.onQueryMeetingParticipantsResponse(r.getList("participant"), meetingId));
    }

    public void deleteMeeting(Meeting meeting, PalServiceListener listener)
    {
        invoke("deleteMeeting", tag("meetingId", meeting.getMeetingId()), r -> {
            // The meeting is removed from Data before the listener is called, so the listener
            // already sees the updated model.
            if (r.isSuccess())
                Data.getMeetings().remove(meeting.getMeetingId());
            listener.onResponse(r);
        });
    }

    /**
     * creates (meetingId null) or changes a meeting; times in epoch ms, 0 for a permanent meeting;
     * participants are users (userId) or outside participants (name and number)
     */
    public void palStoreMeeting(String meetingId, String name, boolean scheduled, long startTime, long endTime,
                                List<Contact> participants, PalServiceListener listener)
    {
        // Without meetingId the server creates a meeting; with it, the existing one is changed.
        StringBuilder params = new StringBuilder(meetingId != null ? tag("meetingId", meetingId) : "");
        params.append(tag("name", name)).append(tag("scheduled", scheduled))
                .append(tag("startTime", startTime)).append(tag("endTime", endTime)).append("<participants>");
        for (Contact contact : participants)
            params.append("<participant>").append(tag("userId", contact.userId)).append(tag("name", contact.getFullName()))
                    .append(tag("number", contact.getDefaultNumber())).append("</participant>");
        invoke("storeMeeting", params.append("</participants>").toString(), listener::onResponse);
    }

    private static String conference(Conference conf)
    {
        return tag("meetingId", conf.getMeeting().getMeetingId()) + tag("sessionKey", conf.getSessionKey());
    }

    public void palConferenceParticipantRequest(Conference conf, ConferenceParticipant participant,
                                                ParticipantRequest request, PalServiceListener listener)
    {
        invoke("conferenceParticipantRequest", conference(conf) + tag("participantId", participant.getParticipantId())
                + tag("request", request), listener::onResponse);
    }

    /**
     * The result comes on the PAL thread, so the listener call is posted to the main looper, where
     * views may be touched.
     */
    public void inviteToConferenceCall(final Conference conf, String participantUserId, String dn, PalServiceListener listener)
    {
        // the listener works on the screen's views
        invoke("inviteToConferenceCall", conference(conf) + tag("userId", participantUserId) + tag("dn", dn),
                r -> new Handler(Looper.getMainLooper()).post(() -> listener.onInviteToConferenceCall(r, conf)));
    }

    /** asks the server to create the meeting's chat room (subject may be null) */
    public void palCreateConferenceChat(Conference conf, String subject, PalServiceListener listener)
    {
        // A null subject leaves the subject element out entirely rather than sending the text
        // "null".
        invoke("createConferenceChat", conference(conf) + (subject != null ? tag("subject", subject) : ""), r -> {
            if (r.isSuccess())
                Data.getMeetings().setJabberId(conf.getMeeting(), r.getValue("groupId"));
            listener.onResponse(r);
        });
    }

    // video of a VoIP call

    public void palStartVideo(String cid, int width, int height, int fps)
    {
        // VOIP_STACK goes first in each video request and picks the VoIP stack that owns the call
        // id.
        invoke("startVideo", VOIP_STACK + tag("callId", cid) + tag("width", width) + tag("height", height) + tag("fps", fps), r -> {});
    }

    public void palStopVideo(String cid)
    {
        invoke("stopVideo", VOIP_STACK + tag("callId", cid), r -> {});
    }

    public void palRotateVideo(String cid, int degrees)
    {
        invoke("rotateVideo", VOIP_STACK + tag("callId", cid) + tag("degrees", degrees), r -> {});
    }

    public void palSetDeviceVideo(String device, int width, int height, int fps, PalServiceListener listener)
    {
        invoke("setDeviceVideo", VOIP_STACK + tag("device", device) + tag("width", width) + tag("height", height)
                + tag("fps", fps), listener::onResponse);
    }
}
