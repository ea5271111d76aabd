/*
 * Maps call-mode settings to the Type enum, either from a stored name or from a
 * UserInfo.CALLMODE_* integer, with INVALID for anything unrecognised, and offers tests for single
 * modes.
 */
package quatezo.android.datamodel;

import quatezo.android.app.UserInfo;

public class CallMode
{
	public enum Type
	{
		VOIP, CALLBACK, CALLTHROUGH, DIRECTCALL, CTI, CALLBACK_DTMF, CALLTHROUGH_DTMF, INVALID;

		/** the type of a name written with name(); INVALID for null or unknown */
		public static Type fromString(String name) {
			// Compared ignoring case; null matches no name because equalsIgnoreCase(null) is
			// false, so it gives INVALID.
			for (Type t : values())
				if (t.name().equalsIgnoreCase(name))
					return t;
			return INVALID;
		}

		/** the type of a UserInfo.CALLMODE_* value */
		static Type fromUserInfo(int callMode) {
			// Any integer not listed becomes INVALID, so callers can test isValid.
			switch (callMode) {
				case UserInfo.CALLMODE_VOIP: return VOIP;
				case UserInfo.CALLMODE_CALLBACK: return CALLBACK;
				case UserInfo.CALLMODE_CALLTHROUGH: return CALLTHROUGH;
				case UserInfo.CALLMODE_DIRECTCALL: return DIRECTCALL;
				case UserInfo.CALLMODE_CTI: return CTI;
				case UserInfo.CALLMODE_CALLBACK_DTMF: return CALLBACK_DTMF;
				case UserInfo.CALLMODE_CALLTHROUGH_DTMF: return CALLTHROUGH_DTMF;
				default: return INVALID;
			}
		}

		public boolean isCallback() {
			return this == CALLBACK;
		}

		public boolean isCallbackDtmf() {
			return this == CALLBACK_DTMF;
		}

		public boolean isCallthrough() {
			return this == CALLTHROUGH;
		}

		public boolean isCallthroughDtmf() {
			return this == CALLTHROUGH_DTMF;
		}

		public boolean isValid() {
			return this != INVALID;
		}
	}
}
