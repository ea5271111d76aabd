/*
 * Callbacks that Data.fire delivers synchronously to each registered listener. Collection-wide
 * events carry no argument, so receivers re-read the store. Single-item events pass the changed
 * object or id.
 */
package quatezo.android.datamodel;

/**
 * Callbacks of the data model. They arrive on the thread that changed the data.
 */
public interface DataListener
{
	void onAddressBookChange(AddressBook addressBook);
	void onAddressBookLdapChange(AddressBookLdap addressBook);
	void onContactGroupsChange();
	void onContactGroupChange(ContactGroup contactGroup);
	void onUserPresenceChange(String userId);
	void onOwnPresenceChange();
	void onRichPresenceListChange();
	void onMeetingsChange();
	void onMeetingChange(Meeting meeting);
	void onChatsChange();
	void onChatChange(Chat chat);
	void onChatPeersChange();
	void onCallLogsChange();
	void onCallLogsSeenChange();
	void onUmsChange();
	void onGSMCallsChange();
	void onConferenceChange(Conference conference);
	void onConferenceParticipantChange(Conference conference, String participantId);
}
