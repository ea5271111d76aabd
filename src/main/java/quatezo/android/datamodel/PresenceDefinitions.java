/*
 * Maps presence keys to a description string, a circle drawable and a colour, filled once by the
 * static block. Lookups upper-case the key, so any key added there must be upper case to be found.
 * Text and drawables are resolved on each call through the app instance.
 */
package quatezo.android.datamodel;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;

/**
 * Text, icon and colour of the basic presence states and activities.
 */
public class PresenceDefinitions
{
	/**
	 * Colours shared by several states below.
	 */
	static final int GREEN = 0xff4caf50;
	static final int RED = 0xffe53935;
	static final int YELLOW = 0xfffdd835;
	static final int GREY = 0xff9e9e9e;

	/**
	 * Written only by the static block through add and only read afterwards.
	 */
	private static final Map<String, PresenceDefinitions> sDefinitions = new HashMap<>();

	static {
		// UNKNOWN and OFFLINE share the grey circle, BUSY and DND the red one, RINGING and AWAY
		// the yellow one.
		add("UNKNOWN", R.string.presence_unknown, R.drawable.presence_circle_grey, GREY);
		add("OFFLINE", R.string.presence_offline, R.drawable.presence_circle_grey, GREY);
		add("ONLINE", R.string.presence_online, R.drawable.presence_circle_green, GREEN);
		add("BUSY", R.string.presence_busy, R.drawable.presence_circle_red, RED);
		add("RINGING", R.string.presence_ringing, R.drawable.presence_circle_yellow, YELLOW);
		add("AWAY", R.string.presence_away, R.drawable.presence_circle_yellow, YELLOW);
		add("DND", R.string.presence_dnd, R.drawable.presence_circle_red, RED);
	}

	private final int mDescriptionId;
	private final int mCircleDrawable;
	private final int mColor;

	private PresenceDefinitions(int descriptionId, int circleDrawable, int color) {
		mDescriptionId = descriptionId;
		mCircleDrawable = circleDrawable;
		mColor = color;
	}

	private static void add(String key, int descriptionId, int circleDrawable, int color) {
		sDefinitions.put(key, new PresenceDefinitions(descriptionId, circleDrawable, color));
	}

	/** the definition of a state or activity icon key, null if unknown */
	public static PresenceDefinitions get(String key) {
		// Matching ignores case by upper-casing; e.g. "away" finds AWAY, while null or a key
		// missing from the table gives null, which callers must handle.
		return key == null ? null : sDefinitions.get(key.toUpperCase());
	}

	public String getDescription() {
		// Resolved on every call, so the text follows the current app resources.
		return MobileClientApp.getInstance().getString(mDescriptionId);
	}

	public Drawable getDrawable() {
		return ContextCompat.getDrawable(MobileClientApp.getInstance(), mCircleDrawable);
	}

	public int getCircleDrawable() {
		return mCircleDrawable;
	}

	public int getColor() {
		return mColor;
	}
}
