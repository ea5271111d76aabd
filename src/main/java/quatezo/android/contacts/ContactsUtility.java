/*
 * Turns contact-filter bits, presence end times and stored presence records into display strings
 * and view state. The two public presence updaters differ only in the flag they pass to
 * _updatePresenceViews. That method works in layers, each overwriting the last: a base state
 * (UNKNOWN for another user while the network is down, else ONLINE/OFFLINE from registration),
 * then rich-presence activity, then a remaining time or end date, then an active or ringing call.
 * The result is written into whichever of the passed views are non-null.
 */
package quatezo.android.contacts;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.PresenceDefinitions;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.settings.SettingsView;

public class ContactsUtility {

	private static final String LOG_TAG = "ContactsUtility";

	/**
	 * Decomposes the filter by subtracting the masks 16, 8, 4, 2 and 1 from high to low, naming
	 * only 4, 2 and 1; 16 and 8 are used up without a name. Example: 5 skips 16 and 8, takes 4
	 * (CORPORATE, leaving 1), skips 2, takes 1 (PRIVATE), giving "CORPORATE,PRIVATE". An input of
	 * 0 returns "".
	 */
	public String getContactFilterNames(int contactFilter) {
		String names = "";
		int mask = 0x10;
		
		while (contactFilter != 0) {
			int remainingFilter = contactFilter - mask;
			if (remainingFilter >= 0) {
				// we can subtract mask value
				contactFilter = remainingFilter;								
				switch (mask) {
					case 1:
						// A comma is added only once a name is already present, so the result
						// never starts with a separator.
						names = names.equals("") ? "PRIVATE" : names + ",PRIVATE";						
						break;
					
					case 2:
						names = names.equals("") ? "ENTERPRISE" : names + ",ENTERPRISE";						
						break;
					
					case 4:
						names = names.equals("") ? "CORPORATE" : names + ",CORPORATE";						
						break;
					
					default:
						break;
				}
			}  
			
			mask = mask >> 1;			
		}
		
		return names;											
	}
	
	/**
	 * When endTimeisAvaiable is true, millis is read as a duration and printed as whole hours
	 * (modulo 24) and minutes, each only if nonzero and each followed by a space: 5,400,000 gives
	 * "1hr 30min ", and anything under a minute gives "". When false, millis is read as an epoch
	 * timestamp and its date is formatted in the default time zone.
	 */
	public static String convertMillis(long millis, boolean endTimeisAvaiable) {
		String text = "";

		if (endTimeisAvaiable) {
			// Integer division truncates the seconds; only getRoundedTime rounds.
			int minutes = (int) ((millis / (1000 * 60)) % 60);
			int hours = (int) ((millis / (1000 * 60 * 60)) % 24);

			if (hours > 0) {
				text = hours + "hr ";
			}

			if (minutes > 0) {
				text = text + minutes + "min ";
			}
		} else {
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyy");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(millis);
			text = df.format(calendar.getTime());
		}

		return text;
	}

	/**
	 * Returns the time left until Millis as a duration, not a timestamp, with seconds dropped and
	 * minutes rounded up to a multiple of 5. A Millis at or before now returns 0, and whole days
	 * are lost to the modulo 24. Example: 47 min 30 s left gives minutes 47 and mod 2, rounded up
	 * to 50, returning 3,000,000.
	 */
	public static long getRoundedTime(long Millis) {
		long timeInMillis = System.currentTimeMillis();
		long retTimeInMillis = 0;
		if (Millis > timeInMillis) {
			int minutes = 0;
			int hours = 0;
			timeInMillis = Millis - timeInMillis;
			minutes = (int) ((timeInMillis / (1000 * 60)) % 60);
			hours = (int) ((timeInMillis / (1000 * 60 * 60)) % 24);
			int mod = minutes % 5;
			if (mod != 0) {
				minutes = minutes + (5 - mod);
				if (minutes == minutes + (5 - mod)){
					minutes = minutes + 5;
				}
				// Rounding 56 to 59 minutes reaches 60, which carries into the hour: 1 h 58 min
				// becomes 2 h 0 min.
				if (minutes == 60) {
					hours = hours + 1;
					minutes = 0;
				}
			}
			// Hours is at most 24 here, so 24 × 3,600,000 = 86,400,000 still fits in the int
			// product.
			retTimeInMillis = hours * (60 * 60 * 1000) + (minutes * 60 * 1000);
		}
		return retTimeInMillis;
	}

	/**
	 * Null, empty and unknown activities all yield false.
	 */
	public static boolean isRichPresenceRed(String activity) {
		boolean isRedActivity = false;
		if(activity != null && !activity.equals("")) {
			RichPresenceState rps = Data.getRichPresenceState(activity);
			if(rps != null) {
				isRedActivity = rps.isRedActivity();
			}
		}
		return isRedActivity;
	}

