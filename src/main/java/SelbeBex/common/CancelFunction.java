package SelbeBex.common;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * pal.cancel(association, transaction [, which]): which as in Transaction.on_cancel, default "c"
 * (run pal.on_cancel for the transaction); "R" and "F" drop its pending response and events.
 */
public class CancelFunction extends VarArgFunction {
	public Varargs invoke (Varargs args) {
		Transaction trans = ResultFunction.transaction (args, "cancel");
		if (trans == null) {
			return LuaValue.valueOf(-1);
		}
		trans.on_cancel (false, args.optjstring(3, null));
		return LuaValue.valueOf(0);
	}
}
