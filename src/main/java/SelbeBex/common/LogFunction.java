/*
 * Base of the pal log functions: invoke joins the arguments into one line and hands it to the
 * subclass's log, which picks the level.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/** pal.error/warn/info/debug(...): logs the string and number arguments through ScriptLog. */
abstract class LogFunction extends VarArgFunction {
	protected ScriptLog log = ScriptLog.getInstance();

	protected abstract void log (String msg);

	public Varargs invoke (Varargs args) {
		log (text (args));
		return LuaValue.NONE;
	}

	static String text (Varargs args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= args.narg(); i++) {
			// Numbers count as strings and are kept, while nil, booleans and tables are skipped;
			// ("a", 1, nil) gives "a 1".
			if (args.isstring(i)) {
				sb.append((sb.length() > 0)? " " : "").append(args.tojstring(i));
			}
		}
		return sb.toString();
	}
}