	/**
	 * Passes false, so the color view receives the raw color through setBackgroundColor.
	 */
	public static void updatePresenceViewsNoCircle(String userId, boolean displayCallAnimations,
			boolean checkNoteForPresenceMessage,
			TextView txtPresence, ImageView imgPresenceIcon, View viewPresenceColor, View vPresenceView,
			ImageView imgPresenceCallState) {
		_updatePresenceViews(userId, displayCallAnimations, checkNoteForPresenceMessage,
				txtPresence, imgPresenceIcon, viewPresenceColor,
				vPresenceView, imgPresenceCallState, false);
	}

	/**
	 * Passes true, so the color view receives the circle drawable resource through
	 * setBackgroundResource.
	 */
	@SuppressWarnings("unused")
	public static void updatePresenceViews(String userId, boolean displayCallAnimations,
			boolean checkNoteForPresenceMessage,
			TextView txtPresence, ImageView imgPresenceIcon, View viewPresenceColor, View vPresenceView,
										   ImageView imgPresenceCallState) {
		_updatePresenceViews(userId, displayCallAnimations, checkNoteForPresenceMessage,
				txtPresence, imgPresenceIcon, viewPresenceColor,
				vPresenceView, imgPresenceCallState, true);
	}

	/**
	 * Any view argument may be null and is then left untouched. The value -1 in colorId, color and
	 * callStateIcon means "none" and hides the matching view.
	 */
	private static void _updatePresenceViews(String userId, boolean displayCallAnimations,
				boolean checkNoteForPresenceMessage,
			  	TextView txtPresence, ImageView imgPresenceIcon, View viewPresenceColor, View vPresenceView,
											 ImageView imgPresenceCallState, boolean displayCircle) {

		PresenceDefinitions presenceDef = null;
		String sPresenceInfo = "";
		Drawable presenceIcon = null;
		int colorId = -1;
		int color = -1;
		int callStateIcon = -1;

		// Only decides vPresenceView's visibility at the end; it is forced to false when no
		// presence record exists.
		boolean userIdAvailable = (userId != null && userId.length()!=0 &&
				SettingsView.isPresenceAvailable());
		// The signed-in user's own id does not take this branch, so their presence is still read
		// from stored data while offline.
		if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && userId != null && !userId.equals(UserInfo.getUserId())) {
			presenceDef = PresenceDefinitions.get("UNKNOWN");			
			sPresenceInfo = presenceDef.getDescription();				
			presenceIcon = presenceDef.getDrawable();
			colorId = presenceDef.getCircleDrawable();
			color = presenceDef.getColor();
		
		} else {
			// get presence info
			PresenceInfo presenceInfo = Data.getPresence().getPresenceInfo(userId);

			if (presenceInfo != null) {
				ClientLog.v(LOG_TAG, "userId=" + userId + " presenceFragment="
						+ presenceInfo.getActivity() + " callState="
						+ presenceInfo.callStatePresence);

				// Any registered value other than the string "false" counts as online; a null
				// value leaves the text empty and all sentinels at -1.
				if (presenceInfo.registered != null) {
					if (presenceInfo.registered.equals("false"))
						presenceDef = PresenceDefinitions.get("OFFLINE");
					else
						presenceDef = PresenceDefinitions.get("ONLINE");
					sPresenceInfo = presenceDef.getDescription();				
					presenceIcon = presenceDef.getDrawable();
					colorId = presenceDef.getCircleDrawable();
					color = presenceDef.getColor();
				}
												
				if (presenceInfo.activity.length() > 0) {
					RichPresenceState rps;
					// A non-empty enhancedActivity switches to the lookup that takes the whole
					// record instead of the activity string.
					if(!presenceInfo.enhancedActivity.isEmpty()){
						rps = Data.getRichPresenceStateEnhanced(presenceInfo);
					} else {
						rps = Data.getRichPresenceState(presenceInfo.getActivity());
					}

					if (rps != null) {						
						presenceIcon = rps.getDrawable();
						colorId = rps.getCircleDrawable();
						color = rps.getColor();
						// For a non-Teams activity with an empty activityLabel, the text keeps the
						// ONLINE/OFFLINE description while icon and color come from the activity.
						if (rps.isTeamsActivity()) {
							sPresenceInfo = presenceInfo.getEnhancedActivityLocalized();
						} else {
							if (presenceInfo.activityLabel!=null && !presenceInfo.activityLabel.equals("")) {
								if (checkNoteForPresenceMessage && presenceInfo.note!=null && !presenceInfo.note.equals(""))
									sPresenceInfo = presenceInfo.note;
								else
									sPresenceInfo = rps.getDescription();
							}
						}
					}
					// A suffix is added only when there is already text. A non-numeric
					// validUntilMillis throws NumberFormatException, which is logged, and the text
					// stays without a suffix.
					if(presenceInfo.validUntilMillis != null && !presenceInfo.validUntilMillis.equals("") && sPresenceInfo.length() > 0) {
						try{
							// True appends the rounded remaining duration, for example " 1hr 30min
							// ". False appends the end date, and only while that date is still in
							// the future.
							boolean endTimeAvail = (rps!=null && !rps.isEndDateActivity());
							long millis = Long.parseLong(presenceInfo.validUntilMillis);
							long currentTimeMillis = new Date().getTime();
							if(endTimeAvail || millis > currentTimeMillis) {
								// show the remaining duration rounded to 5 minutes
								if(endTimeAvail) {
									millis = getRoundedTime(millis);
								}
								sPresenceInfo += " " + convertMillis(millis,endTimeAvail);
							}
						}catch (Exception e){
							ClientLog.e(LOG_TAG,"updatePresenceViews exception: " + e.getMessage());
						}
					}
				}

				
				// Talking is checked before ringing, and both are ignored unless
				// displayCallAnimations is set.
				if (displayCallAnimations && presenceInfo.isTalking()) {
					presenceDef = PresenceDefinitions.get("BUSY");
					sPresenceInfo = presenceDef.getDescription();				
					presenceIcon = presenceDef.getDrawable();
					colorId = presenceDef.getCircleDrawable();
					color = presenceDef.getColor();
					
					// Only with a call-state image and a non-red activity does the BUSY text and
					// icon revert to the activity's own definition, while keeping the BUSY color
					// and showing the red dial button. The note wins over the description only
					// when checkNoteForPresenceMessage is set. If the activity has no definition,
					// the BUSY text stays but the dial button is still shown.
					if(imgPresenceCallState != null) {
						if(!presenceInfo.isRedState()) {
							// get info for current activity, we may change both icon and text
							presenceDef = PresenceDefinitions.get(presenceInfo.getActivityIcon());
							callStateIcon = R.drawable.dial_button_red;
							
							if(presenceDef != null) {
								sPresenceInfo = (presenceInfo.note!=null && !presenceInfo.note.equals(""))
										&& checkNoteForPresenceMessage ? presenceInfo.note : presenceDef.getDescription();
								presenceIcon = presenceDef.getDrawable();
								colorId = presenceDef.getCircleDrawable();
							}
						}												
					}					
				}
				else if (displayCallAnimations && presenceInfo.isRinging()) {
					// Mirrors the talking branch, using RINGING and the yellow dial button.
					presenceDef = PresenceDefinitions.get("RINGING");
					sPresenceInfo = presenceDef.getDescription();				
					presenceIcon = presenceDef.getDrawable();
					colorId = presenceDef.getCircleDrawable();
					color = presenceDef.getColor();
					
					if(imgPresenceCallState != null) {
						if(!presenceInfo.isRedState()) {
							// get info for current activity, we may change both icon and text
							presenceDef = PresenceDefinitions.get(presenceInfo.getActivityIcon());
							callStateIcon = R.drawable.dial_button_yellow;

							if(presenceDef != null) {
								sPresenceInfo = (presenceInfo.note!=null && !presenceInfo.note.equals(""))
										&& checkNoteForPresenceMessage ? presenceInfo.note : presenceDef.getDescription();
								presenceIcon = presenceDef.getDrawable();
								colorId = presenceDef.getCircleDrawable();
							}
						}												
					}
				}				
			} else {
				// With no record, every output is reset: empty text, icon gone, color view
				// invisible and vPresenceView hidden.
				sPresenceInfo = "";				
				presenceIcon = null;
				colorId = -1;
				userIdAvailable = false;
				color = -1;
			}
		}
		
