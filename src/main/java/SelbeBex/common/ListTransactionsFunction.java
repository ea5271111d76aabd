/*
 * Lua function that returns, as a Lua list, the open transactions of the association owning the
 * transaction in argument 2.
 */
package SelbeBex.common;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/** pal.listTransactions(association, transaction): the association's open transactions as a list. */
public class ListTransactionsFunction extends VarArgFunction {
	public Varargs invoke (Varargs args) {
		Transaction trans = ResultFunction.transaction (args, "listTransactions");
		// Not a transaction: the error has already been logged, and nil goes back to Lua.
		if (trans == null) {
			return LuaValue.NIL;
		}
		return LuaValue.listOf (trans.getAssociation().listTransactions());
	}
}
