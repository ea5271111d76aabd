/*
 * PalLog singleton that logs under the tag Script, used by the Lua pal functions.
 */
package SelbeBex.logging;

public class ScriptLog extends PalLog {
	private static final ScriptLog instance = new ScriptLog();

	private ScriptLog () {
		super ("Script");
	}

	public static ScriptLog getInstance () {
		return instance;
	}
}
