package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * pal.result(association, transaction, result [, data]) sends the final result document
 * <transactionResult trans="ID" user="UID"><method>M</method><result>result</result>data</transactionResult>
 * to the caller. data is XML text, or a table whose content [1..n] is encoded (see LuaXmlTable).
 */
public class ResultFunction extends VarArgFunction {
	protected ScriptLog log = ScriptLog.getInstance();
	private String root;

	public ResultFunction () {
		this ("transactionResult");
	}

	protected ResultFunction (String root) {
		this.root = root;
	}

	public Varargs invoke (Varargs args) {
		Transaction trans = transaction (args, root);
		if (trans == null) {
			return LuaValue.valueOf(-1);
		}
		LuaValue data = args.arg(4);
		String doc = "<" + root + " trans=\"" + trans.getTransactionId() + "\" user=\"" + trans.getUserId() + "\">\r\n\t"
			+ "<method>" + trans.getMethod() + "</method>\r\n\t"
			+ "<result>" + LuaXmlTable.escape(args.optjstring(3, "")) + "</result>"
			+ (data.istable()? LuaXmlTable.encodeContent(data.checktable(), 0) : data.optjstring(""))
			+ "\r\n</" + root + ">\r\n";
		trans.propagateResult (doc);
		return LuaValue.valueOf(0);
	}

	/** Argument 2 as transaction, or null (logged). */
	static Transaction transaction (Varargs args, String function) {
		if (args.arg(2) instanceof Transaction) {
			return (Transaction) args.arg(2);
		}
		ScriptLog.getInstance().err ("pal." + function + ": arg2 is not a transaction");
		return null;
	}
}
