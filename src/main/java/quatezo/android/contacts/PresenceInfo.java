package quatezo.android.contacts;

/**
 * Presence of one user as the PBX reports it: registration, (rich) activity, note and call state.
 */
public class PresenceInfo {

	private String mUserId;

	public String activity = "";
	public String enhancedActivity = "";
	public String activityLabel;
	public String note;
	/** "true", "false" or null when the PBX did not tell */
	public String registered;
	/** epoch milliseconds as text, or "" */
	public String validUntilMillis = "";
	/** call state of the user: "talking"/"busy", "ringing", "idle" or "" */
	public String callStatePresence = "";

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity == null ? "" : activity;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/** the PresenceDefinitions key of the activity, else of the registration state */
	public String getActivityIcon() {
		if (!activity.isEmpty())
			return activity;
		return "false".equals(registered) ? "OFFLINE" : "ONLINE";
	}

	/** the Teams activity as words, e.g. "InAMeeting" gives "In a meeting" */
	public String getEnhancedActivityLocalized() {
		if (enhancedActivity == null || enhancedActivity.isEmpty())
			return "";
		String words = enhancedActivity.replaceAll("(?<=.)(?=\\p{Lu})", " ").toLowerCase();
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}

	public boolean isRedState() {
		return ContactsUtility.isRichPresenceRed(activity);
	}

	public boolean isTalking() {
		return "talking".equalsIgnoreCase(callStatePresence) || "busy".equalsIgnoreCase(callStatePresence);
	}

	public boolean isRinging() {
		return "ringing".equalsIgnoreCase(callStatePresence);
	}
}
