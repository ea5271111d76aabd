/*
 * Implements every DataListener callback as an empty method. DataListener declares all eighteen
 * callbacks without default bodies, so a listener can extend this class and override only the
 * events it handles. Overrides need not call super.
 */
package quatezo.android.datamodel;

/**
 * DataListener with empty callbacks, so subclasses override only what they need.
 */
public class GenericDataListener implements DataListener
{
	@Override public void onAddressBookChange(AddressBook addressBook) {}
	@Override public void onAddressBookLdapChange(AddressBookLdap addressBook) {}
	@Override public void onContactGroupsChange() {}
	@Override public void onContactGroupChange(ContactGroup contactGroup) {}
	@Override public void onUserPresenceChange(String userId) {}
	@Override public void onOwnPresenceChange() {}
	@Override public void onRichPresenceListChange() {}
	@Override public void onMeetingsChange() {}
	@Override public void onMeetingChange(Meeting meeting) {}
	@Override public void onChatsChange() {}
	@Override public void onChatChange(Chat chat) {}
	@Override public void onChatPeersChange() {}
	@Override public void onCallLogsChange() {}
	@Override public void onCallLogsSeenChange() {}
	@Override public void onUmsChange() {}
	@Override public void onGSMCallsChange() {}
	@Override public void onConferenceChange(Conference conference) {}
	@Override public void onConferenceParticipantChange(Conference conference, String participantId) {}
}
