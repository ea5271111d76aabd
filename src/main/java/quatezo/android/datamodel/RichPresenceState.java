/*
 * A presence activity the user can choose, with a call-forwarding target and display flags, stored
 * and restored as JSON. Its icon and colour come from PresenceDefinitions by activity name,
 * falling back by the red flag when the name is unknown.
 */
package quatezo.android.datamodel;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

import quatezo.android.app.ClientLog;

/**
 * A rich presence activity the user can choose, with its call forwarding.
 */
public class RichPresenceState
{
	public String activity = "";
	public String description = "";
	public String cfuTarget = "";
	public boolean cfuIsActive;
	/** the activity shows as busy (red) */
	public boolean isRed;
	/** the activity comes from Microsoft Teams */
	public boolean isTeams;
	/** the activity has an end date */
	public boolean hasEndDate;

	public String getDescription() {
		// An empty description falls back to the activity name.
		return description.isEmpty() ? activity : description;
	}

	private PresenceDefinitions getDefinition() {
		PresenceDefinitions d = PresenceDefinitions.get(activity);
		// For an unknown activity the red flag picks DND, otherwise ONLINE; both are in the table,
		// so the getters below never dereference null.
		if (d == null)
			d = PresenceDefinitions.get(isRed ? "DND" : "ONLINE");
		return d;
	}

	public Drawable getDrawable() {
		return getDefinition().getDrawable();
	}

	public int getCircleDrawable() {
		return getDefinition().getCircleDrawable();
	}

	public int getColor() {
		return getDefinition().getColor();
	}

	public boolean isRedActivity() {
		return isRed;
	}

	public boolean isTeamsActivity() {
		return isTeams;
	}

	public boolean isEndDateActivity() {
		return hasEndDate;
	}

	JSONObject toJson() {
		try {
			// The flags use the JSON keys "red", "teams" and "endDate" rather than the field
			// names, and fromJson reads the same keys.
			return new JSONObject().put("activity", activity).put("description", description)
					.put("cfuTarget", cfuTarget).put("cfuIsActive", cfuIsActive).put("red", isRed)
					.put("teams", isTeams).put("endDate", hasEndDate);
		} catch (JSONException e) {
			ClientLog.e(RichPresenceState.class.getSimpleName(), "toJson: " + e);
			// On failure an empty object is returned, which fromJson reads back as empty strings
			// and false flags.
			return new JSONObject();
		}
	}

	static RichPresenceState fromJson(JSONObject json) {
		RichPresenceState s = new RichPresenceState();
		// optString and optBoolean give "" and false for absent keys, so JSON lacking a key loads
		// with those defaults.
		s.activity = json.optString("activity");
		s.description = json.optString("description");
		s.cfuTarget = json.optString("cfuTarget");
		s.cfuIsActive = json.optBoolean("cfuIsActive");
		s.isRed = json.optBoolean("red");
		s.isTeams = json.optBoolean("teams");
		s.hasEndDate = json.optBoolean("endDate");
		return s;
	}
}
