/*
 * Lua-callable function that resolves the host name in its first argument with InetAddress and
 * returns the address text as its single value.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import java.net.InetAddress;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class ResolveFunction extends VarArgFunction {
	private ScriptLog log = ScriptLog.getInstance();

	@Override
	public Varargs invoke( Varargs args ) {
		String host = null;
		try {
			host = args.tojstring(1);
			host = InetAddress.getByName(host).getHostAddress();
		} catch ( Exception e ) {
			log.err("pal.resolve(" + (host == null ? "null" : host) + "): " + e.toString());
		}
		return LuaValue.varargsOf (new LuaValue[] { valueOf (host) });
	}

}