		if (txtPresence != null) {
			txtPresence.setText(sPresenceInfo);
		}

		if (imgPresenceIcon != null) {
			if (presenceIcon != null) {
				imgPresenceIcon.setVisibility(View.VISIBLE);
				imgPresenceIcon.setImageDrawable(presenceIcon);
			} else
				imgPresenceIcon.setVisibility(View.GONE);
		}

		if (viewPresenceColor != null) {
			if (color==-1)
				viewPresenceColor.setVisibility(View.INVISIBLE);
			else {
				viewPresenceColor.setVisibility(View.VISIBLE);
				// displayCircle picks between the circle drawable resource and the raw color
				// value.
				if (displayCircle) {
					viewPresenceColor.setBackgroundResource(colorId);
				} else {
					viewPresenceColor.setBackgroundColor(color);
				}
			}
		}
		
		if(imgPresenceCallState != null) {
			if(callStateIcon == -1)
				imgPresenceCallState.setVisibility(View.GONE);
			else {
				imgPresenceCallState.setVisibility(View.VISIBLE);
				imgPresenceCallState.setImageResource(callStateIcon);
			}
		}

		
		if (vPresenceView != null) {
			vPresenceView.setVisibility(userIdAvailable ? View.VISIBLE : View.GONE);
		}
	}

}
