/*
 * Lua function that rereads the PalLog properties. Its arguments are joined by LogFunction.text,
 * so an empty text reloads the last file.
 */
package SelbeBex.common;

import SelbeBex.logging.PalLog;
import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/** pal.log_reload([path]): reads the logging properties file path, or the last one again. */
public class ReloadLogConfig extends VarArgFunction {
	public Varargs invoke (Varargs args) {
		String path = LogFunction.text (args);
		try {
			if (path.length() > 0) {
				PalLog.changeLogLevelOrTarget (path);
			} else {
				PalLog.changeLogLevelOrTarget ();
			}
		} catch (Exception e) {
			ScriptLog.getInstance().err ("pal.log_reload(" + path + ")", e);
			return LuaValue.valueOf(-1);
		}
		return LuaValue.valueOf(0);
	}
}
