/*
 * Lua-callable setter for an association's request-delay deadline: argument 2 must be a
 * Transaction, and its owning association receives argument 3 parsed as a long.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class DelayRequestsAfterFunction extends VarArgFunction {

	private ScriptLog	log = ScriptLog.getInstance();

	public Varargs invoke (Varargs args) 
	{
		String cname = null;
		LuaValue arg2 = args.arg(2);
		if (arg2 != null)
		{
			cname = arg2.getClass().getSimpleName();
			// Matches on the runtime simple class name, so only an object whose class is named
			// exactly Transaction passes.
			if (cname != null && cname.equals("Transaction"))
			{
				Transaction trans = (Transaction)arg2.checktable();
				Association assoc = trans.getAssociation();
				long delay = 0L;

				try
				{
					String sdel = args.tojstring (3);
					log.deb("DelayRequestsAfter: "+sdel+" ms");
					delay = Long.parseLong(sdel);
				}
				catch (Exception e)
				{
					log.err("DelayRequestsAfter exception:", e);
				}
				// A parse failure leaves 0, and negatives are clamped to 0; either way
				// isDelayRequestsActive never triggers, since it needs a value above 0.
				if (delay <= 0) delay = 0;
				assoc.setDelayRequestsAfter (delay);

				// The result is 0 on every path.
				return LuaValue.varargsOf ( 
						new LuaValue[] { 
						// just as sanity
							LuaValue.valueOf(0), 
				});
			}
		}
		log.err("listTransactions: arg2 is not a transaction");
		if (cname != null) log.err("object class is "+cname);
		return LuaValue.varargsOf ( 
			new LuaValue[] { 
				LuaValue.valueOf(0), 
		});
	}
}
