package quatezo.android.service;

import quatezo.android.app.ServerInfo;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Data;

/**
 * Receives the answers of PalService requests, on the PAL thread.
 * The default bodies merge successful query results into the data model, so overriding
 * listeners call super first and then find Data up to date.
 */
public class PalServiceListener
{
    /** every document of a request sent with PalService.palInvoke (progress and final) */
    public void onPalResult(long transId, String document)
    {}

    /** the final result of a request that has no callback of its own */
    public void onResponse(ResponseData response)
    {}

    public void onGetAddressBookResponse(ResponseDataList contacts, String modifiedOn)
    {
        if (contacts.isSuccess())
        {
            Data.getAddressBook().merge(contacts);
            if (!modifiedOn.isEmpty())
                ServerInfo.setContactsModifiedOn(modifiedOn);
        }
    }

    public void onQueryContactGroupsResponse(ResponseDataList groups)
    {
        if (groups.isSuccess())
            Data.getContactGroups().merge(groups);
    }

    public void onQueryPresenceResponse(ResponseDataList presences)
    {
        if (presences.isSuccess())
            Data.getPresence().merge(presences);
    }

    public void onQueryUmsResponse(ResponseDataList messages)
    {
        if (messages.isSuccess())
            Data.getUmsMessages().merge(messages);
    }

    public void onQueryCallLogsResponse(ResponseDataList response, long lastTimestamp)
    {
        if (response.isSuccess())
        {
            Data.getCallLogs().merge(response);
            ServerInfo.setNewestCallLog(lastTimestamp);
        }
    }

    public void onQueryGSMCallsResponse(ResponseDataList calls)
    {
        if (calls.isSuccess())
            Data.getGSMCalls().merge(calls);
    }

    public void onQueryMeetingsResponse(ResponseDataList meetings, String selectedMeetingId)
    {
        if (meetings.isSuccess())
            Data.getMeetings().merge(meetings);
    }

    public void onQueryMeetingParticipantsResponse(ResponseDataList participants, String meetingId)
    {
        if (participants.isSuccess())
            Data.getMeetings().mergeParticipants(meetingId, participants);
    }

    public void onStoreClientDataResponse(ResponseData response)
    {}

    public void onQueryClientDataResponse(ResponseData response)
    {}

    public void onInviteToConferenceCall(ResponseData response, Conference conference)
    {}
}
